/*
 * Hosts the settings screen. On first creation it shows the privacy-policy dialog unless the user
 * chose never to see it again, then adds PermissionFragment to start the permission flow once the
 * policy is accepted or skipped; declining closes the activity. Separately, onResume asks for
 * READ_PHONE_STATE and PROCESS_OUTGOING_CALLS while an int in the default shared preferences is
 * still INIT. The activity also embeds PrefsFragment, opens the number list from it, and adds a
 * banner ad outside the paid package.
 */
package cc.elteren.callfiltercore;

import android.Manifest;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.preference.PreferenceManager;
import android.widget.LinearLayout;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;

public class SettingActivity extends AppCompatActivity
        implements PrefsFragment.OnPhoneListsClickListener,
                PrivacyPolicyDialogFragment.OnButtonClickListener,
                RequestPermissionFragment.OnPermissionListener {

    /**
     * Persisted state: INIT until the first result for REQ_CODE_PLEASE_GRANT_PERMISSION arrives,
     * BOOTED after that.
     */
    private static final String PREF_KEY_STATE = "InitState";
    private static final int PREF_STATE_INIT = 0;
    private static final int PREF_STATE_BOOTED = 1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        boolean neverShow = PreferenceManager.getDefaultSharedPreferences(this).getBoolean(Consts.PRIVACY_POLICY_NEVER_SHOW, false);
        // Only on first creation; after recreation the FragmentManager restores the dialog or
        // PermissionFragment itself, and adding them again would duplicate them.
        if (savedInstanceState == null) {
            if (!neverShow) {
                DialogFragment dialog = new PrivacyPolicyDialogFragment();
                dialog.show(getSupportFragmentManager(), "privacy_policy");
            } else {
                showPermission();
            }

        }
        setContentView(R.layout.setting);
        // replace, not add, so recreation does not stack a second PrefsFragment in the container.
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.preference_container, new PrefsFragment())
                .commit();

        if (!Util.isPaymentApp(this)) {
            // 広告を出す
            AdView adView = new AdView(this);
            adView.setAdSize(AdSize.BANNER);
            adView.setAdUnitId(Consts.AD_UNIT_ID);

            AdRequest adRequest = new AdRequest.Builder()
                    .addTestDevice(AdRequest.DEVICE_ID_EMULATOR)
                    .addTestDevice(Consts.AD_TEST_DEVICE)
                    .build();
            adView.loadAd(adRequest);

            LinearLayout adPosition = findViewById(R.id.ad_position);
            // Layouts without ad_position show no banner.
            if (adPosition != null) {
                adPosition.addView(adView);
            }
        }

    }

    private void showPermission() {
        FragmentManager fm = getSupportFragmentManager();
        PermissionFragment fragment = new PermissionFragment();

        // Added without a container; the fragment's own onCreate starts the request.
        fm.beginTransaction().add(fragment, "permission").commit();

    }

    @Override
    protected void onResume() {
        super.onResume();

        if (getState() == PREF_STATE_INIT) {
            // Ask for permissions until the first result has been received
            ActivityCompat.requestPermissions(this,
                    new String[] {
                            Manifest.permission.READ_PHONE_STATE,
                            Manifest.permission.PROCESS_OUTGOING_CALLS
                    },
                    REQ_CODE_PLEASE_GRANT_PERMISSION);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onPhoneListsClick() {
        Intent intent = new Intent(this, CallFilterActivity.class);
        // The request code is not examined, because onActivityResult only calls super.
        startActivityForResult(intent, 1);
    }


    final private static int REQ_CODE_PLEASE_GRANT_PERMISSION = 1;

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // The super call forwards results that belong to fragments, including PermissionFragment's
        // requests, to them.
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        if (requestCode == REQ_CODE_PLEASE_GRANT_PERMISSION) {
            int index=0;
            for (String permission : permissions) {
                int grantResult = grantResults[index];
                switch (permission) {
                    case Manifest.permission.READ_PHONE_STATE:
                        break;
                }
                index++;
            }
            // Any result moves the state to BOOTED, whether or not the permissions were granted.
            setState(PREF_STATE_BOOTED);
        }

    }
    private void setState(int state) {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(this);
        // commit writes synchronously, so the next onResume reads the new state.
        pref.edit().putInt(PREF_KEY_STATE, state).commit();
    }
    private int getState() {
        return PreferenceManager.getDefaultSharedPreferences(this).getInt(PREF_KEY_STATE, PREF_STATE_INIT);
    }

    @Override
    public void onPositiveClick(boolean neverShow) {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(this);
        SharedPreferences.Editor editor = pref.edit();
        editor.putBoolean(Consts.PRIVACY_POLICY_NEVER_SHOW, neverShow);
        editor.commit();

        showPermission();
    }

    @Override
    public void onNegativeClick() {
        finish();
    }

    /**
     * Required because RequestPermissionFragment casts its host to OnPermissionListener; the
     * outcomes are not acted on here.
     */
    @Override
    public void onAllow(String permission) {

    }

    @Override
    public void onDeny(String permission) {

    }
}
