package info.syvolix.player;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.DocumentsContract;
import android.provider.DocumentsContract.Document;

import org.robolectric.Robolectric;

import java.io.File;
import java.io.FileNotFoundException;

/**
 * A storage provider over one folder, answering the documents contract's document, tree and
 * children URIs, standing in for the system's. Ids are paths under the folder.
 */
public class TestDocuments extends ContentProvider {
    static final String AUTHORITY = "org.example.documents";
    static File root;

    static void install(File folder) {
        root = folder;
        Robolectric.setupContentProvider(TestDocuments.class, AUTHORITY);
    }

    static Uri document(String id) { return DocumentsContract.buildDocumentUri(AUTHORITY, id); }

    static Uri tree(String id) { return DocumentsContract.buildTreeDocumentUri(AUTHORITY, id); }

    @Override public boolean onCreate() { return true; }

    @Override public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
        MatrixCursor cursor = new MatrixCursor(projection != null ? projection : new String[]{Document.COLUMN_DOCUMENT_ID, Document.COLUMN_DISPLAY_NAME, Document.COLUMN_MIME_TYPE});
        String id = DocumentsContract.getDocumentId(uri);
        if (uri.getPath().endsWith("/children")) for (String name : new File(root, id).list()) row(cursor, id + "/" + name);
        else row(cursor, id);
        return cursor;
    }

    private static void row(MatrixCursor cursor, String id) {
        File file = new File(root, id);
        cursor.newRow().add(Document.COLUMN_DOCUMENT_ID, id).add(Document.COLUMN_DISPLAY_NAME, file.getName())
                .add(Document.COLUMN_MIME_TYPE, file.isDirectory() ? Document.MIME_TYPE_DIR : "video/mp4").add(Document.COLUMN_SIZE, file.length());
    }

    @Override public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        return ParcelFileDescriptor.open(new File(root, DocumentsContract.getDocumentId(uri)), ParcelFileDescriptor.MODE_READ_ONLY);
    }

    @Override public String getType(Uri uri) { return null; }

    @Override public Uri insert(Uri uri, ContentValues values) { throw new UnsupportedOperationException(); }

    @Override public int delete(Uri uri, String selection, String[] args) { return 0; }

    @Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
}
