/*
 * Exercises ProviderToPlanResource through the ContentResolver, on the table URI and on a
 * single-row URI that ends in an id. rows lists the requested rows in _id order and prints columns
 * 2 and 8 of the available projection, which the test values show to be res_nfc and count, so
 * "A1;" is one row with res_nfc A and count 1. The test checks that an id URI limits updates and
 * deletes to that row and combines any selection with it, and that unknown columns or URIs throw.
 */
package de.brabevia.android.nfc.database;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ProviderToPlanResourceTest {

    private final ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();
    private final Uri uri = ProviderToPlanResource.CONTENT_URI;

    private static ContentValues row(String nfc, int count) {
        ContentValues v = new ContentValues();
        v.put("res_nfc", nfc);
        v.put("count", count);
        return v;
    }

    private String rows(Uri from) {
        StringBuilder s = new StringBuilder();
        try (Cursor c = resolver.query(from, ProviderToPlanResource.available, null, null, "_id")) {
            while (c.moveToNext()) s.append(c.getString(2)).append(c.getInt(8)).append(';');
        }
        return s.toString();
    }

    @Test
    public void insertsQueriesUpdatesAndDeletesByTableAndById() {
        // The URI returned by insert ends in the new row's id.
        long a = Long.parseLong(resolver.insert(uri, row("A", 1)).getLastPathSegment());
        resolver.bulkInsert(uri, new ContentValues[]{row("B", 2), row("C", 3)});
        Uri idA = ContentUris.withAppendedId(uri, a);
        assertEquals("A1;B2;C3;", rows(uri));
        assertEquals("A1;", rows(idA));

        // Row A has count 1, so the extra selection count=2 matches nothing and no row changes.
        assertEquals(0, resolver.update(idA, row("A", 5), "count=?", new String[]{"2"}));
        assertEquals(1, resolver.update(idA, row("A", 5), null, null));
        // On the table URI the selection alone decides, so only B changes, becoming X with count
        // 7.
        assertEquals(1, resolver.update(uri, row("X", 7), "res_nfc=?", new String[]{"B"}));
        assertEquals("A5;X7;C3;", rows(uri));

        // A now has count 5, so a delete limited to A with count=7 removes nothing.
        assertEquals(0, resolver.delete(idA, "count=?", new String[]{"7"}));
        assertEquals(1, resolver.delete(idA, null, null));
        assertEquals(1, resolver.delete(uri, "count=?", new String[]{"7"}));
        assertEquals("C3;", rows(uri));
        // Only C is left, so deleting with no selection reports exactly one row.
        assertEquals(1, resolver.delete(uri, null, null));
        assertEquals("", rows(uri));

        // name is not a column, and "x" is not a valid id segment, so both calls must throw.
        assertThrows(IllegalArgumentException.class, () -> resolver.query(uri, new String[]{"name"}, null, null, null));
        assertThrows(IllegalArgumentException.class, () -> resolver.delete(Uri.withAppendedPath(uri, "x"), null, null));
    }
}
