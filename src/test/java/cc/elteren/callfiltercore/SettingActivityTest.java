/*
 * Starts the app the way Android does, through the launcher intent, and tests the settings screen,
 * the privacy policy dialog, the permission fragment, the start-up permission request and the ad
 * banner. Shared preferences seed each case: launchBooted marks the start-up request as answered
 * and sets the never-show choice, so only the fragment under test asks. Robolectric records
 * permission requests as started-for-result activities, which nextRequest reads back; click
 * presses a button of the latest dialog and lets the main looper finish. launch and prefs are also
 * used by the other test classes.
 */
package cc.elteren.callfiltercore;

import static android.Manifest.permission.CALL_PHONE;
import static android.Manifest.permission.PROCESS_OUTGOING_CALLS;
import static android.Manifest.permission.READ_PHONE_STATE;
import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.preference.CheckBoxPreference;
import android.support.v7.preference.PreferenceManager;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.TextView;

import com.google.android.gms.ads.AdView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.util.List;

/**
 * The app as Android starts it, at its launcher activity: settings, privacy policy, permissions.
 */
@RunWith(RobolectricTestRunner.class)
public class SettingActivityTest {

    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * setup runs the activity through create, start and resume and makes it visible, so its
     * dialogs and fragments exist on return.
     */
    static ActivityController<SettingActivity> launch() {
        Application app = RuntimeEnvironment.getApplication();
        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        return Robolectric.buildActivity(SettingActivity.class, intent).setup();
    }

    /**
     * The default shared preferences, the same store the app's settings and state keys use.
     */
    static SharedPreferences prefs() {
        return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
    }

    /** Starts with the start-up request answered, so only the fragment under test asks. */
    private SettingActivity launchBooted(boolean neverShow) {
        // commit writes synchronously, so the values are in place before the activity reads them.
        prefs().edit().putInt("InitState", 1).putBoolean(Consts.PRIVACY_POLICY_NEVER_SHOW, neverShow).commit();
        return launch().get();
    }

    private static List<String> nextRequest(Activity activity) {
        // Null when no activity was started for a result; otherwise the permission names carried
        // by the request intent.
        ShadowActivity.IntentForResult next = shadowOf(activity).getNextStartedActivityForResult();
        return next == null ? null
                : asList(next.intent.getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES));
    }

    private static AlertDialog click(int which) {
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // Returns the dialog that was clicked, so its texts can still be checked after the click.
        dialog.getButton(which).performClick();
        // Runs work the click posted, such as fragment transactions and dismissal, before the
        // caller asserts.
        shadowOf(Looper.getMainLooper()).idle();
        return dialog;
    }

    private static String text(AlertDialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    @Test
    public void startShowsSettingsAndPrivacyPolicy() {
        // A first launch with empty preferences shows both the settings fragment and the privacy
        // policy dialog.
        SettingActivity activity = launch().get();
        FragmentManager fm = activity.getSupportFragmentManager();
        assertTrue(fm.findFragmentById(R.id.preference_container) instanceof PrefsFragment);
        DialogFragment policy = (DialogFragment) fm.findFragmentByTag("privacy_policy");
        assertEquals(app.getString(R.string.privacy_policy),
                text((AlertDialog) policy.getDialog(), android.R.id.message));
    }

    @Test
    public void policyAcceptedForGoodGoesStraightToPermissionsNextTime() {
        SettingActivity activity = launchBooted(false);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // The never-show check box is the dialog's custom view, its only child.
        ViewGroup custom = dialog.findViewById(android.support.v7.appcompat.R.id.custom);
        ((CheckBox) custom.getChildAt(0)).setChecked(true);
        click(DialogInterface.BUTTON_POSITIVE);
        assertTrue(prefs().getBoolean(Consts.PRIVACY_POLICY_NEVER_SHOW, false));
        assertNotNull(activity.getSupportFragmentManager().findFragmentByTag("permission"));

        // A second launch reads the stored choice, skips the policy and goes straight to the
        // permission fragment.
        FragmentManager next = launch().get().getSupportFragmentManager();
        assertNull(next.findFragmentByTag("privacy_policy"));
        assertNotNull(next.findFragmentByTag("permission"));
    }

    @Test
    public void policyAcceptedOnceShowsAgainNextTime() {
        launchBooted(false);
        click(DialogInterface.BUTTON_POSITIVE);
        // The default true makes the check meaningful: it passes only if false was actually
        // stored, not merely left unset.
        assertFalse(prefs().getBoolean(Consts.PRIVACY_POLICY_NEVER_SHOW, true));
        assertNotNull(launch().get().getSupportFragmentManager().findFragmentByTag("privacy_policy"));
    }

    @Test
    public void policyDeclinedFinishes() {
        SettingActivity activity = launchBooted(false);
        click(DialogInterface.BUTTON_NEGATIVE);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void permissionFragmentAsksForTheDeniedOnes() {
        // With READ_PHONE_STATE granted, the request lists only the still denied CALL_PHONE.
        shadowOf(app).grantPermissions(READ_PHONE_STATE);
        assertEquals(asList(CALL_PHONE), nextRequest(launchBooted(true)));
    }

    @Test
    public void allGrantedAsksNothing() {
        // Nothing denied means no request is started.
        shadowOf(app).grantPermissions(CALL_PHONE, READ_PHONE_STATE);
        assertNull(nextRequest(launchBooted(true)));
    }

    @Test
    public void rationaleComesFirstAndItsPositiveAsks() {
        // When a rationale is due for CALL_PHONE the explanation dialog comes first and no request
        // is made until it is answered.
        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(CALL_PHONE, true);
        SettingActivity activity = launchBooted(true);
        assertNull(nextRequest(activity));
        // The clicked dialog is the rationale itself, whose title, message and button labels are
        // checked next.
        AlertDialog dialog = click(DialogInterface.BUTTON_POSITIVE);
        assertEquals(app.getString(R.string.allow_call),
                text(dialog, android.support.v7.appcompat.R.id.alertTitle));
        assertEquals(app.getString(R.string.allow_call_message), text(dialog, android.R.id.message));
        assertEquals(app.getString(R.string.rational_positive),
                dialog.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
        assertEquals(app.getString(R.string.rational_negative),
                dialog.getButton(DialogInterface.BUTTON_NEGATIVE).getText().toString());
        assertEquals(asList(CALL_PHONE), nextRequest(activity));
    }

    @Test
    public void rationalePositiveAfterRecreateAsksTheSavedSet() {
        // CALL_PHONE is still denied at launch, so the rationale covers it; granting it before
        // recreate shows that the positive button asks for the saved set rather than re-checking
        // grants, which would now find nothing.
        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(CALL_PHONE, true);
        shadowOf(app).grantPermissions(READ_PHONE_STATE);
        prefs().edit().putInt("InitState", 1).putBoolean(Consts.PRIVACY_POLICY_NEVER_SHOW, true).commit();
        ActivityController<SettingActivity> controller = launch();
        shadowOf(app).grantPermissions(CALL_PHONE);
        controller.recreate();
        click(DialogInterface.BUTTON_POSITIVE);
        assertEquals(asList(CALL_PHONE), nextRequest(controller.get()));
    }

    @Test
    public void rationaleNegativeAsksNothing() {
        // Declining the rationale ends the flow with no request.
        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(CALL_PHONE, true);
        SettingActivity activity = launchBooted(true);
        click(DialogInterface.BUTTON_NEGATIVE);
        assertNull(nextRequest(activity));
    }

    @Test
    public void startUpRequestStopsAfterItsFirstResult() {
        // InitState is left unset, so the start-up request is made even with every fragment
        // permission granted.
        prefs().edit().putBoolean(Consts.PRIVACY_POLICY_NEVER_SHOW, true).commit();
        // Granting both fragment permissions keeps the fragment silent, so the only request seen
        // is the start-up one.
        shadowOf(app).grantPermissions(CALL_PHONE, READ_PHONE_STATE);
        ActivityController<SettingActivity> controller = launch();
        SettingActivity activity = controller.get();
        ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(1, request.requestCode);
        String[] names = {READ_PHONE_STATE, PROCESS_OUTGOING_CALLS};
        assertEquals(asList(names),
                asList(request.intent.getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES)));
        // InitState stays 0 while the request is unanswered.
        assertEquals(0, prefs().getInt("InitState", 0));

        // Results 0 and -1 are PERMISSION_GRANTED and PERMISSION_DENIED; any answer, even a partly
        // denied one, sets InitState to 1.
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, new Intent()
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, names)
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, new int[]{0, -1}));
        assertEquals(1, prefs().getInt("InitState", 0));
        // Pausing and resuming after the answer starts no second request.
        controller.pause().resume();
        assertNull(nextRequest(activity));
    }

    @Test
    public void freePackageForcesPartialMatchOffAndPhoneListsOpensTheList() {
        // partial_match is stored as true, yet the free package shows it disabled and unchecked.
        prefs().edit().putBoolean("partial_match", true).commit();
        SettingActivity activity = launchBooted(false);
        PrefsFragment prefs = (PrefsFragment) activity.getSupportFragmentManager()
                .findFragmentById(R.id.preference_container);
        CheckBoxPreference partialMatch = (CheckBoxPreference) prefs.findPreference("partial_match");
        assertFalse(partialMatch.isEnabled());
        assertFalse(partialMatch.isChecked());

        // The phone_lists preference starts the phone number list activity.
        prefs.findPreference("phone_lists").performClick();
        assertEquals(CallFilterActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void freePackageShowsBanner() {
        // A plain launch of the free package places exactly one AdView in the ad position.
        ViewGroup adPosition = launch().get().findViewById(R.id.ad_position);
        assertEquals(1, adPosition.getChildCount());
        assertTrue(adPosition.getChildAt(0) instanceof AdView);
    }
}
