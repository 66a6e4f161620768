/*
 * Lists the stored phone numbers in a ListView and lets the user add a number, or tap a row to
 * change or delete it, all through PhoneNumberProvider's numbers uri. onCreate wires the adapter,
 * the add button (to addNumber) and row taps (to showEditDialog, which leads to changeNumber or a
 * delete). Every successful write is followed by refresh, which swaps a freshly queried cursor
 * into the shared adapter. onDestroy hands the adapter a null cursor so the last one is let go.
 */
package cc.elteren.callfiltercore;

import android.content.ContentUris;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.text.InputType;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;
import android.widget.Toast;

/**
 * The list of phone numbers, stored through PhoneNumberProvider. A number can be added, and a
 * tapped row changed or deleted; an empty or already stored number is refused.
 */
public class CallFilterActivity extends AppCompatActivity {

    /**
     * Field the add button reads; it is cleared only after a successful insert, so refused text
     * stays for the user to correct.
     */
    private EditText mNumber;
    /**
     * Maps the "number" column onto each row's text1 and supplies the row ids that reach
     * onItemClick; refresh and onDestroy replace its cursor.
     */
    private SimpleCursorAdapter mAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.call_filter);

        mNumber = findViewById(R.id.number);
        // The cursor starts as null and is filled by refresh at the end of onCreate; flag 0
        // registers no content observer, so the list changes only when refresh is called.
        mAdapter = new SimpleCursorAdapter(this, android.R.layout.simple_list_item_1, null,
                new String[]{"number"}, new int[]{android.R.id.text1}, 0);
        ListView list = findViewById(R.id.list);
        list.setAdapter(mAdapter);
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // id is the row's _id taken from the cursor; the cast holds because
                // simple_list_item_1's root view is the text1 TextView, which shows the number.
                showEditDialog(id, ((TextView) view).getText().toString());
            }
        });
        findViewById(R.id.add).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                addNumber(mNumber.getText().toString());
            }
        });
        refresh();
    }

    @Override
    protected void onDestroy() {
        // changeCursor closes the cursor it replaces, so passing null releases the last query.
        mAdapter.changeCursor(null);
        super.onDestroy();
    }

    private void refresh() {
        // The projection takes the whole contract column list so that "_id", which the cursor
        // adapter needs, is included; sorting by _id keeps rows in id order, so a changed row
        // keeps its position.
        mAdapter.changeCursor(getContentResolver().query(
                PhoneNumberProvider.Contract.NUMBERS.contentUri,
                PhoneNumberProvider.Contract.NUMBERS.columns.toArray(new String[]{}),
                null, null, "_id"));
    }

    /**
     * Only the number column is set; the _id of a new row is left to the database.
     */
    private ContentValues toValues(String number) {
        ContentValues values = new ContentValues();
        values.put("number", number);
        return values;
    }

    private void addNumber(String number) {
        // Only the exact empty string is refused here; text made of spaces alone goes on to the
        // duplicate check.
        if (number.isEmpty()) {
            Toast.makeText(this, R.string.number_empty, Toast.LENGTH_SHORT).show();
        } else if (Util.hasNumber(this, number)) {
            Toast.makeText(this, R.string.number_duplicate, Toast.LENGTH_SHORT).show();
        } else {
            getContentResolver().insert(PhoneNumberProvider.Contract.NUMBERS.contentUri, toValues(number));
            // Reached only after the insert call, so a refused number is never cleared from the
            // field.
            mNumber.setText("");
            refresh();
        }
    }

    private void changeNumber(long id, String number) {
        if (number.isEmpty()) {
            Toast.makeText(this, R.string.number_empty, Toast.LENGTH_SHORT).show();
        } else if (Util.hasNumber(this, number, id)) {
            Toast.makeText(this, R.string.number_duplicate, Toast.LENGTH_SHORT).show();
        } else {
            // The row uri numbers/<id> makes the provider narrow the update to _id=? with that id.
            getContentResolver().update(ContentUris.withAppendedId(
                    PhoneNumberProvider.Contract.NUMBERS.contentUri, id), toValues(number), null, null);
            refresh();
        }
    }

    /**
     * id is final so both button listeners can use it; Cancel has a null listener and only
     * dismisses the dialog.
     */
    private void showEditDialog(final long id, String number) {
        final EditText edit = new EditText(this);
        // Phone input type, the same kind of text the add field collects.
        edit.setInputType(InputType.TYPE_CLASS_PHONE);
        edit.setText(number);
        new AlertDialog.Builder(this)
                .setView(edit)
                .setPositiveButton(R.string.change, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        changeNumber(id, edit.getText().toString());
                    }
                })
                .setNeutralButton(R.string.delete, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Delete runs at once through the row uri, with no confirmation and no
                        // checks.
                        getContentResolver().delete(ContentUris.withAppendedId(
                                PhoneNumberProvider.Contract.NUMBERS.contentUri, id), null, null);
                        refresh();
                    }
                })
                .setNegativeButton(R.string.cancel, null)
                .show();
    }
}
