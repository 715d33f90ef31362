/*
 * Robolectric tests for TorrServer streams. They use the TorrServer test helper over a temp
 * torrents folder whose subfolders are torrents, and RemoteControl to read and click screen text.
 * The first test covers authenticated playback while the server is stalled and then slow, the
 * episode list built from the torrent's other files, moving to the next episode, and the error
 * page for a missing file. The second test registers a poster image from another torrent and
 * checks that Watch later inserts a Watch Next program whose artwork is red.
 */
package info.syvolix.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.media.tv.TvContract;
import android.net.Uri;

import androidx.media3.common.Player;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowContentResolver;

import java.io.File;
import java.nio.file.Files;
import java.util.Base64;
import java.util.List;

/** Playing TorrServer streams (TorrPlayback, TorrStream) and the torrent's poster as Watch Next art. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w960dp-h540dp-land-television-xhdpi", shadows = HostDevices.ScreenSurfaceView.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class TorrentTest {
    @Rule public final TemporaryFolder temp = new TemporaryFolder();

    @Test
    public void torrServerUrlBuffersPlaysListsEpisodesAndReportsMissingFile() throws Exception {
        // The folder name Show names the torrent, and TorrServer.hash("Show") gives the link hash
        // used in its URLs.
        File show = temp.newFolder("torrents", "Show");
        File clip = clip(new File(show, "Show.S01E01.mp4"));
        Files.copy(clip.toPath(), new File(show, "Show.S01E02.mp4").toPath());
        new File(show, "Sample").mkdir();
        // The copy inside Sample is the file the episode list must leave out.
        Files.copy(clip.toPath(), new File(show, "Sample/Show.sample.mp4").toPath());
        try (TorrServer torr = new TorrServer(show.getParentFile(), 0)) {
            torr.auth("tv", "secret");
            // Stalling is on when the player launches, so the first screen check sees the
            // connecting message.
            torr.stall(true);
            String hash = TorrServer.hash("Show");
            // Uses the same credentials as torr.auth, sent as a Basic header through the headers
            // extra as a name/value pair.
            String auth = "Basic " + Base64.getEncoder().encodeToString("tv:secret".getBytes());
            Main main = PlayerStart.launch(view(torr.url() + "/stream/Show.S01E01.mp4?link=" + hash + "&index=2&play")
                    .putExtra("headers", new String[]{"Authorization", auth})).get();
            RemoteControl remote = new RemoteControl(main, System.out);
            assertTrue(remote.screen(), remote.screen().contains("Connecting to TorrServer…"));
            torr.rate(1_000);
            torr.stall(false);
            // The pattern requires a preload percentage, one peer and a speed shown as 0.0 MB/s at
            // the slow rate set just before.
            TestMedia.await(remote, () -> remote.screen().matches("(?s).*Buffering… \\| Preloading \\d+%  ·  Peers: 1  ·  0\\.0 MB/s.*"));
            torr.rate(0);
            // The player passes 1 s and shows no Buffering text, so the stream has reached steady
            // playback.
            TestMedia.await(remote, () -> main.player.getCurrentPosition() > 1000);
            assertTrue(main.player.isPlaying());
            assertFalse(remote.screen().contains("Buffering"));

            // Waits for the neighbouring episode to be resolved before opening the menu, so the
            // list below is built with it.
            TestMedia.await(remote, () -> main.sessionTools.neighbour(1) != null);
            remote.command("menu");
            remote.command("click Episodes and files");
            String list = remote.screen();
            // Only the two S01 files appear, numbered in order, and the header shows the count 2.
            assertTrue(list, list.contains("Episodes and files · 2 | 1. Show.S01E01.mp4 | 2. Show.S01E02.mp4"));
            assertFalse(list, list.contains("sample"));
            remote.command("click 2. Show.S01E02.mp4");
            // Picking an episode starts a new activity; the shadow hands over its intent, which is
            // launched like a fresh start.
            Main next = PlayerStart.launch(shadowOf(main).getNextStartedActivity()).get();
            // The next URL keeps the hash, puts play before index and carries the second episode's
            // index, 3.
            assertEquals(torr.url() + "/stream/Show.S01E02.mp4?link=" + hash + "&play&index=3", next.url);
            TestMedia.await(remote, () -> next.player.getCurrentPosition() > 500);

            Main missing = PlayerStart.launch(view(torr.url() + "/stream/Gone.mp4?link=" + hash + "&index=9&play")
                    .putExtra("headers", new String[]{"Authorization", auth})).get();
            RemoteControl second = new RemoteControl(missing, System.out);
            // Index 9 names no file, so this launch ends on the error page with HTTP 404, Retry
            // and Back.
            TestMedia.await(second, () -> second.screen().contains("TorrServer error"));
            assertTrue(second.screen(), second.screen().contains("The torrent is no longer on TorrServer HTTP 404 | Retry | Back"));
            second.command("click Back");
            // Back finishes the activity.
            assertTrue(missing.isFinishing());
        }
    }

    @Test
    public void torrentPosterBecomesWatchNextArt() throws Exception {
        File movie = temp.newFolder("torrents", "Movie");
        clip(new File(movie, "Movie.mp4"));
        File posters = temp.newFolder("torrents", "Posters");
        Process ffmpeg = new ProcessBuilder("ffmpeg", "-v", "error", "-f", "lavfi", "-i", "color=c=red:s=200x300",
                "-frames:v", "1", new File(posters, "movie.png").getPath()).inheritIO().start();
        assertEquals(0, ffmpeg.waitFor());
        try (TorrServer torr = new TorrServer(movie.getParentFile(), 0)) {
            // The poster URL is a stream URL into the Posters torrent at index 1.
            torr.poster("Movie", torr.url() + "/stream/movie.png?link=" + TorrServer.hash("Posters") + "&index=1&play");
            String url = torr.url() + "/play/" + TorrServer.hash("Movie") + "/1";
            Main main = PlayerStart.launch(view(url)).get();
            RemoteControl remote = new RemoteControl(main, System.out);
            TestMedia.await(remote, () -> main.player.getCurrentPosition() > 1000);
            remote.command("menu");
            remote.command("click Watch later");
            ShadowContentResolver resolver = shadowOf(main.getContentResolver());
            // Waits until artRank for this URL reaches 3 and the latest Watch Next update carries
            // the art URI reported as current, so the art was both stored and pushed.
            TestMedia.await(remote, () -> main.db.getInt("artRank:" + url, 0) == 3 && main.watch.art.current(url).equals(
                    last(resolver.getUpdateStatements()).getContentValues().getAsString("poster_art_uri")));
            // The first insert goes to the Watch Next programs table.
            assertEquals(TvContract.WatchNextPrograms.CONTENT_URI, resolver.getInsertStatements().get(0).getUri());
            String art = main.watch.art.current(url);
            Bitmap poster;
            try (java.io.InputStream in = main.getContentResolver().openInputStream(Uri.parse(art))) {
                poster = BitmapFactory.decodeStream(in);
            }
            // getPixel throws outside the bitmap, so sampling at (320, 180) also shows the served
            // art is larger than the 200×300 source.
            int middle = poster.getPixel(320, 180);
            // The pixel's hex value is the failure message. Red above 200 and green below 60 still
            // accept a red that was scaled or compressed.
            assertTrue(Integer.toHexString(middle), Color.red(middle) > 200 && Color.green(middle) < 60);
        }
    }

    private static <T> T last(List<T> items) {
        // Throws on an empty list.
        return items.get(items.size() - 1);
    }

    private static Intent view(String url) {
        return new Intent(Intent.ACTION_VIEW).setDataAndType(Uri.parse(url), "video/*");
    }

    /** A 10 s H.264/AAC clip at file. */
    private static File clip(File file) throws Exception {
        // Files.copy fails if the target exists; each test writes into fresh temp folders, so
        // targets are new.
        return Files.copy(TestMedia.clip("torrent.mp4", 10, 10).toPath(), file.toPath()).toFile();
    }
}
