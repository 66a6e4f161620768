/*
 * Drives the phone number list as a user would, on Robolectric: each test opens the settings
 * screen, clicks its phone_lists preference and builds the list activity from the intent that
 * click started. add types into the number field and presses the add button; edit taps a row and
 * presses a button of the dialog that opens. Results are checked through the list's row count, the
 * latest toast and Util's lookups on the stored numbers; each test starts from an empty list.
 */
package cc.elteren.callfiltercore;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * The phone number list, opened from the phone_lists preference of the settings screen.
 */
@RunWith(RobolectricTestRunner.class)
public class CallFilterActivityTest {

    private CallFilterActivity activity;
    private ListView list;

    @Before
    public void openFromSettings() {
        // InitState 1 skips the start-up permission request, so the next started activity is the
        // list rather than that request.
        SettingActivityTest.prefs().edit().putInt("InitState", 1).commit();
        SettingActivity settings = SettingActivityTest.launch().get();
        ((PrefsFragment) settings.getSupportFragmentManager().findFragmentById(R.id.preference_container))
                .findPreference("phone_lists").performClick();
        // The list is built from the intent the preference click actually started, so the
        // preference's wiring is exercised too.
        activity = Robolectric.buildActivity(CallFilterActivity.class,
                shadowOf(settings).getNextStartedActivity()).setup().get();
        list = activity.findViewById(R.id.list);
    }

    private void add(String number) {
        ((EditText) activity.findViewById(R.id.number)).setText(number);
        activity.findViewById(R.id.add).performClick();
    }

    private void edit(int position, String number, int button) {
        // A fresh row view from the adapter is passed so onItemClick's TextView cast gets that
        // row's number.
        list.performItemClick(list.getAdapter().getView(position, null, list), position,
                list.getItemIdAtPosition(position));
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // The dialog's EditText sits in the AlertDialog's custom panel as its only child.
        ViewGroup custom = dialog.findViewById(android.support.v7.appcompat.R.id.custom);
        ((EditText) custom.getChildAt(0)).setText(number);
        dialog.getButton(button).performClick();
        // Idling the main looper runs work the click posted, such as the dialog's dismissal,
        // before the test asserts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void addsTwoNumbersAndRefusesEmptyAndDuplicate() {
        add("1234");
        add("5678");
        assertEquals(2, list.getCount());
        assertTrue(Util.hasNumber(activity, "5678"));

        // Two refusals follow; each is checked through the latest toast text and, afterwards,
        // through the unchanged count of 2.
        add("");
        assertEquals(activity.getString(R.string.number_empty), ShadowToast.getTextOfLatestToast());
        add("1234");
        assertEquals(activity.getString(R.string.number_duplicate), ShadowToast.getTextOfLatestToast());
        assertEquals(2, list.getCount());
    }

    @Test
    public void changesAndDeletesARow() {
        add("1234");
        add("5678");
        // Row 0 holds "1234"; changing it to "5678", which row 1 holds, is refused and "1234"
        // stays stored.
        edit(0, "5678", DialogInterface.BUTTON_POSITIVE);
        assertEquals(activity.getString(R.string.number_duplicate), ShadowToast.getTextOfLatestToast());
        assertTrue(Util.hasNumber(activity, "1234"));

        // Toast count taken before the next edit, which changes row 0 to the number it already has
        // and must show no toast.
        int toasts = ShadowToast.shownToastCount();
        edit(0, "1234", DialogInterface.BUTTON_POSITIVE);
        assertEquals(toasts, ShadowToast.shownToastCount());
        edit(0, "9999", DialogInterface.BUTTON_POSITIVE);
        assertFalse(Util.hasNumber(activity, "1234"));
        assertTrue(Util.hasNumber(activity, "9999"));

        // The neutral button deletes row 0, leaving only "5678".
        edit(0, "9999", DialogInterface.BUTTON_NEUTRAL);
        assertFalse(Util.hasNumber(activity, "9999"));
        assertEquals(1, list.getCount());
    }
}
