package to.talk.jalebi.device.ui.adapters;

import android.content.Context;

import to.talk.R;
import to.talk.jalebi.app.businessobjects.Contact;
import to.talk.jalebi.device.ui.UiUtils;

/**
 * Recent contacts, shown like online contacts but with the recent contact row.
 */
public class RecentContactsAdapter extends OnlineContactsAdapter {

	public RecentContactsAdapter(Context context, UiUtils uiUtils,
			ContactOnClickListener<Contact> onClickListener) {
		super(context, uiUtils, onClickListener);
	}

	@Override
	protected int getRowLayout() {
		return R.layout.recent_contact_item;
	}
}
