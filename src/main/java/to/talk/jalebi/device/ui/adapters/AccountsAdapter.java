/*
 * List adapter showing one row per chat account, with its name, service avatar, status text and
 * state icons. setAccounts sorts the accounts and refreshes the list. setConnectionState stores
 * the client connection state that decides how every row is drawn. getView reuses rows through a
 * ViewHolder, and populateView resets the error icon and grey text before branching on that state.
 * Disconnected shows no network. Reconnecting shows reconnecting unless the account is offline.
 * Connected shows presence for online accounts or a state message for the rest, in red for errors.
 */
package to.talk.jalebi.device.ui.adapters;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import to.talk.R;
import to.talk.jalebi.app.businessobjects.Account;
import to.talk.jalebi.app.businessobjects.AccountCredentials;
import to.talk.jalebi.app.businessobjects.AccountPresence;
import to.talk.jalebi.app.businessobjects.AccountPresenceType;
import to.talk.jalebi.app.businessobjects.AccountState;
import to.talk.jalebi.app.businessobjects.ChatServiceType;
import to.talk.jalebi.device.ui.UiUtils;
import to.talk.jalebi.serverProxy.client.ConnectionState;

public class AccountsAdapter extends BaseAdapter {

	private final LayoutInflater mInflater;
	private List<Account> mAccounts;
	/**
	 * Starts as NetworkDisconnected, so rows show the no-network status until setConnectionState
	 * is called.
	 */
	private ConnectionState mState;
	private Context mContext;
	private final UiUtils mUiUtils;

	public AccountsAdapter(Context context, UiUtils uiUtils) {
		mContext = context;
		mInflater = LayoutInflater.from(context);
		mUiUtils = uiUtils;
		mAccounts = new ArrayList<Account>();
		mState = ConnectionState.NetworkDisconnected;
	}

	public void setConnectionState(ConnectionState connectionState) {
		mState = connectionState;
	}

	@Override
	public int getCount() {
		return mAccounts.size();
	}

	@Override
	public Account getItem(int position) {
		return mAccounts.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The row position serves as the id.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		// New rows are inflated and their child views cached in a ViewHolder tag; recycled rows
		// reuse those cached views.
		if (convertView == null) {
			convertView = mInflater.inflate(R.layout.account_item, parent, false);
			holder = new ViewHolder();
			holder.accountName = (TextView) convertView.findViewById(R.id.account_name);
			holder.statusMessage = (TextView) convertView.findViewById(R.id.account_status);
			holder.accountState = (ImageView) convertView.findViewById(R.id.account_state_icon);
			holder.accountErrorState = (ImageView) convertView.findViewById(R.id.account_error_icon);
			holder.avatar = (ImageView) convertView.findViewById(R.id.account_avataar);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		Account account = mAccounts.get(position);

		populateView(holder, account);
		return convertView;
	}

	private void populateView(ViewHolder holder, Account account) {

		holder.accountName.setText(account.getDisplayInfo());

		// Reset on every bind because rows are recycled; otherwise a row last used for a
		// bad-credentials account would keep its red text and error icon.
		holder.accountErrorState.setVisibility(View.INVISIBLE);
		int GREY = Color.rgb(119, 119, 119);
		holder.statusMessage.setTextColor(GREY);
		holder.avatar.setImageResource(mUiUtils.getDrawableForServiceType(account.getCredentials().getChatServiceType()));
		AccountState accountState = account.getState();

		// Only these three connection states set the status text and state icon.
		if (mState.equals(ConnectionState.Connected)) {
			populateStatusMessageAndAccountStateForConnectedState(holder, account, accountState);
		} else if (mState.equals(ConnectionState.NetworkDisconnected)) {
			populateStatusAndAccountStateForDisconnectedState(holder);
		} else if (mState.equals(ConnectionState.Reconnecting)) {
			populateStatusAndAccountStateForReconnectingState(holder, accountState);
		}
	}

	private void populateStatusAndAccountStateForReconnectingState(ViewHolder holder,
			AccountState accountState) {
		// For example, an Offline account shows the offline string and any other account state
		// shows reconnecting; the icon is the unavailable one either way.
		int status = accountState.equals(AccountState.Offline) ?
						convert(accountState) : R.string.connectionReconnecting;
		holder.statusMessage.setText(status);
		holder.accountState.setImageResource(
				mUiUtils.getDrawableForAvailabilityType(AccountPresenceType.UNAVAILABLE));
	}

	private void populateStatusAndAccountStateForDisconnectedState(ViewHolder holder) {
		holder.statusMessage.setText(R.string.connectivityStateNoNetwork);
		holder.accountState.setImageResource(
				mUiUtils.getDrawableForAvailabilityType(AccountPresenceType.UNAVAILABLE));
	}

	private void populateStatusMessageAndAccountStateForConnectedState(ViewHolder holder,Account account,
																	   AccountState accountState) {
		if (accountState.equals(AccountState.Online)) {
			populateViewForOnlineAccount(holder, account);
		} else {
			// Looks up the string resource for the state; for BadCredentials this text is then
			// replaced below.
			Integer status = convert(accountState);
			final String string = mContext.getString(status);
			holder.statusMessage.setText(string);
			holder.accountState.setImageResource(
					mUiUtils.getDrawableForAvailabilityType(AccountPresenceType.UNAVAILABLE));
			// BadCredentials also shows the error icon and reads as configuration required for gt
			// accounts or bad credentials otherwise; both it and ConnectionError turn the status
			// red.
			int RED = Color.rgb(214, 63, 38);
			if(accountState.equals(AccountState.BadCredentials)) {
				holder.accountErrorState.setImageResource(R.drawable.error_notification);
				holder.accountErrorState.setVisibility(View.VISIBLE);
				if(account.getCredentials().getChatServiceType().equals(ChatServiceType.gt)) {
					holder.statusMessage.setText(R.string.account_configuration_required);
				} else {
					holder.statusMessage.setText(R.string.bad_credentials);
				}
				holder.statusMessage.setTextColor(RED);
			}
			if(accountState.equals(AccountState.ConnectionError)) {
				holder.statusMessage.setTextColor(RED);
			}
		}
		
	}

	private void populateViewForOnlineAccount(ViewHolder holder, Account account) {
		String show;
		AccountPresenceType accountPresenceType;
		// fb accounts always show Online with the available icon, whatever their stored presence.
		if (account.getCredentials().getChatServiceType().equals(ChatServiceType.fb)) {
			show = "Online";
			accountPresenceType = AccountPresenceType.AVAILABLE;
		} else {
			AccountPresence availability = account.getAvailability();
			accountPresenceType = availability.getType();
			show = computeShow(availability);
		}
		holder.statusMessage.setText(show);
		holder.accountState.setImageResource(
				mUiUtils.getDrawableForAvailabilityType(accountPresenceType));
	}

	/**
	 * For example, INVISIBLE gives "Invisible"; AVAILABLE with a message gives that message;
	 * AVAILABLE with an empty message gives "Online"; any other type with an empty message gives
	 * "Busy".
	 */
	private String computeShow(AccountPresence availability) {
		String show;
		if(availability.getType().equals(AccountPresenceType.INVISIBLE)) {
			show = "Invisible";
		} else {
			String statusMessage = availability.getStatusMessage();
			if (!statusMessage.equalsIgnoreCase("")) {
				show = statusMessage;
			} else {
				if(availability.getType().equals(AccountPresenceType.AVAILABLE)) {
					show = "Online";
				} else {
					show = "Busy";
				}
			}
		}
		return show;
	}

	private class ViewHolder {
		TextView accountName;
		TextView statusMessage;
		ImageView accountState;
		ImageView accountErrorState;
		ImageView avatar;
	}

	public void setAccounts(List<Account> accounts) {
		// Sorts the caller's list in place and keeps that same list; accounts are ordered by
		// service type name ignoring case, and two accounts of one type fall back to comparing
		// credential ids.
		Collections.sort(accounts, new Comparator<Account>() {
			@Override
			public int compare(Account first, Account second) {
				AccountCredentials cred_first = first.getCredentials();
				AccountCredentials cred_second = second.getCredentials();
				int ret = cred_first.getChatServiceType().toString().
					compareToIgnoreCase(cred_second.getChatServiceType().toString());
				if (ret == 0) {
					ret = cred_first.getId().compareTo(cred_second.getId());
				}
				return ret;
			}
		});
		mAccounts = accounts;
		notifyDataSetChanged();
	}

	public Integer convert (AccountState accountState){

		// A fresh map is built on each call; a state not listed here returns null.
		Map<AccountState, Integer> map = new HashMap<AccountState, Integer>();
		map.put(AccountState.ConnectionError, R.string.accountStateConnectionError);
		map.put(AccountState.LoggingOut, R.string.accountStateLoggingOut);
		map.put(AccountState.Connecting, R.string.accountStateConnecting);
		map.put(AccountState.BadCredentials, R.string.accountStateInvalidCred);
		map.put(AccountState.Offline, R.string.accountStateOffline);
		map.put(AccountState.Online, R.string.accountStateOnline);

		return map.get(accountState);
	}
}
