/*
 * Looks up a string in a fragment's arguments Bundle.
 */
package cc.elteren.callfiltercore;

import android.os.Bundle;
import android.support.v4.app.Fragment;

public class FragmentUtil {

    public static String getStringFromArguments(Fragment fragment, String key, String... defaultValue) {
        final Bundle arguments = fragment.getArguments();
        // The default applies only when no Bundle exists at all; a Bundle that lacks the key
        // returns null.
        if (arguments == null) {
            return (defaultValue.length != 0) ? defaultValue[0] : null;
        } else {
            return arguments.getString(key);
        }
    }
}
