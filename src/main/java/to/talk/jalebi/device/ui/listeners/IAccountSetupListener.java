/*
 * Callbacks for account setup progress and outcome; implementations treat reasonResource as a
 * string resource id.
 */
package to.talk.jalebi.device.ui.listeners;

public interface IAccountSetupListener {

	void accountAddedSuccessfully();

	void accountLoginFailed();

	void accountAlreadyExists();

	void accountLoginConnectionFailed(int reasonResource);

	void inProcess();

}
