/*
 * Declares the reporting calls for instrumentation metrics: one-time onboarding events per chat
 * service, install source, and socket creation time and timeout samples.
 */
package to.talk.jalebi.app.instrumentation;

import to.talk.jalebi.app.businessobjects.ChatServiceType;

public interface IGraphiteService {

	public void reportFirstAppOpen();
	public void reportFirstAccountSelected(ChatServiceType serviceType);
	public void reportFirstAccountAdded(ChatServiceType serviceType);
	public void reportFirstMessageSent(ChatServiceType serviceType);
	public void reportInstallSource(String source);
	public void reportSocketCreationTimeToGraphite(float timeTaken);
	public void reportSocketTimeout();
}
