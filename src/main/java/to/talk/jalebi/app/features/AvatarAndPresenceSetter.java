/*
 * Fills a contact row's views: the avatar comes from the address book service, with a UI default
 * when none is stored, and the presence colour and status text come from a Presence. Presence and
 * status both check the network manager's connection state first. While the network is
 * disconnected, the indicator becomes transparent and the status reads as unknown, whatever
 * presence is passed in.
 */
package to.talk.jalebi.app.features;

import android.graphics.Bitmap;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import to.talk.R;
import to.talk.jalebi.app.NetworkManager;
import to.talk.jalebi.app.businessobjects.Presence;
import to.talk.jalebi.contracts.service.IAddressBookService;
import to.talk.jalebi.device.ui.UiUtils;
import to.talk.jalebi.serverProxy.client.ConnectionState;

public class AvatarAndPresenceSetter {

    private UiUtils mUiUtils;
    private IAddressBookService mAddressBookService;
    private NetworkManager mNetworkManager;

    public AvatarAndPresenceSetter(IAddressBookService addressBookService, UiUtils uiUtils) {

        this.mAddressBookService = addressBookService;
        this.mUiUtils = uiUtils;
        // The network manager is fetched once as the shared instance, but its connection state is
        // read again on each setPresence and setStatus call, so the views show the state at the
        // time of that call.
        this.mNetworkManager = NetworkManager.getInstance();
    }

    public void setAvatar(final ImageView contactImage, final String id) {

        // set avatar, either existing or default one
        Bitmap contactIcon = mAddressBookService.getAvatar(id);
        if (contactIcon == null) {
            contactIcon = mUiUtils.getDefaultDrawableForAvatar();
        }
        contactImage.setImageBitmap(contactIcon);
    }

    public void setPresence(final View presenceView, final Presence presence) {

        final ConnectionState connState =  mNetworkManager.getConnectionState();
        if (connState.equals(ConnectionState.NetworkDisconnected)) {
            //transparent
            presenceView.setBackgroundResource(R.color.transparent);
        } else {
            //color based on presence
            presenceView.setBackgroundResource(mUiUtils.getColorForPresence(presence));
        }
    }

    public void setStatus(final TextView status, final Presence presence) {

        final ConnectionState connState =  mNetworkManager.getConnectionState();
        if (connState.equals(ConnectionState.NetworkDisconnected) ) {
            status.setText(R.string.status_unknown);
        } else {
            //status text based on presence
            status.setText(mUiUtils.getStatusForContact(presence));
        }
    }
}
