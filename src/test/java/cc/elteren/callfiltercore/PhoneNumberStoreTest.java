/*
 * Tests the numbers table two ways: through the content resolver with the provider's uris, checked
 * by Util's lookups, and directly through DBOpenHelper's own methods. The insert helper returns
 * the new row's id parsed from the uri the provider hands back, which update, delete and the
 * id-excluding lookups then use. Each test starts from a fresh application and database.
 */
package cc.elteren.callfiltercore;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The numbers table of CallFilter.db, through PhoneNumberProvider (Util's lookups) and directly.
 */
@RunWith(RobolectricTestRunner.class)
public class PhoneNumberStoreTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private final ContentResolver resolver = app.getContentResolver();

    private long insert(String number) {
        ContentValues values = new ContentValues();
        values.put("number", number);
        // A failed insert returns a null uri, which parseId cannot parse, so a failure ends the
        // test here.
        return ContentUris.parseId(resolver.insert(PhoneNumberProvider.Contract.NUMBERS.contentUri, values));
    }

    @Test
    public void providerStoresWhatUtilLooksUp() {
        long id = insert("1234");
        assertTrue(Util.hasNumber(app, "1234"));
        assertFalse(Util.hasNumber(app, "5678"));
        // With the only "1234" row excluded by its id the lookup is false; after a second "1234"
        // row is inserted it is true, which also shows the provider itself stores duplicates.
        assertFalse(Util.hasNumber(app, "1234", id));
        insert("1234");
        assertTrue(Util.hasNumber(app, "1234", id));
    }

    @Test
    public void partialMatchFindsAStoredNumberInsideTheGivenOne() {
        insert("1234");
        // Partial match finds the stored "1234" inside the longer "+811234", but no stored number
        // inside "+815678".
        assertTrue(Util.hasNumberPartial(app, "+811234"));
        assertFalse(Util.hasNumberPartial(app, "+815678"));
    }

    @Test
    public void changedAndDeletedRowsAreSeen() {
        Uri row = ContentUris.withAppendedId(PhoneNumberProvider.Contract.NUMBERS.contentUri, insert("1234"));
        ContentValues values = new ContentValues();
        values.put("number", "5678");
        resolver.update(row, values, null, null);
        assertFalse(Util.hasNumber(app, "1234"));
        assertTrue(Util.hasNumber(app, "5678"));
        resolver.delete(row, null, null);
        assertFalse(Util.hasNumber(app, "5678"));
    }

    @Test
    public void dbOpenHelperStoresDirectly() {
        // A second helper with the same version as the provider's, used without going through any
        // uri.
        DBOpenHelper db = new DBOpenHelper(app, 1);
        long id = db.addPhone("1234");
        assertTrue(db.hasNumber("1234"));
        assertFalse(db.hasNumber("1234", id));
        assertTrue(db.hasNumberPartial("+811234"));
        db.updatePhone(id, "5678");
        assertFalse(db.hasNumber("1234"));
        assertTrue(db.hasNumber("5678"));
        db.deletePhone(id);
        assertFalse(db.hasNumber("5678"));
        assertFalse(db.hasNumberPartial("+815678"));
    }
}
