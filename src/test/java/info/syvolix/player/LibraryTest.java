/*
 * Drives the library through the UI, from indexing to the wall and its actions. Each test indexes
 * a temporary folder through LibraryFixtures, clicks through menus with RemoteControl, and then
 * checks the screen text, the saved settings in main.db or the files the app exported. Items are
 * keyed by document URIs under ROOT, which item builds. Each test gets a fresh Main from the field
 * initialisers, and close tears it down.
 */
package info.syvolix.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.nio.file.Files;

/** The library from the start: the wall, item actions, sidecars, the archive, folders. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w960dp-h540dp-land-television-xhdpi", shadows = HostDevices.ScreenSurfaceView.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LibraryTest {
    private static final String ALPHA = "Movies/Alpha.nfo=<movie><title>Alpha</title><year>1999</year><rating>6</rating><genre>Drama</genre></movie>";
    private static final String GAMMA = "Movies/Gamma.nfo=<movie><title>Gamma</title><year>2010</year><rating>8.5</rating><genre>Comedy</genre></movie>";
    @Rule public final TemporaryFolder temp = new TemporaryFolder();
    /**
     * The activity starts without an intent, so the app opens on its library.
     */
    private final ActivityController<Main> controller = PlayerStart.launch(null);
    private final Main main = controller.get();
    private final RemoteControl remote = new RemoteControl(main, System.out);

    @After
    public void close() { controller.pause().stop().destroy(); }

    private String screen() { return remote.screen(); }

    private void inOrder(String... texts) { LibraryFixtures.inOrder(screen(), texts); }

    /**
     * Each indexed item's key is this tree URI plus an encoded relative path.
     */
    private static final String ROOT = "content://" + SystemPicker.DOCUMENTS + "/tree/Movies/document/Movies";

    /**
     * The name must already be URI-encoded: "/" as %2F and a space as %20, as in "Clip%2005.mp4".
     */
    private String item(String name) { return ROOT + "%2F" + name; }

    @Test
    public void wallPagesSearchesSortsFiltersAndPlaysInWallOrder() throws Exception {
        // 24 clips plus Alpha and Gamma make 26 videos; the two NFO entries add metadata but no
        // items, so the first page shows 1–24 of 26.
        String[] files = new String[28];
        for (int i = 0; i < 24; i++) files[i] = String.format("Movies/Clip %02d.mp4", i);
        System.arraycopy(new String[]{"Movies/Alpha.mp4", "Movies/Gamma.mkv", ALPHA, GAMMA}, 0, files, 24, 4);
        LibraryFixtures.index(main, remote, temp.getRoot(), files);
        // Alpha sorts first by its NFO title; the 24-item page ends at Clip 22, so Clip 23 moves
        // to page two.
        inOrder("1–24 / 26", "Alpha", "Clip 22.mp4", "Next");
        assertFalse(screen().contains("Clip 23.mp4"));
        remote.command("click Next");
        inOrder("25–26 / 26", "Clip 23.mp4", "Gamma", "Previous");
        remote.command("click Previous");
        remote.command("click Search");
        remote.command("type gam");
        remote.command("click OK");
        inOrder("Clear search", "1–1 / 1", "Gamma");
        remote.command("click Clear search");
        assertTrue(screen().contains("1–24 / 26"));
        remote.command("click Title");
        // Sorting by year puts Gamma (2010) before Alpha (1999) and the clips without a year after
        // both.
        remote.command("click Year");
        inOrder("Gamma", "Alpha", "Clip 00.mp4");
        remote.command("click Year");
        remote.command("click Rating");
        inOrder("★ 8.5", "★ 6", "Clip 00.mp4");
        remote.command("click All genres");
        remote.command("click Drama");
        assertTrue(screen().contains("1–1 / 1 | Alpha"));
        // Clicking the active genre, then All genres, the active sort, then Title undoes each
        // choice, so the clips are back in title order.
        remote.command("click Drama");
        remote.command("click All genres");
        remote.command("click Rating");
        remote.command("click Title");
        remote.command("click Clip 05.mp4");
        remote.command("click Play");
        assertEquals(item("Clip%2005.mp4"), main.url);
        // "next" follows the wall order, so Clip 05 is followed by Clip 06.
        remote.command("next");
        assertEquals("Clip 06.mp4", main.title);
    }

    @Test
    public void itemActionsEditPosterNfoListsWatchedAndRemove() throws Exception {
        LibraryFixtures.index(main, remote, temp.getRoot(), "Movies/Beta.mp4", "Movies/Other.mp4");
        remote.command("click Beta.mp4");
        remote.command("click More");
        remote.command("click Edit details");
        // Field 1 takes the year: 99 is refused and the dialog stays open, while 2001 is accepted.
        LibraryFixtures.field(1);
        remote.command("type 99");
        remote.command("click OK");
        assertTrue(screen().startsWith("[dialog] | Edit details"));
        remote.command("type 2001");
        // Field 3 takes the rating: 11 is refused and 7,5 is stored, then shown, as 7.5.
        LibraryFixtures.field(3);
        remote.command("type 11");
        remote.command("click OK");
        assertTrue(screen().startsWith("[dialog] | Edit details"));
        remote.command("type 7,5");
        remote.command("click OK");
        assertTrue(screen(), screen().startsWith("[dialog] | Beta.mp4 | 2001 · ★ 7.5"));
        remote.command("click More");
        remote.command("click Export NFO");
        remote.command("pick Out/beta.nfo");
        LibraryFixtures.settle(main, remote);
        assertTrue(Files.readString(new File(temp.getRoot(), "Out/beta.nfo").toPath()).contains("<movie>\n<title>Beta.mp4</title>\n<year>2001</year>\n<rating>7.5</rating>"));

        LibraryFixtures.poster(new File(temp.getRoot(), "Pics/cover.png"));
        remote.command("click Beta.mp4");
        remote.command("click More");
        remote.command("click Choose poster");
        remote.command("pick Pics/cover.png");
        // The chosen poster is saved under a pickedPoster: key, then loaded in the background, so
        // the test waits for it.
        LibraryFixtures.await(remote, () -> LibraryFixtures.showsArt(main, main.db.getString("pickedPoster:" + item("Beta.mp4"), "")));

        Files.writeString(new File(temp.getRoot(), "Pics/ep.nfo").toPath(), "<episodedetails><title>Pilot</title><showtitle>Show</showtitle><season>1</season><episode>2</episode></episodedetails>");
        remote.command("click Beta.mp4");
        remote.command("click More");
        remote.command("click Import NFO");
        remote.command("pick Pics/ep.nfo");
        LibraryFixtures.settle(main, remote);
        // Importing the episode NFO replaces the title and adds show, season and episode.
        assertTrue(screen(), screen().startsWith("[dialog] | Pilot | Show · S1E2"));
        remote.command("click More");
        remote.command("click Export NFO");
        remote.command("pick Out/pilot.nfo");
        LibraryFixtures.settle(main, remote);
        assertTrue(Files.readString(new File(temp.getRoot(), "Out/pilot.nfo").toPath()).contains("<episodedetails>\n<title>Pilot</title>\n<showtitle>Show</showtitle>"));

        // The third action opens the playlist chooser, which the following clicks answer with a
        // new playlist.
        for (String action : new String[]{"Watch later", "Mark as watched", "Add to playlist"}) {
            remote.command("click Pilot");
            remote.command("click More");
            remote.command("click " + action);
        }
        remote.command("click New playlist");
        remote.command("type Evening");
        remote.command("click OK");
        // Lists hold item keys, so the item is still found by its URL after the title changed.
        assertTrue(main.entries("later").contains(item("Beta.mp4")));
        assertTrue(screen(), screen().contains("| ✓ | Pilot"));
        remote.command("click Playlists");
        remote.command("click Evening");
        assertTrue(screen(), screen().contains("1–1 / 1 | Pilot"));
        remote.command("click Pilot");
        remote.command("click More");
        remote.command("click Remove from library");
        remote.command("click Remove");
        // Only Other.mp4 is left.
        assertEquals(1, main.entries("lib").size());
    }

    @Test
    public void sidecarPostersAndNfoAreRead() throws Exception {
        LibraryFixtures.index(main, remote, temp.getRoot(), "Movies/Alpha.mp4", "Movies/Alpha-poster.jpg", ALPHA, "Movies/Beta.mp4",
                "Movies/One/Solo.mkv", "Movies/One/folder.png", "Movies/One/movie.nfo=<movie><title>Solo</title><set><name>Trilogy</name></set></movie>");
        // A -poster image next to the video and folder.png in the video's own folder are both
        // taken as posters; Beta has neither, so it gets no key.
        assertEquals(item("Alpha-poster.jpg"), main.db.getString("poster:" + item("Alpha.mp4"), ""));
        assertEquals(item("One%2Ffolder.png"), main.db.getString("poster:" + item("One%2FSolo.mkv"), ""));
        assertFalse(main.db.contains("poster:" + item("Beta.mp4")));
        // movie.nfo in a folder applies to the video in it; the metadata is stored as JSON text.
        assertTrue(main.db.getString("meta:" + item("One%2FSolo.mkv"), "").contains("\"set\":\"Trilogy\""));
        inOrder("Alpha 1999 · ★ 6 · Drama", "Beta.mp4", "Solo");
        LibraryFixtures.await(remote, () -> LibraryFixtures.showsArt(main, item("Alpha-poster.jpg")) && LibraryFixtures.showsArt(main, item("One%2Ffolder.png")));
    }

    @Test
    public void archiveBacksUpAndRestoresDescriptionsAfterAsking() throws Exception {
        LibraryFixtures.index(main, remote, temp.getRoot(), "Movies/Alpha.mp4", ALPHA, "Movies/Beta.mp4");
        remote.command("click Catalogue");
        remote.command("click Metadata archive");
        remote.command("click Back up descriptions");
        remote.command("click OK");
        remote.command("pick Out/library.json");
        LibraryFixtures.settle(main, remote);
        String archive = Files.readString(new File(temp.getRoot(), "Out/library.json").toPath());
        assertTrue(archive, archive.startsWith("{\"format\":\"syvolix-player-library\",\"version\":1,\"items\":[{\"key\":\""));
        assertTrue(archive, archive.endsWith("\"metadata\":{\"title\":\"Alpha\",\"year\":\"1999\",\"rating\":\"6\",\"genre\":[\"Drama\"]}}]}"));
        remote.command("click Alpha");
        remote.command("click More");
        remote.command("click Edit details");
        remote.command("type Changed");
        remote.command("click OK");
        // Cancel closes the item's dialog after the edited title was saved.
        remote.command("click Cancel");
        remote.command("click Catalogue");
        remote.command("click Metadata archive");
        remote.command("click Restore descriptions");
        remote.command("click OK");
        remote.command("pick Out/library.json");
        LibraryFixtures.settle(main, remote);
        // Before anything is restored, a confirmation reports the match counts and still shows the
        // current title.
        assertTrue(screen(), screen().startsWith("[dialog] | Update descriptions? | Matched 1 · skipped 0"));
        assertTrue(screen().contains("| Changed"));
        remote.command("click OK");
        assertTrue(screen(), screen().contains("| Alpha | 1999 · ★ 6 · Drama") && !screen().contains("Changed"));
    }

    @Test
    public void foldersListCountsRemoveRootsScanHiddenAndSizeCards() throws Exception {
        // The name starting with a dot is skipped until hidden scanning is on; the subfolder clip
        // counts from the start.
        LibraryFixtures.index(main, remote, temp.getRoot(), "Movies/A.mp4", "Movies/.B.mp4", "Movies/Sub/C.mp4");
        assertTrue(screen().contains("1–2 / 2"));
        // The first image view is measured before and after the size change.
        int width = LibraryFixtures.views(main.getWindow().getDecorView(), android.widget.ImageView.class).get(0).getWidth();
        remote.command("click Card size");
        remote.command("click Large");
        assertTrue(LibraryFixtures.views(main.getWindow().getDecorView(), android.widget.ImageView.class).get(0).getWidth() > width);
        remote.command("click Folders and scanning");
        remote.command("click Scan hidden items");
        remote.command("click Enable");
        assertTrue(screen().contains("Scan hidden items · On"));
        // Two backs leave the settings screens for the one that offers Index folder.
        remote.command("back");
        remote.command("back");
        remote.command("click Index folder");
        remote.command("pick Movies");
        LibraryFixtures.settle(main, remote);
        assertTrue(screen().contains("1–3 / 3"));
        remote.command("click Folders and scanning");
        remote.command("click Library folders");
        assertTrue(screen(), screen().startsWith("[dialog] | Library folders | " + ROOT + "\n"));
        remote.command("click document/Movies");
        assertTrue(screen(), screen().contains("Movies: 3"));
        remote.command("click Remove");
        // Removing the folder clears both the items and the stored roots, which leaves the empty
        // library prompt.
        assertTrue(main.entries("lib").isEmpty() && main.entries("library.roots").isEmpty());
        assertTrue(screen().contains("Add a video folder"));
    }
}
