package info.syvolix.player;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.os.storage.StorageManager;
import android.provider.DocumentsContract;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.StorageVolumeBuilder;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Future;
import java.util.function.BooleanSupplier;

/**
 * Test helper: folders of small clips, posters and NFO files on disk, served to the app as the
 * system picker's document provider and as a MediaStore, and picker replies.
 */
final class LibraryFixtures {
    static final String DOCUMENTS = "com.android.externalstorage.documents";

    /** Writes copies of the bundled test clip, tiny PNG posters and text files (by extension). */
    static File folder(File root, String... files) throws IOException {
        byte[] clip;
        try (InputStream in = RuntimeEnvironment.getApplication().getResources().openRawResource(R.raw.testclip)) {
            clip = in.readAllBytes();
        }
        for (String entry : files) {
            String[] parts = entry.split("=", 2);
            File file = new File(root, parts[0]);
            file.getParentFile().mkdirs();
            if (parts.length > 1) Files.writeString(file.toPath(), parts[1]);
            else if (parts[0].endsWith(".png") || parts[0].endsWith(".jpg")) poster(file);
            else Files.write(file.toPath(), clip);
        }
        return root;
    }

    static void poster(File file) throws IOException {
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            Bitmap.createBitmap(2, 3, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    /** Answers the picker the app started last with the given URI (null: cancelled). */
    static Intent pick(Activity activity, Uri uri) {
        ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
        shadowOf(activity).receiveResult(request.intent, uri == null ? Activity.RESULT_CANCELED : Activity.RESULT_OK,
                uri == null ? null : new Intent().setData(uri));
        return request.intent;
    }

    /** Writes the files under root and indexes its folder "Movies" as a user does: Index folder, then the picker. */
    static void index(Main main, RemoteControl remote, File root, String... files) throws Exception {
        Documents.install(folder(root, files));
        remote.command("click Index folder");
        pick(main, tree("Movies"));
        settle(main, remote);
    }

    /** Lets the app's background work (the io queue and what it posts back) finish. */
    static void settle(Main main, RemoteControl remote) throws Exception {
        for (int round = 0; round < 3; round++) {
            Future<?> marker = main.io.submit(() -> {});
            do remote.command("wait 10"); while (!marker.isDone());
        }
        remote.command("wait 10");
    }

    /** Each text shows on the screen, after the one before it. */
    static void inOrder(String screen, String... texts) {
        for (int i = 1; i < texts.length; i++)
            assertTrue(screen, screen.indexOf(texts[i - 1]) >= 0 && screen.indexOf(texts[i - 1]) < screen.indexOf(texts[i]));
    }

    /** Lets the app run until the condition holds (at most 20 s of its time). */
    static void await(RemoteControl remote, BooleanSupplier condition) throws Exception {
        for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) remote.command("wait 100");
        assertTrue(remote.screen(), condition.getAsBoolean());
    }

    /** Focuses the n-th text field of the dialog shown last, for the next "type". */
    static void field(int n) {
        views(ShadowDialog.getLatestDialog().getWindow().getDecorView(), EditText.class).get(n).requestFocus();
    }

    static <T extends View> List<T> views(View view, Class<T> type) {
        List<T> found = new ArrayList<>();
        if (type.isInstance(view)) found.add(type.cast(view));
        if (view instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) found.addAll(views(((ViewGroup) view).getChildAt(i), type));
        return found;
    }

    /** Whether an image tagged with the art reference shows a picture. */
    static boolean showsArt(Activity activity, String art) {
        for (ImageView image : views(activity.getWindow().getDecorView(), ImageView.class))
            if (art.equals(image.getTag()) && image.getDrawable() != null) return true;
        return false;
    }

    static Uri tree(String id) { return DocumentsContract.buildTreeDocumentUri(DOCUMENTS, id); }
    static Uri document(String id) { return DocumentsContract.buildDocumentUri(DOCUMENTS, id); }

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
     * UUID), and ids are positions in a depth-first walk.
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
                if (!volume.equals(path.get(0)) || path.size() > 3 && !path.get(3).equals(String.valueOf(id))) continue;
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
