/*
 * An activity that does only the base ready step and sets no content view.
 */
package to.talk.jalebi.device.ui.activities;

import android.os.Bundle;

import to.talk.jalebi.device.android.compatibility.actionbar.ActivityWithActionBar;

public class AddContact extends ActivityWithActionBar{

    public void onReady(Bundle savedState)
    {
        super.onReady(savedState);
    }
};
