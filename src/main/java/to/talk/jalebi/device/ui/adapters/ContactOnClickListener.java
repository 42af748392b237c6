/*
 * Receives tile taps, long presses and avatar taps from the contact list adapters.
 */
package to.talk.jalebi.device.ui.adapters;

import android.view.View;

public interface ContactOnClickListener<T> {
    void onItemClick(View contactTile, T object);

    void onItemLongClick(View contactTile, T object);

    void onAvatarClick(View contactAvatar, T object);
}
