/*
 * Empty contact profile screen that only runs the base onReady and defines the contact id extra
 * key.
 */
package to.talk.jalebi.device.ui.activities;

import android.os.Bundle;

import to.talk.jalebi.device.android.compatibility.actionbar.ActivityWithActionBar;

public class ContactProfile extends ActivityWithActionBar {
  public static final String EXTRA_CONTACT_ID = "contact_id";

  @Override
  public void onReady(Bundle savedState) {
    super.onReady(savedState);
  }
}
