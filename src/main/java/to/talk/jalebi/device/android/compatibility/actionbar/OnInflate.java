/*
 * Callback that receives two sets of integer ids, split by whether tap is available.
 */
package to.talk.jalebi.device.android.compatibility.actionbar;

import java.util.Set;

public interface OnInflate {
	void onInflate(Set<Integer> showIfTapAvail, Set<Integer> showIfTapNotAvail);
}
