/*
 * Lets the user enter credentials for one chat service and submit them for sign-in. The service
 * comes from an int extra holding a view id, which picks the layout, title and service-specific
 * links; listeners are attached only after the layout is set. Submitting, from the sign-in menu
 * item or Enter on the password field, validates the email then the password, and passes
 * normalized credentials to AccountSetupController with a listener bound to this activity. Ids
 * from UiUtils and UiFactory select the progress and duplicate-account dialogs in onCreateDialog.
 */
package to.talk.jalebi.device.ui.activities;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.method.LinkMovementMethod;
import android.text.method.PasswordTransformationMethod;
import android.text.method.SingleLineTransformationMethod;
import android.text.method.TransformationMethod;
import android.util.SparseArray;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;

import java.util.HashMap;
import java.util.Map;

import to.talk.R;
import to.talk.jalebi.app.businessobjects.AccountCredentials;
import to.talk.jalebi.app.businessobjects.ChatServiceType;
import to.talk.jalebi.device.android.compatibility.actionbar.ActionBarHelper;
import to.talk.jalebi.device.android.compatibility.actionbar.ActivityWithActionBar;
import to.talk.jalebi.device.ui.UiFactory;
import to.talk.jalebi.device.ui.UiUtils;
import to.talk.jalebi.device.ui.controllers.AccountSetupController;
import to.talk.jalebi.device.ui.listeners.AccountSetupCommonListener;
import to.talk.jalebi.utils.Utils;

public class AccountSetup extends ActivityWithActionBar {

	/**
	 * The extra holds a view id such as R.id.google, not a ChatServiceType value; a missing extra
	 * reads as 0, which maps to no service.
	 */
	public static final String EXTRA_ACCOUNT_ID = "accountTypeId";

	private EditText mUserId;
	private EditText mPassword;
	private ChatServiceType mType;
	private AccountSetupController mController;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public void onReady(Bundle savedState) {
		super.onReady(savedState);
		// The controller must exist before setupUI attaches listeners that can submit the form.
		mController = new AccountSetupController();
		setupUI(getIntent().getIntExtra(EXTRA_ACCOUNT_ID, 0));
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;

		switch (id) {
		// A cancellable wait dialog, unlike BLOCK_FOR_SIGN_IN below, which comes from UiFactory
		// with cancelling disabled.
		case UiUtils.WAIT_FOR_SIGN_IN:

			dialog = new ProgressDialog(this) {
				{
					setCancelable(true);
					setMessage(getString(R.string.login_waiting_msg));
				}
			};

			break;
		case UiUtils.DUPLICATE_ACCOUNT_ADDED:
			dialog = new AlertDialog.Builder(this)
					.setTitle(R.string.alert_dialog_duplicate_account)
					.setIcon(R.drawable.dialog_error)
					.setNeutralButton(R.string.action_close,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int whichButton) {
									// Clearing both fields and refocusing the user id lets the
									// user type a different account straight away.
									mUserId.setText("");
									mPassword.setText("");
									mUserId.requestFocus();
								}
							})
					.create();
			break;
		// Its value 5 keeps this id apart from the UiUtils ids 0 and 1 above; equal case values
		// would not compile.
		case UiFactory.BLOCK_FOR_SIGN_IN:
			dialog = new UiFactory(this).getProgressDialog(
					getString(R.string.login_waiting_msg), false);
			break;
		}
		return dialog;
	}

	@Override
	public void onActionBarCreated(ActionBarHelper actionBarHelper) {
		actionBarHelper.setDisplayHomeAsUpEnabled(true);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.account_setup_menu, menu);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		boolean eventHandled = false;
		int itemId = item.getItemId();
		if (itemId == R.id.menu_signIn) {
			// Looks the fields up again by the same ids that setupUI stored in mUserId and
			// mPassword.
			EditText editText = (EditText) findViewById(R.id.username);
			EditText pass = (EditText) findViewById(R.id.password);
			addAccount(editText, pass, mType);
			eventHandled = true;

		} else if (itemId == android.R.id.home) {
			// Finishes the screen but still reports the event as unhandled.
			finish();
		}

		return eventHandled;
	}

	private void setupUI(int accountTypeId) {
		ChatServiceType type = getChatServiceType(accountTypeId);
		mType = type;
		int layoutId = getLayoutForServiceType(type);
		// The content view must be set before the findViewById calls below, or they return null.
		setContentView(layoutId);

		mUserId = (EditText) findViewById(R.id.username);
		mPassword = (EditText) findViewById(R.id.password);

		int title = UiUtils.getTitleForAccountType(type);
		setTitle(title);

		View v = findViewById(R.id.login_box);
		// Constructing UiUtils also loads the static typefaces, so the override has fonts to
		// apply.
		new UiUtils(this).overrideFontToRobotoRegular(v);
		performAccountSpecificSetup(type);
	}

	private ChatServiceType getChatServiceType(final int accountTypeId) {
		// SparseArray maps int keys without boxing; get returns null for any id not put here,
		// including the default 0.
		SparseArray<ChatServiceType> accountType = new SparseArray<ChatServiceType>();
		accountType.put(R.id.google, ChatServiceType.gt);
		accountType.put(R.id.pingpong, ChatServiceType.pp);
		accountType.put(R.id.facebook, ChatServiceType.fb);

		return accountType.get(accountTypeId);
	}

	private void performAccountSpecificSetup(ChatServiceType type) {
		// Only pp layouts get the forgot-password and sign-up links; every type then gets the same
		// listeners.
		if (type == ChatServiceType.pp) {
			TextView forgotPassword = (TextView) findViewById(R.id.forgotPassword);
			forgotPassword.setVisibility(View.VISIBLE);
			forgotPassword.setMovementMethod(LinkMovementMethod.getInstance());

			TextView signUpText = (TextView) findViewById(R.id.signupText);
			signUpText.setMovementMethod(LinkMovementMethod.getInstance());
		}
		attachListeners();
	}

	private void attachListeners() {
		CheckBox chkPassword = (CheckBox) findViewById(R.id.chkPassword);
		mUserId.setOnFocusChangeListener(getOnFocusListenerForUserId());
		mPassword.setOnKeyListener(getOnKeyListener());
		// Starts with the password shown as plain text, the same transformation the checkbox
		// applies when checked.
		mPassword.setTransformationMethod(SingleLineTransformationMethod
				.getInstance());
		chkPassword.setOnCheckedChangeListener(getOnCheckedListener());
	}

	/**
	 * Returns a listener for the "show/hide password" checkbox. Shows password
	 * when the checkbox is checked. Masks the characters when it is unchecked.
	 * 
	 * @return a listener for the show/hide password checkbox
	 */
	private CompoundButton.OnCheckedChangeListener getOnCheckedListener() {
		return new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {
				TransformationMethod transformMethod = selectTransformation(isChecked);

				// Set the transformation and maintain cursor position
				int cursorPosition = mPassword.getSelectionStart();
				mPassword.setTransformationMethod(transformMethod);
				mPassword.setSelection(cursorPosition);
			}

			private TransformationMethod selectTransformation(boolean isChecked) {
				TransformationMethod transformMethod;
				if (isChecked) {
					transformMethod = SingleLineTransformationMethod
							.getInstance();
				} else {
					transformMethod = PasswordTransformationMethod
							.getInstance();
				}
				return transformMethod;
			}
		};
	}

	/**
	 * Implements the onKeyListener to catch events of key presses on the
	 * keypad. Catches the "ENTER" key and responds accordingly.
	 * 
	 * @return the listener for key presses
	 */
	private View.OnKeyListener getOnKeyListener() {
		View.OnKeyListener onKeyListener = new View.OnKeyListener() {

			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				// Acting only on ACTION_DOWN keeps a single press from submitting twice, once on
				// down and once on up.
				if (event.getAction() == KeyEvent.ACTION_DOWN) {
					switch (keyCode) {
					case KeyEvent.KEYCODE_DPAD_CENTER:
					case KeyEvent.KEYCODE_ENTER:
						addAccount(mUserId, mPassword, mType);
						// Returning true consumes Enter so it goes no further as a key event.
						return true;
					default:
						break;
					}
				}
				return false;
			}
		};
		return onKeyListener;
	}

	private void addAccount(EditText userIdField, EditText passwordField,
			ChatServiceType type) {

		Boolean isFormValid = validateFieldsAndHandleIfInvalid(userIdField,
				passwordField);

		if (isFormValid) {
			String emailId = userIdField.getText().toString().trim()
					.toLowerCase();
			String pass = passwordField.getText().toString();

			AccountCredentials credential = new AccountCredentials(emailId,
					pass, type);
			// Sign-in results come back through AccountSetupCommonListener, built with this
			// activity.
			mController.addAccount(credential,
					new AccountSetupCommonListener(this));
		}

	}

	private boolean validateFieldsAndHandleIfInvalid(EditText userIdField,
			EditText passwordField) {
		// The password helper returns true when the field is empty, hence the negation; with
		// short-circuit evaluation an invalid email leaves only the email field marked.
		boolean isFormValid = false;

		// The password is only checked once the email is valid
		if (validateEmailAndHandleIfInvalid(userIdField)
				&& !validatePasswordAndHandleIfEmpty(passwordField)) {
			isFormValid = true;
		}
		return isFormValid;
	}

	private boolean validatePasswordAndHandleIfEmpty(EditText passwordField) {
		String password = passwordField.getText().toString();
		boolean passwordEmpty = false;
		// An empty password sets an error on the field and returns true, the opposite sense of the
		// email check.
		if (Utils.Validation.isFieldEmpty(password)) {
			passwordEmpty = true;
			passwordField.setError(getString(R.string.empty_field));
		}
		return passwordEmpty;
	}

	private View.OnFocusChangeListener getOnFocusListenerForUserId() {
		return new View.OnFocusChangeListener() {

			@Override
			public void onFocusChange(View view, boolean gainFocus) {
				// Trims on focus loss before validating, so stray spaces neither fail validation
				// nor stay in the field.
				if (!gainFocus) {
					trimEmailText();
					validateEmailAndHandleIfInvalid(mUserId);
				}
			}

			private void trimEmailText() {
				String userId = mUserId.getText().toString().trim();
				mUserId.setText(userId);
			}
		};
	}

	/**
	 * Method that performs email ID validation, and handles functionality when
	 * the email is invalid.
	 * 
	 * @return true if the email field is valid. else false.
	 */
	private boolean validateEmailAndHandleIfInvalid(EditText userIdField) {
		// Get the username text
		String username = userIdField.getText().toString();
		boolean emailValid = false;

		if (!Utils.Validation.isEmailValid(username)) {
			userIdField.setError(getString(R.string.email_field_error));
			emailValid = false;
		} else {
			// Passing null clears an error left by an earlier failed check.
			userIdField.setError(null);
			emailValid = true;
		}
		return emailValid;
	}

	/**
	 * Only pp and gt are mapped. For any other type, or null, the result is null.
	 */
	private Integer getLayoutForServiceType(ChatServiceType serviceType) {
		Map<ChatServiceType, Integer> layoutMapping = new HashMap<ChatServiceType, Integer>();
		layoutMapping.put(ChatServiceType.pp, R.layout.account_setup_pingpong);
		layoutMapping.put(ChatServiceType.gt, R.layout.account_setup_google);
		return layoutMapping.get(serviceType);
	}
}
