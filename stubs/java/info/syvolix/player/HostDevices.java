package info.syvolix.player;

import android.app.Activity;
import android.app.LocaleManager;
import android.content.res.Resources;
import android.os.Handler;
import android.os.ParcelFileDescriptor;
import android.os.ProxyFileDescriptorCallback;
import android.os.storage.StorageManager;
import android.system.ErrnoException;
import android.media.MediaCodecInfo.CodecCapabilities;
import android.media.MediaCodecInfo.CodecProfileLevel;
import android.media.MediaFormat;
import android.os.LocaleList;
import android.view.Display;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.WindowManager;

import androidx.media3.exoplayer.mediacodec.MediaCodecUtil;
import androidx.test.runner.lifecycle.ActivityLifecycleMonitorRegistry;
import androidx.test.runner.lifecycle.Stage;

import android.view.View;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaDataSource;
import android.media.MediaMetadataRetriever;
import android.media.session.MediaSession;
import android.media.session.PlaybackState;
import android.net.Uri;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowMediaSession;
import org.robolectric.shadows.ShadowDisplayManager;
import org.robolectric.shadows.ShadowWindowManagerImpl;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.util.ReflectionHelpers.ClassParameter;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.concurrent.CopyOnWriteArrayList;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.MediaCodecInfoBuilder;
import org.robolectric.shadows.ShadowLocaleManager;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowMediaCodecList;
import org.robolectric.shadows.ShadowParcelFileDescriptor;
import org.robolectric.shadows.ShadowStorageManager;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileDescriptor;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.ByteBuffer;
import java.security.Key;
import java.security.KeyStoreSpi;
import java.security.Provider;
import java.security.SecureRandom;
import java.security.Security;
import java.security.cert.Certificate;
import java.security.spec.AlgorithmParameterSpec;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Consumer;

import javax.crypto.KeyGeneratorSpi;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

import static org.robolectric.Shadows.shadowOf;

/**
 * Stand-in devices for the player under Robolectric, not production code: an AVC and an AAC
 * decoder, an HDR10/HLG display whose SurfaceViews get a real Surface, and an in-memory
 * AndroidKeyStore. The decoders pass data through: video frames go to the surface unchanged and
 * each AAC access unit becomes 1024 frames of silent 16-bit PCM.
 * Tests may add other pass-through video decoders and change the display's HDR types.
 * install() also brings up the TV provider's Watch Next programs (WatchNextPrograms).
 * The shadows FrameRetriever, SessionService, ModeSwitchingWindows and RealTimeAudioTrack stand in
 * for the platform's frame retriever, media session service, display mode switching and audio
 * output where a test or the start lists them; Egl and Gles for the GPU (EGL14, GLES30).
 */
public final class HostDevices {
    private HostDevices() {}

    /** Installs every device; the start and the tests call this before Main is created. */
    public static void install() {
        decoders();
        ModeSwitchingWindows.modes();
        Display display = RuntimeEnvironment.getApplication().getSystemService(WindowManager.class).getDefaultDisplay();
        shadowOf(display).setDisplayHdrCapabilities(display.getDisplayId(), 1000f, 400f, 0.05f,
                Display.HdrCapabilities.HDR_TYPE_HDR10, Display.HdrCapabilities.HDR_TYPE_HLG);
        if (Security.getProvider("AndroidKeyStore") == null) Security.addProvider(new KeyStoreDevice());
        MediaCodecUtil.clearDecoderInfoCache();
        WatchNextPrograms.install();
    }

    /**
     * The start's device options: -Dhost.hdr=dolby-vision,hdr10,hlg,hdr10plus gives the display
     * these HDR types (none: empty) and -Dhost.decoders=hevc,dolby-vision,av1 adds those decoders.
     */
    public static void options() {
        String hdr = System.getProperty("host.hdr");
        List<String> types = List.of("dolby-vision", "hdr10", "hlg", "hdr10plus");
        if (hdr != null) display(Arrays.stream(hdr.split(",")).filter(name -> !name.isEmpty()).mapToInt(name -> {
            if (!types.contains(name)) throw new IllegalArgumentException("unknown HDR type " + name);
            return types.indexOf(name) + 1;
        }).toArray());
        for (String kind : System.getProperty("host.decoders", "").split(",")) if (!kind.isEmpty()) decoder(kind, null);
    }

    /** Gives the display these HDR types (Display.HdrCapabilities.HDR_TYPE_*); a test sets them before playing. */
    public static void display(int... hdrTypes) {
        Display display = RuntimeEnvironment.getApplication().getSystemService(WindowManager.class).getDefaultDisplay();
        shadowOf(display).setDisplayHdrCapabilities(display.getDisplayId(), 1000f, 400f, 0.05f, hdrTypes);
    }

    /**
     * Adds the pass-through decoder of a kind: hevc (Main, Main 10), dolby-vision (profiles 7 and
     * 8, named host.dvhe.decoder) or av1 (Main); each access unit it is fed also goes to input
     * (when not null). A test adds it before playing.
     */
    public static void decoder(String kind, Consumer<byte[]> input) {
        switch (kind) {
            case "hevc" -> videoDecoder("host.hevc.decoder", MediaFormat.MIMETYPE_VIDEO_HEVC, input,
                    CodecProfileLevel.HEVCProfileMain, CodecProfileLevel.HEVCMainTierLevel51,
                    CodecProfileLevel.HEVCProfileMain10, CodecProfileLevel.HEVCMainTierLevel51);
            case "dolby-vision" -> videoDecoder("host.dvhe.decoder", MediaFormat.MIMETYPE_VIDEO_DOLBY_VISION, input,
                    CodecProfileLevel.DolbyVisionProfileDvheDtb, CodecProfileLevel.DolbyVisionLevelUhd60,
                    CodecProfileLevel.DolbyVisionProfileDvheSt, CodecProfileLevel.DolbyVisionLevelUhd60);
            case "av1" -> videoDecoder("host.av1.decoder", MediaFormat.MIMETYPE_VIDEO_AV1, input,
                    CodecProfileLevel.AV1ProfileMain8, CodecProfileLevel.AV1Level51,
                    CodecProfileLevel.AV1ProfileMain10, CodecProfileLevel.AV1Level51);
            default -> throw new IllegalArgumentException("unknown decoder " + kind);
        }
    }

    /** Adds a pass-through video decoder NAME for MIME advertising the (profile, level) pairs given. */
    private static void videoDecoder(String name, String mime, Consumer<byte[]> input, int... profileLevels) {
        CodecProfileLevel[] levels = new CodecProfileLevel[profileLevels.length / 2];
        for (int i = 0; i < levels.length; i++) levels[i] = level(profileLevels[2 * i], profileLevels[2 * i + 1]);
        ShadowMediaCodecList.addCodec(MediaCodecInfoBuilder.newBuilder().setName(name)
                .setCapabilities(MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder()
                        .setMediaFormat(MediaFormat.createVideoFormat(mime, 1920, 1080))
                        .setColorFormats(new int[]{CodecCapabilities.COLOR_FormatYUV420Flexible}).setProfileLevels(levels).build()).build());
        ShadowMediaCodec.addDecoder(name, new ShadowMediaCodec.CodecConfig(1 << 20, 1 << 16, (in, out) -> {
            if (input != null && in.hasRemaining()) {
                byte[] unit = new byte[in.remaining()];
                in.duplicate().get(unit);
                input.accept(unit);
            }
            while (in.hasRemaining() && out.hasRemaining()) out.put(in.get());
        }));
        // MediaCodecList keeps the list it first read; it reads it again with the new decoder.
        ReflectionHelpers.setStaticField(android.media.MediaCodecList.class, "sAllCodecInfos", null);
        ReflectionHelpers.setStaticField(android.media.MediaCodecList.class, "sRegularCodecInfos", null);
        MediaCodecUtil.clearDecoderInfoCache();
    }

    private static void decoders() {
        MediaFormat video = MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, 1920, 1080);
        ShadowMediaCodecList.addCodec(MediaCodecInfoBuilder.newBuilder().setName("host.avc.decoder")
                .setCapabilities(MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder().setMediaFormat(video)
                        .setColorFormats(new int[]{CodecCapabilities.COLOR_FormatYUV420Flexible})
                        .setProfileLevels(new CodecProfileLevel[]{
                                level(CodecProfileLevel.AVCProfileBaseline, CodecProfileLevel.AVCLevel42),
                                level(CodecProfileLevel.AVCProfileConstrainedBaseline, CodecProfileLevel.AVCLevel42),
                                level(CodecProfileLevel.AVCProfileMain, CodecProfileLevel.AVCLevel42),
                                level(CodecProfileLevel.AVCProfileHigh, CodecProfileLevel.AVCLevel42)}).build()).build());
        ShadowMediaCodec.addDecoder("host.avc.decoder", new ShadowMediaCodec.CodecConfig(1 << 20, 1 << 16,
                (in, out) -> { while (in.hasRemaining() && out.hasRemaining()) out.put(in.get()); }));
        MediaFormat audio = MediaFormat.createAudioFormat(MediaFormat.MIMETYPE_AUDIO_AAC, 48000, 8);
        ShadowMediaCodecList.addCodec(MediaCodecInfoBuilder.newBuilder().setName("host.aac.decoder")
                .setCapabilities(MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder().setMediaFormat(audio)
                        .setProfileLevels(new CodecProfileLevel[]{level(CodecProfileLevel.AACObjectLC, 0)}).build()).build());
        ShadowMediaCodec.addDecoder("host.aac.decoder", new ShadowMediaCodec.CodecConfig(1 << 16, 1024 * 8 * 2, new Silence()));
        // AC-3 (the Blu-ray test disc): each sync frame becomes 1536 frames of silent 16-bit PCM.
        MediaFormat ac3 = MediaFormat.createAudioFormat(MediaFormat.MIMETYPE_AUDIO_AC3, 48000, 6);
        ShadowMediaCodecList.addCodec(MediaCodecInfoBuilder.newBuilder().setName("host.ac3.decoder")
                .setCapabilities(MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder().setMediaFormat(ac3).build()).build());
        ShadowMediaCodec.addDecoder("host.ac3.decoder", new ShadowMediaCodec.CodecConfig(1 << 16, 1536 * 6 * 2, new Silence(1536)));
    }

    private static CodecProfileLevel level(int profile, int level) {
        CodecProfileLevel value = new CodecProfileLevel();
        value.profile = profile;
        value.level = level;
        return value;
    }

    private static final class Silence implements ShadowMediaCodec.CodecConfig.Codec {
        private int channels = 2;
        private final int frames;

        Silence() { this(1024); }
        Silence(int frames) { this.frames = frames; }

        @Override public void onConfigured(MediaFormat format, Surface surface, android.media.MediaCrypto crypto, int flags) {
            if (format.containsKey(MediaFormat.KEY_CHANNEL_COUNT)) channels = format.getInteger(MediaFormat.KEY_CHANNEL_COUNT);
        }

        @Override public void process(ByteBuffer in, ByteBuffer out) {
            boolean frame = in.hasRemaining();
            in.position(in.limit());
            if (frame) out.put(new byte[Math.min(out.remaining(), frames * channels * 2)]);
        }
    }

    /** Gives each SurfaceView a valid Surface, as a display's compositor would. */
    @Implements(SurfaceView.class)
    public static final class ScreenSurfaceView extends ShadowSurfaceView {
        private final FakeSurfaceHolder holder = new FakeSurfaceHolder() {
            private final Surface surface = android.media.ImageReader.newInstance(1920, 1080, android.graphics.PixelFormat.RGBA_8888, 2).getSurface();

            @Override public Surface getSurface() { return surface; }

            @Override public android.graphics.Rect getSurfaceFrame() { return new android.graphics.Rect(0, 0, 1920, 1080); }

            @Override public void addCallback(SurfaceHolder.Callback callback) {
                super.addCallback(callback);
                // surfaceCreated is called at once, inside addCallback, and surfaceChanged is
                // never called. The platform calls a callback only when the surface is created and
                // then reports the surface's size through surfaceChanged.
                callback.surfaceCreated(this);
            }
        };

        @Override @Implementation protected SurfaceHolder getHolder() { return holder; }
    }

    /**
     * The GPU's EGL, drawing nothing: Robolectric's display, contexts and surfaces, one RGBA8 window
     * config (id 1), window surfaces of the screen's 1920x1080, and no extensions. As the device's
     * binding, eglChooseConfig refuses a null config array.
     */
    @Implements(android.opengl.EGL14.class)
    public static final class Egl extends org.robolectric.shadows.ShadowEGL14 {
        /**
         * Every EGL query string, including the vendor, version and extensions, is empty here,
         * whereas a device's EGL reports each of them.
         */
        @Implementation protected static String eglQueryString(android.opengl.EGLDisplay display, int name) { return ""; }

        @Implementation protected static boolean eglChooseConfig(android.opengl.EGLDisplay display, int[] attributes, int attributesOffset, android.opengl.EGLConfig[] configs, int configsOffset, int size, int[] count, int countOffset) {
            if (configs == null) throw new IllegalArgumentException("configs == null");
            return org.robolectric.shadows.ShadowEGL14.eglChooseConfig(display, attributes, attributesOffset, configs, configsOffset, size, count, countOffset);
        }

        @Implementation protected static boolean eglGetConfigAttrib(android.opengl.EGLDisplay display, android.opengl.EGLConfig config, int attribute, int[] value, int offset) {
            // Every attribute other than EGL_CONFIG_ID reads 8, including the surface and
            // renderable types, whereas a real config reports each attribute's own value.
            value[offset] = attribute == android.opengl.EGL14.EGL_CONFIG_ID ? 1 : 8;
            return true;
        }

        @Implementation protected static boolean eglQuerySurface(android.opengl.EGLDisplay display, android.opengl.EGLSurface surface, int attribute, int[] value, int offset) {
            // Any surface, window or pbuffer, reports 1920x1080 and reads 1 for every other
            // attribute, whatever size it was created with.
            value[offset] = attribute == android.opengl.EGL14.EGL_WIDTH ? 1920 : attribute == android.opengl.EGL14.EGL_HEIGHT ? 1080 : 1;
            return true;
        }
    }

    /** The GPU's GLES 3.0, drawing nothing: Robolectric's shaders and programs, which compile and link, and its strings. */
    @Implements(android.opengl.GLES20.class)
    public static final class Gles extends org.robolectric.shadows.ShadowGLES20 {
        /**
         * Only GL_VERSION is answered; the vendor, renderer, extensions and shading language
         * version come back empty, unlike a device's driver.
         */
        @Implementation protected static String glGetString(int name) { return name == android.opengl.GLES20.GL_VERSION ? "OpenGL ES 3.0 host" : ""; }
    }

    /** An in-memory AndroidKeyStore holding the AES keys that its KeyGenerator makes. */
    static final class KeyStoreDevice extends Provider {
        /**
         * Keys live only in this static map, which nothing here clears, so they outlive a single
         * test but not the process, unlike the device keystore, which keeps them across restarts.
         */
        static final Map<String, Key> KEYS = new ConcurrentHashMap<>();

        KeyStoreDevice() {
            super("AndroidKeyStore", "1.0", "Host keystore stand-in");
            put("KeyStore.AndroidKeyStore", Store.class.getName());
            put("KeyGenerator.AES", Generator.class.getName());
        }

        public static final class Generator extends KeyGeneratorSpi {
            private String alias;

            @Override protected void engineInit(SecureRandom random) {}
            @Override protected void engineInit(int size, SecureRandom random) {}
            @Override protected void engineInit(AlgorithmParameterSpec spec, SecureRandom random) {
                alias = ((android.security.keystore.KeyGenParameterSpec) spec).getKeystoreAlias();
            }
            @Override protected SecretKey engineGenerateKey() {
                // The key is always 256 bits, whatever key size the spec asks for, whereas
                // AndroidKeyStore makes a key of the size that the spec sets.
                byte[] bytes = new byte[32];
                new SecureRandom().nextBytes(bytes);
                // The key is a plain SecretKeySpec whose bytes getEncoded returns and which works
                // with any provider and mode. An AndroidKeyStore key gives null from getEncoded
                // and can be used only for the purposes and modes that its spec allowed.
                SecretKey key = new SecretKeySpec(bytes, "AES");
                if (alias != null) KEYS.put(alias, key);
                return key;
            }
        }

        public static final class Store extends KeyStoreSpi {
            @Override public Key engineGetKey(String alias, char[] password) { return KEYS.get(alias); }
            @Override public Certificate[] engineGetCertificateChain(String alias) { return null; }
            @Override public Certificate engineGetCertificate(String alias) { return null; }
            /**
             * The creation date is the time of this call, not the time the key was made, as the
             * platform keystore reports it.
             */
            @Override public Date engineGetCreationDate(String alias) { return KEYS.containsKey(alias) ? new Date() : null; }
            @Override public void engineSetKeyEntry(String alias, Key key, char[] password, Certificate[] chain) { KEYS.put(alias, key); }
            @Override public void engineSetKeyEntry(String alias, byte[] key, Certificate[] chain) { throw new UnsupportedOperationException(); }
            @Override public void engineSetCertificateEntry(String alias, Certificate cert) { throw new UnsupportedOperationException(); }
            @Override public void engineDeleteEntry(String alias) { KEYS.remove(alias); }
            @Override public Enumeration<String> engineAliases() { return Collections.enumeration(KEYS.keySet()); }
            @Override public boolean engineContainsAlias(String alias) { return KEYS.containsKey(alias); }
            @Override public int engineSize() { return KEYS.size(); }
            @Override public boolean engineIsKeyEntry(String alias) { return KEYS.containsKey(alias); }
            @Override public boolean engineIsCertificateEntry(String alias) { return false; }
            @Override public String engineGetCertificateAlias(Certificate cert) { return null; }
            @Override public void engineStore(java.io.OutputStream stream, char[] password) {}
            @Override public void engineLoad(java.io.InputStream stream, char[] password) {}
        }
    }

    /**
     * The platform's proxy file descriptors (robolectric.properties lists this shadow): the
     * callback's file is read whole into an unlinked temp file, whose descriptor is returned, and
     * the callback is then released on its handler.
     */
    @Implements(StorageManager.class)
    public static final class ProxyFiles extends ShadowStorageManager {
        @Implementation protected ParcelFileDescriptor openProxyFileDescriptor(int mode, ProxyFileDescriptorCallback callback, Handler handler) throws IOException {
            // The whole file is copied before any descriptor is returned, and onRelease is posted
            // at once; the mode is ignored, so the descriptor is always read-only. The platform
            // instead reads through the callback on demand and releases it only when the
            // descriptor is closed.
            File copy = File.createTempFile("proxy", ".file");
            try (OutputStream out = new FileOutputStream(copy)) {
                byte[] buffer = new byte[1 << 16];
                for (long at = 0, size = callback.onGetSize(); at < size; ) {
                    int read = callback.onRead(at, (int) Math.min(buffer.length, size - at), buffer);
                    if (read <= 0) throw new IOException("Short proxy read");
                    out.write(buffer, 0, read);
                    at += read;
                }
                return ParcelFileDescriptor.open(copy, ParcelFileDescriptor.MODE_READ_ONLY);
            } catch (ErrnoException e) {
                throw new IOException(e);
            } finally {
                copy.delete();
                handler.post(callback::onRelease);
            }
        }
    }

    /**
     * detachFd as the platform has it (robolectric.properties lists this shadow): the raw
     * descriptor goes to the caller, and closing or collecting this object no longer closes it.
     */
    @Implements(ParcelFileDescriptor.class)
    public static final class DetachableFiles extends ShadowParcelFileDescriptor {
        @Implementation protected int detachFd() {
            try {
                int fd = getFd();
                FileDescriptor descriptor = getFileDescriptor();
                Method unregister = FileDescriptor.class.getDeclaredMethod("unregisterCleanup");
                unregister.setAccessible(true);
                unregister.invoke(descriptor);
                Field raw = FileDescriptor.class.getDeclaredField("fd");
                raw.setAccessible(true);
                raw.setInt(descriptor, -1);
                close();
                return fd;
            } catch (ReflectiveOperationException | IOException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    /**
     * The system's side of per-app languages (Android 13+): setting them changes the app's
     * configuration to those languages (none: the device's) and relaunches the resumed activities.
     */
    @Implements(LocaleManager.class)
    public static final class AppLanguages extends ShadowLocaleManager {
        private static final LocaleList DEVICE = Resources.getSystem().getConfiguration().getLocales();

        @Override @Implementation(maxSdk = 33) protected void setApplicationLocales(String packageName, LocaleList locales) {
            super.setApplicationLocales(packageName, locales);
            Locale locale = (locales.isEmpty() ? DEVICE : locales).get(0);
            // The display keeps its HDR types, as a TV's does; new qualifiers alone would drop them.
            int[] hdrTypes = RuntimeEnvironment.getApplication().getSystemService(WindowManager.class).getDefaultDisplay().getHdrCapabilities().getSupportedHdrTypes();
            // Only the first language reaches the configuration, because the qualifiers take a
            // single locale, whereas the platform gives the app the whole list in its order of
            // preference.
            RuntimeEnvironment.setQualifiers("+" + locale.getLanguage() + (locale.getCountry().isEmpty() ? "" : "-r" + locale.getCountry()));
            display(hdrTypes);
            for (Activity activity : ActivityLifecycleMonitorRegistry.getInstance().getActivitiesInStage(Stage.RESUMED)) activity.recreate();
        }
    }

    /** The platform's frame retriever: Debian's ffmpeg decodes the frame from the source, copied to a temp file. */
    @Implements(MediaMetadataRetriever.class)
    public static final class FrameRetriever {
        private File source;

        @Implementation protected void setDataSource(Context context, Uri uri) throws IOException {
            try (InputStream in = "file".equals(uri.getScheme()) ? new FileInputStream(uri.getPath()) : context.getContentResolver().openInputStream(uri)) {
                copy(in::read);
            }
        }

        @Implementation protected void setDataSource(java.io.FileDescriptor fd) throws IOException {
            copy(new FileInputStream(fd)::read);
        }

        @Implementation protected void setDataSource(MediaDataSource data) throws IOException {
            long[] at = {0};
            copy(buffer -> {
                int read = data.readAt(at[0], buffer, 0, buffer.length);
                if (read > 0) at[0] += read;
                return read;
            });
        }

        private interface Reader { int read(byte[] buffer) throws IOException; }

        private void copy(Reader reader) throws IOException {
            // The whole source is copied to disk before setDataSource returns, with a
            // MediaDataSource read from offset 0 until readAt gives 0 or less. The platform
            // instead reads the source as frames are asked for.
            source = File.createTempFile("retriever", ".media");
            source.deleteOnExit();
            byte[] buffer = new byte[1 << 16];
            try (OutputStream out = new FileOutputStream(source)) {
                for (int read; (read = reader.read(buffer)) > 0; ) out.write(buffer, 0, read);
            }
        }

        @Implementation protected Bitmap getScaledFrameAtTime(long timeUs, int option, int width, int height) {
            return frame(timeUs, option, "scale=" + width + ":" + height + ":force_original_aspect_ratio=decrease");
        }

        @Implementation protected Bitmap getFrameAtTime(long timeUs, int option) {
            return frame(timeUs, option, "null");
        }

        @Implementation protected void release() {
            if (source != null) source.delete();
        }

        private Bitmap frame(long timeUs, int option, String filter) {
            List<String> command = new ArrayList<>(List.of("ffmpeg", "-v", "error"));
            // Only OPTION_CLOSEST seeks accurately. The three sync options all get ffmpeg's
            // keyframe seek, so PREVIOUS_SYNC, NEXT_SYNC and CLOSEST_SYNC are not told apart as
            // they are on the platform.
            if (option != MediaMetadataRetriever.OPTION_CLOSEST) command.add("-noaccurate_seek");
            // A negative time is taken as 0, so the frame at the start comes back, whereas the
            // platform then returns any frame it considers representative.
            command.addAll(List.of("-ss", String.valueOf(Math.max(0, timeUs) / 1e6), "-i", source.getPath(), "-frames:v", "1", "-vf", filter, "-f", "image2pipe", "-c:v", "png", "-"));
            try {
                Process process = new ProcessBuilder(command).redirectError(ProcessBuilder.Redirect.DISCARD).start();
                byte[] png = process.getInputStream().readAllBytes();
                process.waitFor();
                return png.length == 0 ? null : BitmapFactory.decodeByteArray(png, 0, png.length);
            } catch (IOException | InterruptedException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    /** The system's media session service: keeps the state each session publishes while it is active. */
    @Implements(MediaSession.class)
    public static final class SessionService extends ShadowMediaSession {
        private static final List<SessionService> ACTIVE = new CopyOnWriteArrayList<>();
        private PlaybackState state;

        /** The playback state of the session activated last, or null when none is active. */
        public static PlaybackState activeState() {
            return ACTIVE.isEmpty() ? null : ACTIVE.get(ACTIVE.size() - 1).state;
        }

        /**
         * The state is only stored, and no controller is told of it, whereas the platform passes
         * each new state on to the session's controllers.
         */
        @Implementation protected void setPlaybackState(PlaybackState state) { this.state = state; }

        @Implementation protected void setActive(boolean active) {
            ACTIVE.remove(this);
            if (active) ACTIVE.add(this);
        }

        @Implementation protected void release() { ACTIVE.remove(this); }
    }

    /**
     * The display's mode switching: 1080p modes at 60 Hz (the default) and 24 Hz, and a window
     * manager that switches the display to the mode a window prefers, back to the default when
     * no window asks for one.
     */
    @Implements(className = "android.view.WindowManagerImpl")
    public static final class ModeSwitchingWindows extends ShadowWindowManagerImpl {
        private static final Map<View, Integer> PREFERRED = new ConcurrentHashMap<>();
        @org.robolectric.annotation.RealObject private WindowManager real;

        @org.robolectric.annotation.Resetter public static void reset() {
            PREFERRED.clear();
            ShadowWindowManagerImpl.reset();
        }

        static void modes() {
            android.view.DisplayInfo info = android.hardware.display.DisplayManagerGlobal.getInstance().getDisplayInfo(Display.DEFAULT_DISPLAY);
            int base = info.defaultModeId;
            ShadowDisplayManager.setSupportedModes(Display.DEFAULT_DISPLAY,
                    ShadowDisplayManager.ModeBuilder.modeBuilder(base).setWidth(1920).setHeight(1080).setRefreshRate(60f).build(),
                    ShadowDisplayManager.ModeBuilder.modeBuilder(base + 1).setWidth(1920).setHeight(1080).setRefreshRate(24f).build());
            info = android.hardware.display.DisplayManagerGlobal.getInstance().getDisplayInfo(Display.DEFAULT_DISPLAY);
            info.supportedModes = info.appsSupportedModes;
            change(info);
        }

        private static void change(android.view.DisplayInfo info) {
            ReflectionHelpers.callInstanceMethod(Shadow.extract(android.hardware.display.DisplayManagerGlobal.getInstance()), "changeDisplay",
                    ClassParameter.from(int.class, Display.DEFAULT_DISPLAY), ClassParameter.from(android.view.DisplayInfo.class, info));
        }

        @Implementation protected void updateViewLayout(View view, android.view.ViewGroup.LayoutParams params) {
            org.robolectric.util.reflector.Reflector.reflector(Windows.class, real).updateViewLayout(view, params);
            int wanted = ((WindowManager.LayoutParams) params).preferredDisplayModeId;
            if (wanted != 0) PREFERRED.put(view, wanted); else PREFERRED.remove(view);
            android.view.DisplayInfo info = android.hardware.display.DisplayManagerGlobal.getInstance().getDisplayInfo(Display.DEFAULT_DISPLAY);
            int mode = info.defaultModeId;
            // When several windows prefer supported modes, the one that the map yields last wins,
            // regardless of how the windows are stacked, whereas the platform chooses by the
            // windows' order on screen.
            for (int id : PREFERRED.values()) for (Display.Mode supported : info.supportedModes) if (supported.getModeId() == id) mode = id;
            if (mode == info.modeId) return;
            info.modeId = mode;
            for (Display.Mode supported : info.supportedModes) if (supported.getModeId() == mode) info.renderFrameRate = supported.getRefreshRate();
            change(info);
        }

        @Implementation @Override public void removeView(View view) {
            PREFERRED.remove(view);
            super.removeView(view);
        }

        @ForType(className = "android.view.WindowManagerImpl")
        interface Windows {
            @Direct void updateViewLayout(View view, android.view.ViewGroup.LayoutParams params);
        }
    }

    /**
     * An audio output that plays in real time: written frames leave its buffer at the sample rate
     * while it plays, and a write takes only what fits in the buffer.
     */
    @Implements(android.media.AudioTrack.class)
    public static final class RealTimeAudioTrack extends ShadowAudioTrack {
        @org.robolectric.annotation.RealObject private android.media.AudioTrack track;
        private long written, played, since = -1;

        private long played() {
            if (since >= 0) {
                long now = android.os.SystemClock.elapsedRealtimeNanos(), frames = (now - since) * track.getSampleRate() / 1_000_000_000L;
                since = played + frames >= written ? now : since + frames * 1_000_000_000L / track.getSampleRate();
                played = Math.min(written, played + frames);
            }
            return played;
        }

        @Override @Implementation protected int getPlaybackHeadPosition() { return (int) played(); }

        @Override @Implementation protected void play() {
            super.play();
            if (since < 0) since = android.os.SystemClock.elapsedRealtimeNanos();
        }

        @Implementation protected void pause() {
            played();
            since = -1;
            org.robolectric.util.reflector.Reflector.reflector(Track.class, track).pause();
        }

        @Override @Implementation protected void flush() {
            super.flush();
            written = played = 0;
        }

        @Override @Implementation protected int native_write_native_bytes(ByteBuffer buffer, int offset, int size, int format, boolean blocking) {
            // A compressed write returns 0 once about half a second of samples is queued, even
            // when blocking is true, whereas a blocking platform write waits for room.
            if (!android.media.AudioFormat.isEncodingLinearPcm(format)) {
                // A compressed encoding is taken as whole access units, each playing out its samples at
                // the stream's rate; the output holds about half a second, as a TV's HDMI input does.
                if (written - played() >= track.getSampleRate() / 2) return 0;
                ByteBuffer unit = buffer.duplicate();
                unit.position(offset);
                int accepted = super.native_write_native_bytes(buffer, offset, size, format, blocking);
                if (accepted == size) written += samples(format, unit);
                return accepted;
            }
            int frame = Math.max(1, track.getChannelCount() * (format == android.media.AudioFormat.ENCODING_PCM_FLOAT ? 4 : 2));
            int room = (int) Math.max(0, track.getBufferSizeInFrames() - (written - played())) * frame;
            // Only the whole frames that fit are taken, even when blocking is true, whereas a
            // blocking platform write waits until all of the data is taken.
            int accepted = super.native_write_native_bytes(buffer, offset, Math.min(size, room) / frame * frame, format, blocking);
            written += accepted / frame;
            return accepted;
        }

        /** The samples of one access unit of a compressed encoding, as the player writes them. */
        private static int samples(int encoding, ByteBuffer unit) {
            switch (encoding) {
                case android.media.AudioFormat.ENCODING_DTS: case android.media.AudioFormat.ENCODING_DTS_HD:
                    return androidx.media3.extractor.DtsUtil.parseDtsAudioSampleCount(unit);
                case android.media.AudioFormat.ENCODING_DOLBY_TRUEHD:
                    int at = androidx.media3.extractor.Ac3Util.findTrueHdSyncframeOffset(unit);
                    return at < 0 ? 0 : androidx.media3.extractor.Ac3Util.parseTrueHdSyncframeAudioSampleCount(unit, at)
                            * androidx.media3.extractor.Ac3Util.TRUEHD_RECHUNK_SAMPLE_COUNT;
                default:
                    return androidx.media3.extractor.Ac3Util.parseAc3SyncframeAudioSampleCount(unit);
            }
        }

        @ForType(android.media.AudioTrack.class)
        interface Track {
            @Direct void pause();
        }
    }
}
