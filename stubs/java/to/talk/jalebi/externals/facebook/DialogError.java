// Stand-in for the Facebook SDK's DialogError: an error of the sign-in dialog.
package to.talk.jalebi.externals.facebook;

public class DialogError extends Throwable {

	private static final long serialVersionUID = 1L;

	public DialogError(String message) {
		super(message);
	}
}
