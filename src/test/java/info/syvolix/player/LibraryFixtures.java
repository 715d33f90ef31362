/*
 * Builds on-disk folders of clips, posters and NFO text, publishes them through SystemPicker and
 * drives indexing through the UI. It also provides waits for background work: settle waits on
 * markers in the io queue, and await steps app time until a condition holds. The view helpers
 * search a view tree depth-first for the text fields to focus and for posters shown in image
 * views.
 */
package info.syvolix.player;

import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.graphics.Bitmap;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Future;
import java.util.function.BooleanSupplier;

/**
 * Test helper: folders of small clips, posters and NFO files on disk, for the system picker and the
 * MediaStore of SystemPicker.
 */
final class LibraryFixtures {
    /** Writes copies of the bundled test clip, tiny PNG posters and text files (by extension). */
    static File folder(File root, String... files) throws IOException {
        // The raw clip is read once and reused for every video entry.
        byte[] clip;
        try (InputStream in = RuntimeEnvironment.getApplication().getResources().openRawResource(R.raw.testclip)) {
            clip = in.readAllBytes();
        }
        for (String entry : files) {
            // The limit of 2 splits only at the first "=", so file text may itself contain "=".
            String[] parts = entry.split("=", 2);
            File file = new File(root, parts[0]);
            // Creates nested folders such as Movies/One before writing.
            file.getParentFile().mkdirs();
            if (parts.length > 1) Files.writeString(file.toPath(), parts[1]);
            else if (parts[0].endsWith(".png") || parts[0].endsWith(".jpg")) poster(file);
            else Files.write(file.toPath(), clip);
        }
        return root;
    }

    static void poster(File file) throws IOException {
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            // A 2×3 PNG is written even when the file name ends in .jpg.
            Bitmap.createBitmap(2, 3, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    /** Writes the files under root and indexes its folder "Movies" as a user does: Index folder, then the picker. */
    static void index(Main main, RemoteControl remote, File root, String... files) throws Exception {
        // The picker must know the root before "pick Movies" can resolve it.
        SystemPicker.Documents.install(folder(root, files));
        remote.command("click Index folder");
        remote.command("pick Movies");
        settle(main, remote);
    }

    /** Lets the app's background work (the io queue and what it posts back) finish. */
    static void settle(Main main, RemoteControl remote) throws Exception {
        // Each round submits an empty marker and steps app time until it has run. Three rounds
        // give tasks that queue further io work, directly or through the main thread, a later
        // marker to wait behind.
        for (int round = 0; round < 3; round++) {
            Future<?> marker = main.io.submit(() -> {});
            do remote.command("wait 10"); while (!marker.isDone());
        }
        // A last step lets the main thread handle what the final io tasks posted.
        remote.command("wait 10");
    }

    /** Each text shows on the screen, after the one before it. */
    static void inOrder(String screen, String... texts) {
        // Only neighbouring pairs are compared, using the first occurrence of each text. A missing
        // earlier text fails the >= 0 check and a missing later text gives -1, which fails the <
        // check; fewer than two texts check nothing.
        for (int i = 1; i < texts.length; i++)
            assertTrue(screen, screen.indexOf(texts[i - 1]) >= 0 && screen.indexOf(texts[i - 1]) < screen.indexOf(texts[i]));
    }

    /** Lets the app run until the condition holds (at most 20 s of its time). */
    static void await(RemoteControl remote, BooleanSupplier condition) throws Exception {
        // 200 steps of 100 ms give the 20 s limit; the condition is checked again after the loop
        // so that a failure prints the screen.
        for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) remote.command("wait 100");
        assertTrue(remote.screen(), condition.getAsBoolean());
    }

    /** Focuses the n-th text field of the dialog shown last, for the next "type". */
    static void field(int n) {
        // n counts from zero, in the depth-first order that views returns.
        views(ShadowDialog.getLatestDialog().getWindow().getDecorView(), EditText.class).get(n).requestFocus();
    }

    static <T extends View> List<T> views(View view, Class<T> type) {
        List<T> found = new ArrayList<>();
        // Preorder: the view itself is added before its children, so a parent precedes its
        // descendants.
        if (type.isInstance(view)) found.add(type.cast(view));
        if (view instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) found.addAll(views(((ViewGroup) view).getChildAt(i), type));
        return found;
    }

    /** Whether an image tagged with the art reference shows a picture. */
    static boolean showsArt(Activity activity, String art) {
        // Both must hold: a tag equal to the art reference and a loaded drawable. art must not be
        // null.
        for (ImageView image : views(activity.getWindow().getDecorView(), ImageView.class))
            if (art.equals(image.getTag()) && image.getDrawable() != null) return true;
        return false;
    }
}
