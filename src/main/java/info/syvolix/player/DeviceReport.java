/*
 * Builds a plain-text diagnostics report, localized to Ukrainian, Russian or English, covering the
 * device, its media hardware and the player. The report is written into one StringBuilder. collect
 * writes a header and then runs a fixed list of sections in order; each section adds a bracketed
 * heading and the lines from one query method. If a query throws, the section prints a localized
 * "unavailable" line and the next section still runs. Live player state is copied into an
 * immutable Playback by capture before collect runs. Strings taken from media formats are printed
 * only when they appear in lookup sets built from MimeTypes constants and ISO language codes.
 */
package info.syvolix.player;

import android.app.ActivityManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.hardware.display.DisplayManager;
import android.media.AudioDeviceInfo;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.MediaCodecInfo;
import android.media.MediaCodecList;
import android.media.MediaDrm;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.os.Build;
import android.os.StatFs;
import android.view.Display;

import androidx.media3.common.C;
import androidx.media3.common.ColorInfo;
import androidx.media3.common.Format;
import androidx.media3.common.MimeTypes;
import androidx.media3.common.Player;
import androidx.media3.common.Tracks;
import androidx.media3.exoplayer.DecoderCounters;
import androidx.media3.exoplayer.ExoPlayer;

import java.lang.reflect.Field;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.MissingResourceException;
import java.util.Set;
import java.util.UUID;

/**
 * Each instance holds one report, and only the static collect overloads create one because the
 * constructor is private. The text builder and the chosen language belong to that single instance
 * and are never reset.
 */
final class DeviceReport {
    private final Context context;
    /**
     * Fixed once from the first configured locale. localize checks this code for exactly "uk" or
     * "ru", and every other language gets the English text.
     */
    private final String language;
    /**
     * Every section and helper appends here in call order, so the order of calls in collect is the
     * order of the report.
     */
    private final StringBuilder out = new StringBuilder();

    private DeviceReport(Context context) {
        this.context = context;
        language = context.getResources().getConfiguration().getLocales().get(0).getLanguage();
    }

    /**
     * Returns null when Main has no player. collect treats a null snapshot as "no player session",
     * and the hardware section then marks no decoder as rendering. The snapshot reads the
     * ExoPlayer at the moment of this call, not when the report is later built.
     */
    static Playback capture(Main main) {
        return main.player == null ? null : new Playback(main);
    }

    /**
     * Convenience overload with no playback snapshot, so the current-playback section prints only
     * the "no player session" line.
     */
    static String collect(Context context) { return collect(context, null); }

    /**
     * The header is the product name with the localized title, then Instant.now() on its own line,
     * which prints as an ISO-8601 UTC timestamp. The sections follow in the fixed order below.
     */
    static String collect(Context context, Playback playback) {
        DeviceReport report = new DeviceReport(context);
        report.out.append("SYVOLIX Player · ").append(report.localize(
                "Діагностика", "Диагностика", "Diagnostics")).append('\n').append(Instant.now()).append('\n');
        report.section("Пристрій і система", "Устройство и система", "Device and system", report::device);
        report.section("Пам’ять і сховище", "Память и хранилище", "Memory and storage", report::memory);
        report.section("Активна мережа", "Активная сеть", "Active network", report::network);
        report.section("Дисплей і HDMI", "Дисплей и HDMI", "Display and HDMI", report::display);
        report.section("Аудіовиходи", "Аудиовыходы", "Audio outputs", report::audio);
        // The codec inventory is read once, outside any section, so the hardware and conversion
        // sections describe the same data. Because this call is not wrapped by section, an
        // exception from it leaves collect without a report.
        HardwareCodecs codecs = HardwareCodecs.read();
        // The lambda captures the shared inventory and the optional snapshot; the snapshot lets
        // the inventory mark the decoder that is actually rendering.
        report.section("Перелік апаратних декодерів", "Перечень аппаратных декодеров",
                "Hardware decoder inventory", () -> report.hardware(codecs, playback));
        report.section("Перетворення SYVOLIX Player", "Преобразования SYVOLIX Player",
                "SYVOLIX Player conversions", () -> report.conversions(codecs));
        report.section("Усі декодери Android · можливості",
                "Все декодеры Android · возможности", "All Android decoders · capabilities",
                report::codecs);
        report.section("DRM і HDCP", "DRM и HDCP", "DRM and HDCP", report::drm);
        report.section("Поточне відтворення", "Текущее воспроизведение", "Current playback",
                () -> report.playback(playback));
        report.section("Налаштування плеєра", "Настройки плеера", "Player settings", report::settings);
        return report.out.toString();
    }

    /**
     * The match is exact, with no fallback between Slavic variants. For example, "uk" returns the
     * first argument, "ru" the second, and "be" or "de" the English third.
     */
    private String localize(String uk, String ru, String en) {
        return "uk".equals(language) ? uk : "ru".equals(language) ? ru : en;
    }

    /**
     * A single localized placeholder, used wherever a value is missing, rejected by a lookup set,
     * or its query failed.
     */
    private String unknown() { return localize("Немає даних", "Нет данных", "Unavailable"); }

    private String yesNo(boolean value) {
        return localize(value ? "так" : "ні", value ? "да" : "нет", value ? "yes" : "no");
    }

    /**
     * The heading is appended before the query runs. Lines a query wrote before throwing stay in
     * the output, so a section can show partial data followed by the placeholder. Only Exception
     * is caught; Errors propagate out of collect.
     */
    private void section(String uk, String ru, String en, Query query) {
        out.append("\n[").append(localize(uk, ru, en)).append("]\n");
        try {
            query.read();
        } catch (Exception e) {
            out.append(unknown()).append('\n');
        }
    }

    /**
     * StringBuilder.append(Object) prints a null value as the text "null". That is why callers map
     * missing values to unknown() first.
     */
    private void line(String label, Object value) {
        out.append(label).append(": ").append(value).append('\n');
    }

    /**
     * A functional interface whose method may throw checked exceptions. This lets method
     * references such as device, which can fail with PackageManager's checked lookup exception, be
     * passed straight to section.
     */
    private interface Query {
        void read() throws Exception;
    }

    private void device() throws Exception {
        // Flag 0 asks only for the basic package fields. A failed lookup throws a checked
        // exception that section turns into the placeholder.
        PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
        // From API 28 the long version code is used, which includes the major part. Older releases
        // only offer the deprecated int field.
        long version = Build.VERSION.SDK_INT >= 28 ? info.getLongVersionCode() : info.versionCode;
        line("SYVOLIX Player", info.versionName + " (" + version + ")");
        line(localize("Виробник / модель", "Производитель / модель", "Manufacturer / model"),
                Build.MANUFACTURER + " / " + Build.MODEL);
        line("Android / API", Build.VERSION.RELEASE + " / " + Build.VERSION.SDK_INT);
        line(localize("Збірка ОС", "Сборка ОС", "OS build"), Build.ID);
        line(localize("Оновлення безпеки", "Обновление безопасности", "Security patch"),
                Build.VERSION.SECURITY_PATCH);
        line(localize("Апаратна платформа / плата", "Аппаратная платформа / плата", "Hardware / board"),
                Build.HARDWARE + " / " + Build.BOARD);
        // The SoC manufacturer and model fields exist only from API 31, so older systems print the
        // placeholder.
        line("SoC", Build.VERSION.SDK_INT >= 31 ? Build.SOC_MANUFACTURER + " / " + Build.SOC_MODEL : unknown());
        line("ABI", String.join(", ", Build.SUPPORTED_ABIS));
        // This is the count the runtime grants this process, which can be lower than the number of
        // cores in the chip.
        line(localize("Логічні ядра, доступні процесу", "Доступные процессу логические ядра",
                "Logical CPUs available to process"), Runtime.getRuntime().availableProcessors());
    }

    /**
     * Locale.ROOT keeps a dot as the decimal separator whatever the UI language. For example,
     * 3221225472 bytes → 3072.0 MiB.
     */
    private static String formatMiB(long bytes) { return String.format(Locale.ROOT, "%.1f MiB", bytes / (1024.0 * 1024.0)); }

    /**
     * RAM comes from ActivityManager and storage from StatFs. These two parts are independent, so
     * a missing ActivityManager still lets the storage line print.
     */
    private void memory() {
        ActivityManager manager = context.getSystemService(ActivityManager.class);
        if (manager != null) {
            ActivityManager.MemoryInfo info = new ActivityManager.MemoryInfo();
            manager.getMemoryInfo(info);
            line(localize("RAM, загалом / доступно", "RAM, всего / доступно", "RAM, total / available"),
                    formatMiB(info.totalMem) + " / " + formatMiB(info.availMem));
            line(localize("Мало вільної пам’яті", "Мало свободной памяти", "Low memory"), yesNo(info.lowMemory));
        } else {
            line("RAM", unknown());
        }
        // StatFs on the app's private files directory measures the volume that holds that
        // directory, not every storage volume on the device.
        StatFs storage = new StatFs(context.getFilesDir().getPath());
        line(localize("Том застосунку, загалом / доступно", "Том приложения, всего / доступно",
                "App storage volume, total / available"),
                formatMiB(storage.getTotalBytes()) + " / " + formatMiB(storage.getAvailableBytes()));
    }

    /**
     * There are three early exits, for no manager, no active network and no capabilities; each
     * prints one line and ends the section. Only a network with known capabilities gets the detail
     * lines.
     */
    private void network() {
        ConnectivityManager manager = context.getSystemService(ConnectivityManager.class);
        if (manager == null) {
            out.append(unknown()).append('\n');
            return;
        }
        Network network = manager.getActiveNetwork();
        if (network == null) {
            out.append(localize("Немає активної мережі", "Нет активной сети", "No active network")).append('\n');
            return;
        }
        NetworkCapabilities capabilities = manager.getNetworkCapabilities(network);
        if (capabilities == null) {
            out.append(unknown()).append('\n');
            return;
        }
        // A network can report several transports at once. A VPN over Wi-Fi prints "Wi-Fi, VPN",
        // in the order the checks below run.
        List<String> transports = new ArrayList<>();
        if (capabilities.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET)) transports.add("Ethernet");
        if (capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)) transports.add("Wi-Fi");
        if (capabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR)) transports.add(localize("Мобільна", "Сотовая", "Cellular"));
        if (capabilities.hasTransport(NetworkCapabilities.TRANSPORT_BLUETOOTH)) transports.add("Bluetooth");
        if (capabilities.hasTransport(NetworkCapabilities.TRANSPORT_VPN)) transports.add("VPN");
        // The USB transport constant was added in API 31, so the version guard comes first and
        // older systems never list USB.
        if (Build.VERSION.SDK_INT >= 31 && capabilities.hasTransport(NetworkCapabilities.TRANSPORT_USB)) transports.add("USB");

        // An empty transport list, meaning none of the six checked types matched, prints the
        // placeholder rather than an empty value.
        line(localize("Тип підключення", "Тип соединения", "Transport"), transports.isEmpty() ? unknown() : String.join(", ", transports));
        line(localize("Інтернет підтверджено Android", "Интернет подтверждён Android", "Internet validated by Android"),
                yesNo(capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)));
        line(localize("Без обліку трафіку", "Без учёта трафика", "Unmetered"),
                yesNo(capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_NOT_METERED)));
        line(localize("Оцінка Android, прийом / передавання", "Оценка Android, приём / передача",
                "Android bandwidth estimate, down / up"),
                bandwidth(capabilities.getLinkDownstreamBandwidthKbps()) + " / "
                        + bandwidth(capabilities.getLinkUpstreamBandwidthKbps()));
    }

    /**
     * Android reports 0 or less when it has no estimate, and that shows as the placeholder. For
     * example, 50000 prints "50000 kbit/s".
     */
    private String bandwidth(int kbps) { return kbps > 0 ? kbps + " kbit/s" : unknown(); }

    /**
     * Maps Display HDR type ids to names and prints an id with no case here as "#" plus its
     * number. An empty array means nothing was advertised.
     */
    private String hdrTypeNames(int[] types) {
        List<String> names = new ArrayList<>();
        for (int type : types) {
            switch (type) {
                case Display.HdrCapabilities.HDR_TYPE_DOLBY_VISION: names.add("Dolby Vision"); break;
                case Display.HdrCapabilities.HDR_TYPE_HDR10: names.add("HDR10"); break;
                case Display.HdrCapabilities.HDR_TYPE_HLG: names.add("HLG"); break;
                case Display.HdrCapabilities.HDR_TYPE_HDR10_PLUS: names.add("HDR10+"); break;
                default: names.add("#" + type); break;
            }
        }
        return names.isEmpty() ? localize("Не заявлено", "Не заявлено", "None advertised") : String.join(", ", names);
    }

    /**
     * Uses physical pixels and the float refresh rate, e.g. "3840 × 2160 · 59.94 Hz".
     */
    private String mode(Display.Mode mode) {
        return mode.getPhysicalWidth() + " × " + mode.getPhysicalHeight() + " · "
                + mode.getRefreshRate() + " Hz";
    }

    /**
     * Reports only the default display. A missing DisplayManager and a missing display both fall
     * back to one placeholder line.
     */
    private void display() {
        DisplayManager manager = context.getSystemService(DisplayManager.class);
        Display display = manager == null ? null : manager.getDisplay(Display.DEFAULT_DISPLAY);
        if (display == null) {
            out.append(unknown()).append('\n');
            return;
        }
        line(localize("Поточний режим основного дисплея", "Текущий режим основного дисплея",
                "Current primary display mode"), mode(display.getMode()));
        // The rate the app sees is printed apart from the active mode's rate, so a difference
        // between the two is visible.
        line(localize("Частота для застосунку", "Частота для приложения", "App-visible refresh rate"),
                display.getRefreshRate() + " Hz");
        // These HDR types are for the display as a whole. Per-mode types are listed further down
        // only on newer systems.
        line(localize("Заявлені можливості HDR", "Заявленные возможности HDR", "Advertised HDR capabilities"),
                hdrTypeNames(display.getHdrCapabilities().getSupportedHdrTypes()));
        out.append(localize("Режими Android", "Режимы Android", "Modes reported by Android")).append('\n');
        // Every supported mode is listed on an indented line, not just the active one.
        for (Display.Mode item : display.getSupportedModes()) {
            out.append("  ").append(mode(item));
            // Display.Mode gained its own HDR type list in API 34. Below that, mode lines carry
            // only size and rate.
            if (Build.VERSION.SDK_INT >= 34) {
                out.append(" · HDR: ").append(hdrTypeNames(item.getSupportedHdrTypes()));
            }
            out.append('\n');
        }
    }

    /**
     * Builds a value-to-name map by reflection from the public int fields whose names start with
     * prefix, with the prefix removed. For example, a TYPE_HDMI field maps its value to "HDMI".
     * When two fields share a value, the one visited later wins, and getFields gives no fixed
     * order. Callers print unmatched values as "#" plus the number.
     */
    private static Map<Integer, String> constants(Class<?> owner, String prefix) {
        Map<Integer, String> values = new HashMap<>();
        for (Field field : owner.getFields()) {
            String name = field.getName();
            // Other field types and other prefixes are skipped, so maps stay limited to one
            // constant family.
            if (field.getType() != int.class || !name.startsWith(prefix)) continue;
            try { values.put(field.getInt(null), name.substring(prefix.length())); }
            catch (IllegalAccessException ignored) {}
        }
        return values;
    }

    /**
     * Android returns an empty array when a device accepts any value for that property, so the
     * list prints "Arbitrary". Masks are printed in hex, e.g. 12 → 0x c, while counts and rates
     * are decimal; a null names map prints plain numbers.
     */
    private String audioList(int[] values, Map<Integer, String> names, boolean hexadecimal) {
        if (values.length == 0) return localize("Довільні", "Любые", "Arbitrary");
        List<String> items = new ArrayList<>();
        for (int value : values) {
            if (hexadecimal) items.add("0x" + Integer.toHexString(value));
            else items.add(names == null ? Integer.toString(value) : names.getOrDefault(value, "#" + value));
        }
        return String.join(", ", items);
    }

    /**
     * Lists every output device with its type and five supported-format lines.
     */
    private void audio() {
        AudioDeviceInfo[] devices = context.getSystemService(AudioManager.class)
                .getDevices(AudioManager.GET_DEVICES_OUTPUTS);
        line(localize("Кількість доступних виходів", "Число доступных выходов", "Available output count"),
                devices.length);
        // Both name maps are built once per call and reused for every device.
        Map<Integer, String> types = constants(AudioDeviceInfo.class, "TYPE_");
        Map<Integer, String> encodings = constants(AudioFormat.class, "ENCODING_");
        for (AudioDeviceInfo device : devices) {
            out.append("• ").append(types.getOrDefault(device.getType(), "#" + device.getType()))
                    .append('\n');
            line(localize("  Формати", "  Форматы", "  Encodings"),
                    audioList(device.getEncodings(), encodings, false));
            line(localize("  Кількість каналів", "  Количество каналов", "  Channel counts"),
                    audioList(device.getChannelCounts(), null, false));
            line(localize("  Маски каналів", "  Маски каналов", "  Position masks"),
                    audioList(device.getChannelMasks(), null, true));
            line(localize("  Індексні маски", "  Индексные маски", "  Index masks"),
                    audioList(device.getChannelIndexMasks(), null, true));
            line(localize("  Частоти, Гц", "  Частоты, Гц", "  Sample rates, Hz"),
                    audioList(device.getSampleRates(), null, false));
        }
    }

    /**
     * Joins the component names HardwareCodecs selects for the MIME type and profile. An empty
     * result prints a note that Android does not advertise one.
     */
    private String candidates(HardwareCodecs codecs, String mime, int profile) {
        List<String> names = new ArrayList<>();
        for (HardwareCodecPolicy.Entry entry : codecs.candidates(mime, profile)) names.add(entry.name);
        return names.isEmpty()
                ? localize("Не заявлено Android", "Не заявлено Android", "Not advertised by Android")
                : String.join(", ", names);
    }

    /**
     * Lowercases with Locale.ROOT so matching ignores case in every UI locale. Several VVC and
     * AVS3 MIME spellings share one label, and any MIME not listed is returned unchanged.
     */
    private static String codecLabel(String mime) {
        switch (mime.toLowerCase(Locale.ROOT)) {
            case "video/avc": return "AVC / H.264";
            case "video/hevc": return "HEVC / H.265";
            case "video/h266":
            case "video/x-vvc":
            case "video/x-h266":
            case "video/vvc": return "VVC / H.266";
            case "video/av01": return "AV1";
            case "video/x-vnd.on2.vp8": return "VP8";
            case "video/x-vnd.on2.vp9": return "VP9";
            case "video/dolby-vision": return "Dolby Vision";
            case "video/mpeg2": return "MPEG-2";
            case "video/avs3":
            case "video/x-avs3": return "AVS3";
            case "audio/ac3": return "Dolby Digital / AC-3";
            case "audio/eac3-joc":
            case "audio/eac3": return "Dolby Digital Plus / E-AC-3";
            case "audio/ac4": return "Dolby AC-4";
            case "audio/vnd.dts": return "DTS";
            case "audio/vnd.dts.hd": return "DTS-HD";
            default: return mime;
        }
    }

    /**
     * Chooses the CodecProfileLevel constant family that fits the entry's MIME type and names each
     * profile id from it. For example, an AVC entry with the AVCProfileHigh value prints "High".
     * MIME types with no family here, such as VP8, MPEG-2 or audio, print the raw array, e.g. "[1,
     * 2]".
     */
    private String profileNames(HardwareCodecPolicy.Entry entry) {
        Map<Integer, String> names;
        switch (entry.mime.toLowerCase(Locale.ROOT)) {
            case "video/avc": names = constants(MediaCodecInfo.CodecProfileLevel.class, "AVCProfile"); break;
            case "video/hevc": names = constants(MediaCodecInfo.CodecProfileLevel.class, "HEVCProfile"); break;
            case "video/h266":
            case "video/x-vvc":
            case "video/x-h266":
            case "video/vvc": names = constants(MediaCodecInfo.CodecProfileLevel.class, "VVCProfile"); break;
            case "video/av01": names = constants(MediaCodecInfo.CodecProfileLevel.class, "AV1Profile"); break;
            case "video/x-vnd.on2.vp9": names = constants(MediaCodecInfo.CodecProfileLevel.class, "VP9Profile"); break;
            case "video/dolby-vision": names = constants(MediaCodecInfo.CodecProfileLevel.class, "DolbyVisionProfile"); break;
            default: return Arrays.toString(entry.profiles);
        }
        List<String> values = new ArrayList<>();
        // Ids missing from the constant family are printed as "#" plus the number instead of being
        // dropped.
        for (int profile : entry.profiles) values.add(names.getOrDefault(profile, "#" + profile));
        return String.join(", ", values);
    }

    /**
     * Lists only the entries classed as hardware and counts them. Entries with conflicting signs
     * and entries with an unknown class are reported separately after that.
     */
    private void hardware(HardwareCodecs codecs, Playback playback) {
        out.append(localize("Дані MediaCodecList цього пристрою; це заявлені можливості, не гарантія кожного файлу. Secure/tunneled-only компоненти позначено окремо.\n",
                "Данные MediaCodecList этого устройства; это заявленные возможности, не гарантия каждого файла. Secure/tunneled-only компоненты помечены отдельно.\n",
                "This device's MediaCodecList declarations; not a guarantee for every file. Secure/tunneled-only components are marked separately.\n"));
        // Component names are counted once here, while entries counts each MIME entry. A component
        // that decodes both HEVC and Dolby Vision therefore gives "1 / 2".
        Set<String> accelerated = new HashSet<>();
        int entries = 0;
        int unknownAcceleration = 0;
        // acceleration: 0 unknown, 1 hardware, 3 conflicting
        for (HardwareCodecPolicy.Entry entry : codecs.entries) {
            // Unknown entries are counted before the hardware filter, so they appear in the tally
            // even though they are not listed.
            if (entry.acceleration == HardwareCodecPolicy.UNKNOWN) unknownAcceleration++;
            if (entry.acceleration != HardwareCodecPolicy.HARDWARE) continue;
            entries++;
            accelerated.add(entry.name);
            out.append("• ").append(codecLabel(entry.mime)).append(" [").append(entry.mime)
                    .append("] → ").append(entry.name);
            if (entry.restricted) out.append(localize(" · лише secure/tunneled", " · только secure/tunneled",
                    " · secure/tunneled only"));
            out.append(" · ").append(localize("профілі", "профили", "profiles"))
                    .append(' ').append(profileNames(entry));
            // The mark appears only when the component's name equals the decoder recorded in the
            // snapshot and at least one video buffer was rendered. Every MIME entry of that
            // component gets the mark.
            if (playback != null && entry.name.equals(playback.videoDecoder)
                    && playback.videoCounts != null && playback.videoCounts.rendered > 0) {
                out.append(localize(" · у поточному сеансі виведено кадри",
                        " · в текущем сеансе выведены кадры", " · rendered frames in current session"));
            }
            out.append('\n');
        }
        line(localize("Апаратні компоненти / MIME-записи", "Аппаратные компоненты / MIME-записи",
                "Hardware components / MIME entries"), accelerated.size() + " / " + entries);
        // A second pass lists conflicting entries. The hardware-only filter above already kept
        // them out of both counts.
        List<String> conflicting = new ArrayList<>();
        for (HardwareCodecPolicy.Entry entry : codecs.entries) {
            if (entry.acceleration == HardwareCodecPolicy.CONFLICT)
                conflicting.add(entry.mime + " → " + entry.name);
        }
        if (!conflicting.isEmpty()) {
            line(localize("Суперечливі записи (API: HW, але ознаки SW; не зараховані до апаратних)",
                    "Противоречивые записи (API: HW, но признаки SW; не засчитаны как аппаратные)",
                    "Conflicting entries (API: HW, but SW indicators; not counted as hardware)"),
                    String.join("; ", conflicting));
        }
        if (unknownAcceleration > 0) {
            line(localize("Тип прискорення невідомий", "Тип ускорения неизвестен", "Unknown acceleration type"),
                    unknownAcceleration);
        }
        // The error line is printed only when capability queries failed; a clean read prints
        // nothing here.
        if (codecs.queryErrors > 0) {
            line(localize("Помилки запиту можливостей", "Ошибки запроса возможностей", "Capability query errors"),
                    codecs.queryErrors);
        }
        // VVC and AVS3 are looked up with one fixed MIME spelling each and profile 0, so other
        // spellings handled by codecLabel are not used here.
        line("H.266 / VVC", candidates(codecs, "video/vvc", 0));
        line("AVS3", candidates(codecs, "video/avs3", 0));
        out.append(localize("Розміри, частоти та profile/level наведено нижче для кожного компонента. Наявність VVC/AVS3 у чипі без доступного Android-компонента не дає плеєру апаратного декодування.\n",
                "Размеры, частоты и profile/level приведены ниже для каждого компонента. Наличие VVC/AVS3 в чипе без доступного Android-компонента не даёт плееру аппаратного декодирования.\n",
                "Size, frame-rate and profile/level limits follow for each component. Silicon support without an exposed Android component does not provide hardware decoding to the player.\n"));
    }

    /**
     * Prints three lines for each conversion path: the description, whether its module loaded, and
     * the hardware decoders for the output format. The output format is given by mime and profile.
     */
    private void conversion(HardwareCodecs codecs, String label, String mime, int profile,
                            boolean moduleAvailable, String path) {
        line(label, path);
        line(localize("  Модуль перетворення завантажено", "  Модуль преобразования загружен",
                "  Conversion module loaded"), yesNo(moduleAvailable));
        line(localize("  Апаратний декодер на виході", "  Аппаратный декодер на выходе",
                "  Output hardware decoder"), candidates(codecs, mime, profile));
    }

    private void conversions(HardwareCodecs codecs) {
        out.append(localize("Нижче — реалізовані шляхи й доступні компоненти. Профіль, роздільність, DRM, можливості HDMI та конкретний файл перевіряються під час запуску.\n",
                "Ниже — реализованные пути и доступные компоненты. Профиль, разрешение, DRM, возможности HDMI и конкретный файл проверяются при запуске.\n",
                "Implemented paths and available components follow. Profile, resolution, DRM, HDMI capabilities and the specific file are checked at playback time.\n"));
        // The output of this path is Dolby Vision, so candidate decoders are looked up for the
        // Dolby Vision MIME with the DvheSt profile.
        conversion(codecs, "Dolby Vision P7 → P8.1", MimeTypes.VIDEO_DOLBY_VISION, MediaCodecInfo.CodecProfileLevel.DolbyVisionProfileDvheSt,
                DolbyNal.AVAILABLE, localize("RPU/пакети: CPU; зображення: апаратний DV-декодер; потрібен DV-екран. BL+RPU, EL відкидається — це не повний FEL.",
                        "RPU/пакеты: CPU; изображение: аппаратный DV-декодер; нужен DV-экран. BL+RPU, EL отбрасывается — это не полный FEL.",
                        "RPU/packets: CPU; picture: hardware DV decoder; DV display required. BL+RPU, EL discarded; not full FEL."));
        // Here the output is the HEVC base layer, so candidates are HEVC Main10 decoders. Module
        // availability reuses the same flag as the P7 path.
        conversion(codecs, "Dolby Vision HEVC → HDR10 / HLG base", MimeTypes.VIDEO_H265, MediaCodecInfo.CodecProfileLevel.HEVCProfileMain10,
                DolbyNal.AVAILABLE, localize("Фільтрація метаданих: CPU; декодування базового шару: HW, лише за сумісного BL. P5/P20 не перемарковуються як HDR10.",
                        "Фильтрация метаданных: CPU; декодирование базового слоя: HW, только при совместимом BL. P5/P20 не перемаркировываются в HDR10.",
                        "Metadata filtering: CPU; base-layer decode: HW, only for a compatible BL. P5/P20 are not relabeled as HDR10."));
        // The module argument is the literal true, so this path's "module loaded" line always
        // reads yes. Candidates are AV1 Main10 decoders.
        conversion(codecs, "Dolby Vision P10 AV1 → HDR10 base", MimeTypes.VIDEO_AV1, MediaCodecInfo.CodecProfileLevel.AV1ProfileMain10,
                true, localize("OBU-фільтрація: CPU; сумісний AV1 BL: HW. HDR10+ зберігається лише за підтримки потоком, декодером і дисплеєм.",
                        "OBU-фильтрация: CPU; совместимый AV1 BL: HW. HDR10+ сохраняется только при поддержке потоком, декодером и дисплеем.",
                        "OBU filtering: CPU; compatible AV1 BL: HW. HDR10+ retention requires stream, decoder and display support."));
        line("Dolby Vision P10 / P20", localize("Нативний шлях, не конверсія: P10 — DV AV1; P20 — експериментальний DV HEVC. Наявність компонента не підтверджує правильність кольорів.",
                "Нативный путь, не конверсия: P10 — DV AV1; P20 — экспериментальный DV HEVC. Наличие компонента не подтверждает правильность цветов.",
                "Native paths, not conversions: P10 uses DV AV1; P20 uses experimental DV HEVC. Component availability does not verify colors."));
        line("P7 full FEL", localize("Експеримент: CPU-декодування BL+EL + GPU-композиція. Повний апаратний FEL-шлях не реалізовано; швидкість реального часу не гарантовано.",
                "Эксперимент: CPU-декодирование BL+EL + GPU-композиция. Полный аппаратный FEL-путь не реализован; скорость реального времени не гарантирована.",
                "Experimental CPU BL+EL decode + GPU composition. A full hardware FEL path is not implemented; real-time speed is not guaranteed."));
        // Reports the flags of both modules on one line, in CPU / GPU order.
        line("FEL CPU / GPU modules", yesNo(FelDecoder.AVAILABLE) + " / " + yesNo(FelImage.AVAILABLE));
        line("DTS-HD → DTS core", localize("Виділення вбудованого core на CPU, без перекодування; вивід залежить від аудіопристрою.",
                "Извлечение встроенного core на CPU, без перекодирования; вывод зависит от аудиоустройства.",
                "CPU extraction of an embedded core, without re-encoding; output depends on the audio device."));
        line("DTS / TrueHD / AC-3 / E-AC-3 → PCM / DD / DD+ / DTS",
                localize("Програмне транскодування CPU, не апаратна конверсія.", "Программное транскодирование CPU, не аппаратная конверсия.", "Software CPU transcoding, not hardware conversion."));
        line("SurroundCodec", yesNo(SurroundCodec.AVAILABLE));
        // 3..6 are the DTS core / Dolby Digital / Dolby Digital Plus / DTS output modes
        line(localize("Поточний аудіовихід дозволяє DTS core / DD / DD+ / DTS",
                "Текущий аудиовыход допускает DTS core / DD / DD+ / DTS",
                "Current audio output permits DTS core / DD / DD+ / DTS"),
                yesNo(SurroundSink.selectable(context, SurroundSink.CORE_MODE))
                        + " / " + yesNo(SurroundSink.selectable(context, SurroundSink.DD_MODE))
                        + " / " + yesNo(SurroundSink.selectable(context, SurroundSink.PLUS_MODE))
                        + " / " + yesNo(SurroundSink.selectable(context, SurroundSink.DTS_MODE)));
        line("VVC / AVS3 / HDR Vivid / SL-HDR", localize("У цій збірці універсальне транскодування не інтегроване. Апаратні VVC/AVS3 визначаються за реєстром вище; також потрібна підтримка контейнера. Базовий HDR/SDR не означає обробку всіх динамічних метаданих.",
                "В этой сборке универсальное транскодирование не интегрировано. Аппаратные VVC/AVS3 определяются по реестру выше; также нужна поддержка контейнера. Базовый HDR/SDR не означает обработку всех динамических метаданных.",
                "Universal transcoding is not integrated in this build. Hardware VVC/AVS3 is detected from the registry above; container support is also required. Base HDR/SDR does not imply processing all dynamic metadata."));
    }

    /**
     * Lists every decoder from the ALL_CODECS list, which, unlike the regular list, also includes
     * components meant only for special modes such as secure or tunneled playback. Encoders are
     * skipped.
     */
    private void codecs() {
        MediaCodecInfo[] codecs = new MediaCodecList(MediaCodecList.ALL_CODECS).getCodecInfos();
        int decoders = 0;
        for (MediaCodecInfo info : codecs) {
            if (info.isEncoder()) continue;
            decoders++;
            out.append("• ").append(info.getName());
            // The acceleration, software-only and alias queries were added in API 29. Older
            // systems print just the component name.
            if (Build.VERSION.SDK_INT >= 29) {
                out.append(" · ")
                        .append(localize("апаратне прискорення", "аппаратное ускорение", "HW accelerated"))
                        .append(": ").append(yesNo(info.isHardwareAccelerated()));
                if (info.isSoftwareOnly()) out.append(" · SW");
                if (info.isAlias()) out.append(" · alias");
            }
            out.append('\n');
            for (String type : info.getSupportedTypes()) {
                out.append("  ").append(type).append('\n');
                // The try covers one MIME type at a time, so a runtime failure while reading one
                // type's capabilities prints the placeholder and the loop moves on to the next
                // type.
                try {
                    MediaCodecInfo.CodecCapabilities capabilities = info.getCapabilitiesForType(type);
                    MediaCodecInfo.VideoCapabilities video = capabilities.getVideoCapabilities();
                    if (video != null) {
                        line(localize("    Ширина / висота, px", "    Ширина / высота, px",
                                "    Width / height ranges, px"),
                                video.getSupportedWidths() + " / " + video.getSupportedHeights());
                        // Frame-rate ranges are shown for two reference sizes, 1080p and 2160p.
                        // rates checks that each size is supported first.
                        line("    1920×1080 / 3840×2160 (fps)",
                                rates(video, 1920, 1080) + " / " + rates(video, 3840, 2160));
                        line("    adaptive / secure / tunneled",
                                feature(capabilities, MediaCodecInfo.CodecCapabilities.FEATURE_AdaptivePlayback)
                                        + " / " + feature(capabilities,
                                        MediaCodecInfo.CodecCapabilities.FEATURE_SecurePlayback)
                                        + " / " + feature(capabilities,
                                        MediaCodecInfo.CodecCapabilities.FEATURE_TunneledPlayback));
                    }
                    MediaCodecInfo.AudioCapabilities audio = capabilities.getAudioCapabilities();
                    if (audio != null) {
                        line(localize("    До каналів", "    До каналов", "    Maximum input channels"),
                                audio.getMaxInputChannelCount());
                        line("    Hz", Arrays.toString(audio.getSupportedSampleRateRanges()));
                    }
                    List<String> profiles = new ArrayList<>();
                    // Profile/level pairs are printed as raw integers, e.g. "8/65536". Unlike the
                    // hardware section, no names are looked up.
                    for (MediaCodecInfo.CodecProfileLevel item : capabilities.profileLevels) {
                        profiles.add(item.profile + "/" + item.level);
                    }
                    if (!profiles.isEmpty()) {
                        line(localize("    Профіль/рівень Android",
                                "    Профиль/уровень Android", "    Android profile/level IDs"),
                                String.join(", ", profiles));
                    }
                } catch (RuntimeException e) {
                    out.append("    ").append(unknown()).append('\n');
                }
            }
        }
        // The total counts every non-encoder entry, including aliases and entries whose capability
        // query failed.
        line(localize("Записи декодерів", "Записи декодеров", "Decoder entries"), decoders);
    }

    /**
     * getSupportedFrameRatesFor throws IllegalArgumentException for an unsupported size. The
     * isSizeSupported check turns that case into a "none advertised" text.
     */
    private String rates(MediaCodecInfo.VideoCapabilities video, int width, int height) {
        if (!video.isSizeSupported(width, height))
            return localize("Не заявлено", "Не заявлено", "None advertised");
        return video.getSupportedFrameRatesFor(width, height).toString();
    }

    /**
     * Required is checked before supported. A tunneled-only component therefore prints "required"
     * instead of "yes" for the tunneled feature.
     */
    private String feature(MediaCodecInfo.CodecCapabilities capabilities, String name) {
        if (capabilities.isFeatureRequired(name))
            return localize("обов’язково", "обязательно", "required");
        return yesNo(capabilities.isFeatureSupported(name));
    }

    /**
     * Each scheme is checked in its own call with its own error handling, so a failing scheme does
     * not hide the others.
     */
    private void drm() {
        scheme("Widevine", C.WIDEVINE_UUID);
        scheme("PlayReady", C.PLAYREADY_UUID);
        scheme("ClearKey", C.CLEARKEY_UUID);
    }

    /**
     * Every scheme gets a yes/no support line. Only a supported Widevine opens a MediaDrm session
     * to read its security level and HDCP state.
     */
    private void scheme(String label, UUID uuid) {
        try {
            boolean supported = MediaDrm.isCryptoSchemeSupported(uuid);
            line(label, yesNo(supported));
            if (!supported || !uuid.equals(C.WIDEVINE_UUID)) return;
            // The release in finally frees the DRM session even when a property or HDCP query
            // throws partway through.
            MediaDrm drm = new MediaDrm(uuid);
            try {
                String level;
                try {
                    // A failed property read becomes an empty string, which fails the pattern
                    // check below and prints the placeholder.
                    level = drm.getPropertyString("securityLevel");
                } catch (RuntimeException e) {
                    level = "";
                }
                // Only the whole string L1, L2 or L3 is printed; a null or any other value becomes
                // the placeholder.
                line("  Widevine", level != null && level.matches("L[123]") ? level : unknown());
                // The HDCP queries on MediaDrm exist from API 28. Below that, one placeholder line
                // is printed.
                if (Build.VERSION.SDK_INT >= 28) {
                    line(localize("  Узгоджений HDCP", "  Согласованный HDCP", "  Negotiated HDCP"),
                            hdcpLevelName(drm.getConnectedHdcpLevel()));
                    line(localize("  Максимальний HDCP", "  Максимальный HDCP", "  Maximum HDCP"),
                            hdcpLevelName(drm.getMaxHdcpLevel()));
                } else {
                    line("  HDCP", unknown());
                }
            } finally {
                drm.release();
            }
        } catch (Exception e) {
            line(label + " · " + localize("відомості", "сведения", "details"), unknown());
        }
    }

    /**
     * Maps MediaDrm HDCP constants to versions. The unknown-level constant and any value not
     * listed fall to the placeholder.
     */
    private String hdcpLevelName(int level) {
        switch (level) {
            case MediaDrm.HDCP_NO_DIGITAL_OUTPUT:
                return localize("Немає цифрового виходу", "Нет цифрового выхода", "No digital output");
            case MediaDrm.HDCP_NONE: return localize("Без HDCP", "Без HDCP", "No HDCP");
            case MediaDrm.HDCP_V1: return "1.x";
            case MediaDrm.HDCP_V2: return "2.0";
            case MediaDrm.HDCP_V2_1: return "2.1";
            case MediaDrm.HDCP_V2_2: return "2.2";
            case MediaDrm.HDCP_V2_3: return "2.3";
            default: return unknown();
        }
    }

    /**
     * Prints from the captured snapshot only, so the values match the moment capture ran rather
     * than the moment this section runs.
     */
    private void playback(Playback playback) {
        if (playback == null) {
            out.append(localize("Немає сеансу плеєра", "Нет сеанса плеера", "No player session")).append('\n');
            return;
        }
        String state;
        switch (playback.state) {
            case Player.STATE_IDLE: state = localize("Очікування", "Ожидание", "Idle"); break;
            case Player.STATE_BUFFERING: state = localize("Буферизація", "Буферизация", "Buffering"); break;
            case Player.STATE_READY: state = localize("Готово", "Готово", "Ready"); break;
            case Player.STATE_ENDED: state = localize("Завершено", "Завершено", "Ended"); break;
            default: state = unknown(); break;
        }
        line(localize("Стан", "Состояние", "State"), state);
        // Snapshot.videoDecoder comes from the Dolby component. It is empty when that component is
        // missing, and both null and empty print the placeholder.
        line(localize("Фактичний відеодекодер", "Фактический видеодекодер", "Actual video decoder"),
                playback.videoDecoder == null || playback.videoDecoder.isEmpty()
                        ? unknown() : playback.videoDecoder);
        line(localize("Відтворюється зараз", "Воспроизводится сейчас", "Playing now"), yesNo(playback.playing));
        line(localize("Запитано відтворення", "Запрошено воспроизведение", "Play when ready"),
                yesNo(playback.playWhenReady));
        line(localize("Позиція", "Позиция", "Position"), playback.position + " ms");
        // ExoPlayer reports an unknown duration as a negative sentinel, so only values of zero or
        // more are printed in milliseconds.
        line(localize("Тривалість", "Длительность", "Duration"),
                playback.duration >= 0 ? playback.duration + " ms" : unknown());
        line(localize("Прямий ефір", "Прямой эфир", "Live"), yesNo(playback.live));
        line(localize("Затримка субтитрів", "Задержка субтитров", "Subtitle delay"),
                playback.subtitleDelayMs + " ms");
        line(localize("Буфер", "Буфер", "Buffered"), playback.bufferedMs + " ms");
        // Route status texts are trimmed and printed as-is on their own lines, and only when not
        // empty.
        if (!playback.dolbyRoute.isEmpty()) out.append(playback.dolbyRoute.trim()).append('\n');
        if (!playback.audioRoute.isEmpty()) out.append(playback.audioRoute.trim()).append('\n');
        track(localize("Відео", "Видео", "Video"), playback.video);
        track(localize("Аудіо", "Аудио", "Audio"), playback.audio);
        String unit = localize("буфери: виведено / втрачено / пропущено",
                "буферы: выведено / потеряно / пропущено", "buffers: rendered / dropped / skipped");
        // Each counts line reads rendered / dropped / skipped, taken from the snapshot. A missing
        // decoder counter prints the placeholder.
        line(localize("Відео", "Видео", "Video") + " · " + unit, counts(playback.videoCounts));
        line(localize("Аудіо", "Аудио", "Audio") + " · " + unit, counts(playback.audioCounts));

        // Both maps come from C constants by prefix, e.g. C.TRACK_TYPE_AUDIO → "AUDIO" and
        // C.FORMAT_HANDLED → "HANDLED". A support value with no matching constant prints the
        // placeholder.
        Map<Integer, String> types = constants(C.class, "TRACK_TYPE_");
        Map<Integer, String> support = constants(C.class, "FORMAT_");
        // The index runs 1-based across all groups, not per group. One video group plus a group of
        // three audio tracks gives Track 1 to Track 4 and a count of 4.
        int index = 0;
        for (Tracks.Group group : playback.tracks.getGroups()) {
            String type = types.getOrDefault(group.getType(), "#" + group.getType());
            for (int i = 0; i < group.length; i++) {
                index++;
                String selected = support.getOrDefault(group.getTrackSupport(i), unknown());
                track(localize("Доріжка", "Дорожка", "Track") + " " + index
                        + " · " + type, group.getTrackFormat(i));
                line(localize("  Вибрано", "  Выбрана", "  Selected"),
                        yesNo(group.isTrackSelected(i)));
                line(localize("  Підтримка Media3", "  Поддержка Media3", "  Media3 support"),
                        selected);
            }
        }
        line(localize("Кількість доріжок", "Количество дорожек", "Track count"), index);
    }

    private String counts(BufferCounts counts) {
        return counts == null ? unknown() : counts.rendered + " / " + counts.dropped + " / " + counts.skipped;
    }

    /**
     * Returns the value only when it exactly equals a MIME constant from MimeTypes, so other text
     * from a stream is never printed. A null value is not in the set and returns null.
     */
    static String knownMime(String value) {
        return SafeMedia.MIME.contains(value) ? value : null;
    }

    /**
     * Rejects null, empty and values over 128 characters, and normalizes "und" in any case to
     * lowercase. Anything else is parsed as a BCP 47 tag and reduced to its language subtag, which
     * is kept only if it is in the ISO set. For example, "en-US" → "en" and "eng" → "eng".
     */
    static String safeLanguage(String value) {
        if (value == null || value.isEmpty() || value.length() > 128) return null;
        if ("und".equalsIgnoreCase(value)) return "und";
        String language = Locale.forLanguageTag(value).getLanguage();
        return SafeMedia.LANGUAGES.contains(language) ? language : null;
    }

    /**
     * A null format gives a single placeholder line. Otherwise the sample MIME and language lines
     * are always printed, and every other field only when it holds a positive or set value; a
     * video-only width of -1, for example, is skipped for audio.
     */
    private void track(String label, Format format) {
        if (format == null) {
            line(label, unknown());
            return;
        }
        String sample = knownMime(format.sampleMimeType);
        line(label, sample == null ? unknown() : sample);
        String language = safeLanguage(format.language);
        line(localize("  Мова", "  Язык", "  Language"), language == null ? unknown() : language);
        String container = knownMime(format.containerMimeType);
        if (container != null) line(localize("  Контейнер", "  Контейнер", "  Container"), container);
        if (format.width > 0 && format.height > 0)
            line("  px", format.width + " × " + format.height);
        if (format.frameRate > 0f) line("  fps", format.frameRate);
        if (format.sampleRate > 0) line("  Hz", format.sampleRate);
        if (format.channelCount > 0) line(localize("  Канали", "  Каналы", "  Channels"), format.channelCount);
        if (format.averageBitrate > 0) line(localize("  Середній бітрейт", "  Средний битрейт", "  Average bitrate"),
                format.averageBitrate + " bit/s");
        if (format.peakBitrate > 0) line(localize("  Піковий бітрейт", "  Пиковый битрейт", "  Peak bitrate"),
                format.peakBitrate + " bit/s");
        // Each color field is checked against Format.NO_VALUE separately, so a partly filled
        // ColorInfo prints only the fields it has.
        if (format.colorInfo != null) {
            ColorInfo color = format.colorInfo;
            // The C constant map is rebuilt by reflection on each call; unmatched values print as
            // "#" plus the number.
            if (color.colorSpace != Format.NO_VALUE) line(localize("  Колірний простір", "  Цветовое пространство", "  Color space"),
                    constants(C.class, "COLOR_SPACE_").getOrDefault(color.colorSpace, "#" + color.colorSpace));
            if (color.colorTransfer != Format.NO_VALUE) line(localize("  Передавальна функція", "  Передаточная функция", "  Transfer function"),
                    constants(C.class, "COLOR_TRANSFER_").getOrDefault(color.colorTransfer, "#" + color.colorTransfer));
            if (color.colorRange != Format.NO_VALUE) line(localize("  Діапазон", "  Диапазон", "  Color range"),
                    constants(C.class, "COLOR_RANGE_").getOrDefault(color.colorRange, "#" + color.colorRange));
            if (color.lumaBitdepth > 0) line(localize("  Глибина яскравості", "  Глубина яркости", "  Luma bit depth"),
                    color.lumaBitdepth + " bit");
        }
    }

    /**
     * labels acts as an index table: the stored int picks one label, and negative or too-large
     * values give the placeholder. For example, seekIndex 2 → "30 s" and 7 → placeholder.
     */
    private String option(int value, String... labels) {
        return value >= 0 && value < labels.length ? labels[value] : unknown();
    }

    /**
     * The empty string is the stored default and means auto. Any other value goes through the same
     * language lookup as stream metadata.
     */
    private String preferred(String value) {
        if ("".equals(value)) return localize("Авто", "Авто", "Auto");
        String safe = safeLanguage(value);
        return safe == null ? unknown() : safe;
    }

    /**
     * Accepts two integers of 2 to 5 digits with no leading zero, joined by a lowercase x.
     * "1920x1080" passes, while "0x0", "9x9" and "720p" fail.
     */
    static boolean validResolution(String value) {
        return value != null && value.matches("[1-9][0-9]{1,4}x[1-9][0-9]{1,4}");
    }

    private void settings() {
        // All player settings below come from this one preferences file,
        // and each read supplies its own default.
        SharedPreferences preferences = context.getSharedPreferences("library", Context.MODE_PRIVATE);
        // Shows which localize branch is active, so an unsupported system language shows as "en".
        line(localize("Мова інтерфейсу", "Язык интерфейса", "Interface language"),
                localize("uk", "ru", "en"));
        line(localize("Перевіряти оновлення під час запуску",
                "Проверять обновления при запуске", "Check for updates on launch"),
                yesNo(PlayerUpdates.checksOnLaunch(preferences)));
        // A buffer size of zero or less is shown as Auto rather than as a number.
        int buffer = PlaybackPreferences.bufferMB(preferences);
        line(localize("Буфер медіа", "Медиабуфер", "Media buffer"),
                buffer > 0 ? buffer + " MB" : localize("Авто", "Авто", "Auto"));
        line(localize("Годинник під час перегляду", "Часы во время просмотра", "Clock during playback"),
                yesNo(preferences.getBoolean("video.wallClock", true)));
        // The stored index matches the eight labels below, from 0 for Auto to 7 for forced
        // passthrough. Any other value prints the placeholder.
        int output = preferences.getInt("audio.output", 0);
        line(localize("Аудіовихід", "Аудиовыход", "Audio output"), option(output,
                localize("Авто · passthrough за підтримки", "Авто · passthrough при поддержке", "Auto · passthrough when supported"),
                localize("Декодувати у PCM", "Декодировать в PCM", "Decode to PCM"),
                localize("Стерео · зведення у два канали", "Стерео · сведение в два канала", "Stereo · two-channel downmix"),
                "DTS core", "Dolby Digital", "Dolby Digital Plus", "DTS",
                localize("Примусовий passthrough", "Принудительный passthrough", "Force passthrough")));
        // The policy note is added only when the stored output equals AudioOutputPolicy.FORCE. It
        // comes before the remaining audio settings it refers to.
        if (output == AudioOutputPolicy.FORCE) line(localize("Політика звуку",
                "Политика звука", "Audio policy"), localize(
                "Заявлені можливості Android ігноруються; Dolby/DTS без перекодування; PCM DSP вимкнено; фактична швидкість 1×. Нижче — збережені налаштування.",
                "Заявленные возможности Android игнорируются; Dolby/DTS без перекодирования; PCM DSP отключён; фактическая скорость 1×. Ниже — сохранённые настройки.",
                "Advertised Android capabilities bypassed; Dolby/DTS unchanged; PCM DSP disabled; effective speed 1×. Saved settings follow."));
        line(localize("Бажана мова аудіо", "Предпочтительный язык аудио", "Preferred audio language"),
                preferred(preferences.getString("audio.language", "")));
        line(localize("Бажана мова субтитрів", "Предпочтительный язык субтитров", "Preferred subtitle language"),
                preferred(preferences.getString("subtitle.language", "")));
        line(localize("Швидкість", "Скорость", "Playback speed"),
                preferences.getFloat("audio.speed", 1f) + "×");
        line(localize("Підсилення PCM", "Усиление PCM", "PCM gain"),
                preferences.getInt("audio.gain", 0) + " dB");
        // Values 0 to 4 map to the five labels. The band guard below uses the same range, so band
        // levels are read only for a valid preset.
        int equalizer = preferences.getInt("audio.eq", 0);
        line("PCM EQ", option(equalizer,
                localize("Вимк.", "Выкл.", "Off"),
                localize("Діалоги", "Диалоги", "Dialogue"),
                localize("Бас", "Бас", "Bass"),
                localize("Високі частоти", "Высокие частоты", "Treble"),
                localize("Власні смуги", "Свои полосы", "Custom bands")));
        if (equalizer >= 0 && equalizer <= 4) {
            int[] levels = PlaybackAudio.equalizerLevels(preferences, equalizer);
            List<String> bands = new ArrayList<>();
            // Bands pair with PcmEqualizer.HZ by position, so HZ must have at least as many
            // entries as the levels array.
            for (int i = 0; i < levels.length; i++) bands.add(PcmEqualizer.HZ[i] + " Hz: " + levels[i] + " dB");
            line(localize("Смуги EQ", "Полосы EQ", "EQ bands"), String.join(", ", bands));
        }
        line(localize("Формат кадру", "Формат кадра", "Picture size"), option(preferences.getInt("aspect", 0),
                localize("Вмістити", "Вписать", "Fit"),
                localize("Заповнити", "Заполнить", "Crop to fill"),
                localize("Розтягнути", "Растянуть", "Stretch"),
                "16:9", "4:3"));
        line(localize("Крок перемотування", "Шаг перемотки", "Seek step"),
                option(preferences.getInt("seekIndex", 1), "5 s", "10 s", "30 s", "60 s"));
        line(localize("Повтор", "Повтор", "Repeat"), yesNo(preferences.getBoolean("repeat", false)));
        line(localize("Розмір субтитрів", "Размер субтитров", "Subtitle size"),
                option(preferences.getInt("subSize", 1), "17 sp", "23 sp", "30 sp", "38 sp"));
        line(localize("Колір субтитрів", "Цвет субтитров", "Subtitle color"),
                preferences.getBoolean("yellow", false) ? localize("Жовтий", "Жёлтый", "Yellow")
                        : localize("Білий", "Белый", "White"));
        line(localize("Фон субтитрів", "Фон субтитров", "Subtitle background"),
                preferences.getBoolean("captionBg", false) ? localize("Темне", "Тёмный", "Dark")
                        : localize("Прозоре", "Прозрачный", "Transparent"));
        line("AFR", option(preferences.getInt("display.afr", 0),
                localize("Вимк.", "Выкл.", "Off"),
                localize("Точна частота", "Точная частота", "Exact rate"),
                localize("Точна або кратна", "Точная или кратная", "Exact or multiple"),
                localize("Перемикання HDMI", "Переключение HDMI", "HDMI mode switching")));
        // Three keywords are recognized first. Otherwise the stored string is printed only if it
        // passes validResolution, and anything else shows as the placeholder.
        String resolution = preferences.getString("display.resolution", "system");
        String label = unknown();
        if ("system".equals(resolution)) label = localize("Системна", "Системное", "System");
        else if ("auto".equals(resolution)) label = localize("Авто", "Авто", "Auto");
        else if ("original".equals(resolution)) label = localize("Оригінальна", "Исходное", "Original");
        else if (validResolution(resolution)) label = resolution;
        line(localize("Роздільність виходу", "Выходное разрешение", "Output resolution"), label);
    }

    /**
     * An immutable copy of player state, taken in the constructor. It is package-visible so a
     * caller can capture it at one moment and hand it to collect later.
     */
    static final class Playback {
        final String dolbyRoute;
        final String videoDecoder;
        final String audioRoute;
        final Format video;
        final Format audio;
        final long duration;
        final long position;
        final long bufferedMs;
        final boolean live;
        final int state;
        final boolean playing;
        final boolean playWhenReady;
        final Tracks tracks;
        final BufferCounts videoCounts;
        final BufferCounts audioCounts;
        final int subtitleDelayMs;

        /**
         * The player must be non-null, which capture checks. main.display and main.audio are
         * dereferenced without checks, so both must be set. All fields are read here once and
         * never refreshed.
         */
        Playback(Main main) {
            ExoPlayer player = main.player;
            // The total buffered duration is in milliseconds and printed as the "Buffered" line.
            bufferedMs = player.getTotalBufferedDuration();
            dolbyRoute = main.display.dolby == null ? "" : main.display.dolby.status();
            // Empty when no Dolby component exists. A present component's activeDecoder is copied
            // as-is, and the report handles both null and empty.
            videoDecoder = main.display.dolby != null ? main.display.dolby.activeDecoder : "";
            audioRoute = main.audio.diagnosticRoute();
            video = player.getVideoFormat();
            audio = player.getAudioFormat();
            duration = player.getDuration();
            position = player.getCurrentPosition();
            live = player.isCurrentMediaItemLive();
            state = player.getPlaybackState();
            playing = player.isPlaying();
            playWhenReady = player.getPlayWhenReady();
            tracks = player.getCurrentTracks();
            // ExoPlayer returns no counters when no decoder of that type is enabled. snapshot
            // turns that into null, and the report prints the placeholder.
            videoCounts = BufferCounts.snapshot(player.getVideoDecoderCounters());
            audioCounts = BufferCounts.snapshot(player.getAudioDecoderCounters());
            subtitleDelayMs = main.audio.subtitleDelayMs();
        }
    }

    /**
     * Copies three counter values so later playback does not change numbers already captured.
     */
    private static final class BufferCounts {
        final int rendered;
        final int dropped;
        final int skipped;

        private BufferCounts(DecoderCounters counters) {
            rendered = counters.renderedOutputBufferCount;
            dropped = counters.droppedBufferCount;
            skipped = counters.skippedOutputBufferCount;
        }

        static BufferCounts snapshot(DecoderCounters counters) {
            if (counters == null) return null;
            // DecoderCounters.ensureUpdated makes values written on the playback thread visible
            // before they are copied.
            counters.ensureUpdated();
            return new BufferCounts(counters);
        }
    }

    /**
     * Both lookup sets are filled once, when the class is first used, and only read after that.
     */
    private static final class SafeMedia {
        static final Set<String> MIME = new HashSet<>();
        static final Set<String> LANGUAGES = new HashSet<>();

        static {
            // Keeps every public String constant of MimeTypes that contains a slash, so bare base
            // types without a slash are left out.
            for (Field field : MimeTypes.class.getFields()) {
                if (field.getType() != String.class) continue;
                try {
                    String value = (String) field.get(null);
                    if (value != null && value.contains("/")) MIME.add(value);
                } catch (IllegalAccessException ignored) {}
            }
            // Adds each two-letter ISO 639 code and its three-letter form. Codes without a
            // three-letter form throw MissingResourceException and keep only their two-letter
            // entry.
            for (String item : Locale.getISOLanguages()) {
                LANGUAGES.add(item);
                try { LANGUAGES.add(new Locale(item).getISO3Language()); }
                catch (MissingResourceException ignored) {}
            }
        }
    }
}
