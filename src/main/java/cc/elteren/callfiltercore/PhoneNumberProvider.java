package cc.elteren.callfiltercore;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.net.Uri;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import java.util.Arrays;
import java.util.List;

/**
 * Serves the numbers table of CallFilter.db (DBOpenHelper), as a whole and row by row.
 */
public class PhoneNumberProvider extends ContentProvider {

    public static final String AUTHORITY = "cc.elteren.callfiltercore.provider";

    public enum Contract {
        // Util reads the number at column index 1.
        NUMBERS("numbers", "_id", "number");

        public final String tableName;
        public final Uri contentUri;
        public final List<String> columns;

        Contract(String tableName, String... columns) {
            this.tableName = tableName;
            this.contentUri = Uri.parse("content://" + AUTHORITY + "/" + tableName);
            // The list keeps the constructor's order (_id at 0, number at 1) and is fixed-size.
            this.columns = Arrays.asList(columns);
        }
    }

    private static final int MATCH_NUMBERS = 1;
    private static final int MATCH_NUMBER_ID = 2;
    /**
     * Any uri not added below matches as NO_MATCH, which rowSelection and insert reject.
     */
    private static final UriMatcher sUriMatcher = new UriMatcher(UriMatcher.NO_MATCH);

    static {
        sUriMatcher.addURI(AUTHORITY, Contract.NUMBERS.tableName, MATCH_NUMBERS);
        // "#" matches only a numeric segment: numbers/7 gives MATCH_NUMBER_ID, while numbers/abc
        // gives NO_MATCH.
        sUriMatcher.addURI(AUTHORITY, Contract.NUMBERS.tableName + "/#", MATCH_NUMBER_ID);
    }

    private DBOpenHelper mHelper;

    @Override
    public boolean onCreate() {
        mHelper = new DBOpenHelper(getContext(), 1);
        // Returning true reports the provider as loaded; the database itself is opened only when a
        // call first asks the helper for it.
        return true;
    }

    /**
     * Narrows the selection to the row that a single row's uri names.
     */
    private static String rowSelection(Uri uri, String selection) {
        switch (sUriMatcher.match(uri)) {
            case MATCH_NUMBERS:
                return selection;
            case MATCH_NUMBER_ID:
                // concatenateWhere returns "_id=?" alone when selection is empty, otherwise
                // "(selection) AND (_id=?)", e.g. "(number=?) AND (_id=?)".
                return DatabaseUtils.concatenateWhere(selection, "_id=?");
            default:
                throw new IllegalArgumentException("Unknown uri: " + uri);
        }
    }

    private static String[] rowSelectionArgs(Uri uri, String[] selectionArgs) {
        // Table uris keep the caller's arguments unchanged; an unknown uri has already been
        // rejected by rowSelection, which the callers evaluate first.
        if (sUriMatcher.match(uri) == MATCH_NUMBER_ID) {
            // The id goes last because "_id=?" is the last placeholder: args ["1234"] with uri
            // numbers/7 become ["1234", "7"].
            return DatabaseUtils.appendSelectionArgs(selectionArgs,
                    new String[]{Long.toString(ContentUris.parseId(uri))});
        }
        return selectionArgs;
    }

    @Nullable
    @Override
    public Cursor query(@NonNull Uri uri, @Nullable String[] projection, @Nullable String selection,
                        @Nullable String[] selectionArgs, @Nullable String sortOrder) {
        // The table is fixed, so the uri only chooses between all rows and one row; a null
        // projection returns every column.
        return mHelper.getReadableDatabase().query(Contract.NUMBERS.tableName, projection,
                rowSelection(uri, selection), rowSelectionArgs(uri, selectionArgs), null, null, sortOrder);
    }

    @Nullable
    @Override
    public String getType(@NonNull Uri uri) {
        // No MIME type is reported for any uri.
        return null;
    }

    @Nullable
    @Override
    public Uri insert(@NonNull Uri uri, @Nullable ContentValues values) {
        // Row uris are refused, so a new row's id always comes from the database.
        if (sUriMatcher.match(uri) != MATCH_NUMBERS) {
            throw new IllegalArgumentException("Unknown uri: " + uri);
        }
        // Only the "number" value is read; any other keys in values are ignored.
        long id = mHelper.addPhone(values.getAsString("number"));
        // addPhone's -1 is turned into a null uri; otherwise the new row's uri is returned, from
        // which callers parse the id.
        return (id == -1) ? null : ContentUris.withAppendedId(Contract.NUMBERS.contentUri, id);
    }

    @Override
    public int delete(@NonNull Uri uri, @Nullable String selection, @Nullable String[] selectionArgs) {
        // Returns the count of rows removed, so a row uri whose id does not exist gives 0.
        return mHelper.getWritableDatabase().delete(Contract.NUMBERS.tableName,
                rowSelection(uri, selection), rowSelectionArgs(uri, selectionArgs));
    }

    @Override
    public int update(@NonNull Uri uri, @Nullable ContentValues values, @Nullable String selection,
                      @Nullable String[] selectionArgs) {
        // Returns the count of rows changed; values are written as given.
        return mHelper.getWritableDatabase().update(Contract.NUMBERS.tableName, values,
                rowSelection(uri, selection), rowSelectionArgs(uri, selectionArgs));
    }
}
