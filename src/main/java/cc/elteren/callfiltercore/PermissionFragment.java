/*
 * Concrete permission fragment for CALL_PHONE and READ_PHONE_STATE. On creation it asks the base
 * class to request whichever of them are not yet granted. It also supplies the rationale dialog's
 * title, message and button labels from string resources.
 */
package cc.elteren.callfiltercore;

import android.Manifest;
import android.os.Bundle;
import android.support.annotation.Nullable;

public class PermissionFragment extends RequestPermissionFragment {

    private static final String[] USE_PERMISSIONS = new String[] {
            Manifest.permission.CALL_PHONE,
            Manifest.permission.READ_PHONE_STATE
    };

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The check comes first because the base requestPermissions expects at least one ungranted
        // permission.
        if (!isAllowedAllPermissions(USE_PERMISSIONS)) {
            requestPermissions(USE_PERMISSIONS);
        }
    }

    @Override
    protected String createRationaleTitle() {
        return getString(R.string.allow_call);
    }

    @Override
    protected String createRationaleMessage() {
        return getString(R.string.allow_call_message);
    }

    @Override
    protected String createRationalePositive() {
        return getString(R.string.rational_positive);
    }

    @Override
    protected String createRationaleNegative() {
        return getString(R.string.rational_negative);
    }

}
