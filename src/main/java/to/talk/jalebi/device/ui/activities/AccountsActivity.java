/*
 * Shows the user's chat accounts in a list and lets them log in, log out, change presence or
 * status message, edit, add and remove accounts. onReady builds an AccountsController and an
 * AccountsAdapter from the controller's account list. onActionBarMenuReady then registers this
 * activity as the controller's listener and starts the controller, and onStop stops and
 * unregisters it. The controller's callbacks update the adapter's connection state and the action
 * bar's spinner and no-network items through runOnUiThread. Tapping a row stores the account in
 * mSelectedAccount, which the dialogs and option handlers then read; dialogs are built in
 * onCreateDialog and refilled in onPrepareDialog.
 */
package to.talk.jalebi.device.ui.activities;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup.LayoutParams;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.util.List;

import to.talk.R;
import to.talk.jalebi.app.businessobjects.Account;
import to.talk.jalebi.app.businessobjects.AccountPresenceType;
import to.talk.jalebi.app.businessobjects.AccountState;
import to.talk.jalebi.app.businessobjects.ChatServiceType;
import to.talk.jalebi.device.android.compatibility.actionbar.ActionBarHelper;
import to.talk.jalebi.device.android.compatibility.actionbar.ActivityWithActionBar;
import to.talk.jalebi.device.ui.UiUtils;
import to.talk.jalebi.device.ui.adapters.AccountOptionsAdapter;
import to.talk.jalebi.device.ui.adapters.AccountsAdapter;
import to.talk.jalebi.device.ui.controllers.AccountsController;
import to.talk.jalebi.serverProxy.client.ConnectionState;

public class AccountsActivity extends ActivityWithActionBar implements AccountsController.AccountsControllerListener {
    /**
     * Dialog ids passed to showDialog, dismissDialog and removeDialog. onCreateDialog and
     * onPrepareDialog switch on them, so each id must stay distinct.
     */
    public static final int SET_STATUS_DIALOG = 2;
    /**
     * Intent extra read by getSetFirstViewFlag. It must hold the String "true", because a boolean
     * extra reads back as null through Bundle.getString and leaves the first-run buttons hidden.
     */
    public static final String EXTRA_SHOW_BUTTONS = "showButtons";

    private static final String ACCOUNT_FIRST_VIEW_KEY = "accountActivityFirstView";

    private static final int ACCOUNT_OPTIONS_DIALOG = 1;
    private static final int CONFIRM_REMOVE_DIALOG = 3;

    private ActionBarHelper mActionBarHelper;

    private MenuItem mAddAccountButton;

    private MenuItem mActionBarSpinner;

    private MenuItem mNoNetwork;

    /**
     * True when the activity was opened with EXTRA_SHOW_BUTTONS set to "true". It is computed in
     * onReady and acted on in checkIfFirstView once the action bar menu exists.
     */
    private boolean mFirstView = false;

    /**
     * Supplies the Roboto bold font override used on the dialogs, and is handed to the accounts
     * adapter.
     */
    private UiUtils mUiUtils;

    private LayoutInflater mInflater;

    private AccountsController mController;

    /**
     * Account the user last tapped, set by the list click listener before any dialog is shown. The
     * three dialogs and the option handlers all read it, so none of them may run before a row has
     * been tapped.
     */
    private Account mSelectedAccount;
    /**
     * Adapter behind the accounts list. Listener callbacks push the connection state into it and
     * call notifyDataSetChanged so that the rows redraw.
     */
    private AccountsAdapter mAdapter;
    private View mView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onReady(Bundle savedState) {
        // Setup happens here rather than in onCreate. The content view must be set before
        // populateAccountsView runs, because its empty view is found through the activity's
        // findViewById.
        super.onReady(savedState);

        mUiUtils = new UiUtils(this);
        mInflater = getLayoutInflater();

        mController = new AccountsController();
        List<Account> accounts = mController.getAccountList();
        mView = mInflater.inflate(R.layout.accounts, null);
        setContentView(mView);

        populateAccountsView(mView, accounts);
        mUiUtils = new UiUtils(this);
        // Only records the flag here. The buttons are shown later in checkIfFirstView, because
        // that step needs the action bar helper and the menu items.
        mFirstView = getSetFirstViewFlag();
    }

    @Override
    public void onActionBarCreated(ActionBarHelper actionBarHelper) {
        // The up arrow is turned on here; checkIfFirstView turns it off again in first-run mode.
        mActionBarHelper = actionBarHelper;
        mActionBarHelper.setDisplayHomeAsUpEnabled(true);

        mActionBarHelper.overrideToRobotoBoldFont(mView);
    }

    @Override
    public void onNewIntent(Intent intent) {
        // Replaces the stored intent, so later getIntent calls read the newest extras.
        setIntent(intent);
    }

    @Override
    public void onStop() {
        super.onStop();

        // Pairs with the registration and start in onActionBarMenuReady.
        mController.stop();
        mController.removeAccountsControllerListener(this);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.accounts, menu);

        // Kept so that listener callbacks and checkIfFirstView can show or hide these items
        // through the action bar helper.
        mActionBarSpinner = menu.findItem(R.id.menu_progress_indicator);
        mNoNetwork = menu.findItem(R.id.accounts_no_network);
        mAddAccountButton = menu.findItem(R.id.menu_addAccount);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public void onActionBarMenuReady(ActionBarHelper actionBarHelper) {
        mActionBarHelper = actionBarHelper;

        // The listener is added before start, so any callback the controller raises from start
        // reaches this activity. The callbacks use mActionBarHelper and the menu items, which are
        // set by this point.
        mController.addAccountsControllerListener(this);
        mController.start();
        checkIfFirstView();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Returns true only for the add-account and home items; any other item id is reported as
        // unhandled.
        boolean handled = true;
        final int itemId = item.getItemId();
        if (itemId == R.id.menu_addAccount) {
            startAddAccountActivity();
        } else if (itemId == android.R.id.home) {
            // Going home opens HomeActivity and finishes this activity.
            startContactsActivity();
        } else {
            handled = false;
        }
        return handled;
    }

    @Override
    public Dialog onCreateDialog(int id) {
        Dialog dlg;
        switch (id) {
            // Each dialog is created once per id. The options dialog and the removal dialog remove
            // themselves when dismissed, so they are rebuilt on the next show. The status dialog
            // is kept and refilled in onPrepareDialog.
            case ACCOUNT_OPTIONS_DIALOG:
                dlg = getAccountOptionsDialog();
                dlg.setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        // Removing rather than only dismissing forces a fresh dialog, with its own
                        // list adapter, on the next show.
                        removeDialog(ACCOUNT_OPTIONS_DIALOG);
                    }
                });
                break;

            case SET_STATUS_DIALOG:
                dlg = getSetStatusDialog();
                break;

            case CONFIRM_REMOVE_DIALOG:
                dlg = getConfirmAccountRemovalDialog();
                break;

            default:
                // An unknown id yields null, which tells the framework that no dialog exists for
                // that id.
                dlg = null;
                break;

        }
        return dlg;
    }

    /**
     * Builds only the layout and styling. The text, the checkbox and the button listeners depend
     * on the selected account, so prepareStatusDialog sets them each time the dialog is shown.
     */
    private Dialog getSetStatusDialog() {
        Dialog dialog = new Dialog(this, R.style.dialogStyle);
        dialog.setTitle(R.string.setStatus);
        dialog.setContentView(R.layout.account_set_status_dialog);
        View view = dialog.findViewById(R.id.account_set_status_dialog);
        dialog.setCanceledOnTouchOutside(true);
        dialog.getWindow().setLayout(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        dialog.getWindow().setTitleColor(getResources().getColor(R.color.ics_blue));
        mUiUtils.overrideFontToRobotoBold(view);
        return dialog;
    }

    private void prepareStatusDialog(Dialog dialog) {
        EditText statusMessage = (EditText)dialog.findViewById(R.id.statusMessage);
        fillDefaultMessage(statusMessage);
        // The checkbox is cleared on every show so that a tick from the last use does not carry
        // over. Listeners are attached afterwards and replace those set on earlier shows.
        uncheckSetEmptyCheckBox(dialog);
        setOnClickListeners(dialog);
    }

    private void uncheckSetEmptyCheckBox(Dialog dialog) {
        CheckBox setToEmpty = (CheckBox)dialog.findViewById(R.id.chkSetToBlank);
        setToEmpty.setChecked(false);
    }

    private void setOnClickListeners(Dialog dialog) {
        CheckBox setToEmpty = (CheckBox)dialog.findViewById(R.id.chkSetToBlank);
        final EditText statusMessage = (EditText)dialog.findViewById(R.id.statusMessage);
        Button cancelDlg = (Button)dialog.findViewById(R.id.cancelStatus);
        Button setStatus = (Button)dialog.findViewById(R.id.setStatus);
        setStatus.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Saves the typed text, even when empty, for the selected account and redraws the
                // list. dismissDialog keeps the dialog so it can be reused.
                final String status = statusMessage.getText().toString();
                mController.setStatusMessage(mSelectedAccount, status);
                mAdapter.notifyDataSetChanged();
                dismissDialog(SET_STATUS_DIALOG);
            }
          });
        cancelDlg.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                dismissDialog(SET_STATUS_DIALOG);
            }
          });
        setToEmpty.setOnCheckedChangeListener(new OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Ticking the box empties the field; unticking it leaves the text as it is.
                if (isChecked) {
                    statusMessage.setText("");
                }
            }
          });
    }

    private void fillDefaultMessage(EditText statusMessage) {
        String currentStatusMessage = mSelectedAccount.getAvailability().getStatusMessage();
        String defaultText = currentStatusMessage;
        // A null or empty current message falls back to the default status message resource.
        if (currentStatusMessage == null || currentStatusMessage.length() == 0) {
            defaultText = getString(R.string.default_status_message);
        }
        statusMessage.setText(defaultText);
        // Puts the cursor after the last character; for example, a 7-character message gets
        // selection 7.
        statusMessage.setSelection(defaultText.length());
    }


    /**
     * Builds the removal confirmation for mSelectedAccount. The account name is baked into the
     * message here, which is why the dialog removes itself on every close instead of being
     * prepared again.
     */
    private Dialog getConfirmAccountRemovalDialog() {
        Dialog dialog = new Dialog(this, R.style.dialogStyle);
        dialog.setContentView(R.layout.account_remove_dialog);
        View dialogView = dialog.findViewById(R.id.account_remove_dialog);
        dialog.setCanceledOnTouchOutside(true);
        dialog.setTitle(R.string.alert_dialog_remove_account_title);
        dialog.getWindow().setTitleColor(getResources().getColor(R.color.ics_blue));

        mUiUtils.overrideFontToRobotoBold(dialogView);
        TextView removeAccountMessage = (TextView)dialog.findViewById(R.id.removeAccountMsg);
        Button removeAccount = (Button)dialog.findViewById(R.id.removeAccount);
        Button cancelAccount = (Button)dialog.findViewById(R.id.cancelAccount);
        int titleForAccountType = UiUtils.getTitleForAccountType(
                                      mSelectedAccount.getCredentials().getChatServiceType());
        // The message resource is formatted with the display info and the service title, for
        // example "Name (Title) ". The result is rendered as HTML, so markup in the resource takes
        // effect.
        String removeAccountText = getResources().getString(R.string.alert_dialog_remove_account_msg,
                                       mSelectedAccount.getDisplayInfo() + " (" + getString(titleForAccountType) + ") ");
        removeAccountMessage.setText(Html.fromHtml(removeAccountText));

        removeAccount.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                // Removal goes through the controller by credential id. This handler does not
                // touch the adapter itself.
                mController.removeAccount(mSelectedAccount.getCredentials().getId());
                removeDialog(CONFIRM_REMOVE_DIALOG);
            }
        });
        cancelAccount.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                removeDialog(CONFIRM_REMOVE_DIALOG);
            }
        });
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {

            @Override
            public void onDismiss(DialogInterface dialog) {
                // Covers closing by the back key or an outside touch as well as the buttons, so
                // the next show always builds a new message.
                removeDialog(CONFIRM_REMOVE_DIALOG);
            }
        });
        return dialog;
    }

    @Override
    public void onPrepareDialog(int id, Dialog dialog) {
        // Runs before every show. The removal dialog has no case here because it is built fresh
        // for each show.
        switch (id) {
            case ACCOUNT_OPTIONS_DIALOG:
                prepareAccountOptionsDialog(dialog);
                break;

            case SET_STATUS_DIALOG:
                prepareStatusDialog(dialog);
                break;

            default:
                break;
        }
    }

    @Override
    public void connectionReconnecting() {
        // The callbacks touch views and the adapter, which the framework allows only on the UI
        // thread, so each one goes through runOnUiThread.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Reconnecting hides the no-network item, shows the spinner and marks the rows as
                // reconnecting.
                mActionBarHelper.hideMenuItem(mNoNetwork);
                mActionBarHelper.showMenuItem(mActionBarSpinner);
                mAdapter.setConnectionState(ConnectionState.Reconnecting);
                mAdapter.notifyDataSetChanged();
            }
        });
    }

    @Override
    public void noAccountsConnecting() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Only the spinner changes; the adapter keeps its last connection state.
                mActionBarHelper.hideMenuItem(mActionBarSpinner);
                mAdapter.notifyDataSetChanged();
            }
        });
    }

    @Override
    public void networkConnectivityNotAvailable() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Shows the no-network item and marks the rows as network-disconnected. The
                // spinner is left as it was.
                mActionBarHelper.showMenuItem(mNoNetwork);
                mAdapter.setConnectionState(ConnectionState.NetworkDisconnected);
                mAdapter.notifyDataSetChanged();
            }
        });
    }

    @Override
    public void chatAccountListModified(final List<Account> accountList) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The new list replaces the adapter's accounts, and the title switches between the
                // no-accounts and accounts strings.
                mAdapter.setAccounts(accountList);
                refreshTitle();
            }
        });
    }

    @Override
    public void accountConnecting() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Shows the spinner while an account connects; the connection state is left
                // unchanged.
                mActionBarHelper.showMenuItem(mActionBarSpinner);
                mAdapter.notifyDataSetChanged();
            }
        });
    }

    @Override
    public void networkConnectivityAvailable() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Once the network is back, both action bar items are hidden and the rows are
                // drawn as connected.
                mActionBarHelper.hideMenuItem(mNoNetwork);
                mActionBarHelper.hideMenuItem(mActionBarSpinner);
                mAdapter.setConnectionState(ConnectionState.Connected);
                mAdapter.notifyDataSetChanged();
            }
        });
    }

    @Override
    public void reflectPresenceChange() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Only redraws the rows; the adapter's state is not changed.
                mAdapter.notifyDataSetChanged();
            }
        });
    }

    private void prepareAccountOptionsDialog(Dialog dialog) {
        // Fills the freshly created options dialog for mSelectedAccount with two parts: the
        // management actions the controller allows and the presence choices it offers.
        List<Integer> options = mController.getListOfValidActions(mSelectedAccount);
        List<AccountPresenceType> presenceChangeOptions = mController.getPresenceChangeOptions(mSelectedAccount);
        dialog.setTitle(mSelectedAccount.getDisplayInfo());
        dialog.getWindow().setTitleColor(getResources().getColor(R.color.ics_blue));
        populateAccountManagementOptions(dialog, options);
        populatePresenceChangeOptions(dialog, presenceChangeOptions);
    }

    private void populatePresenceChangeOptions(Dialog dialog, List<AccountPresenceType> presenceChangeOptions) {
        View presenceChangeOptionsView = dialog.findViewById(R.id.presenceChangeOptions);
        // With no presence options, the whole presence block is hidden.
        if (presenceChangeOptions.size() > 0) {
            AccountPresenceType currentPresence = mSelectedAccount.getAvailability().getType();
            presenceChangeOptionsView.setVisibility(View.VISIBLE);
            TextView onlinePresence = (TextView)dialog.findViewById(R.id.setPresenceOnline);
            TextView busyPresence = (TextView)dialog.findViewById(R.id.setPresenceBusy);
            TextView invisiblePresence = (TextView)dialog.findViewById(R.id.setPresenceInvisible);

            View invisibleSeparator = dialog.findViewById(R.id.invisibleSeparator);
            // All three rows and the separator start hidden. Only the types offered by the
            // controller are then shown again.
            invisibleSeparator.setVisibility(View.GONE);

            onlinePresence.setVisibility(View.GONE);
            busyPresence.setVisibility(View.GONE);
            invisiblePresence.setVisibility(View.GONE);
            TextView textPresence;
            for (AccountPresenceType accountPresenceType : presenceChangeOptions) {
                textPresence = onlinePresence;
                switch (accountPresenceType) {
                    case AVAILABLE:
                        textPresence = onlinePresence;
                        // The tag carries the presence type that presenceChangeClickListener reads
                        // back.
                        onlinePresence.setTag(AccountPresenceType.AVAILABLE);
                        break;

                    case BUSY:
                        textPresence = busyPresence;
                        busyPresence.setTag(AccountPresenceType.BUSY);
                        break;

                    case INVISIBLE:
                        textPresence = invisiblePresence;
                        invisiblePresence.setTag(AccountPresenceType.INVISIBLE);
                        // The separator appears only when the invisible row is offered.
                        invisibleSeparator.setVisibility(View.VISIBLE);
                        break;

                    default:
                        break;
                }
                textPresence.setVisibility(View.VISIBLE);
                textPresence.setOnClickListener(presenceChangeClickListener);
                // Selection is cleared on each shown row, then set below only on the row for the
                // current presence.
                textPresence.setSelected(false);

            }

            TextView textCurrentPresence;
            // Highlights the row that matches the account's current presence. Any type other than
            // the three falls back to the online row.
            switch (currentPresence) {
                case AVAILABLE:
                    textCurrentPresence = onlinePresence;
                    break;

                case BUSY:
                    textCurrentPresence = busyPresence;
                    break;

                case INVISIBLE:
                    textCurrentPresence = invisiblePresence;
                    break;

                default:
                    textCurrentPresence = onlinePresence;
                    break;
            }

            textCurrentPresence.setSelected(true);
        } else {
            presenceChangeOptionsView.setVisibility(View.GONE);
        }

    }

    /**
     * Shared by all presence rows. The tag set in populatePresenceChangeOptions tells which
     * presence was tapped.
     */
    private OnClickListener presenceChangeClickListener = new OnClickListener() {

        @Override
        public void onClick(View v) {
            dismissDialogAndChangePresence((AccountPresenceType)v.getTag());
        }
    };

    private void dismissDialogAndChangePresence(AccountPresenceType presenceType) {
        // Dismissing fires the dismiss listener set in onCreateDialog, which removes the dialog so
        // it is rebuilt on the next show.
        dismissDialog(ACCOUNT_OPTIONS_DIALOG);
        mController.setPresence(mSelectedAccount, presenceType);
        mAdapter.notifyDataSetChanged();
    }

    private void populateAccountManagementOptions(Dialog dialog, List<Integer> options) {
        ListView accountManagementOptionsListView = (ListView)dialog.findViewById(R.id.accountOptionsList);
        fillOptions(options, accountManagementOptionsListView);

        accountManagementOptionsListView.setOnItemClickListener(
            getAccountOptionSelectedListener(accountManagementOptionsListView));
    }

    private OnItemClickListener getAccountOptionSelectedListener(final ListView listView) {
        return new OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The dialog is closed before acting. mSelectedAccount is not cleared, so the
                // handlers below still act on the account the options were built for.
                dismissDialog(ACCOUNT_OPTIONS_DIALOG);
                // Items in the options adapter are string resource ids, which
                // AccountOption.convert maps to an action.
                int selectedOption = (Integer)listView.getAdapter().getItem(position);
                AccountOption option = AccountOption.convert(selectedOption);
                switch (option) {
                    case LOGIN:
                        mController.login(mSelectedAccount);
                        break;

                    case LOGOUT:
                        mController.logout(mSelectedAccount);
                        break;

                    case SET_STATUS:
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                showDialog(SET_STATUS_DIALOG);
                            }
                        });
                        break;

                    case EDIT_ACCOUNT:
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                startEditAccountActivityDependingOnTheServiceType(mSelectedAccount);
                            }
                        });
                        break;

                    case REMOVE_ACCOUNT:
                        // The removal dialog reads mSelectedAccount at this point to build its
                        // message.
                        showDialog(CONFIRM_REMOVE_DIALOG);
                        break;

                    default:
                        break;
                }
            }
        };
    }

    /**
     * The account passed in is the one edited.
     */
    private void startEditAccountActivityDependingOnTheServiceType(Account account) {
        // fb accounts return at once without opening a screen. gt accounts go to
        // GoogleAuthActivity in edit mode. Every other type opens EditAccountActivity with its
        // service type and username.
        ChatServiceType chatServiceType = account.getCredentials().getChatServiceType();
        if (chatServiceType.equals(ChatServiceType.fb)) {
            return;
        } else {
            if (chatServiceType.equals(ChatServiceType.gt)) {
                final Intent intent = new Intent(AccountsActivity.this, GoogleAuthActivity.class);
                intent.putExtra(GoogleAuthActivity.EXTRAS_EDIT_ACCOUNT, true);
                startActivity(intent);
            } else {
                final Intent intent = new Intent(AccountsActivity.this, EditAccountActivity.class);
                intent.putExtra(EditAccountActivity.EXTRA_ACCOUNT_TYPE, chatServiceType); 
                intent.putExtra(EditAccountActivity.EXTRA_EMAIL, account.getCredentials().getUsername()); 
                startActivity(intent);
            }
        }
    }

    private void fillOptions(
        List<Integer> options, ListView accountManagementOptionsListView) {
        // A new adapter is made for each show, holding the resource ids of the actions that are
        // valid for the account.
        AccountOptionsAdapter adapter = new AccountOptionsAdapter(this);
        adapter.setOptions(options);
        accountManagementOptionsListView.setAdapter(adapter);
    }

    /**
     * Builds only the frame. The title, the options list and the presence rows are filled in
     * prepareAccountOptionsDialog.
     */
    private Dialog getAccountOptionsDialog() {
        Dialog dialog = new Dialog(this, R.style.dialogStyle);
        dialog.setContentView(R.layout.account_options_dialog);
        final View dialogView = dialog.findViewById(R.id.optionDialogView);
        dialog.setCanceledOnTouchOutside(true);
        mUiUtils.overrideFontToRobotoBold(dialogView);
        return dialog;
    }

    private void startContactsActivity() {
        Intent intent = new Intent(this, HomeActivity.class);
        startActivity(intent);
        this.finish();
    }

    private void startAddAccountActivity() {
        // Uses the application context. The add-account screen is started on top without finishing
        // this activity.
        Intent intentStart = new Intent(getApplicationContext(),
                                        AddAccountActivity.class);
        startActivity(intentStart);
    }

    /**
     * Populates the given view with the list of connected/disconnected accounts. If there are no
     * accounts configured yet, then it will show a screen to create an account.
     */
    private void populateAccountsView(View view, List<Account> accounts) {
        ListView accountsView = (ListView)view.findViewById(R.id.accounts_list);
        // The list shows this view instead of rows while the adapter holds no accounts.
        accountsView.setEmptyView(getNoAccountsConfiguredView());
        mAdapter = new AccountsAdapter(this,mUiUtils);
        mAdapter.setAccounts(accounts);
        // The adapter is seeded with the controller's current connection state, so the rows draw
        // correctly before the first callback arrives.
        ConnectionState state = mController.getConnectionState();
        mAdapter.setConnectionState(state);
        accountsView.setAdapter(mAdapter);
        accountsView.setOnItemClickListener(new OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The checks run in order. Bad credentials on a non-fb account open the edit
                // screen, and a connection error retries login. Otherwise the options dialog opens
                // only if the controller offers at least one action. A bad-credentials fb account
                // falls through to the later checks.
                mSelectedAccount = (Account)parent.getItemAtPosition(position);

                if (mSelectedAccount.getState().equals(AccountState.BadCredentials)
                        && !mSelectedAccount.getCredentials().getChatServiceType().equals(ChatServiceType.fb)) {
                    startEditAccountActivityDependingOnTheServiceType(mSelectedAccount);
                } else if (mSelectedAccount.getState().equals(AccountState.ConnectionError)) {
                    mController.retryLogin(mSelectedAccount);
                } else if (mController.getListOfValidActions(mSelectedAccount).size() > 0) {
                    showDialog(ACCOUNT_OPTIONS_DIALOG);
                }
            }
        });
    }

    /**
     * This is shown when there are no accounts present. The user can then configure the account.
     */
    private View getNoAccountsConfiguredView() {
        // Looks up a view that is already in the inflated layout, so setContentView must have run
        // first.
        View baseView = findViewById(R.id.no_accounts_empty_view);
        Button button = (Button)baseView.findViewById(R.id.add_account);
        attachButtonListener(button);
        return baseView;
    }

    private void attachButtonListener(Button button) {
        button.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                startAddAccountActivity();
            }
        });
    }

    private void checkIfFirstView() {
        // First-run mode shows the navigation buttons, hides the add item and the up arrow, and
        // sets the title from the account count. mAddAccountButton must already have been set by
        // onCreateOptionsMenu.
        if (mFirstView) {
            makeButtonsVisible();
            attachOnClickListenersToButtons();
            hideAddButtonFromTheActionBar();
            mActionBarHelper.setDisplayHomeAsUpEnabled(false);
            refreshTitle();
        }
    }

    private void refreshTitle() {
        // Counts the controller's list, not the adapter's; an empty list gives the no-accounts
        // title.
        if (mController.getAccountList().size() == 0) {
            setTitle(R.string.no_accounts);
        } else {
            setTitle(R.string.accounts);
        }
    }


    private boolean getSetFirstViewFlag() {
        Bundle extras = getIntent().getExtras();
        // Null extras, or any value other than the exact string "true", give false.
        return extras != null && "true".equals(extras.getString(EXTRA_SHOW_BUTTONS));
    }

    private void hideAddButtonFromTheActionBar() {
        mActionBarHelper.hideMenuItem(mAddAccountButton);
    }

    private void attachOnClickListenersToButtons() {
        // These buttons sit in the navigation_buttons group that makeButtonsVisible has just
        // shown.
        Button goToOnlineTab = (Button)findViewById(R.id.goToOnlineTab);
        Button addAnotherAccount = (Button)findViewById(R.id.addAnotherAccount);
        addAnotherAccount.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                startAddAccountActivity();
            }
        });
        goToOnlineTab.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                startContactsActivity();
            }
        });
    }

    private void makeButtonsVisible() {
        findViewById(R.id.navigation_buttons).setVisibility(View.VISIBLE);
    }

    private void makeButtonsInvisible() {
        findViewById(R.id.navigation_buttons).setVisibility(View.GONE);
    }

    private void changeTitleForNoAccountExists() {
        mActionBarHelper.setTitle(getString(R.string.no_accounts));
    }

    /**
     * Actions offered for an account, each keyed by the string resource id that labels its option.
     */
    public enum AccountOption {
        LOGIN,
        LOGOUT,
        SET_STATUS,
        REMOVE_ACCOUNT,
        RECONNECT,
        EDIT_ACCOUNT;
        
        public static AccountOption convert(int option) {
            // The map is rebuilt on every call, and an id that is not listed here returns null.
            final SparseArray<AccountOption> map = new SparseArray<AccountOption>();
            map.put(R.string.login, LOGIN);
            map.put(R.string.setStatusOption, SET_STATUS);
            map.put(R.string.removeAccount, REMOVE_ACCOUNT);
            map.put(R.string.logout, LOGOUT);
            map.put(R.string.reconnect, RECONNECT);
            map.put(R.string.editAccount, EDIT_ACCOUNT);

            return map.get(option);
        }
    }
}
