/*
 * Contract for building an Intent for a given context and target class.
 */
package to.talk.jalebi.device.notification;

import android.content.Context;
import android.content.Intent;

public interface IIntentFactory {
    Intent getNewIntent(Context context, Class cls);
}
