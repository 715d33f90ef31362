/*
 * Parses Dolby Vision codec strings into a profile number and codec family, and answers which
 * profile, family and compatibility-ID combinations allow conversion, count as a compatible base,
 * or get HEVC inspection.
 */
package info.syvolix.player;

import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** Dolby Vision codec string and compatibility checks. */
final class DolbyProfilePolicy {
static final int UNKNOWN = 0, HEVC = 1, AVC = 2, AV1 = 3;

/**
 * Matches a case-insensitive prefix not preceded by a letter or digit, then two-digit profile and
 * level fields not followed by another digit, for example "dvhe.08.06" gives profile 8.
 */
static final Pattern CODEC = Pattern.compile(
    "(?i)(?<![a-z0-9])(?:dvhe|dvh1|hev1|dvav|dva1|dav1|avc3)"
            + "\\.(\\d{2})\\.(\\d{2})(?!\\d)");

static int profile(String codecs, String requestedSampleMime) {
    Matcher matcher = CODEC.matcher(codecs == null ? "" : codecs);
    if (!matcher.find()) return UNKNOWN;
    String codec = matcher.group().toLowerCase(Locale.ROOT);
    // hev1/avc3 codec strings count only when the sample MIME type is Dolby Vision.
    if ((codec.startsWith("hev1") || codec.startsWith("avc3"))
            && !"video/dolby-vision".equals(requestedSampleMime)) return UNKNOWN;
    return Integer.parseInt(matcher.group(1));
}

static int family(String codecs, String requestedSampleMime) {
    // Profile 0 or no match falls back to the sample MIME type alone.
    if (profile(codecs, requestedSampleMime) > 0) {
        Matcher matcher = CODEC.matcher(codecs);
        if (matcher.find()) {
            String codec = matcher.group().toLowerCase(Locale.ROOT);
            if (codec.startsWith("dav1")) return AV1;
            if (codec.startsWith("dvav") || codec.startsWith("dva1")
                    || codec.startsWith("avc3")) return AVC;
            return HEVC;
        }
    }
    return "video/hevc".equals(requestedSampleMime) ? HEVC
            : "video/avc".equals(requestedSampleMime) ? AVC
            : "video/av01".equals(requestedSampleMime) ? AV1 : UNKNOWN;
}

static boolean canConvert81(int profile, int family) {
    return profile == 7 && family == HEVC;
}

static boolean compatibleBase(int profile, int ccid, boolean crossCompatible) {
    // Profile 7 accepts an unknown ID (negative) or ID 6 or 1; profiles 4 and 8 need ID 1, 2 or 4,
    // and with an unknown ID only profile 8 with crossCompatible passes.
    if (profile == 7) return ccid < 0 || ccid == 6 || ccid == 1;
    if (profile == 4 || profile == 8) return ccid >= 0 ? ccid == 1 || ccid == 2 || ccid == 4
            : profile == 8 && crossCompatible;
    return false;
}

static boolean inspectHevc(int profile, int family) {
    return family == HEVC && (profile == 0 || profile == 4 || profile == 5
            || profile == 7 || profile == 8);
}
}
