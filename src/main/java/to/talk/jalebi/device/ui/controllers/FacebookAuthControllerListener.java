/*
 * Progress and error callbacks that FacebookAuthController fires to its listeners.
 */
package to.talk.jalebi.device.ui.controllers;

public interface FacebookAuthControllerListener {
	void facebookError();

	void hideProgress();

    void inProgress();
}
