package info.syvolix.player;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.os.storage.StorageManager;
import android.provider.DocumentsContract;
import android.provider.MediaStore;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.StorageVolumeBuilder;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the system's document picker with its storage provider, and for the MediaStore's
 * videos, not production code. The picker answers with documents under one folder, and the
 * MediaStore lists the videos under another. Tests install them; the start with -Dpicker=FOLDER
 * and -Dmedia=FOLDER, and RemoteControl's "pick PATH" answers the picker.
 */
public final class SystemPicker {
    static final String DOCUMENTS = "com.android.externalstorage.documents";

    static Uri tree(String id) { return DocumentsContract.buildTreeDocumentUri(DOCUMENTS, id); }
    static Uri document(String id) { return DocumentsContract.buildDocumentUri(DOCUMENTS, id); }

    /** Answers the picker the activity started last with the document at path, a tree if it asked for a folder (null: cancelled). */
    static void pick(Activity activity, String path) {
        ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
        if (request == null) throw new IllegalStateException("no picker is open");
        Uri uri = path == null ? null : Intent.ACTION_OPEN_DOCUMENT_TREE.equals(request.intent.getAction()) ? tree(path) : document(path);
        shadowOf(activity).receiveResult(request.intent, uri == null ? Activity.RESULT_CANCELED : Activity.RESULT_OK,
                uri == null ? null : new Intent().setData(uri));
    }

    /** Serves files under {@link #root} with document ids that are paths relative to it. */
    public static final class Documents extends ContentProvider {
        static File root;

        static void install(File folder) {
            root = folder;
            Robolectric.setupContentProvider(Documents.class, DOCUMENTS);
        }

        @Override public boolean onCreate() { return true; }

        @Override public Cursor query(Uri uri, String[] columns, String selection, String[] args, String order) {
            String id = DocumentsContract.getDocumentId(uri);
            if (columns == null) columns = new String[]{DocumentsContract.Document.COLUMN_DOCUMENT_ID, DocumentsContract.Document.COLUMN_DISPLAY_NAME, DocumentsContract.Document.COLUMN_MIME_TYPE};
            MatrixCursor cursor = new MatrixCursor(columns);
            File[] files = uri.getPath().endsWith("/children") ? new File(root, id).listFiles() : new File[]{new File(root, id)};
            for (File file : files) {
                Object[] row = new Object[columns.length];
                for (int i = 0; i < columns.length; i++) row[i] = value(columns[i], file);
                cursor.addRow(row);
            }
            return cursor;
        }

        private static Object value(String column, File file) {
            switch (column) {
                case DocumentsContract.Document.COLUMN_DOCUMENT_ID: return root.toPath().relativize(file.toPath()).toString();
                case DocumentsContract.Document.COLUMN_DISPLAY_NAME: return file.getName();
                case DocumentsContract.Document.COLUMN_MIME_TYPE: return file.isDirectory() ? DocumentsContract.Document.MIME_TYPE_DIR : "application/octet-stream";
                case DocumentsContract.Document.COLUMN_SIZE: return file.length();
                default: return null;
            }
        }

        @Override public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
            File file = new File(root, DocumentsContract.getDocumentId(uri));
            file.getParentFile().mkdirs();
            return ParcelFileDescriptor.open(file, ParcelFileDescriptor.parseMode(mode));
        }

        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String selection, String[] args) { return 0; }
        @Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
    }

    /**
     * A MediaStore of the videos under {@link #root}: each top folder is a mounted volume named as
     * MediaStore names it ("external_primary" is the device, others a USB stick's file-system
     * UUID, which MediaStore lists in lower case), and ids are positions in a depth-first walk.
     */
    public static final class MediaVideos extends ContentProvider {
        static final List<File> files = new ArrayList<>();
        static File root;

        static void install(File folder) {
            root = folder;
            files.clear();
            walk(folder);
            StorageManager storage = RuntimeEnvironment.getApplication().getSystemService(StorageManager.class);
            for (File volume : folder.listFiles()) {
                boolean primary = volume.getName().equals(MediaStore.VOLUME_EXTERNAL_PRIMARY);
                shadowOf(storage).addStorageVolume(new StorageVolumeBuilder(volume.getName(), volume, volume.getName(),
                        android.os.Process.myUserHandle(), Environment.MEDIA_MOUNTED).setIsPrimary(primary)
                        .setIsRemovable(!primary).setFsUuid(primary ? null : volume.getName()).build());
            }
            Robolectric.setupContentProvider(MediaVideos.class, MediaStore.AUTHORITY);
        }

        private static void walk(File folder) {
            File[] children = folder.listFiles();
            java.util.Arrays.sort(children);
            for (File child : children) if (child.isDirectory()) walk(child); else files.add(child);
        }

        @Override public boolean onCreate() { return true; }

        @Override public Cursor query(Uri uri, String[] columns, String selection, String[] args, String order) {
            List<String> path = uri.getPathSegments();
            MatrixCursor cursor = new MatrixCursor(columns);
            for (int id = 0; id < files.size(); id++) {
                File file = files.get(id);
                String relative = root.toPath().relativize(file.toPath()).toString(), volume = relative.substring(0, relative.indexOf('/'));
                if (!volume.toLowerCase(java.util.Locale.ROOT).equals(path.get(0)) || path.size() > 3 && !path.get(3).equals(String.valueOf(id))) continue;
                Object[] row = new Object[columns.length];
                for (int i = 0; i < columns.length; i++) row[i] = columns[i].equals(MediaStore.MediaColumns._ID) ? id
                        : columns[i].equals(MediaStore.MediaColumns.DISPLAY_NAME) ? file.getName()
                        : columns[i].equals(MediaStore.MediaColumns.RELATIVE_PATH) ? relative.substring(volume.length() + 1, relative.length() - file.getName().length())
                        : columns[i].equals(MediaStore.MediaColumns.DATA) ? file.getPath() : null;
                cursor.addRow(row);
            }
            return cursor;
        }

        @Override public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
            return ParcelFileDescriptor.open(files.get((int) ContentUris.parseId(uri)), ParcelFileDescriptor.MODE_READ_ONLY);
        }

        @Override public String getType(Uri uri) { return "video/mp4"; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String selection, String[] args) { return 0; }
        @Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
    }
}
