/*
 * Opens a Blu-ray source for the native disc library and keeps the native handle together with the
 * Java resource behind it. SMB locations are opened as a tree through DiscSmbAccess, and content
 * tree URIs that name a folder go through DiscAccess. A single content document is passed as a
 * /proc/self/fd path of an open descriptor, and file URIs as a folder path. close releases the
 * handle, then the SMB access, then the descriptor, and the constructor calls it on failure to
 * undo a partial open.
 */
package info.syvolix.player;

import android.content.Context;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.DocumentsContract;

import java.io.File;
import java.io.IOException;
import java.util.Locale;

final class DiscFile implements AutoCloseable {
    private ParcelFileDescriptor descriptor;
    private DiscSmbAccess smb;
    /**
     * Zero means nothing is open; close resets it to zero, so a second close skips the native
     * call.
     */
    long handle;

    DiscFile(Context context, String location) throws IOException {
        try {
            Uri uri = Uri.parse(location);
            if ("smb".equals(uri.getScheme())) {
                if (!(context instanceof Main))
                    throw new IOException("SMB account context unavailable");
                // Over SMB only folder trees are opened, so an ISO name is refused before any
                // connection is made.
                if (location.toLowerCase(Locale.ROOT).endsWith(".iso"))
                    throw new IOException("SMB Blu-ray currently requires an extracted BDMV folder");
                smb = new DiscSmbAccess((Main) context, location);
                handle = DiscNative.openTree(smb);
                return;
            }
            // A tree URI is opened as a folder when it is not a document URI or when its document
            // is a directory.
            if ("content".equals(uri.getScheme()) && DocumentsContract.isTreeUri(uri)
                    && (!DocumentsContract.isDocumentUri(context, uri)
                        || "vnd.android.document/directory"
                            .equals(context.getContentResolver().getType(uri)))) {
                handle = DiscNative.openTree(new DiscAccess(context, uri));
                return;
            }
            String path;
            if ("content".equals(uri.getScheme())) {
                descriptor = context.getContentResolver().openFileDescriptor(uri, "r");
                if (descriptor == null) throw new IOException("Cannot open disc document");
                // The native side opens this descriptor path, so the descriptor stays in a field
                // until close.
                path = "/proc/self/fd/" + descriptor.getFd();
            } else if ("file".equals(uri.getScheme())) {
                String source = uri.getPath();
                if (source == null) throw new IOException("Missing disc path");
                File file = new File(source);
                // Trims to the disc root, e.g. /media/Film/BDMV/index.bdmv becomes /media/Film,
                // and /media/Film/BDMV also becomes /media/Film.
                if (file.getName().equalsIgnoreCase("index.bdmv")) file = file.getParentFile();
                if (file != null && file.getName().equalsIgnoreCase("BDMV"))
                    file = file.getParentFile();
                if (file == null) throw new IOException("Invalid BDMV path");
                path = file.getAbsolutePath();
            } else {
                throw new IOException("Blu-ray requires a local ISO or BDMV folder");
            }
            handle = DiscNative.open(path);
        } catch (IOException | RuntimeException | LinkageError e) {
            // Also reached when the native library fails to link, so whatever was opened before
            // the failure is released before rethrowing.
            close();
            throw e;
        }
    }

    @Override
    public void close() throws IOException {
        if (handle != 0L) {
            DiscNative.close(handle);
            handle = 0L;
        }
        if (smb != null) {
            smb.close();
            smb = null;
        }
        if (descriptor != null) {
            // The finally block clears the field even when closing throws, so a later close does
            // not retry it.
            try {
                descriptor.close();
            } finally {
                descriptor = null;
            }
        }
    }
}
