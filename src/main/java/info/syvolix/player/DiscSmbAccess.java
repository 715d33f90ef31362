/*
 * Gives native code read access to a Blu-ray disc folder on an SMB share, either as a file
 * descriptor from StorageManager's proxy mechanism or as a reader object. The constructor checks
 * the address, works out the disc root folder, and joins a static Shared record for that context
 * and root, so instances opening the same disc share one block cache and one four-thread read
 * pool. Each opened file is a Remote whose reads pass through DiscReadAhead, then the shared
 * DiscBlockCache, then readRemote. close posts its work to the handler thread, behind proxy
 * callbacks already queued there, to release leftover Remotes and drop the Shared reference.
 */
package info.syvolix.player;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.ParcelFileDescriptor;
import android.os.ProxyFileDescriptorCallback;
import android.os.storage.StorageManager;
import android.system.ErrnoException;
import android.system.OsConstants;
import android.util.Log;

import java.io.EOFException;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InterruptedIOException;
import java.net.URI;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import jcifs.CIFSContext;
import jcifs.smb.SmbException;
import jcifs.smb.SmbFile;
import jcifs.smb.SmbFileInputStream;

final class DiscSmbAccess implements AutoCloseable {
  /**
   * Keyed by CIFSContext identity, then by root string; only touched inside the class-locked
   * retain and release.
   */
  private static final Map<CIFSContext, Map<String, Shared>> caches = new IdentityHashMap<>();
  private final HandlerThread thread = new HandlerThread("BluRay-SMB");
  /**
   * Holds Remotes not yet released so close can release them; iterating a synchronizedSet needs
   * its own lock, which close takes.
   */
  private final Set<Remote> opened = Collections.synchronizedSet(new HashSet<>());
  private final CIFSContext auth;
  private final String root;
  private final StorageManager storage;
  private final Shared shared;
  private final Handler handler;
  /**
   * Volatile because location() reads it from proxy and caller threads; once set, every new path
   * is rejected.
   */
  private volatile boolean closed;

  /**
   * A quarter of the max heap, clamped to 2 MiB..64 MiB: a 512 MiB heap gives 128 MiB, cut to 64
   * MiB; a 4 MiB heap gives 1 MiB, raised to 2 MiB.
   */
  static int cacheCapacity() {
    return (int) Math.max(2L * 1024 * 1024, Math.min(64L * 1024 * 1024, Runtime.getRuntime().maxMemory() / 4));
  }

  /**
   * The first caller for a context and root creates both the inner map and the Shared record; each
   * later caller only raises the user count.
   */
  private static synchronized Shared retain(CIFSContext context, String root) {
    var shared = caches.computeIfAbsent(context, key -> new HashMap<>())
        .computeIfAbsent(root, key -> new Shared());
    shared.users++;
    Log.i("TZDiscSMB", "Cache users=" + shared.users + " " + shared.blocks.stats());
    return shared;
  }

  private static synchronized void release(CIFSContext context, String root, Shared shared) {
    Log.i("TZDiscSMB", "Cache release users=" + shared.users + " " + shared.blocks.stats());
    // Only the release that brings users to zero clears the cache, stops the pool and removes the
    // map entries, so other instances on the same disc keep their cached blocks.
    if (--shared.users != 0) return;
    shared.blocks.clear();
    shared.reads.shutdown();
    var byRoot = caches.get(context);
    byRoot.remove(root);
    if (byRoot.isEmpty()) caches.remove(context);
  }

  /**
   * Blocks are 262144 bytes, matching the chunk size Remote gives DiscReadAhead; users is guarded
   * by the class lock.
   */
  private static final class Shared {
    final DiscBlockCache blocks =
        new DiscBlockCache(262144, cacheCapacity());
    final ExecutorService reads = Executors.newFixedThreadPool(4);
    int users;
  }

  DiscSmbAccess(Main main, String address) throws IOException {
    try {
      // Spaces are escaped so URI.create accepts them; other bad characters throw
      // IllegalArgumentException, which the catch below wraps. User info, query and fragment are
      // refused.
      var uri = URI.create(address.replace(" ", "%20"));
      if (!"smb".equals(uri.getScheme()) || uri.getHost() == null || uri.getUserInfo() != null
          || uri.getQuery() != null || uri.getFragment() != null)
        throw new IOException("Invalid SMB disc address");
      auth = main.smbLibrary.context(address);
      String folder = discRoot(address);
      // If the literal folder is not a directory, the decoded form of the address is tried; if
      // that fails too the disc counts as missing.
      if (!directoryExists(folder)) {
        var decoded = Share.decodedLocation(address);
        if (decoded == null || !directoryExists(discRoot(decoded)))
          throw new FileNotFoundException("SMB disc folder");
        folder = discRoot(decoded);
      }
      root = folder;
      storage = main.getSystemService(StorageManager.class);
      if (storage == null) throw new IOException("Proxy storage unavailable");
    } catch (Exception e) {
      // Non-IO failures are wrapped so callers only ever see IOException.
      throw e instanceof IOException io ? io : new IOException("SMB disc connection", e);
    }
    // Retained only after all checks pass, so a failing constructor never holds a Shared
    // reference.
    shared = retain(auth, root);
    thread.start();
    handler = new Handler(thread.getLooper());
  }

  private static String discRoot(String location) {
    var root = location;
    if (root.toLowerCase(Locale.ROOT).endsWith("/index.bdmv"))
      root = root.substring(0, root.lastIndexOf('/') + 1);
    if (root.endsWith("/")) root = root.substring(0, root.length() - 1);
    if (root.toUpperCase(Locale.ROOT).endsWith("/BDMV"))
      root = root.substring(0, root.length() - 5);
    return root + "/";
  }

  private boolean directoryExists(String location) throws IOException {
    try (var dir = new SmbFile(location, auth)) {
      return dir.isDirectory();
    } catch (SmbException e) {
      int status = e.getNtStatus();
      // These three NT status codes count as "not a directory"; any other SMB error propagates.
      if (status == 0xC0000034 || status == 0xC000003A || status == 0xC000000D) return false;
      throw e;
    }
  }

  /**
   * Refuses paths after close, over 4096 characters, absolute, with backslashes or colons, or with
   * any "." or ".." segment, so the result stays under root. An empty path maps to root itself.
   */
  private String location(String path) throws IOException {
    if (closed || path == null || path.length() > 4096 || path.startsWith("/")
        || path.contains("\\") || path.contains(":"))
      throw new IOException("Invalid disc path");
    for (var part : path.split("/")) if (part.equals("..") || part.equals("."))
      throw new IOException("Invalid disc path");
    return root + path;
  }

  public String[] list(String path) {
    // A trailing slash is added for non-empty paths that lack one, since jcifs marks directory
    // URLs with it.
    try (var dir = new SmbFile(location(path) + (path.isEmpty() || path.endsWith("/") ? "" : "/"),
        auth)) {
      var names = dir.list();
      // Listings over 20000 entries are answered with null, the same as a failure.
      if (names.length > 20_000) return null;
      // Subdirectory names come back ending in "/", which is stripped so callers get bare names.
      for (int i = 0; i < names.length; i++) if (names[i].endsWith("/"))
        names[i] = names[i].substring(0, names[i].length() - 1);
      return names;
    } catch (Exception e) {
      Log.w("TZDiscSMB", "List " + path + ": " + e.getClass().getSimpleName() + " "
          + e.getMessage());
      return null;
    }
  }

  /**
   * Returns a detached fd that the caller owns, or -1. Closing the ParcelFileDescriptor after
   * detachFd leaves the fd open; the Remote stays in opened until the proxy calls onRelease.
   */
  public int open(String path) {
    Remote remote = null;
    try {
      remote = new Remote(location(path));
      opened.add(remote);
      try (var pfd = storage.openProxyFileDescriptor(
          ParcelFileDescriptor.MODE_READ_ONLY, remote, handler)) {
        return pfd.detachFd();
      }
    } catch (Exception e) {
      Log.w("TZDiscSMB", "Open " + path + ": " + e.getClass().getSimpleName() + " "
          + e.getMessage());
      // No proxy exists on this path, so nothing else would release the Remote.
      if (remote != null) remote.onRelease();
      return -1;
    }
  }

  /**
   * The caller reads through onRead and must call onRelease; null on any IO failure.
   */
  public Object openReader(String path) {
    try {
      var remote = new Remote(location(path));
      opened.add(remote);
      return remote;
    } catch (IOException e) {
      return null;
    }
  }

  /**
   * onRead and onRelease are synchronized, so one read at a time uses the lane streams; pool
   * threads run lanes while onRead holds the lock and waits.
   */
  final class Remote extends ProxyFileDescriptorCallback {
    private final long size;
    private SmbFile file;
    private boolean released;
    private final DiscReadAhead cache;
    private final SmbFileInputStream[] inputs = new SmbFileInputStream[4];
    /**
     * Byte offset each lane stream has reached; lanes move forward to avoid reopening.
     */
    private final long[] positions = new long[4];

    Remote(String location) throws IOException {
      file = new SmbFile(location, auth);
      try {
        size = file.length();
        // Including the modification time gives a changed file new cache keys in the shared cache.
        var identity = location + "\n" + file.lastModified();
        // Lane 0 is opened here so an unreadable file fails in the constructor, where the catch
        // closes the SmbFile.
        inputs[0] = new SmbFileInputStream(file);
        cache = new DiscReadAhead(size, 262144,
            (logicalOffset, target, length) -> shared.blocks.read(identity, size, logicalOffset,
                target, length, this::readRemote));
      } catch (IOException e) {
        file.close();
        throw e;
      }
    }

    /**
     * Files under 16 MiB or reads under 128 KiB go through lane 0 on the calling thread. Otherwise
     * the read is split into four ceil-sized parts on the pool: 262144 bytes gives parts of 65536
     * at offsets 0, 65536, 131072 and 196608; 131073 bytes gives 32769 per part and 32766 for the
     * last.
     */
    private int readRemote(long requested, byte[] target, int length) throws IOException {
      if (size < 16L * 1024 * 1024 || length < 128 * 1024)
        return readLane(0, requested, target, 0, length);
      var futures = new ArrayList<Future<?>>();
      int part = (length + 3) / 4;
      for (int lane = 0; lane < 4; lane++) {
        int offset = lane * part;
        int wanted = Math.min(part, length - offset);
        if (wanted > 0) {
          int slot = lane, start = offset, n = wanted;
          futures.add(shared.reads.submit(
              () -> readLane(slot, requested + start, target, start, n)));
        }
      }
      IOException error = null;
      boolean interrupted = false;
      // Every future is awaited, retrying after interruption, so no lane still writes into target
      // or uses its stream after return; a failed lane breaks only its own wait.
      for (var future : futures) while (true) try {
        future.get();
        break;
      } catch (InterruptedException interruption) {
        interrupted = true;
      } catch (ExecutionException e) {
        error = new IOException("SMB block read", e.getCause());
        break;
      }
      // Interruption is reported ahead of any lane error, and the thread's interrupt flag is
      // restored.
      if (interrupted) {
        Thread.currentThread().interrupt();
        throw new InterruptedIOException("SMB read interrupted");
      }
      if (error != null) throw error;
      // Each lane either filled its whole slice or threw, so the full length is filled.
      return length;
    }

    /**
     * A stream only moves forward: a request behind its position reopens it at 0 and then skips,
     * e.g. position 1000, offset 500 reopens and skips 500.
     */
    private int readLane(int lane, long offset, byte[] target, int targetOffset, int length)
        throws IOException {
      var input = inputs[lane];
      if (input == null || offset < positions[lane]) {
        if (input != null) input.close();
        inputs[lane] = input = new SmbFileInputStream(file);
        positions[lane] = 0;
      }
      if (offset > positions[lane]) {
        long skip = offset - positions[lane];
        // A short skip is treated as end of file.
        if (input.skip(skip) != skip) throw new EOFException("SMB seek");
        positions[lane] = offset;
      }
      int read = 0;
      while (read < length) {
        int done = input.read(target, targetOffset + read, length - read);
        // Running out before length is an error, so callers get full buffers or an exception.
        if (done <= 0) throw new EOFException("SMB read");
        read += done;
        positions[lane] += done;
      }
      return read;
    }

    @Override public long onGetSize() {
      return size;
    }

    @Override public synchronized int onRead(long offset, int length, byte[] target)
        throws ErrnoException {
      try {
        // Every failure, including a negative offset or use after release, reaches the proxy as
        // EIO.
        if (released || offset < 0) throw new IOException("Closed SMB disc file");
        return cache.read(offset, length, target);
      } catch (IOException e) {
        Log.w("TZDiscSMB", "Disc read failed: " + e.getClass().getSimpleName());
        throw new ErrnoException("SMB read", OsConstants.EIO);
      }
    }

    /**
     * Idempotent, since the proxy, a failed open and close may each call it.
     */
    @Override public synchronized void onRelease() {
      if (released) return;
      released = true;
      try {
        for (var input : inputs) if (input != null) try {
          input.close();
        } catch (IOException ignored) {
          // The SMB file is closed right after this.
        }
      } finally {
        // Runs even if closing a stream throws, so the SmbFile is closed and the Remote leaves
        // opened.
        file.close();
        opened.remove(this);
      }
    }
  }

  /**
   * closed is set at once so location() rejects new paths; the release work runs later on the
   * handler thread, which quitSafely then ends.
   */
  @Override public synchronized void close() {
    if (closed) return;
    closed = true;
    handler.post(() -> {
      try {
        Remote[] remaining;
        synchronized (opened) {
          remaining = opened.toArray(new Remote[0]);
        }
        // Iterates a snapshot because onRelease removes entries from opened.
        for (var remote : remaining) remote.onRelease();
      } finally {
        // In finally so the Shared count drops even if releasing a Remote throws.
        release(auth, root, shared);
        thread.quitSafely();
      }
    });
  }
}
