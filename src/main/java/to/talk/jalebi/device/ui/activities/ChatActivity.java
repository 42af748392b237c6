/*
 * Runs one conversation screen. onReady builds the message list, its adapter and a
 * ChatPaneController for the contact id taken from the launching intent. The controller gets its
 * listener between onResume and onPause, and the pane is entered and left between onStart and
 * onStop. Controller callbacks (new message lists, loading changes, account changes, history
 * failures) and NetworkManager connection changes both feed setNewState, which folds them into one
 * State. refreshView then redraws the header, alert banner, pull-to-refresh and send button from
 * that state. Scroll requests travel with message lists and are applied only once the adapter
 * reports the list set, and the field's draft is loaded on start and saved on stop.
 */
package to.talk.jalebi.device.ui.activities;

import android.app.ActionBar;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.ClipboardManager;
import android.text.Html;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.List;

import to.talk.R;
import to.talk.jalebi.app.NetworkManager;
import to.talk.jalebi.app.businessobjects.AccountState;
import to.talk.jalebi.app.businessobjects.ChatMessage;
import to.talk.jalebi.app.features.AvatarAndPresenceSetter;
import to.talk.jalebi.contracts.device.IConnectionStateListener;
import to.talk.jalebi.contracts.protocol.ReceiptType;
import to.talk.jalebi.contracts.utils.ICallback;
import to.talk.jalebi.device.android.compatibility.actionbar.ActionBarHelper;
import to.talk.jalebi.device.android.compatibility.actionbar.ActivityWithActionBar;
import to.talk.jalebi.device.android.compatibility.widget.MenuCompat;
import to.talk.jalebi.device.android.compatibility.widget.MenuItemCompat;
import to.talk.jalebi.device.ui.UiUtils;
import to.talk.jalebi.device.ui.adapters.ChatAdapter;
import to.talk.jalebi.device.ui.adapters.MessageClickListener;
import to.talk.jalebi.device.ui.controllers.ChatPaneController;
import to.talk.jalebi.externals.pullToRefresh.PullToRefreshListView;
import to.talk.jalebi.serverProxy.client.ConnectionState;
import to.talk.jalebi.service.ServiceFactory;
import to.talk.jalebi.utils.Utils;

public class ChatActivity extends ActivityWithActionBar {

  /**
   * One screen state built from both network and account. network_connecting and
   * account_connecting differ in their banner text and in whether sending stays enabled.
   */
  enum State {
    disconnected, account_offline, connected, network_connecting, account_connecting, invalid_creds
  }

  public static final String EXTRA_CONTACT_ID = "contact_id";

  private ChatPaneController mController;
  /**
   * Written by applyChatPaneState on resume and by setNewState on listener events, and read by
   * refreshView.
   */
  private State mChatPaneState;

  private ChatAdapter mAdapter;
  AvatarAndPresenceSetter mAvatarAndPresenceSetter;
  private String mContactId;
  private ActionBarHelper mActionBarHelper;
  private UiUtils mUiUtils;

  PullToRefreshListView mMessageListView;
  /**
   * The move asked for with a list that is not applied yet. A newer list cancels the older one's
   * task, so the move waits here for whichever list is applied next.
   */
  private ChatPaneController.moveToPosition mPendingMove = ChatPaneController.moveToPosition.none;

  /**
   * Pull-to-refresh asks the controller for older history. enableHistoryIfAvailable attaches it
   * and disableHistory detaches it.
   */
  private final PullToRefreshListView.OnRefreshListener mOnRefreshListener =
      new PullToRefreshListView.OnRefreshListener() {

        @Override
        public void onRefresh() {
          mController.askForHistory();
        }
      };

  /**
   * The header's home view routes through onOptionsItemSelected with a synthetic home item, so it
   * behaves exactly like the action bar up button.
   */
  private View.OnClickListener mOnClickListener = new View.OnClickListener() {
    @Override
    public void onClick(View v) {
      MenuCompat tempMenu = new MenuCompat(ChatActivity.this);
      onOptionsItemSelected(new MenuItemCompat(tempMenu,
          android.R.id.home, 0, null));
    }
  };

  /**
   * Registered in onStart and removed in onStop. Connected maps to connected, Reconnecting to
   * network_connecting, and every other state to disconnected, followed by a redraw.
   */
  private IConnectionStateListener mConnectionStateListener = new IConnectionStateListener() {


    @Override
    public void connectionStateChanged(ConnectionState newState) {
      State state = null;
      if (newState.equals(ConnectionState.Connected)) {
        state = State.connected;
      } else if (newState.equals(ConnectionState.Reconnecting)) {
        state = State.network_connecting;
      } else {
        state = State.disconnected;
      }
      setNewState(state);
      refreshView();
    }
  };

  /**
   * Banner click in the account_offline state asks the controller to bring the account online.
   */
  private View.OnClickListener mLoginAccountListener = new View.OnClickListener() {
    @Override
    public void onClick(View v) {
      mController.takeAccountOnline();
    }
  };

  /**
   * Banner click in the invalid_creds state opens AccountsActivity.
   */
  private View.OnClickListener mTakeToAccountsScreenListener = new View.OnClickListener() {
    @Override
    public void onClick(View v) {
      Intent intent = new Intent(ChatActivity.this, AccountsActivity.class);
      startActivity(intent);
    }
  };

  /**
   * Trims the field text and sends it only if something is left. The field is cleared either way,
   * so a whitespace-only entry is dropped. Example: "  hi " sends "hi".
   */
  private View.OnClickListener mSendButtonOnClickListener = new View.OnClickListener() {
    @Override
    public void onClick(View v) {
      TextView textView = (TextView) findViewById(R.id.message_field);
      String message = textView.getText().toString().trim();
      if (message.length() > 0) {
        textView.setText(null);
        mController.sendMessage(message);
      } else {
        textView.setText(null);
      }
    }
  };

  /**
   * Tapping a message whose receipt is ERROR resends it: the failed copy is deleted and its text
   * is sent again as a new message. Taps on any other message do nothing.
   */
  private MessageClickListener mMessageClickListener = new MessageClickListener() {
    @Override
    public void onClick(View view, ChatMessage message) {
      if (message.getReceiptType().equals(ReceiptType.ERROR)) {
        mController.deleteMessage(message);
        mController.sendMessage(message.getMessageText());
      }
    }
  };

  /**
   * Controller callbacks, attached in onResume and detached in onPause. The ones touching views
   * post their work with runOnUiThread, and the state handlers rely on refreshView doing the same.
   */
  ChatPaneController.IChatPaneControllerListener mListener =
      new ChatPaneController.IChatPaneControllerListener() {
        @Override
        public void setLoading() {
          runOnUiThread(new Runnable() {

            @Override
            public void run() {
              mMessageListView.setLoading();
            }
          });
        }

        @Override
        public void hideLoadingSpinner() {
          runOnUiThread(new Runnable() {

            @Override
            public void run() {
              mMessageListView.onRefreshComplete();
            }
          });
        }

        @Override
        public void disablePullToRefresh() {
          runOnUiThread(new Runnable() {

            @Override
            public void run() {
              mMessageListView.disablePullToRefresh();
            }
          });
        }

        @Override
        public void refreshMessageList(final List<ChatMessage> messageList,
            final boolean hideLoadingSpinner, final ChatPaneController.moveToPosition position) {
          runOnUiThread(new Runnable() {

            @Override
            public void run() {
              // Example: with bottom pending, a newer list arriving with none still gets scrolled
              // to the bottom once it is set.
              if (position != ChatPaneController.moveToPosition.none) {
                mPendingMove = position;
              }
              // The spinner is closed and the move applied only in the adapter's success callback,
              // after the new list is in place. Moving earlier would compute positions from the
              // old row count.
              if (hideLoadingSpinner) {
                mAdapter.setMessageList(messageList, new ICallback<Void, Void>() {
                  @Override
                  public void success(Void result) {
                    Utils.logD("XXXX", "from refresh message list");
                    mMessageListView.onRefreshComplete();
                    moveMessageList();
                  }

                });
              } else {
                mAdapter.setMessageList(messageList, new ICallback<Void, Void>() {
                  @Override
                  public void success(Void result) {
                    moveMessageList();
                  }
                });
              }
            }
          });
        }

        // Online maps to connected, Connecting to account_connecting, BadCredentials to
        // invalid_creds, and any other state to account_offline.
        @Override
        public void accountStateChanged(AccountState accountState) {
          State state = null;
          if (accountState.equals(AccountState.Online)) {
            state = State.connected;
          } else if (accountState.equals(AccountState.Connecting)) {
            state = State.account_connecting;
          } else if (accountState.equals(AccountState.BadCredentials)) {
            state = State.invalid_creds;
          } else {
            state = State.account_offline;
          }
          setNewState(state);
          refreshView();
        }

        @Override
        public void contactInfoUpdated() {
          refreshView();
        }

        @Override
        public void contactPresenceUpdated() {
          refreshView();
        }

        // Shows a short toast on the UI thread and leaves the list as it is.
        @Override
        public void historyFailed() {
          runOnUiThread(new Runnable() {
            @Override
            public void run() {
              Toast.makeText(ChatActivity.this, getString(R.string.history_loading_failed),
                  Toast.LENGTH_SHORT).show();
            }
          });
        }
      };

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
  }

  /**
   * Builds the views, adapter and controller that onStart, onResume and every listener use, so
   * those depend on this having run first.
   */
  @Override
  public void onReady(Bundle savedState) {
    super.onReady(savedState);
    // The contact whose chat this is. It is passed to both the adapter and the controller.
    mContactId = getIntent().getStringExtra(EXTRA_CONTACT_ID);

    mUiUtils = new UiUtils(this);
    setContentView(R.layout.chat_pane);

    mMessageListView = (PullToRefreshListView) findViewById(R.id.message_list);

    mAdapter = new ChatAdapter(this, mUiUtils, mMessageClickListener, mContactId);
    mMessageListView.setAdapter(mAdapter);
    mMessageListView.setOnRefreshListener(mOnRefreshListener);
    // Registers this activity for long-press menus on rows, which onCreateContextMenu and
    // onContextItemSelected serve.
    mMessageListView.setOnCreateContextMenuListener(this);

    mController = new ChatPaneController(mContactId);
    mAvatarAndPresenceSetter = new AvatarAndPresenceSetter(new ServiceFactory()
        .getAddressBookService(), mUiUtils);
  }

  @Override
  public void onUserInteraction() {
    super.onUserInteraction();
    // Any touch or key on the screen marks all messages of this chat read. The null check covers
    // input arriving before onReady creates the controller.
    if (mController != null) {
      mController.readAllMessages();
    }
  }

  @Override
  public void onActionBarCreated(ActionBarHelper actionBarHelper) {
    // Stored for refreshView, which installs the header through it and needs it set before the
    // first redraw.
    mActionBarHelper = actionBarHelper;
    mActionBarHelper.setDisplayHomeAsUpEnabled(true);
    mActionBarHelper.setDisplayShowHomeEnabled(true);
    mActionBarHelper.setDisplayShowTitleEnabled(false);
    // Show the custom header view
    mActionBarHelper.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
  }

  /**
   * Rebuilds the state from scratch on resume, since events may have been missed while paused. The
   * network state is applied first, then any account state other than Online overrides it.
   * Example: network Connected with account Connecting gives account_connecting; network
   * Reconnecting with account Online gives network_connecting.
   */
  private void applyChatPaneState() {
    ConnectionState networkState = NetworkManager.getInstance().getConnectionState();
    if (networkState.equals(ConnectionState.Connected)) {
      mChatPaneState = State.connected;
    } else if (networkState.equals(ConnectionState.Reconnecting)) {
      mChatPaneState = State.network_connecting;
    } else {
      mChatPaneState = State.disconnected;
    }

    AccountState state = mController.getAccountState();
    if (state.equals(AccountState.Online)) {
      mChatPaneState = mChatPaneState;
    } else if (state.equals(AccountState.Connecting)) {
      mChatPaneState = State.account_connecting;
    } else if (state.equals(AccountState.BadCredentials)) {
      mChatPaneState = State.invalid_creds;
    } else {
      mChatPaneState = State.account_offline;
    }
  }

  /**
   * Inflates a fresh header on each redraw, filled with the contact's avatar, presence, status
   * text and display name.
   */
  private View getAvatarView() {
    View customView;
    customView = LayoutInflater.from(this).inflate(R.layout.chat_pane_header, null);
    TextView status = (TextView) customView.findViewById(R.id.status);
    ImageView avatar = (ImageView) customView.findViewById(R.id.avatar);
    View presence = customView.findViewById(R.id.presence);
    TextView name = (TextView) customView.findViewById(R.id.name);

    mAvatarAndPresenceSetter.setAvatar(avatar, mContactId);
    mAvatarAndPresenceSetter.setPresence(presence, mController.getPresence());
    mAvatarAndPresenceSetter.setStatus(status, mController.getPresence());

    name.setText(mController.getDisplayName());
    View homeView = customView.findViewById(R.id.chat_pane_header_home_view);
    homeView.setOnClickListener(mOnClickListener);
    return customView;
  }

  @Override
  public void onStart() {
    super.onStart();
    // The draft is restored before entering the pane. The connection listener stays registered
    // until onStop.
    refreshDraft();
    mController.enterChatPane();
    NetworkManager.getInstance().addConnectionStateListener(mConnectionStateListener);
  }

  @Override
  public void onResume() {
    super.onResume();
    // State is recomputed before the redraw, then the listener is attached so controller callbacks
    // from this point on reach the screen.
    applyChatPaneState();
    refreshView();
    mController.chatPaneOnResume(mListener);
  }

  @Override
  public void onPause() {
    super.onPause();
    // Detaches the listener and cancels any pending adapter list task. A move waiting in
    // mPendingMove survives for the next list.
    mController.chatPaneOnPause(mListener);
    mAdapter.cancelDataTask();
  }

  @Override
  public void onStop() {
    super.onStop();
    // Saves whatever is in the field as the draft before leaving the pane, so the next onStart
    // restores it.
    saveDraft();
    mController.leaveChatPane();
    NetworkManager.getInstance().removeConnectionStateListener(mConnectionStateListener);
  }

  @Override
  public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
    super.onCreateContextMenu(menu, v, menuInfo);

    MenuInflater inflater = getMenuInflater();
    menu.setHeaderTitle(R.string.message_actions_header);
    inflater.inflate(R.menu.chat_pane_context_menu, menu);
  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    MenuInflater menuInflater = getMenuInflater();
    menuInflater.inflate(R.menu.chat_pane_menu, menu);
    return super.onCreateOptionsMenu(menu);
  }

  @Override
  public boolean onContextItemSelected(MenuItem item) {
    boolean handled = false;

    switch (item.getItemId()) {
      case R.id.copyMessage:
        AdapterView.AdapterContextMenuInfo info;
        // Copies the pressed row's message text, taken from the ViewHolder in the row view's tag,
        // to the clipboard. Any other item is reported as not handled.
        info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
        ChatAdapter.ViewHolder viewHolder = (ChatAdapter.ViewHolder) info.targetView.getTag();
        String messageToBeCopied = viewHolder.mSimpleMessage;

        ClipboardManager clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
        clipboard.setText(messageToBeCopied);
        handled = true;
        break;
      default:
        break;
    }

    return handled;
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    boolean handled = false;

    // Up, or the header home view, opens HomeActivity on tab 0. Close chat first closes the pane
    // in the controller, then opens HomeActivity with no tab extra.
    switch (item.getItemId()) {
      case android.R.id.home:
        startHomeActivity(true);
        handled = true;
        break;
      case R.id.menu_close_chat:
        closeChat();
        startHomeActivity(false);
        handled = true;
        break;
      default:
        break;
    }

    return handled;
  }

  private void closeChat() {
    mController.closeChatPane();
  }

  private void refreshDraft() {
    runOnUiThread(new Runnable() {
      @Override
      public void run() {
        TextView messageField = (TextView) findViewById(R.id.message_field);
        messageField.setText(mController.getDraft());
      }
    });
  }

  private void saveDraft() {
    TextView messageField = (TextView) findViewById(R.id.message_field);
    mController.saveDraft(messageField.getText().toString());
  }

  /**
   * Opens HomeActivity and finishes this activity. SELECTED_TAB 0 is put in the intent only when
   * the flag is set.
   */
  private void startHomeActivity(boolean startActiveChatFlag) {
    Intent intent = new Intent(this, HomeActivity.class);
    if (startActiveChatFlag) {
      intent.putExtra(HomeActivity.SELECTED_TAB, 0);
    }
    startActivity(intent);
    finish();
  }

  /**
   * A disconnected event does not replace account_offline or invalid_creds, so after a network
   * drop the banner keeps offering login or the accounts screen. Every other state replaces the
   * current one.
   */
  private void setNewState(State newState) {
    switch (newState) {
      case connected:
        mChatPaneState = State.connected;
        break;
      case disconnected:
        if ((mChatPaneState != State.account_offline)
            && (mChatPaneState != State.invalid_creds)) {
          mChatPaneState = State.disconnected;
        }
        break;
      case network_connecting:
        mChatPaneState = State.network_connecting;
        break;
      case account_connecting:
        mChatPaneState = State.account_connecting;
        break;
      case account_offline:
        mChatPaneState = State.account_offline;
        break;
      case invalid_creds:
        mChatPaneState = State.invalid_creds;
        break;
    }
  }

  /**
   * Redraws on the UI thread from mChatPaneState. The banner is hidden only when connected.
   * Sending stays enabled when connected, disconnected or network_connecting, and is disabled for
   * account_offline, invalid_creds and account_connecting. History pulling is offered only when
   * connected and the controller has more.
   */
  private void refreshView() {
    runOnUiThread(new Runnable() {
      @Override
      public void run() {
        View customView = getAvatarView();
        mActionBarHelper.setCustomView(customView);
        View networkAlertView = findViewById(R.id.network_alert);
        TextView networkAlertText = (TextView) findViewById(R.id.network_alert_text);
        View errorImage = findViewById(R.id.error_image);
        View connectingProgress = findViewById(R.id.connecting_progress);

        if (mChatPaneState.equals(State.connected)) {
          networkAlertView.setVisibility(View.GONE);
          enableHistoryIfAvailable();
          enableMessageSending();
        } else if (mChatPaneState.equals(State.disconnected)) {
          networkAlertView.setVisibility(View.VISIBLE);
          errorImage.setVisibility(View.VISIBLE);
          connectingProgress.setVisibility(View.GONE);
          String disconnectedText =
              getResources().getString(R.string.disconnected_state_text);
          networkAlertText.setText(disconnectedText);
          networkAlertView.setOnClickListener(null);
          disableHistory();
          enableMessageSending();
        } else if (mChatPaneState.equals(State.account_offline)) {
          networkAlertView.setVisibility(View.VISIBLE);
          errorImage.setVisibility(View.VISIBLE);
          connectingProgress.setVisibility(View.GONE);
          String accountOfflineText =
              String.format(getResources().getString(R.string.account_offline_state_text));
          networkAlertText.setText(Html.fromHtml(accountOfflineText));
          networkAlertView.setOnClickListener(mLoginAccountListener);
          disableHistory();
          disableMessageSending();
        } else if (mChatPaneState.equals(State.invalid_creds)) {
          networkAlertView.setVisibility(View.VISIBLE);
          errorImage.setVisibility(View.VISIBLE);
          connectingProgress.setVisibility(View.GONE);
          String invalidCredText =
              String.format(getResources().getString(R.string.invalid_cred_state_text));
          networkAlertText.setText(Html.fromHtml(invalidCredText));
          networkAlertView.setOnClickListener(mTakeToAccountsScreenListener);
          disableHistory();
          disableMessageSending();
        } else if (mChatPaneState.equals(State.account_connecting)) {
          networkAlertView.setVisibility(View.VISIBLE);
          errorImage.setVisibility(View.GONE);
          connectingProgress.setVisibility(View.VISIBLE);
          // Fills the string's placeholder with the title for the chat service type of the
          // contact's relationship id, read from its presence.
          String connectingText = String.format(
              getResources().getString(R.string.account_connecting_state_text),
              getResources().getString(
                  UiUtils.getTitleForAccountType(mController.getPresence()
                      .getRelationshipId()
                      .getChatServiceType())));
          networkAlertText.setText(Html.fromHtml(connectingText));
          networkAlertView.setOnClickListener(null);
          disableHistory();
          disableMessageSending();
        } else if (mChatPaneState.equals(State.network_connecting)) {
          networkAlertView.setVisibility(View.VISIBLE);
          errorImage.setVisibility(View.GONE);
          connectingProgress.setVisibility(View.VISIBLE);
          String connectingText = String.format(
              getResources().getString(R.string.network_connecting_state_text),
              getResources().getString(
                  UiUtils.getTitleForAccountType(mController.getPresence()
                      .getRelationshipId()
                      .getChatServiceType())));
          networkAlertText.setText(Html.fromHtml(connectingText));
          networkAlertView.setOnClickListener(null);
          disableHistory();
          enableMessageSending();
        }
      }
    });
  }

  private void enableHistoryIfAvailable() {
    // Pull-to-refresh is turned on only when the controller reports older history; otherwise the
    // list is left unchanged.
    if (mController.isMoreHistoryAvailable()) {
      runOnUiThread(new Runnable() {
        @Override
        public void run() {
          mMessageListView.enablePullToRefresh();
          mMessageListView.setOnRefreshListener(mOnRefreshListener);
        }
      });
    }
  }

  /**
   * bottom brings the last row, the newest message, into view; top the first message row, after
   * the pull-to-refresh header and the first date header; none leaves the list where it is.
   */
  private void moveMessageList() {
    if (mPendingMove == ChatPaneController.moveToPosition.bottom) {
      mMessageListView.setSelection(mMessageListView.getCount() - 1);
    } else if (mPendingMove == ChatPaneController.moveToPosition.top) {
      // Example: with one header view, position 2 is selected. Index 0 is the pull-to-refresh
      // header, 1 the first date header and 2 the first message.
      mMessageListView.setSelection(mMessageListView.getHeaderViewsCount() + 1);
    }
    // Cleared after every apply, so a later list with no move request does not scroll again.
    mPendingMove = ChatPaneController.moveToPosition.none;
  }

  /**
   * The refresh listener is removed too, so a pull cannot request history while not connected.
   */
  private void disableHistory() {
    runOnUiThread(new Runnable() {
      @Override
      public void run() {
        mMessageListView.disablePullToRefresh();
        mMessageListView.setOnRefreshListener(null);
      }
    });
  }

  /**
   * Attaches the send handler and the active background. disableMessageSending undoes all three
   * steps, so the button neither reacts nor looks active.
   */
  private void enableMessageSending() {
    runOnUiThread(new Runnable() {
      @Override
      public void run() {
        View sendButton = findViewById(R.id.send);
        sendButton.setEnabled(true);
        sendButton.setOnClickListener(mSendButtonOnClickListener);
        sendButton.setBackgroundResource(R.drawable.send_button_selector);
      }
    });
  }

  private void disableMessageSending() {
    runOnUiThread(new Runnable() {
      @Override
      public void run() {
        View sendButton = findViewById(R.id.send);
        sendButton.setEnabled(false);
        sendButton.setOnClickListener(null);
        sendButton.setBackgroundResource(R.drawable.send_btn_deactivated);
      }
    });
  }
}
