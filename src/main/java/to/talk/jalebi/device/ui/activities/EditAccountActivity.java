/*
 * Lets the user re-enter the password of an existing chat account. onReady reads the account id
 * and ChatServiceType from the intent extras, picks the layout for that type, shows the id in a
 * disabled username field and wires up the password field. The menu action, Enter and D-pad centre
 * in the password field all go through resetAccountCredentialsAndLogin. An empty password is
 * refused with a field error; otherwise the id, password and type go to EditAccountController and
 * the screen closes.
 */
package to.talk.jalebi.device.ui.activities;

import android.content.Intent;
import android.os.Bundle;
import android.text.method.PasswordTransformationMethod;
import android.text.method.SingleLineTransformationMethod;
import android.text.method.TransformationMethod;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;

import to.talk.R;
import to.talk.jalebi.app.businessobjects.ChatServiceType;
import to.talk.jalebi.device.android.compatibility.actionbar.ActionBarHelper;
import to.talk.jalebi.device.android.compatibility.actionbar.ActivityWithActionBar;
import to.talk.jalebi.device.ui.controllers.EditAccountController;
import to.talk.jalebi.utils.Utils;

/**
 * Activity to edit existing accounts.
 */
public class EditAccountActivity extends ActivityWithActionBar {

  public static final String EXTRA_EMAIL = "email";
  public static final String EXTRA_ACCOUNT_TYPE = "serviceType";

  private final EditAccountController mController = new EditAccountController();

  private String mJid;
  private ChatServiceType mType;
  private EditText txtPassword;

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
  }

  @Override
  public void onReady(Bundle savedState) {
    super.onReady(savedState);

    Intent intent = getIntent();
    Bundle extras = intent.getExtras();
    // onReady needs both extras: with no extras bundle, getExtras returns null and the next line
    // throws, and a null type makes the switch in selectLayoutByType throw.
    mJid = (String) extras.get(EXTRA_EMAIL);
    mType = (ChatServiceType) extras.get(EXTRA_ACCOUNT_TYPE);

    int layout = selectLayoutByType(mType);
    setContentView(layout);

    setTitle(R.string.edit_account_title);

    fillUsername();
    attachListeners();
  }

  /**
   * The username is fixed, so only the password can change, and focus goes straight to the
   * password field.
   */
  private void fillUsername() {
    EditText text = (EditText) findViewById(R.id.username);
    text.setText(mJid);
    text.setEnabled(false);

    EditText password = (EditText) findViewById(R.id.password);
    password.requestFocus();
  }

  @Override
  public void onActionBarCreated(ActionBarHelper helper) {
    getActionBarHelper().setDisplayHomeAsUpEnabled(true);
  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    MenuInflater menuInflater = getMenuInflater();
    menuInflater.inflate(R.menu.edit_account, menu);
    return super.onCreateOptionsMenu(menu);
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    boolean handled = false;

    // The save item retries login with the new password. Home just finishes, discarding the entry.
    switch (item.getItemId()) {
      case R.id.menu_editAccount:
        resetAccountCredentialsAndLogin();
        handled = true;
        break;
      case android.R.id.home:
        finish();
        break;
      default:
        break;
    }

    return handled;
  }

  private void attachListeners() {
    txtPassword = (EditText) findViewById(R.id.password);

    View.OnKeyListener keyListener = new View.OnKeyListener() {

      @Override
      public boolean onKey(View v, int keyCode, KeyEvent event) {
        // Acts on key-down only, so one press triggers once. Any other key returns false and is
        // typed normally.
        if (event.getAction() == KeyEvent.ACTION_DOWN) {
          switch (keyCode) {
            case KeyEvent.KEYCODE_ENTER:
            case KeyEvent.KEYCODE_DPAD_CENTER:
              resetAccountCredentialsAndLogin();
              return true;
            default:
              break;
          }
        }

        return false;
      }
    };

    txtPassword.setOnKeyListener(keyListener);

    CheckBox chkPassword = (CheckBox) findViewById(R.id.chkPassword);

    // The field starts showing plain text, and the checkbox switches it between plain and masked.
    txtPassword.setTransformationMethod(SingleLineTransformationMethod.getInstance());

    chkPassword.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

      @Override
      public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

        TransformationMethod method;
        // Checked shows the password as plain text; unchecked masks it.
        if (isChecked) {
          method = SingleLineTransformationMethod.getInstance();
        } else {
          method = PasswordTransformationMethod.getInstance();
        }

        // Cursor will be at start of password text field on performing this
        // change, hence store current position.
        final int selectionStart = txtPassword.getSelectionStart();

        txtPassword.setTransformationMethod(method);

        // Seat the cursor back where it belongs
        txtPassword.setSelection(selectionStart);
      }
    });
  }

  /**
   * On an empty password only the field error is shown. Otherwise the screen closes right after
   * the controller call, without waiting for the login result.
   */
  private void resetAccountCredentialsAndLogin() {

    boolean isEmpty = validatePasswordAndHandleIfEmpty(txtPassword);

    if (!isEmpty) {
      String pass = txtPassword.getText().toString();
      mController.resetAccountCredentialsAndLogin(mJid, pass, mType);
      finish();
    }
  }

  private int selectLayoutByType(ChatServiceType type) {

    int layout;
    // pp and gt each have their own layout; every other type falls back to the third one.
    switch (type) {
      case pp:
        layout = R.layout.account_setup_pingpong;
        break;
      case gt:
        layout = R.layout.account_setup_google;
        break;
      default:
        layout = R.layout.account_setup_facebook;
        break;
    }

    return layout;
  }

  /**
   * Returns true when the password is empty, and marks the field with an error in that case.
   * Utils.Validation decides what counts as empty.
   */
  private boolean validatePasswordAndHandleIfEmpty(EditText passwordField) {
    String password = passwordField.getText().toString();

    boolean isEmpty = Utils.Validation.isFieldEmpty(password);

    if (isEmpty) {
      passwordField.setError(getString(R.string.empty_password_field));
    }

    return isEmpty;
  }
}
