/*
 * Media3 data source that reads one Blu-ray playlist through a native disc handle. open selects
 * the playlist, seeks and fills a 24 KiB buffer, discarding bytes up to the requested offset; read
 * serves from that buffer and refills it until remaining runs out. close releases the handle and
 * resets all state, and open calls it first, so one instance can be reopened. Routing, built by
 * factory, sends tzbluray URIs here and everything else to a wrapped source.
 */
package info.syvolix.player;

import android.content.Context;
import android.net.Uri;

import androidx.media3.common.C;
import androidx.media3.datasource.BaseDataSource;
import androidx.media3.datasource.DataSource;
import androidx.media3.datasource.DataSourceException;
import androidx.media3.datasource.DataSpec;
import androidx.media3.datasource.TransferListener;

import java.io.IOException;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/** Media3 data source for Blu-ray addresses, read through a native disc handle. */
final class DiscDataSource extends BaseDataSource implements AutoCloseable {

    private final Context context;
    private final byte[] buffer = new byte[24 * 1024];
    private DiscFile file;
    private Uri uri;
    private boolean opened;
    /**
     * Bytes still owed to the caller; the end of input is reported when this reaches zero.
     */
    private long remaining;
    /**
     * The buffer holds limit valid bytes, read from offset; offset == limit means it is drained.
     */
    private int limit, offset;

    DiscDataSource(Context context) {
        super(false);
        this.context = context;
    }

    @Override public long open(DataSpec spec) throws IOException {
        // Releases any previous handle so each open starts from an empty buffer and a fresh disc
        // file.
        close();
        transferInitializing(spec);
        DiscAddress address = DiscAddress.parse(spec.uri.toString());
        if (address == null) throw new IOException("Invalid Blu-ray route");
        try {
            file = new DiscFile(context, address.source);
            DiscNative.select(file.handle, address.playlist);
            long titleSize = DiscNative.size(file.handle);
            if (spec.position > titleSize) throw new DataSourceException(
                    DataSourceException.POSITION_OUT_OF_RANGE);
            remaining = titleSize - spec.position;
            // A set length can only shorten what is left before the end of the title.
            if (spec.length != C.LENGTH_UNSET) remaining = Math.min(remaining, spec.length);
            if (spec.position > 0 && remaining > 0) DiscNative.seek(file.handle, spec.position);
            long actual = spec.position;
            if (remaining > 0) {
                fill();
                // The native position minus the bytes just buffered gives where the buffer begins;
                // seeking to 10000 might land at 6144, read 6144 bytes, report 12288, so actual is
                // 6144.
                actual = DiscNative.position(file.handle) - Math.max(0, limit);
            }
            // A landing past the requested offset cannot be fixed by discarding, so open fails.
            if (actual < 0 || actual > spec.position) throw new IOException("Invalid Blu-ray seek result");
            // Skip the bytes between where the native seek landed and the requested position.
            for (long stale = spec.position - actual; stale > 0; ) {
                if (offset == limit) fill();
                if (limit <= 0) throw new IOException("Blu-ray seek beyond data");
                // In the example, 3856 stale bytes are skipped by moving offset inside the buffer
                // already filled.
                int discard = (int) Math.min(stale, limit - offset);
                offset += discard;
                stale -= discard;
            }
            uri = spec.uri;
            opened = true;
            transferStarted(spec);
            return remaining;
        } catch (IOException | RuntimeException | LinkageError error) {
            // Any failure, native linkage included, releases the half-opened handle before
            // rethrowing.
            close();
            throw error;
        }
    }

    private void fill() throws IOException {
        offset = 0;
        // A zero or negative count means no more data, which read and open treat as the end of
        // data.
        limit = DiscNative.read(file.handle, buffer);
    }

    @Override public int read(byte[] target, int position, int wanted) throws IOException {
        if (wanted == 0) return 0;
        // Checked before the closed test, so a finished stream reports its end even after release.
        if (remaining == 0) return C.RESULT_END_OF_INPUT;
        if (file == null) throw new IOException("Disc source is closed");
        if (offset == limit) fill();
        if (limit <= 0) return C.RESULT_END_OF_INPUT;
        int count = (int) Math.min(Math.min(wanted, limit - offset), remaining);
        System.arraycopy(buffer, offset, target, position, count);
        offset += count;
        remaining -= count;
        bytesTransferred(count);
        return count;
    }

    @Override public Uri getUri() { return uri; }

    @Override public void close() throws IOException {
        // The handle's close error is kept and rethrown only after every field is reset and
        // transferEnded has run.
        IOException failure = null;
        try {
            if (file != null) file.close();
        } catch (IOException error) {
            failure = error;
        } finally {
            file = null;
            uri = null;
            offset = limit = 0;
            remaining = 0;
            // transferEnded runs only when transferStarted has, pairing the listener calls.
            if (opened) {
                opened = false;
                transferEnded();
            }
        }
        if (failure != null) throw failure;
    }

    static DataSource.Factory factory(Context context, DataSource.Factory fallbackFactory) {
        // Each created source wraps its own fallback instance, so no state is shared between
        // sources.
        return () -> new Routing(context, fallbackFactory.createDataSource());
    }

    /** Sends tzbluray URIs to the disc source and all other URIs to the wrapped source. */
    private static final class Routing implements DataSource {
        private final DiscDataSource disc;
        private final DataSource other;
        private DataSource active;

        Routing(Context context, DataSource other) {
            disc = new DiscDataSource(context);
            this.other = other;
        }

        @Override public void addTransferListener(TransferListener listener) {
            // Registers with both sources, since which one a later open will choose is not known
            // yet.
            disc.addTransferListener(listener);
            other.addTransferListener(listener);
        }

        @Override public long open(DataSpec spec) throws IOException {
            // The route is chosen again on every open, so one Routing can alternate between disc
            // and other URIs.
            active = "tzbluray".equals(spec.uri.getScheme()) ? disc : other;
            return active.open(spec);
        }

        @Override public int read(byte[] target, int position, int wanted)
                throws IOException { return active.read(target, position, wanted); }

        @Override public Uri getUri() { return active == null ? null : active.getUri(); }

        @Override public Map<String, List<String>> getResponseHeaders() {
            return active == null ? Collections.emptyMap() : active.getResponseHeaders();
        }

        @Override public void close() throws IOException {
            if (active == null) return;
            try {
                active.close();
            } finally {
                // Cleared even if close throws, so getUri and getResponseHeaders fall back to
                // their empty results.
                active = null;
            }
        }
    }
}
