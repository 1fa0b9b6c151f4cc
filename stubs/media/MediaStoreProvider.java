// Stand-in for the phone's media store (authority "media"): a ContentProvider on an in-memory
// SQLite database serving video/media (and its item URIs), video/thumbnails and images/media for
// query, insert, update and delete, with the tables named as the app's SQL names them. The start
// and the tests register it; the app's manifest does not.
package media;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.List;

public class MediaStoreProvider extends ContentProvider {
    private SQLiteDatabase db;

    @Override
    public boolean onCreate() {
        db = SQLiteDatabase.create(null);
        String media = "_id integer primary key autoincrement, _data text, _display_name text, title text,"
                + " _size integer, mime_type text, date_added integer, date_modified integer, datetaken integer,"
                + " is_pending integer, description text";
        db.execSQL("create table video (" + media + ", duration text, resolution text, width integer, height integer)");
        db.execSQL("create table images (" + media + ")");
        db.execSQL("create table videothumbnails (_id integer primary key autoincrement, _data text,"
                + " video_id integer, kind integer, width integer, height integer)");
        return true;
    }

    /** content://media/external/video/media[/id], .../video/thumbnails[/id], .../images/media[/id] */
    private static String table(Uri uri) {
        List<String> segments = uri.getPathSegments();
        // Never reads the volume segment, so internal and external URIs share one table, unlike
        // the real store, which keeps volumes apart.
        return segments.get(1).equals("images") ? "images"
                : segments.get(2).equals("thumbnails") ? "videothumbnails" : "video";
    }

    private static String where(Uri uri, String selection) {
        String item = uri.getPathSegments().size() > 3 ? "_id=?" : null;
        if (selection == null) return item;
        return item == null ? selection : item + " and (" + selection + ")";
    }

    private static String[] args(Uri uri, String[] selectionArgs) {
        if (uri.getPathSegments().size() <= 3) return selectionArgs;
        int count = selectionArgs == null ? 0 : selectionArgs.length;
        String[] args = new String[count + 1];
        args[0] = uri.getLastPathSegment();
        if (count > 0) System.arraycopy(selectionArgs, 0, args, 1, count);
        return args;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        return db.query(table(uri), projection, where(uri, selection), args(uri, selectionArgs), null, null, sortOrder);
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        // Stores only the values given, while the real store also fills columns such as date_added
        // itself.
        return ContentUris.withAppendedId(uri, db.insert(table(uri), null, values));
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return db.update(table(uri), values, where(uri, selection), args(uri, selectionArgs));
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return db.delete(table(uri), where(uri, selection), args(uri, selectionArgs));
    }

    @Override
    public String getType(Uri uri) {
        // Always null in this stub, while the real store returns a MIME type for its URIs.
        return null;
    }

    /** The file of an item that is written through openOutputStream, as insertImage does. */
    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        File file = new File(getContext().getCacheDir(), table(uri) + "-" + uri.getLastPathSegment());
        ContentValues values = new ContentValues();
        values.put("_data", file.getPath());
        update(uri, values, null, null);
        return ParcelFileDescriptor.open(file, ParcelFileDescriptor.parseMode(mode));
    }
}
