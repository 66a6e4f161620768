/*
 * Shared constants: the ad unit and test-device identifiers, and the preference key for never
 * showing the privacy policy.
 */
package cc.elteren.callfiltercore;

public class Consts {
    public static final String AD_UNIT_ID = "YOUR_AD_UNIT_ID";
    public static final String AD_TEST_DEVICE = "YOUR_TEST_DEVICE_ID";
    public static final String PRIVACY_POLICY_NEVER_SHOW = "PRIVACY_POLICY_NEVER_SHOW";

}
