/*
 * Resolves slash-separated relative paths inside a user-granted document tree to document IDs and
 * opens them as raw file descriptors. The ids cache starts with the tree root under the empty
 * path. id() fills in a path by listing its parent through list(), which itself resolves that
 * parent through id(), so a deep path is discovered one level at a time. list() and open() are
 * public under @Keep and report failure as null or -1 instead of throwing.
 */
package info.syvolix.player;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.DocumentsContract;

import androidx.annotation.Keep;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** Resolves relative disc paths under a user-granted Android tree document. */
final class DiscAccess {
    private final Context context;
    private final Uri tree;
    private final String root;
    private final Map<String, String> ids = new HashMap<>();

    DiscAccess(Context context, Uri tree) throws IOException {
        this.context = context;
        this.tree = tree;
        // A plain document URI gives its own document ID; a tree URI gives the ID of the tree's
        // top document.
        this.root = DocumentsContract.isDocumentUri(context, tree)
                ? DocumentsContract.getDocumentId(tree) : DocumentsContract.getTreeDocumentId(tree);
        ids.put("", root);
    }

    private String id(String path) throws IOException {
        path = path.replace('\\', '/').replaceAll("^/+|/+$", "");
        // Any path containing two dots, or longer than 4096 characters, is refused.
        if (path.contains("..") || path.length() > 4096) throw new IOException("Invalid disc path");
        if (ids.containsKey(path)) return ids.get(path);
        int slash = path.lastIndexOf('/');
        String parent = slash < 0 ? "" : path.substring(0, slash);
        String name = path.substring(slash + 1);
        // Listing the parent caches the IDs of all its children, including this path if it exists;
        // a failed listing leaves the lookup empty.
        list(parent);
        String result = ids.get(path);
        // The granted tree itself may be the BDMV folder.
        if (result == null && path.equals("BDMV")) {
            Uri root = DocumentsContract.buildDocumentUriUsingTree(tree, this.root);
            try (Cursor cursor = context.getContentResolver().query(root, new String[]{
                    DocumentsContract.Document.COLUMN_DISPLAY_NAME}, null, null, null)) {
                // Example: for BDMV/index.bdmv, listing the root finds no BDMV child, so when the
                // granted folder is itself named BDMV, its root ID is used for BDMV.
                if (cursor != null && cursor.moveToFirst() && "BDMV".equalsIgnoreCase(cursor.getString(0))) {
                    ids.put("BDMV", this.root);
                    result = this.root;
                }
            }
        }
        if (result == null) throw new IOException("Disc path not found");
        return result;
    }

    @Keep
    public String[] list(String path) {
        try {
            path = path.replace('\\', '/').replaceAll("^/+|/+$", "");
            String documentId = id(path);
            List<String> names = new ArrayList<>();
            Uri children = DocumentsContract.buildChildDocumentsUriUsingTree(tree, documentId);
            try (Cursor cursor = context.getContentResolver().query(children, new String[]{
                    DocumentsContract.Document.COLUMN_DOCUMENT_ID,
                    DocumentsContract.Document.COLUMN_DISPLAY_NAME
            }, null, null, null)) {
                // Stops after 20,000 names; a name containing a slash is skipped because it could
                // not be addressed as one path segment.
                while (cursor != null && cursor.moveToNext() && names.size() < 20_000) {
                    String name = cursor.getString(1);
                    if (name == null || name.contains("/")) continue;
                    names.add(name);
                    ids.put(path.isEmpty() ? name : path + "/" + name, cursor.getString(0));
                }
            }
            return names.toArray(new String[0]);
        } catch (Exception unavailable) {
            return null;
        }
    }

    @Keep
    public int open(String path) {
        try {
            Uri document = DocumentsContract.buildDocumentUriUsingTree(tree, id(path));
            try (ParcelFileDescriptor descriptor = context.getContentResolver()
                    .openFileDescriptor(document, "r")) {
                // detachFd hands the raw descriptor to the caller, who must close it; closing the
                // wrapper afterwards leaves the detached descriptor open.
                return descriptor == null ? -1 : descriptor.detachFd();
            }
        } catch (Exception unavailable) {
            return -1;
        }
    }
}
