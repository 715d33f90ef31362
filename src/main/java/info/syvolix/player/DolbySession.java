/*
 * Detects at construction which Dolby Vision and HDR10+ profiles the display and the platform
 * decoders advertise, then combines those facts with stored preferences to decide how a stream is
 * played. choose() picks a route (PASS, TO_81 or BASE) from the source Format. output() derives
 * the Format the decoder receives for that route. start() records the source and route and decides
 * whether HDR10+ metadata is kept or stripped. The volatile playback fields are updated during
 * playback and read by status(), which builds multi-line text covering profile, route, NAL units
 * seen and display support.
 */
package info.syvolix.player;

import android.media.MediaCodecInfo;
import android.media.MediaCodecList;
import android.os.Build;
import android.util.Log;
import android.view.Display.HdrCapabilities;

import androidx.media3.common.C;
import androidx.media3.common.ColorInfo;
import androidx.media3.common.Format;
import androidx.media3.common.MimeTypes;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** Dolby Vision and HDR10+ capability detection, route choice and status text for one playback. */
final class DolbySession {
    /**
     * Preference keys are read once in the constructor. SETTING holds one of the route constants
     * below and defaults to PASS.
     */
    static final String SETTING = "video.dolby.p7";
    static final String P20_EXPERIMENTAL = "video.dolby.p20.experimental";
    /**
     * These are route constants, but ORIGINAL_AFTER_BLACK is only a stored preference value;
     * choose() never returns it.
     */
    static final int PASS = 0;
    static final int TO_81 = 1;
    static final int BASE = 2;
    static final int ORIGINAL_AFTER_BLACK = 3;

    static final Pattern CODEC = DolbyProfilePolicy.CODEC;

    final Main main;
    final boolean screen, screenPlus, experimental20;
    /**
     * hdrPreference comes from HybridHdr.read for the current URL, and preference is the stored
     * SETTING value.
     */
    final int hdrPreference, preference;
    /**
     * Holds the Dolby Vision decoder capabilities; supported() scans them and choose() checks
     * whether the list is empty.
     */
    final List<MediaCodecInfo.CodecCapabilities> decoders =
            new ArrayList<>();
    /**
     * Holds the HEVC, AV1 and VP9 decoders that advertise an HDR10+ profile; only supportsPlus()
     * consults it.
     */
    private final List<MediaCodecInfo.CodecCapabilities> plusDecoders =
            new ArrayList<>();
    /**
     * Indexed by Dolby Vision profile number. Only entries 1 to 10 are ever set, so profile 20
     * never reads as advertised here.
     */
    private final boolean[] advertised = new boolean[16];

    volatile Format source;
    /**
     * Per-playback state is volatile so that values written while decoding are visible to status()
     * on another thread. flags packs the NAL bits described in status(), and retry steers choose()
     * toward BASE (2) or PASS (3).
     */
    volatile int route, converted, retry, felFrames, flags;
    volatile boolean alternateBaseDecoder, recoveredPicture, felActive, keepPlus, stripPlus;
    volatile String failedBaseDecoder, felOutput = "SDR preview", activeDecoder;
    volatile long felPositionUs;

    DolbySession(Main main) {
        this.main = main;
        boolean vision = false, plus = false;
        // Any Dolby Vision or HDR10+ entry among the default display's HDR types sets screen or
        // screenPlus.
        for (int type : main.getWindowManager().getDefaultDisplay()
                .getHdrCapabilities().getSupportedHdrTypes()) {
            if (type == HdrCapabilities.HDR_TYPE_DOLBY_VISION) vision = true;
            if (type == HdrCapabilities.HDR_TYPE_HDR10_PLUS) plus = true;
        }
        screen = vision;
        screenPlus = plus;
        hdrPreference = HybridHdr.read(main.db, main.url);
        preference = main.db.getInt(SETTING, PASS);
        experimental20 = main.db.getBoolean(P20_EXPERIMENTAL, false);
        // A RuntimeException during enumeration is logged, and the lists and advertised keep
        // whatever was collected before it.
        try {
            for (MediaCodecInfo info : new MediaCodecList(MediaCodecList.REGULAR_CODECS)
                    .getCodecInfos()) {
                if (info.isEncoder()) continue;
                for (String type : info.getSupportedTypes()) {
                    // One codec can add both an HDR10+ base entry and a Dolby Vision entry, since
                    // each supported type is examined on its own.
                    if (MimeTypes.VIDEO_H265.equalsIgnoreCase(type)
                            || MimeTypes.VIDEO_AV1.equalsIgnoreCase(type)
                            || MimeTypes.VIDEO_VP9.equalsIgnoreCase(type)) {
                        MediaCodecInfo.CodecCapabilities base =
                                info.getCapabilitiesForType(type);
                        if (plusCapable(base)) plusDecoders.add(base);
                    }
                    if (!MimeTypes.VIDEO_DOLBY_VISION.equalsIgnoreCase(type)) continue;
                    MediaCodecInfo.CodecCapabilities dv =
                            info.getCapabilitiesForType(type);
                    decoders.add(dv);
                    for (MediaCodecInfo.CodecProfileLevel level : dv.profileLevels) {
                        for (int profile = 1; profile <= 10; profile++) {
                            // The loop treats profile n as the bit value 1 << n; for example,
                            // profile 8 matches 256.
                            if (level.profile == 1 << profile) advertised[profile] = true;
                        }
                    }
                }
            }
        } catch (RuntimeException e) { Log.w("TZDolby", "Codec enumeration", e); }
    }

    /** Whether the decoder advertises an HDR10+ profile for HEVC, AV1 or VP9. */
    static boolean plusCapable(MediaCodecInfo.CodecCapabilities capabilities) {
        // Matching goes by the capabilities' own MIME type, so an HEVC HDR10+ profile only counts
        // on an HEVC decoder. For VP9, either the profile 2 or profile 3 HDR10+ variant is
        // accepted.
        if (capabilities == null) return false;
        for (MediaCodecInfo.CodecProfileLevel level : capabilities.profileLevels) {
            if (((MimeTypes.VIDEO_H265.equals(capabilities.getMimeType())
                    && level.profile == MediaCodecInfo.CodecProfileLevel
                    .HEVCProfileMain10HDR10Plus)
                    || (MimeTypes.VIDEO_AV1.equals(capabilities.getMimeType())
                            && level.profile == MediaCodecInfo.CodecProfileLevel
                            .AV1ProfileMain10HDR10Plus)
                    || (MimeTypes.VIDEO_VP9.equals(capabilities.getMimeType())
                    && (level.profile == MediaCodecInfo.CodecProfileLevel
                    .VP9Profile2HDR10Plus
                    || level.profile == MediaCodecInfo.CodecProfileLevel
                    .VP9Profile3HDR10Plus))))
                    return true;
        }
        return false;
    }

    /** Whether an HDR10+ capable decoder for the stream's MIME type supports its size and frame rate. */
    boolean supportsPlus(Format format) {
        // The MIME type is that of the base layer: AV1 for profile 10, HEVC when inspectHevc
        // holds, otherwise the sample MIME type unchanged.
        String mime = profile(format) == 10 ? MimeTypes.VIDEO_AV1
                : inspectHevc(format) ? MimeTypes.VIDEO_H265 : format.sampleMimeType;
        for (MediaCodecInfo.CodecCapabilities capabilities : plusDecoders) {
            if (!mime.equals(capabilities.getMimeType())) continue;
            MediaCodecInfo.VideoCapabilities video = capabilities.getVideoCapabilities();
            if (video == null) continue;
            try {
                // Unknown dimensions count as supported by the first matching decoder that reports
                // video capabilities.
                if (format.width <= 0 || format.height <= 0) return true;
                // With a known frame rate, both size and rate must fit; otherwise only the size is
                // checked. An exception from the query skips that decoder.
                if (format.frameRate > 0
                        ? video.areSizeAndRateSupported(format.width, format.height, format.frameRate)
                        : video.isSizeSupported(format.width, format.height)) return true;
            } catch (RuntimeException ignored) { }
        }
        return false;
    }

    static int profile(Format f) {
        return f == null ? 0 : DolbyProfilePolicy.profile(f.codecs, f.sampleMimeType);
    }

    static int family(Format f) {
        return f == null ? 0 : DolbyProfilePolicy.family(f.codecs, f.sampleMimeType);
    }

    static boolean inspectHevc(Format f) {
        return DolbyProfilePolicy.inspectHevc(profile(f), family(f));
    }

    boolean supported(Format f, int p) {
        // Rejects profiles outside the array or not advertised by any Dolby Vision decoder before
        // checking individual decoders.
        if (p <= 0 || p >= advertised.length || !advertised[p]) return false;
        Matcher matcher = CODEC.matcher(f.codecs == null ? "" : f.codecs);
        // The second CODEC group is parsed as the declared level. With no codecs string or no
        // match the level is 0, which disables the level check.
        int declaredLevel = matcher.find() ? Integer.parseInt(matcher.group(2)) : 0;
        for (MediaCodecInfo.CodecCapabilities capabilities : decoders) {
            try {
                MediaCodecInfo.VideoCapabilities video =
                        capabilities.getVideoCapabilities();
                // Skips any decoder that cannot take the stream's size (and rate, when known).
                // Missing video capabilities or an unknown size bypass this filter.
                if (video != null && f.width > 0 && f.height > 0 && (f.frameRate > 0
                        ? !video.areSizeAndRateSupported(f.width, f.height, f.frameRate)
                        : !video.isSizeSupported(f.width, f.height))) continue;
                for (MediaCodecInfo.CodecProfileLevel level : capabilities.profileLevels) {
                    if (level.profile != 1 << p) continue;
                    // Levels are compared as bit values, so declared level 6 needs a reported
                    // level of at least 1 << 5 = 32. Declared levels above 13 also bypass the
                    // comparison.
                    if (declaredLevel <= 0 || declaredLevel > 13
                            || level.level >= 1 << declaredLevel - 1) return true;
                }
            } catch (RuntimeException ignored) { }
        }
        return false;
    }

    /** Chooses the route for the source: PASS, TO_81 or BASE. */
    int choose(Format f) {
        // DRM-protected streams always pass through, as do non-Dolby streams (profile 0) and HEVC
        // Dolby streams when DolbyNal is unavailable.
        if (f.drmInitData != null) return PASS;
        int profile = profile(f);
        if (profile == 0) return PASS;
        if (family(f) == DolbyProfilePolicy.HEVC && !DolbyNal.AVAILABLE) return PASS;
        boolean available = canDolby(f);
        // HybridHdr can force the base layer before any profile-specific rule runs.
        if (HybridHdr.preferBase(hdrPreference, hasCompatibleBase(f), available)) return BASE;
        if (profile == 7) {
            // For P7, order matters. BASE wins first: when preferred (unless hdrPreference is
            // DOLBY), on retry 2, or when the display lacks Dolby Vision. Retry 3 then forces
            // PASS. On the first attempt the original stream is kept if the preference asks for it
            // or a P7 decoder fits. Otherwise the stream converts to 8.1 when a P8 decoder fits,
            // else falls back to the base layer.
            if ((preference == BASE && hdrPreference != HybridHdr.DOLBY) || retry == 2 || !screen)
                return BASE;
            if (retry == 3) return PASS;
            if (preference == ORIGINAL_AFTER_BLACK && retry == 0 && !decoders.isEmpty()) return PASS;
            if (preference != TO_81 && retry == 0 && supported(f, 7)) return PASS;
            return supported(f, 8) ? TO_81 : BASE;
        }
        // Other profiles pass through when there is no usable base layer. They fall back to BASE
        // when the display or decoders lack the profile, or after retry 2.
        if (!hasCompatibleBase(f)) return PASS;
        if (!screen || profile >= advertised.length || !advertised[profile] || retry == 2)
            return BASE;
        return PASS;
    }

    /**
     * P7 counts as playable if decodable directly or after conversion to P8. P4, P5 and P8 rely
     * only on the advertised flag, with no size or level check. P20 depends on the experimental
     * trial.
     */
    boolean canDolby(Format f) {
        int p = profile(f);
        if (!screen || p <= 0) return false;
        if (p == 20) return native20Trial(f);
        if (p == 7) return supported(f, 7) || supported(f, 8);
        return p == 8 || p == 4 || p == 5 ? advertised[p] : supported(f, p);
    }

    /**
     * Prefers the compatibility ID from the Dolby Vision configuration record, then from the first
     * DolbyTsDescriptor in the metadata; -1 means none was found.
     */
    private static int compatibilityId(Format f) {
        DolbyVisionRecord record = DolbyVisionRecord.from(f);
        if (record != null) return record.compatibility;
        if (f.metadata != null) {
            for (int i = 0; i < f.metadata.length(); i++) {
                if (f.metadata.get(i) instanceof DolbyTsDescriptor) {
                    return ((DolbyTsDescriptor) f.metadata.get(i)).compatibility;
                }
            }
        }
        return -1;
    }

    static boolean hasCompatibleBase(Format f) {
        if (f == null) return false;
        // AV1 profile 10 has a usable base only when record.native10() holds and the compatibility
        // ID is 1. Apart from that, only HEVC streams can qualify.
        if (profile(f) == 10 && family(f) == DolbyProfilePolicy.AV1) {
            DolbyVisionRecord record = DolbyVisionRecord.from(f);
            return record != null && record.native10() && record.compatibility == 1;
        }
        if (family(f) != DolbyProfilePolicy.HEVC) return false;
        // A PQ, HLG or SDR transfer on the format counts as hdrTransfer for
        // DolbyProfilePolicy.compatibleBase.
        boolean hdrTransfer = f.colorInfo != null && (f.colorInfo.colorTransfer == C.COLOR_TRANSFER_ST2084
                || f.colorInfo.colorTransfer == C.COLOR_TRANSFER_HLG
                || f.colorInfo.colorTransfer == C.COLOR_TRANSFER_SDR);
        return DolbyProfilePolicy.compatibleBase(profile(f), compatibilityId(f), hdrTransfer);
    }

    boolean native20Trial(Format f) {
        DolbyVisionRecord record = DolbyVisionRecord.from(f);
        // Requires the stored experimental switch, a Dolby Vision display, no DRM, and a record
        // whose native20Trial() holds.
        return experimental20 && screen && f.drmInitData == null && record != null
                && record.native20Trial();
    }

    /** True only when the original base layer is compatible with HDR10 fallback output. */
    static boolean hdrBase(Format f) {
        // P7 always counts as an HDR base. P4 and P8 use compatibility ID 1 when an ID is known;
        // with none, they need a compatible base and a PQ transfer. Every other profile returns
        // false.
        int p = profile(f);
        if (p == 10) return hasCompatibleBase(f);
        if (p == 7) return true;
        if (p != 8 && p != 4) return false;
        int compatibility = compatibilityId(f);
        return compatibility >= 0 ? compatibility == 1
                : hasCompatibleBase(f) && f.colorInfo != null
                && f.colorInfo.colorTransfer == C.COLOR_TRANSFER_ST2084;
    }

    /** Output format for the given route: P8.1 Dolby Vision, the compatible base layer, or the original. */
    static Format output(Format original, int route) {
        if (route == TO_81) {
            if (!DolbyProfilePolicy.canConvert81(profile(original), family(original))) {
                throw new IllegalArgumentException("Only HEVC Dolby Vision P7 can be converted to P8.1");
            }
            // The level digits from the original codecs string are kept, and only the profile part
            // becomes 08.
            Matcher matcher = CODEC.matcher(original.codecs);
            if (!matcher.find()) throw new IllegalStateException("Missing Dolby Vision codec level");
            return original.buildUpon()
                    .setSampleMimeType(MimeTypes.VIDEO_DOLBY_VISION)
                    .setCodecs("dvhe.08." + matcher.group(2)).build();
        }
        // PASS and any other non-BASE route return the original Format object itself.
        if (route != BASE) return original;
        if (!hasCompatibleBase(original)) {
            throw new IllegalArgumentException("No implemented compatible base-layer conversion for Dolby Vision P"
                    + profile(original));
        }
        // The Dolby codecs string is dropped so the base layer is handled as plain AV1 (profile
        // 10) or HEVC.
        Format.Builder base = original.buildUpon()
                .setSampleMimeType(profile(original) == 10 ? MimeTypes.VIDEO_AV1
                        : MimeTypes.VIDEO_H265)
                .setCodecs(null);
        // An HDR base not already tagged PQ is relabeled as BT.2020, limited range and PQ, keeping
        // any other colour fields from the original.
        if (hdrBase(original) && (original.colorInfo == null
                || original.colorInfo.colorTransfer != C.COLOR_TRANSFER_ST2084)) {
            base.setColorInfo((original.colorInfo == null ? new ColorInfo.Builder()
                    : original.colorInfo.buildUpon())
                    .setColorSpace(C.COLOR_SPACE_BT2020)
                    .setColorRange(C.COLOR_RANGE_LIMITED)
                    .setColorTransfer(C.COLOR_TRANSFER_ST2084)
                    .build());
        }
        return base.build();
    }

    void start(Format input, int selectedRoute) {
        // Resets the conversion counter and NAL flags for the new playback.
        source = input; route = selectedRoute; converted = 0; flags = 0;
        // The stream counts as Dolby for HDR10+ purposes unless it is routed to its base layer.
        boolean sourceDolby = profile(input) > 0 && selectedRoute != BASE;
        boolean hevc = MimeTypes.VIDEO_H265.equals(input.sampleMimeType);
        // A missing or unset transfer is treated as PQ.
        boolean pq = input.colorInfo == null || input.colorInfo.colorTransfer == Format.NO_VALUE
                || input.colorInfo.colorTransfer == C.COLOR_TRANSFER_ST2084;
        // supportsPlus is only queried when the display accepts HDR10+.
        keepPlus = HybridHdr.allowPlus(hdrPreference, sourceDolby, screenPlus, screenPlus && supportsPlus(input));
        // When HDR10+ is not kept, it is stripped for streams with an HDR base and for PQ HEVC,
        // AV1 or VP9 streams.
        stripPlus = !keepPlus && (hdrBase(input)
                || ((hevc || MimeTypes.VIDEO_AV1.equals(input.sampleMimeType)
                || MimeTypes.VIDEO_VP9.equals(input.sampleMimeType)) && pq));
        if (profile(input) != 0) Log.i("TZDolby", "input=" + input.codecs + " route=" + selectedRoute
                + " displayDV=" + screen + " displayPlus=" + screenPlus
                + " stripHDR10Plus=" + stripPlus
                + " advertised=" + profileList()
                + (profile(input) == 20
                ? " P20NativeTrial=" + native20Trial(input)
                + " untouched=true verified=false" : ""));
    }

    String profileList() {
        List<String> values = new ArrayList<>();
        for (int i = 1; i <= 10; i++) if (advertised[i]) values.add("P" + i);
        // An empty list shows as a dash; otherwise the result reads like "P5, P8".
        return values.isEmpty() ? "—" : String.join(", ", values);
    }

    static String baseDescription(Format f) {
        // Only profile 8 gets a base-layer suffix, and the compatibility ID takes precedence over
        // the colour transfer. For example, ID 1 gives ".1 · BL HDR10".
        if (profile(f) != 8) return "";
        int compatibility = compatibilityId(f);
        if (compatibility >= 0) {
            if (compatibility == 1) return ".1 · BL HDR10";
            if (compatibility == 2) return ".2 · BL SDR";
            if (compatibility == 4) return ".4 · BL HLG";
            return " · BL compatibility ID " + compatibility;
        }
        if (f.colorInfo == null) return "";
        switch (f.colorInfo.colorTransfer) {
            case C.COLOR_TRANSFER_ST2084: return " · BL PQ";
            case C.COLOR_TRANSFER_HLG: return " · BL HLG";
            case C.COLOR_TRANSFER_SDR: return " · BL SDR";
            default: return "";
        }
    }

    String status() {
        // Before start() sets a source, profile() gives 0 for the null source.
        int p = profile(source);
        // flags: 1 BL, 2 EL, 4 RPU, 8 MEL, 0x10 FEL, 0x40 HDR10+, bits 8-15 RPU profile
        int flags = this.flags;
        // The HDR10+ line names OBU metadata for AV1 and SEI otherwise, and says whether the
        // metadata was removed.
        String plus = (flags & 0x40) == 0 ? ""
                : "\nHDR10+ " + (family(source) == DolbyProfilePolicy.AV1 ? "OBU" : "SEI") + "   "
                + (stripPlus ? main.l("удалены", "вилучено", "removed")
                : main.l("переданы декодеру", "передано декодеру", "sent to decoder"));
        // Streams with no Dolby profile and no RPU seen show only the HDR10+ line, which may be
        // empty.
        if (p == 0 && (flags & 4) == 0) return plus;
        // The mode is chosen in order: active FEL processing, P8.1 conversion, base-layer output
        // (HDR10+ only when kept and present), a non-Dolby stream carrying RPUs, the P20 trial,
        // then plain passthrough.
        String mode = felActive ? "FEL · BL + EL + RPU → " + felOutput
                + " · " + felFrames + " frames"
                : route == TO_81 ? "P7 → P8.1 · BL + RPU · EL " +
                main.l("отброшен", "відкинуто", "discarded")
                : route == BASE ? (hdrBase(source)
                ? (keepPlus && (flags & 0x40) != 0
                ? "HDR10+" : "HDR10") : main.l(
                "Базовый слой", "Базовий шар", "Base layer")) + " · BL"
                : p == 0 ? "HEVC"
                : p == 20 && native20Trial(source)
                ? main.l("Эксперимент P20 · исходный поток → DV-декодер",
                "Експеримент P20 · вихідний потік → DV-декодер",
                "P20 experiment · original stream → DV decoder")
                : main.l("Исходный поток", "Вихідний потік", "Original stream") + " → MediaCodec";
        // Bits 8 to 15 hold the profile found in the RPU, shown in place of the format profile
        // when that profile is 0.
        int rpuProfile = flags >>> 8 & 0xFF;
        // FEL takes precedence over MEL when both bits are set.
        String nal = ((flags & 1) != 0 ? " BL" : "")
                + ((flags & 2) != 0 ? " EL" : "")
                + ((flags & 4) != 0 ? " RPU" : "")
                + ((flags & 0x10) != 0 ? " (FEL)" : (flags & 8) != 0 ? " (MEL)" : "");
        String note = recoveredPicture ? "\n" + main.l("Изображение восстановлено в исходном P7",
                "Зображення відновлено у вихідному P7", "Picture recovered using original P7") : "";
        // These profiles get a note that no software conversion exists for them.
        if (p == 1 || p == 2 || p == 3 || p == 6 || p == 10 || p >= 11)
            note += "\n" + main.l("Для P" + p + " программное преобразование не реализовано.",
                    "Для P" + p + " програмне перетворення не реалізовано.",
                    "Software conversion for P" + p + " is not implemented.");
        if (p == 20) {
            DolbyVisionRecord r = DolbyVisionRecord.from(source);
            note += "\n" + (r == null ? "" : "config " + r.major + "." + r.minor
                    + " · CCID " + r.compatibility + " · ")
                    + main.l("Цвета и вывод P20 не подтверждены. HDR10-подмена отключена.",
                    "Кольори та виведення P20 не підтверджено. HDR10-підміна вимкнена.",
                    "P20 colors and output unverified. No HDR10 relabeling.");
        }
        // The note applies only when an enhancement layer was seen on the PASS route without FEL
        // processing.
        if ((flags & 2) != 0 && route == PASS && !felActive) note +=
                "\n" + main.l("EL передан декодеру; применение к изображению не проверено.",
                "EL передано декодеру; застосування до зображення не перевірено.",
                "EL sent to decoder; picture composition is unverified.");
        // On one device model, the P4 note replaces every note built so far.
        if (p == 4 && "RT-G2 Next".equalsIgnoreCase(Build.MODEL)) note =
                "\n" + main.l("P4 · на RT-G2 Next наблюдался выход HDMI SDR. Применение EL не подтверждено.",
                "P4 · на RT-G2 Next спостерігався вихід HDMI SDR. Застосування EL не підтверджено.",
                "P4 · HDMI SDR was observed on RT-G2 Next. EL composition is unverified.");
        // converted counts RPUs rewritten to 8.1 and appears only when positive.
        return "\nDolby Vision   P" + (p == 0 ? rpuProfile : p) + baseDescription(source)
                + " · " + mode + (nal.isEmpty() ? "" : "\nNAL ·" + nal)
                + (converted > 0 ? " · RPU → 8.1 ×" + converted : "")
                + "\nMediaCodec   " + profileList()
                + "    HDMI DV   " + (screen ? "+" : "−")
                + "    HDMI HDR10+   " + (screenPlus ? "+" : "−") + plus + note;
    }
}
