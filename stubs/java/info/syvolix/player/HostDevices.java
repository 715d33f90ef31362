package info.syvolix.player;

import android.app.Activity;
import android.app.LocaleManager;
import android.content.res.Resources;
import android.graphics.SurfaceTexture;
import android.os.Handler;
import android.os.ParcelFileDescriptor;
import android.os.ProxyFileDescriptorCallback;
import android.os.storage.StorageManager;
import android.system.ErrnoException;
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
 */
public final class HostDevices {
    private HostDevices() {}

    /** Installs every device; the start and the tests call this before Main is created. */
    public static void install() {
        decoders();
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
                        .setColorFormats(new int[]{0x7F420888}).setProfileLevels(levels).build()).build());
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
                        .setColorFormats(new int[]{0x7F420888})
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
            private final Surface surface = new Surface(new SurfaceTexture(0));

            @Override public Surface getSurface() { return surface; }

            @Override public void addCallback(SurfaceHolder.Callback callback) {
                super.addCallback(callback);
                callback.surfaceCreated(this);
            }
        };

        @Override @Implementation protected SurfaceHolder getHolder() { return holder; }
    }

    /** An in-memory AndroidKeyStore holding the AES keys that its KeyGenerator makes. */
    static final class KeyStoreDevice extends Provider {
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
                byte[] bytes = new byte[32];
                new SecureRandom().nextBytes(bytes);
                SecretKey key = new SecretKeySpec(bytes, "AES");
                if (alias != null) KEYS.put(alias, key);
                return key;
            }
        }

        public static final class Store extends KeyStoreSpi {
            @Override public Key engineGetKey(String alias, char[] password) { return KEYS.get(alias); }
            @Override public Certificate[] engineGetCertificateChain(String alias) { return null; }
            @Override public Certificate engineGetCertificate(String alias) { return null; }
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
            RuntimeEnvironment.setQualifiers("+" + locale.getLanguage() + (locale.getCountry().isEmpty() ? "" : "-r" + locale.getCountry()));
            for (Activity activity : ActivityLifecycleMonitorRegistry.getInstance().getActivitiesInStage(Stage.RESUMED)) activity.recreate();
        }
    }
}
