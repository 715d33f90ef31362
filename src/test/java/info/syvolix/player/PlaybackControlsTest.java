package info.syvolix.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.media.session.PlaybackState;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/** Playing a file from the start: the transport bar, the display, resume and the session tools. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w960dp-h540dp-land-television-xhdpi", shadows = {HostDevices.ScreenSurfaceView.class, HostDevices.FrameRetriever.class, HostDevices.SessionService.class})
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PlaybackControlsTest {
    private Main main;
    private RemoteControl remote;

    private void open(int seconds) throws Exception {
        main = PlayerStart.launch(new Intent(Intent.ACTION_VIEW, Uri.fromFile(TestMedia.clip("c.mp4", seconds, 24)))).get();
        remote = new RemoteControl(main, System.out);
        remote.command("wait 500");
    }

    @Test
    public void transportSeeksByTheChosenStepWithAPreviewAndReportsToTheSession() throws Exception {
        open(20);
        remote.command("menu");
        remote.command("click Seek and repeat");
        remote.command("click Seek interval");
        remote.command("click 5 s");
        remote.command("ok");
        assertTrue(remote.screen(), remote.screen().contains("c.mp4"));
        remote.command("pause");
        assertFalse(main.player.getPlayWhenReady());
        assertEquals(PlaybackState.STATE_PAUSED, HostDevices.SessionService.activeState().getState());
        long start = main.player.getCurrentPosition();
        remote.command("ff");
        remote.command("wait 1000");
        assertTrue(remote.screen(), remote.screen().contains("+5 s"));
        assertNotNull(previewFrame(main.frame));
        remote.command("ok");
        assertEquals(start + 5000, main.player.getCurrentPosition(), 100);
        remote.command("playpause");
        remote.command("wait 200");
        assertEquals(PlaybackState.STATE_PLAYING, HostDevices.SessionService.activeState().getState());
        remote.command("menu");
        remote.command("click File information");
        assertTrue(remote.screen(), remote.screen().contains("host.avc.decoder"));
    }

    private static ImageView previewFrame(View view) {
        if (view instanceof ImageView && view.isShown() && ((ImageView) view).getDrawable() instanceof BitmapDrawable && ((BitmapDrawable) ((ImageView) view).getDrawable()).getBitmap().getHeight() == 135) return (ImageView) view;
        if (view instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
            ImageView found = previewFrame(((ViewGroup) view).getChildAt(i));
            if (found != null) return found;
        }
        return null;
    }
}
