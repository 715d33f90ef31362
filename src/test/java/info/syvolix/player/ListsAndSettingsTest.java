/*
 * Tests listing device and USB videos after the video permission, the Watch later and history
 * lists, playlists, and the appearance, playback and language settings. Every test drives one
 * activity, launched when the test instance is built, through RemoteControl text commands and
 * checks the rendered screen text. The controller is kept so that @After can pause, stop and
 * destroy that activity after each test.
 */
package info.syvolix.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageManager;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextClock;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import androidx.test.runner.lifecycle.ActivityLifecycleMonitorRegistry;
import androidx.test.runner.lifecycle.Stage;

import java.util.ArrayList;
import java.util.List;

/** Device and USB videos, saved lists, playlists and the appearance settings from the start. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w960dp-h540dp-land-television-xhdpi", shadows = {HostDevices.ScreenSurfaceView.class, HostDevices.AppLanguages.class})
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ListsAndSettingsTest {
    @Rule public final TemporaryFolder temp = new TemporaryFolder();
    // Launched without an intent while the test instance is built, so each test method starts from
    // a fresh home screen.
    private final ActivityController<Main> controller = PlayerStart.launch(null);
    private final Main main = controller.get();
    private final RemoteControl remote = new RemoteControl(main, System.out);

    @After
    public void close() { controller.pause().stop().destroy(); }

    private String screen() { return remote.screen(); }

    private void inOrder(String... texts) { LibraryFixtures.inOrder(screen(), texts); }

    // Rethrows a failing command as an AssertionError that carries the command and the current
    // screen text, so a failure shows where the run stopped.
    private void commands(String... lines) throws Exception {
        for (String line : lines) try { remote.command(line); } catch (RuntimeException e) { throw new AssertionError(line + "\n" + screen(), e); }
    }

    @Test
    public void deviceVideosListByVolumeAndFolderAfterPermission() throws Exception {
        // Declares the leanback feature on the shadow package manager before the listing is
        // opened, so the app sees a TV device.
        shadowOf(main.getPackageManager()).setSystemFeature(PackageManager.FEATURE_LEANBACK, true);
        // Each path begins with its volume name, so the index holds two volumes, external_primary
        // and 1a2b-3c4d, and one file outside Movies.
        SystemPicker.MediaVideos.install(LibraryFixtures.folder(temp.getRoot(), "external_primary/Movies/Ep 10.mp4",
                "external_primary/Movies/Ep 2.mp4", "external_primary/Movies/Old/Ep 1.mp4", "external_primary/Top.mp4", "1a2b-3c4d/Films/Usb.mp4"));
        // Denying first must leave the app on the dashboard with a toast; the second attempt then
        // allows access.
        commands("click Index folder", "deny");
        assertEquals("Video access is needed to list files", ShadowToast.getTextOfLatestToast());
        assertTrue(main.onDashboard);
        commands("click Index folder", "allow");
        LibraryFixtures.settle(main, remote);
        // The USB volume must be listed above internal storage.
        inOrder("Storage", "USB · 1a2b-3c4d", "Internal storage");
        commands("click USB · 1a2b-3c4d");
        inOrder("1a2b-3c4d / ", "▸ Films/");
        commands("back", "click Internal storage", "click ▸ Movies/");
        // Subfolders come first and files follow in natural order, so Ep 2 sorts before Ep 10;
        // Old/Ep 1 appears only inside its own folder.
        inOrder("external_primary / Movies/", "Add this folder and subfolders", "▸ Old/", "Ep 2.mp4", "Ep 10.mp4");
        // Next follows the folder listing, so after Ep 2 comes Ep 10.
        commands("click Ep 2.mp4", "next");
        assertEquals("Ep 10.mp4", main.title);
        commands("back", "click Add this folder and subfolders");
        // Adding Movies with its subfolders brings in three files but not Top.mp4. The library
        // sorts them by plain text, giving Ep 1, Ep 10, Ep 2.
        inOrder("Library", "1–3 / 3", "Ep 1.mp4", "Ep 10.mp4", "Ep 2.mp4");
        commands("click Folders and scanning", "click Library folders", "click content://media/external_primary/video/media/1");
        assertTrue(screen(), screen().contains("Movies: 1"));
        commands("click Remove");
        // One entry disappears after Remove, leaving two items, and Ep 10 must be among the ones
        // gone.
        assertTrue(screen().contains("1–2 / 2") && !screen().contains("Ep 10.mp4"));
    }

    @Test
    public void listsShowItemsOfferActionsAndClearAfterAsking() throws Exception {
        remote.command("click Track test");
        // Playing Track test records history on its own time, so the test waits for the history
        // entry before opening the lists.
        LibraryFixtures.await(remote, () -> !main.entries("history").isEmpty());
        commands("menu", "click Watch later", "back", "click Watch later");
        inOrder("Watch later", "Clear list", "Track test");
        commands("hold Track test");
        // Holding an item opens a dialog whose first line names the item and then its four actions
        // in this order.
        assertTrue(screen(), screen().startsWith("[dialog] | Track test | Play | Remove from list | Watch later | Mark as watched\n"));
        commands("click Mark as watched", "click Clear list");
        // Clearing asks first, and the question lists the items, now with the watched mark.
        assertTrue(screen(), screen().startsWith("[dialog] | Watch later | Clear this list?") && screen().contains("✓  Track test"));
        commands("click Remove");
        // Once cleared, the list is empty in storage and its row on the previous page shows a
        // dash.
        assertTrue(main.entries("later").isEmpty() && screen().contains("| Watch later | — |"));
        commands("back", "click Manage history");
        inOrder("Playback history", "Clear list", "✓  Track test");
        // Removing the only history entry needs the same confirmation as clearing.
        commands("hold Track test", "click Remove from list", "click Remove");
        assertTrue(main.entries("history").isEmpty() && screen().contains("| Playback history | — |"));
    }

    @Test
    public void playlistsCreateAddReorderRemoveAndPlay() throws Exception {
        LibraryFixtures.index(main, remote, temp.getRoot(), "Movies/A.mp4", "Movies/B.mp4", "Movies/C.mp4");
        // Creates the playlist Evening, adds B and then C from the library, and moves C, second at
        // that point, up to first place.
        commands("back", "click Playlists", "click Playlists", "click Create playlist", "type Evening", "click OK",
                "click From library", "click B.mp4", "click From library", "click C.mp4", "click 2.   C.mp4", "click Move up");
        inOrder("Evening", "1.   C.mp4", "2.   B.mp4");
        commands("click Play from first item");
        // Playback starts with the first item after the reorder, C, and next moves to B.
        assertEquals("C.mp4", main.title);
        remote.command("next");
        assertEquals("B.mp4", main.title);
        // Starts A outside the playlist and opens Evening from the playback menu, where a ＋ row
        // offers the current file.
        commands("back", "click My movies", "click A.mp4", "click Play",
                "menu", "click Bookmarks and playlists", "click Playlists", "click Evening", "click ＋  A.mp4");
        inOrder("1.   C.mp4", "2.   B.mp4", "3.   A.mp4");
        commands("click 2.   B.mp4", "click Remove");
        // Removing B renumbers A from 3 to 2.
        assertTrue(screen(), screen().contains("| 2.   A.mp4 | Remove   ·   Evening"));
        commands("click 1.   C.mp4", "click Play from here");
        assertEquals("C.mp4", main.title);
        // Playing from C then skipping goes to A, showing that B is gone from the play order.
        remote.command("next");
        assertEquals("A.mp4", main.title);
    }

    @Test
    public void appearanceAndPlaybackSettingsAreSavedAndApplied() throws Exception {
        // The Midnight wallpaper must leave exactly one ImageView in the window's view tree.
        commands("click Settings", "click Wallpaper", "click Midnight");
        assertEquals(1, LibraryFixtures.views(main.getWindow().getDecorView(), ImageView.class).size());
        commands("click Menu transparency", "click Transparent menu background", "click OK",
                "click Clock and buffer", "click Clock during playback", "click Off", "click Clock and buffer", "click Buffer size");
        List<String> sizes = new ArrayList<>();
        // The expected sizes depend on the test JVM's heap. Only entries of
        // PlaybackPreferences.SIZES not above maximumMB(maxMemory) are offered, and 0 is labelled
        // Auto.
        for (int size : PlaybackPreferences.SIZES)
            if (size <= PlaybackPreferences.maximumMB(Runtime.getRuntime().maxMemory())) sizes.add(size == 0 ? "Auto" : size + " MB");
        assertTrue(screen(), screen().startsWith("[dialog] | Buffer size | " + String.join(" | ", sizes) + " | Cancel\n"));
        commands("click 5 MB", "click Clock and buffer");
        // Both choices must show in the Clock and buffer summary line.
        assertTrue(screen(), screen().contains("Clock during playback · Off | Buffer size · 5 MB"));
        commands("back", "click Home", "click Track test", "menu");
        // With the clock set to Off, the first TextClock in the window must be GONE while the
        // playback menu is open.
        assertEquals(View.GONE, LibraryFixtures.views(main.getWindow().getDecorView(), TextClock.class).get(0).getVisibility());
        // The transparent menu setting must give the playback dialog's background the alpha that
        // PlaybackDialogs.panelAlpha returns for 50.
        assertEquals(PlaybackDialogs.panelAlpha(50), ShadowDialog.getLatestDialog().getWindow().getDecorView().getBackground().getAlpha());
        commands("back", "back", "click Settings", "click Interface language", "click Українська");
        // Each language choice relabels the settings page at once. The next command must therefore
        // use the label in the new language.
        assertTrue(screen(), screen().contains("| Налаштування | Відтворення | Екран та AFR"));
        commands("click Мова інтерфейсу", "click Русский");
        assertTrue(screen(), screen().contains("| Настройки | Воспроизведение | Экран и AFR"));
        commands("click Язык интерфейса", "click Язык системы");
        // System language falls back to the Robolectric default locale, which gives the English
        // labels again.
        assertTrue(screen(), screen().contains("| Settings | Playback | Display and AFR"));
        commands("click Home", "click Track test");
        // A language change replaces the activity, so the playing instance is taken from the
        // RESUMED stage instead of the field main.
        Main relaunched = (Main) ActivityLifecycleMonitorRegistry.getInstance().getActivitiesInStage(Stage.RESUMED).iterator().next();
        assertTrue(screen(), TestMedia.playing(relaunched).player.isPlaying());
    }
}
