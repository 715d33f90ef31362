/*
 * Streams an SMB file as a media3 data source using jcifs. open resolves credentials through the
 * library, opens the file, skips to the requested position and computes the bytes left; if the
 * server reports not found for a percent-encoded URI, it retries once with the path decoded. read
 * then serves data from a 128 KiB buffer refilled from the SMB stream, and close releases the
 * stream and file and ends the transfer only if one was started.
 */
package info.syvolix.player;

import android.net.Uri;

import androidx.annotation.Nullable;
import androidx.media3.common.C;
import androidx.media3.datasource.BaseDataSource;
import androidx.media3.datasource.DataSpec;

import java.io.EOFException;
import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.Locale;
import java.util.Properties;

import jcifs.CIFSContext;
import jcifs.config.PropertyConfiguration;
import jcifs.context.BaseContext;
import jcifs.smb.NtStatus;
import jcifs.smb.NtlmPasswordAuthenticator;
import jcifs.smb.SmbException;
import jcifs.smb.SmbFile;
import jcifs.smb.SmbFileInputStream;

final class Share extends BaseDataSource {
  final SmbLibrary library;
  /**
   * limit is how many bytes of buffer were filled and cursor how many of them were already
   * returned; left is the remaining byte budget.
   */
  final byte[] buffer = new byte[128 * 1024];
  Uri uri;
  SmbFile smbFile;
  SmbFileInputStream inputStream;
  long left;
  int limit;
  int cursor;
  boolean opened;

  Share(SmbLibrary library) {
    // Marks this data source as a network source for transfer listeners.
    super(true);
    this.library = library;
  }

  /**
   * Requires at least SMB 2.0.2 and an 8 second response timeout; an empty user name selects guest
   * access, otherwise NTLM with an empty domain.
   */
  static CIFSContext context(String user, String password) throws Exception {
    Properties properties = new Properties();
    properties.setProperty("jcifs.smb.client.minVersion", "SMB202");
    properties.setProperty("jcifs.smb.client.responseTimeout", "8000");
    properties.setProperty("jcifs.smb.client.tcpNoDelay", "true");
    CIFSContext context = new BaseContext(new PropertyConfiguration(properties));
    return user.isEmpty()
        ? context.withGuestCrendentials()
        : context.withCredentials(new NtlmPasswordAuthenticator("", user, password));
  }

  @Override
  public long open(DataSpec dataSpec) throws IOException {
    uri = dataSpec.uri;
    transferInitializing(dataSpec);
    try {
      limit = cursor = 0;
      String location = uri.toString();
      CIFSContext context = library.context(location);
      try {
        openFile(location, context);
      } catch (SmbException error) {
        // Only the three not-found statuses trigger the retry, and only when a distinct decoded
        // location exists.
        String fallback = decodedLocation(location);
        int status = error.getNtStatus();
        // The name or path was not found.
        if (fallback == null
            || (status != NtStatus.NT_STATUS_OBJECT_NAME_NOT_FOUND
                && status != NtStatus.NT_STATUS_OBJECT_PATH_NOT_FOUND
                && status != NtStatus.NT_STATUS_NO_SUCH_FILE)) {
          throw error;
        }
        if (smbFile != null) {
          smbFile.close();
        }
        smbFile = null;
        openFile(fallback, context);
      }
      // A position past the end gives a negative count and ends the open with EOFException.
      left = smbFile.length() - dataSpec.position;
      if (left < 0) throw new EOFException();
      if (inputStream.skip(dataSpec.position) != dataSpec.position) {
        throw new EOFException("SMB seek failed");
      }
      // The result is the smaller of the file remainder and the requested length.
      if (dataSpec.length != C.LENGTH_UNSET) left = Math.min(left, dataSpec.length);
      opened = true;
      transferStarted(dataSpec);
      return left;
    } catch (Exception error) {
      // Any failure closes partial state; opened is still false, so no transferEnded is reported.
      close();
      throw error instanceof IOException ? (IOException) error : new IOException("SMB open", error);
    }
  }

  private void openFile(String location, CIFSContext context) throws IOException {
    smbFile = new SmbFile(location, context);
    inputStream = new SmbFileInputStream(smbFile);
  }

  @Nullable
  static String decodedLocation(String location) {
    if (location.indexOf('%') < 0) return null;

    try {
      URI parsed = new URI(location);
      if (!"smb".equalsIgnoreCase(parsed.getScheme())
          || parsed.getHost() == null
          || parsed.getUserInfo() != null
          || parsed.getRawQuery() != null
          || parsed.getRawFragment() != null) return null;
      String path = parsed.getPath();
      String rawPath = parsed.getRawPath().toLowerCase(Locale.ROOT);
      // Rejects encoded separators and any decoded character or dot segment that would change how
      // the path is split or parsed after decoding.
      if (rawPath.contains("%2f")
          || rawPath.contains("%5c")
          || path.indexOf('\0') >= 0
          || path.indexOf('?') >= 0
          || path.indexOf('#') >= 0
          || path.indexOf('\\') >= 0) return null;

      for (String segment : path.split("/")) {
        if ("..".equals(segment) || ".".equals(segment)) return null;
      }

      String fallback = "smb://" + parsed.getRawAuthority() + path;
      return fallback.equals(location) ? null : fallback;
    } catch (URISyntaxException ignored) {
      return null;
    }
  }

  @Override
  public int read(byte[] dst, int offset, int length) throws IOException {
    if (length == 0) return 0;
    if (left == 0) return C.RESULT_END_OF_INPUT;
    // Refills only when the buffer is used up, reading no more than the bytes still owed.
    if (cursor == limit) {
      limit = inputStream.read(buffer, 0, (int) Math.min(buffer.length, left));
      // left is still positive here, so a short stream is an error rather than end of input.
      if (limit <= 0) throw new EOFException("SMB file ended before its advertised size");
      cursor = 0;
    }
    int count = Math.min(length, limit - cursor);
    System.arraycopy(buffer, cursor, dst, offset, count);
    cursor += count;
    left -= count;
    bytesTransferred(count);
    return count;
  }

  @Override
  public Uri getUri() {
    return uri;
  }

  @Override
  public void close() throws IOException {
    try {
      if (inputStream != null) inputStream.close();
    } finally {
      inputStream = null;

      if (smbFile != null) smbFile.close();
      smbFile = null;
      uri = null;
      if (opened) {
        opened = false;
        transferEnded();
      }
    }
  }
}
