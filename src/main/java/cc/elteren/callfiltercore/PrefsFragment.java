/*
 * Builds the settings screen from R.xml.setting. It enables the partial_match checkbox only under
 * the paid package, and forwards taps on phone_lists to the host activity.
 */
package cc.elteren.callfiltercore;

import android.content.Context;
import android.os.Bundle;
import android.support.v7.preference.CheckBoxPreference;
import android.support.v7.preference.Preference;
import android.support.v7.preference.PreferenceFragmentCompat;

public class PrefsFragment extends PreferenceFragmentCompat {

    public interface OnPhoneListsClickListener {
        void onPhoneListsClick();
    }

    private OnPhoneListsClickListener mListener;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Hosts that don't implement the interface get a null listener, and phone_lists taps are
        // then ignored.
        if (context instanceof OnPhoneListsClickListener) {
            mListener = (OnPhoneListsClickListener) context;
        } else {
            mListener = null;
        }
    }

    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        addPreferencesFromResource(R.xml.setting);
        Preference prefPartialMatch = findPreference("partial_match");
        if (Util.isPaymentApp(getContext())) {
            prefPartialMatch.setEnabled(true);
        } else {
            // Free builds force the box unchecked each time the screen is built, so the option
            // cannot stay on. The cast requires partial_match to be a CheckBoxPreference in the
            // XML.
            prefPartialMatch.setEnabled(false);
            ((CheckBoxPreference)prefPartialMatch).setChecked(false);
        }

        Preference pref = findPreference("phone_lists");
        pref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                if (mListener != null) {
                    mListener.onPhoneListsClick();
                }
                return true;
            }
        });
    }
}
