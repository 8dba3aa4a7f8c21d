// Stand-in for the device's media store, which Robolectric lacks. It answers image queries from
// the picture files under external storage, as the media scanner would have indexed them. Runs
// register it for the "media" authority; it gets no manifest entry.
package mediastore;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

public class MediaStoreProvider extends ContentProvider {

    private static final String[] COLUMNS = {
            MediaStore.Images.Media._ID, MediaStore.Images.Media.DATA, MediaStore.Images.Media.DATE_ADDED
    };
    private static final List<String> IMAGE_TYPES = Arrays.asList("jpg", "jpeg", "png", "gif", "bmp", "webp");

    private final List<String> paths = new ArrayList<>();

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        // Only the external images URI is answered and any other gives null, whereas the real
        // media store also serves other tables such as video and files.
        if (!MediaStore.Images.Media.EXTERNAL_CONTENT_URI.equals(uri)) {
            return null;
        }
        // Selection and selectionArgs are ignored, so every picture comes back, unlike the real
        // media store, which filters by them.
        List<Object[]> rows = new ArrayList<>();
        for (File file : collect(Environment.getExternalStorageDirectory(), new ArrayList<File>())) {
            // DATE_ADDED comes from the file's modification time, and _id from the order in which
            // this provider first saw the path.
            rows.add(new Object[]{id(file.getAbsolutePath()), file.getAbsolutePath(), file.lastModified() / 1000});
        }
        if (sortOrder != null && !sortOrder.trim().isEmpty()) {
            rows.sort(comparator(sortOrder));
        }
        String[] columns = projection == null ? COLUMNS : projection;
        int[] indexes = new int[columns.length];
        for (int i = 0; i < columns.length; i++) {
            indexes[i] = Arrays.asList(COLUMNS).indexOf(columns[i]);
        }
        MatrixCursor cursor = new MatrixCursor(columns);
        for (Object[] row : rows) {
            Object[] projected = new Object[columns.length];
            for (int i = 0; i < columns.length; i++) {
                projected[i] = row[indexes[i]];
            }
            cursor.addRow(projected);
        }
        return cursor;
    }

    /**
     * Non-empty picture files, by their name's extension.
     */
    private static List<File> collect(File dir, List<File> pictures) {
        File[] files = dir.listFiles();
        if (files == null) {
            return pictures;
        }
        Arrays.sort(files);
        for (File file : files) {
            String name = file.getName().toLowerCase(Locale.ROOT);
            if (file.isDirectory()) {
                collect(file, pictures);
            } else if (file.length() > 0 && IMAGE_TYPES.contains(name.substring(name.lastIndexOf('.') + 1))) {
                pictures.add(file);
            }
        }
        return pictures;
    }

    /**
     * Orders by terms such as "date_added DESC, _id".
     */
    @SuppressWarnings("unchecked")
    private static Comparator<Object[]> comparator(String sortOrder) {
        Comparator<Object[]> order = null;
        for (String term : sortOrder.split(",")) {
            String[] words = term.trim().split("\\s+");
            int column = Arrays.asList(COLUMNS).indexOf(words[0]);
            Comparator<Object[]> next = Comparator.comparing(row -> (Comparable<Object>) row[column]);
            if (words.length > 1 && words[1].equalsIgnoreCase("DESC")) {
                next = next.reversed();
            }
            order = order == null ? next : order.thenComparing(next);
        }
        return order;
    }

    /**
     * Answers the scan that Android asks for when a file:// URI goes to the camera: the file's
     * content URI, which the camera then writes through openFile.
     */
    @Override
    public Bundle call(String method, String arg, Bundle extras) {
        Bundle out = new Bundle();
        out.putParcelable(Intent.EXTRA_STREAM, ContentUris.withAppendedId(MediaStore.Files.getContentUri("external"), id(arg)));
        return out;
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        int id = (int) ContentUris.parseId(uri);
        if (id < 1 || id > paths.size()) {
            throw new FileNotFoundException(uri.toString());
        }
        return ParcelFileDescriptor.open(new File(paths.get(id - 1)), ParcelFileDescriptor.parseMode(mode));
    }

    /**
     * Each path keeps the id it was first given.
     */
    private synchronized long id(String path) {
        if (!paths.contains(path)) {
            paths.add(path);
        }
        return paths.indexOf(path) + 1;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        // The real media store accepts inserts, deletes and updates; this one throws for all
        // three.
        throw new UnsupportedOperationException("read-only media store");
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException("read-only media store");
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException("read-only media store");
    }
}
