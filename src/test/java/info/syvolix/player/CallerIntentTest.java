package info.syvolix.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import androidx.media3.common.Player;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.Map;

/** ACTION_VIEW from other apps: sources, headers, title, position, the result and the caller's queue. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w960dp-h540dp-land-television-xhdpi", shadows = {HostDevices.ScreenSurfaceView.class, HostDevices.FrameRetriever.class, HostDevices.SessionService.class, HostDevices.ModeSwitchingWindows.class, HostDevices.RealTimeAudioTrack.class})
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CallerIntentTest {
    private final TestMedia media = new TestMedia();

    public CallerIntentTest() throws Exception {}

    @After public void stop() { media.close(); }

    @Test
    public void httpWithHeadersPlaysFromPositionAndReportsBack() throws Exception {
        String url = media.serve("/movie.mp4", TestMedia.clip("a.mp4", 6, 24));
        Bundle named = new Bundle();
        named.putString("Authorization", "Bearer t");
        named.putString("Host", "evil.example");
        PendingIntent progress = PendingIntent.getBroadcast(RuntimeEnvironment.getApplication(), 0, new Intent("progress"), PendingIntent.FLAG_MUTABLE);
        shadowOf(progress).setCreatorPackage("app.infinitus.cinema");
        Intent view = new Intent(Intent.ACTION_VIEW).setDataAndType(Uri.parse(url), "video/mp4")
                .putExtra("headers", new String[]{"X-Token", "abc", "Range", "bytes=1-2"})
                .putExtra("android.media.intent.extra.HTTP_HEADERS", named)
                .putExtra("forcename", "Forced").putExtra("title", "Movie").putExtra("position", 2000)
                .putExtra("app.infinitus.cinema.PROGRESS", progress);
        Main main = PlayerStart.launch(view, "app.infinitus.cinema").get();
        RemoteControl remote = new RemoteControl(main, System.out);
        TestMedia.playing(main);
        assertTrue(main.player.getCurrentPosition() >= 2000);
        assertEquals("Movie", main.title);
        assertFalse(media.requests.isEmpty());
        for (Map<String, List<String>> request : media.requests) {
            assertEquals("abc", request.get("X-Token").get(0));
            assertEquals("Bearer t", request.get("Authorization").get(0));
            assertFalse(request.get("Host").contains("evil.example"));
            assertFalse(String.valueOf(request.get("Range")).contains("bytes=1-2"));
        }
        remote.command("back");
        assertTrue(main.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(main).getResultCode());
        Intent result = shadowOf(main).getResultIntent();
        assertTrue(result.getIntExtra("position", 0) >= 2000);
        assertEquals(6000, result.getIntExtra("duration", 0), 100);
        assertFalse(result.getBooleanExtra("completed", true));
        List<Intent> sent = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents();
        assertEquals(result.getIntExtra("position", 0), sent.get(sent.size() - 1).getIntExtra("position", -1));
    }

    @Test
    public void fileAndContentTakeTheirNamesAndOtherSchemesFinish() throws Exception {
        File folder = Files.createTempDirectory("docs").toFile();
        new File(folder, "in").mkdir();
        Files.copy(TestMedia.clip("a.mp4", 6, 24).toPath(), new File(folder, "in/Film One.mp4").toPath());
        SystemPicker.Documents.install(folder);
        Main main = TestMedia.playing(PlayerStart.launch(new Intent(Intent.ACTION_VIEW, SystemPicker.document("in/Film One.mp4"))).get());
        assertEquals("Film One.mp4", main.title);
        main = TestMedia.playing(PlayerStart.launch(new Intent(Intent.ACTION_VIEW, Uri.fromFile(new File(folder, "in/Film One.mp4"))).putExtra(Intent.EXTRA_TITLE, "Extra")).get());
        assertEquals("Extra", main.title);
        main = PlayerStart.launch(new Intent(Intent.ACTION_VIEW, Uri.parse("ftp://127.0.0.1/a.mp4"))).get();
        assertTrue(main.isFinishing());
        assertNull(main.player);
    }

    @Test
    public void callersListStepsWithNextAndPreviousAndFolderSiblingsAutoAdvance() throws Exception {
        String one = media.serve("/one.mp4", TestMedia.clip("a.mp4", 6, 24)), two = media.serve("/two.mp4", TestMedia.clip("a.mp4", 6, 24));
        Main main = TestMedia.playing(PlayerStart.launch(new Intent(Intent.ACTION_VIEW, Uri.parse(one))
                .putExtra("video_list", new String[]{one, two}).putExtra("video_list.name", new String[]{"One", "Two"})).get());
        new RemoteControl(main, System.out).command("next");
        main = TestMedia.playing(PlayerStart.launch(shadowOf(main).getNextStartedActivity()).get());
        assertEquals(two, main.url);
        assertEquals("Two", main.title);
        new RemoteControl(main, System.out).command("prev");
        assertEquals(one, main.url);
        assertEquals("One", main.title);

        File folder = Files.createTempDirectory("show").toFile();
        for (String name : new String[]{"show.s01e02.mp4", "show.s01e01.mp4"})
            Files.copy(TestMedia.clip("b.mp4", 2, 24).toPath(), new File(folder, name).toPath());
        Main episode = PlayerStart.launch(new Intent(Intent.ACTION_VIEW, Uri.fromFile(new File(folder, "show.s01e01.mp4")))).get();
        TestMedia.until(() -> shadowOf(episode).peekNextStartedActivity() != null);
        main = TestMedia.playing(PlayerStart.launch(shadowOf(episode).getNextStartedActivity()).get());
        assertTrue(main.url, main.url.endsWith("show.s01e02.mp4"));
    }

    @Test
    public void httpErrorsShowTheirAdviceAndRetryAsksAgain() throws Exception {
        media.serve("/film.mp4", TestMedia.clip("a.mp4", 6, 24));
        String[][] cases = {{"403", "denied access"}, {"404", "unavailable at this link"}, {"416", "rejected the requested video range"}, {"429", "limiting requests"}};
        for (String[] item : cases) {
            media.statuses.put("/film.mp4", Integer.parseInt(item[0]));
            Main main = PlayerStart.launch(new Intent(Intent.ACTION_VIEW, Uri.parse(media.url("/film.mp4")))).get();
            RemoteControl remote = new RemoteControl(main, System.out);
            TestMedia.until(() -> remote.screen().contains("HTTP " + item[0]));
            assertTrue(remote.screen(), remote.screen().contains("HTTP " + item[0]) && remote.screen().contains(item[1]));
            media.statuses.clear();
            int asked = media.requests.size();
            remote.command("click Retry");
            TestMedia.playing(main);
            assertTrue(media.requests.size() > asked);
            assertTrue(item[0], main.player.isPlaying());
            main.finish();
        }
    }
}
