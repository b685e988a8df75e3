package icc;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Stand-in for the device's SIM phonebook, content://icc/adn, which Robolectric lacks. It keeps
 * the rows in memory: queries give the columns name and number, inserts take the keys tag and
 * number, and deletes take the clause tag='..' AND number='..'. Register it with
 * Robolectric.setupContentProvider(IccAdnProvider.class, "icc"); the manifest does not declare it,
 * as on a phone that authority is the system's.
 */
public class IccAdnProvider extends ContentProvider {
    private final List<String[]> rows = new ArrayList<>();

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public synchronized Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        MatrixCursor cursor = new MatrixCursor(new String[]{"name", "number"});
        for (String[] row : rows) {
            cursor.addRow(row);
        }
        return cursor;
    }

    @Override
    public synchronized Uri insert(Uri uri, ContentValues values) {
        rows.add(new String[]{values.getAsString("tag"), values.getAsString("number")});
        return Uri.withAppendedPath(uri, String.valueOf(rows.size()));
    }

    /** Deletes the first row whose name and number the clause names. */
    @Override
    public synchronized int delete(Uri uri, String selection, String[] selectionArgs) {
        String tag = null;
        String number = null;
        for (String condition : selection.split(" AND ")) {
            int equals = condition.indexOf('=');
            String value = condition.substring(equals + 1).trim().replaceAll("^'|'$", "");
            if (condition.substring(0, equals).trim().equals("tag")) {
                tag = value;
            } else {
                number = value;
            }
        }
        for (Iterator<String[]> it = rows.iterator(); it.hasNext(); ) {
            String[] row = it.next();
            if (String.valueOf(row[0]).equals(tag) && String.valueOf(row[1]).equals(number)) {
                it.remove();
                return 1;
            }
        }
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }
}
