/*
 * Implements the graphite reporting interface with empty bodies. Every report call is accepted and
 * discarded, so it can be supplied wherever an IGraphiteService is needed without sending
 * anything.
 */
package to.talk.jalebi.service;

import to.talk.jalebi.app.businessobjects.ChatServiceType;
import to.talk.jalebi.app.instrumentation.IGraphiteService;

public class DummyGraphiteService implements IGraphiteService {

    @Override
    public void reportFirstAppOpen() {

    }

    @Override
    public void reportFirstAccountSelected(ChatServiceType type) {

    }

    @Override
    public void reportFirstAccountAdded(ChatServiceType type) {

    }

    @Override
    public void reportFirstMessageSent(ChatServiceType type) {

    }

    @Override
    public void reportInstallSource(String source) {

    }

    @Override
    public void reportSocketTimeout() {

    }

    @Override
    public void reportSocketCreationTimeToGraphite(float timeTaken) {

    }
}
