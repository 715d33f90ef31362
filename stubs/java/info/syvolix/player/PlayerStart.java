package info.syvolix.player;

import android.content.Intent;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.InputStreamReader;

/**
 * The start on the host, not production code: launches Main under Robolectric as a TV launcher
 * does (or with an ACTION_VIEW intent from -Dview=URI, -Dview.type=TYPE and -Dview.extra.NAME=VALUE,
 * digits giving an int; -Dview.array.NAME=A|B a String array, -Dview.bundle.NAME=K=V|K=V a Bundle of
 * strings; -Dview.caller=PACKAGE: started for a result by that app), with the stand-in
 * devices of HostDevices, then hands the screen to RemoteControl, reading commands from the file
 * -Dremote=FILE or from standard input. When Main finishes, it prints the result it returns.
 * -Dhdmi=ac3,eac3,dts connects an HDMI audio output taking those bitstream encodings (HdmiAudioOutput).
 * -Dhost.hdr and -Dhost.decoders change the devices (HostDevices.options).
 * -Dcinema=FILE installs the Cinema app's search provider answering from that catalogue (CinemaSearchProvider).
 * -Dpicker=FOLDER gives the system picker that folder's documents, and -Dmedia=FOLDER makes the
 * host a TV (leanback) whose MediaStore lists the videos under that folder (SystemPicker).
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w960dp-h540dp-land-television-xhdpi", shadows = {HostDevices.ScreenSurfaceView.class, HostDevices.AppLanguages.class, HostDevices.FrameRetriever.class, HostDevices.SessionService.class, HostDevices.ModeSwitchingWindows.class, HostDevices.RealTimeAudioTrack.class, HostDevices.Egl.class, HostDevices.Gles.class})
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PlayerStart {
    public static void main(String[] args) {
        System.exit(JUnitCore.runClasses(PlayerStart.class).wasSuccessful() ? 0 : 1);
    }

    /** Installs the devices and starts Main with the given intent (null: the launcher's), focused. */
    public static ActivityController<Main> launch(Intent intent) {
        return launch(intent, null);
    }

    /** Same, as started for a result by the package caller (null: by no one). */
    public static ActivityController<Main> launch(Intent intent, String caller) {
        HostDevices.install();
        HostDevices.options();
        if (intent == null) intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LEANBACK_LAUNCHER);
        intent.setClassName("info.syvolix.player", Main.class.getName());
        ActivityController<Main> controller = Robolectric.buildActivity(Main.class, intent);
        org.robolectric.Shadows.shadowOf(controller.get()).setCallingPackage(caller);
        controller.setup();
        controller.windowFocusChanged(true);
        RemoteControl.waitFor(100);
        return controller;
    }

    @Test
    public void start() throws Exception {
        Intent intent = null;
        String view = System.getProperty("view");
        if (view != null) {
            intent = new Intent(Intent.ACTION_VIEW).setDataAndType(Uri.parse(view), System.getProperty("view.type"));
            for (String name : System.getProperties().stringPropertyNames()) {
                String value = System.getProperty(name);
                if (name.startsWith("view.array.")) intent.putExtra(name.substring(11), value.split("\\|", -1));
                else if (name.startsWith("view.bundle.")) {
                    android.os.Bundle bundle = new android.os.Bundle();
                    for (String pair : value.split("\\|")) bundle.putString(pair.substring(0, pair.indexOf('=')), pair.substring(pair.indexOf('=') + 1));
                    intent.putExtra(name.substring(12), bundle);
                }
                else if (name.startsWith("view.extra.") && value.matches("-?\\d{1,9}")) intent.putExtra(name.substring(11), Integer.parseInt(value));
                else if (name.startsWith("view.extra.")) intent.putExtra(name.substring(11), value);
            }
        }
        if (System.getProperty("hdmi") != null) HdmiAudioOutput.connect(System.getProperty("hdmi"));
        if (System.getProperty("cinema") != null) CinemaSearchProvider.install(new java.io.File(System.getProperty("cinema")));
        if (System.getProperty("picker") != null) SystemPicker.Documents.install(new java.io.File(System.getProperty("picker")));
        if (System.getProperty("media") != null) {
            SystemPicker.MediaVideos.install(new java.io.File(System.getProperty("media")));
            org.robolectric.Shadows.shadowOf(org.robolectric.RuntimeEnvironment.getApplication().getPackageManager())
                    .setSystemFeature(android.content.pm.PackageManager.FEATURE_LEANBACK, true);
        }
        // A TV has no touch screen: its windows start out of touch mode, so D-pad focus works.
        androidx.test.platform.app.InstrumentationRegistry.getInstrumentation().setInTouchMode(false);
        Main main = launch(intent, System.getProperty("view.caller")).get();
        String remote = System.getProperty("remote", "-");
        try (BufferedReader commands = new BufferedReader(remote.equals("-")
                ? new InputStreamReader(System.in) : new FileReader(remote))) {
            new RemoteControl(main, System.out).run(commands);
        }
        if (main.isFinishing()) {
            Intent result = org.robolectric.Shadows.shadowOf(main).getResultIntent();
            System.out.println("[result] " + org.robolectric.Shadows.shadowOf(main).getResultCode()
                    + (result == null || result.getExtras() == null ? "" : " " + result.getExtras()));
        }
    }
}
