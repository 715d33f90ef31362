/*
 * Drives the TV player from its home screen through RemoteControl, which clicks entries by their
 * visible text and reads the screen back as a string. Each test then checks the outcome on the
 * Main activity, its player or Robolectric's shadows. Where playback is needed, the Track test
 * tile starts it. The tests assert on player state, started intents, or bytes read back through a
 * content provider.
 */
package info.syvolix.player;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;

import androidx.media3.common.C;
import androidx.media3.common.Player;
import androidx.media3.common.Tracks;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.InputStream;

/** The start: home and settings, the Track test, the external player, updates. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w960dp-h540dp-land-television-xhdpi", shadows = HostDevices.ScreenSurfaceView.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PlayerStartTest {
    /**
     * JUnit builds a new instance for each test method, so every test gets its own launched Main
     * and remote, and nothing carries over between tests.
     */
    private final Main main = PlayerStart.launch(null).get();
    private final RemoteControl remote = new RemoteControl(main, System.out);

    @Test
    public void homeShowsTilesAndSettingsListsItsOwn() throws Exception {
        assertTrue(remote.screen(), remote.screen().contains("Track test"));
        remote.command("click Settings");
        assertTrue(main.inSettings);
        assertTrue(remote.screen(), remote.screen().contains("Audio and tracks"));
    }

    @Test
    public void trackTestPlaysAndSwitchesTracks() throws Exception {
        remote.command("click Track test");
        // Polls until the player exists and has played past 500 ms, so the menu below acts on
        // running playback rather than on a player still preparing.
        TestMedia.until(() -> main.player != null && main.player.getCurrentPosition() > 500);
        assertEquals(Player.STATE_READY, main.player.getPlaybackState());
        assertTrue(main.player.getCurrentPosition() > 500);
        remote.command("menu");
        remote.command("click Audio track");
        assertTrue(remote.screen(), remote.screen().contains("Russian (ru)"));
        remote.command("click Russian");
        // The pause gives the track choice time to take effect before selected() reads the current
        // tracks; without it the previous language could still be reported.
        remote.command("wait 300");
        assertEquals("ru", selected(C.TRACK_TYPE_AUDIO));
        remote.command("menu");
        remote.command("click Subtitles");
        remote.command("click English");
        remote.command("wait 300");
        assertEquals("en", selected(C.TRACK_TYPE_TEXT));
    }

    /**
     * Returns the language of the first format in the first selected group of the given type, or
     * null when no group of that type is selected; after choosing Russian, audio yields "ru".
     */
    private String selected(int type) {
        for (Tracks.Group group : main.player.getCurrentTracks().getGroups())
            if (group.getType() == type && group.isSelected()) return group.getMediaTrackGroup().getFormat(0).language;
        return null;
    }

    @Test
    public void externalPlayerReceivesTheSampleClip() throws Exception {
        ComponentName other = new ComponentName("org.example.video", "org.example.video.Play");
        IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataType("video/*");
        shadowOf(main.getPackageManager()).addActivityIfNotPresent(other);
        shadowOf(main.getPackageManager()).addIntentFilterForActivity(other, filter);
        remote.command("click Track test");
        remote.command("menu");
        remote.command("click External player");
        remote.command("click org.example.video");
        // The shared URI must point at the sample provider, and reading it must give exactly the
        // bytes of the raw test clip.
        Intent sent = shadowOf(main).getNextStartedActivity();
        assertEquals(Uri.parse("content://info.syvolix.player.sample/test.mp4"), sent.getData());
        try (InputStream shared = main.getContentResolver().openInputStream(sent.getData());
             InputStream clip = main.getResources().openRawResource(R.raw.testclip)) {
            assertArrayEquals(clip.readAllBytes(), shared.readAllBytes());
        }
    }

    @Test
    public void updatesTileOpensUpdatesPage() throws Exception {
        remote.command("click Settings");
        remote.command("click Updates");
        assertEquals(PlayerUpdates.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }
}
