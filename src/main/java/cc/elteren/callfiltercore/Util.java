/*
 * Static helpers. isPaymentApp tells the paid build from the others by package name. The hasNumber
 * methods run the same lookups as DBOpenHelper, but through the PhoneNumberProvider content URI
 * and its contract columns, and close each cursor before returning.
 */
package cc.elteren.callfiltercore;

import android.content.Context;
import android.database.Cursor;

public class Util {

    private final static String PAY_APP_PACKAGE_NAME = "cc.elteren.CallFilter";

    public static boolean isPaymentApp(Context context) {
        String packageName = context.getPackageName();
        return PAY_APP_PACKAGE_NAME.equals(packageName);
    }

    public static boolean hasNumber(Context context, String number) {
        Cursor c = context.getContentResolver().query(
                PhoneNumberProvider.Contract.NUMBERS.contentUri,
                PhoneNumberProvider.Contract.NUMBERS.columns.toArray(new String[]{}),
                "number=?", new String[]{number}, null);

        boolean ret = c.getCount() > 0;
        c.close();
        return ret;
    }

    /**
     * True only if a row other than id holds number; for example, with only row 3 holding "123",
     * ("123", 3) gives false.
     */
    public static boolean hasNumber(Context context, String number, long id) {
        Cursor c = context.getContentResolver().query(
                PhoneNumberProvider.Contract.NUMBERS.contentUri,
                PhoneNumberProvider.Contract.NUMBERS.columns.toArray(new String[]{}),
                "number=? AND _id <> ?", new String[]{number, Long.toString(id)}, null);
        boolean ret = c.getCount() > 0;
        c.close();
        return ret;
    }

    public static boolean hasNumberPartial(Context context, String number) {
        Cursor cursor = context.getContentResolver().query(
                PhoneNumberProvider.Contract.NUMBERS.contentUri,
                PhoneNumberProvider.Contract.NUMBERS.columns.toArray(new String[]{}),
                null, null, null);

        boolean ret = false;
        while (cursor.moveToNext()) {
            // Reads column 1 of the contract's projection, so that column must be the number.
            // Stored "0120" matches "0120123456" because the incoming number contains it.
            String checkNumber = cursor.getString(1);
            if (number.contains(checkNumber)) {
                ret = true;
                break;
            }
        }
        cursor.close();
        return ret;
    }
}
