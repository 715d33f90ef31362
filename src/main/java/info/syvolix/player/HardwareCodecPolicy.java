/*
 * Classifies and filters decoder descriptions without calling Android. acceleration maps platform
 * flags and a codec name to one of four codes, and aliases groups MIME spellings that count as one
 * type. hardware narrows Entry records to unrestricted hardware decoders for a MIME type and
 * profile, one per codec name.
 */
package info.syvolix.player;

import androidx.annotation.Nullable;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

@SuppressWarnings("deprecation")
final class HardwareCodecPolicy {
    static final int UNKNOWN = 0;
    static final int HARDWARE = 1;
    static final int SOFTWARE = 2;
    /** The platform explicitly reports contradictory capabilities. */
    static final int CONFLICT = 3;

    static int acceleration(boolean queryApiAvailable, boolean hardware,
            boolean software, @Nullable String name) {
        // Without the query API the flags carry no meaning, so the rest is ignored.
        if (!queryApiAvailable) return UNKNOWN;
        String lower = name == null ? "" : name.toLowerCase(Locale.ROOT);
        // A codec flagged as hardware is a conflict if it is also flagged software or its
        // lowercased name ends in ".sw" or contains ".sw.".
        if (hardware && (software || lower.endsWith(".sw") || lower.contains(".sw.")))
            return CONFLICT;
        if (software) return SOFTWARE;
        return hardware ? HARDWARE : UNKNOWN;
    }

    static String[] aliases(@Nullable String mime) {
        String lower = mime == null ? "" : mime.toLowerCase(Locale.ROOT);
        if (Arrays.asList("video/vvc", "video/h266", "video/x-vvc", "video/x-h266").contains(lower))
            return new String[] {"video/vvc", "video/h266", "video/x-vvc", "video/x-h266"};
        if (Arrays.asList("video/avs3", "video/x-avs3").contains(lower))
            return new String[] {"video/avs3", "video/x-avs3"};
        // Any other MIME is returned alone, lowercased; null becomes the empty string.
        return new String[] {lower};
    }

    static List<Entry> hardware(List<Entry> entries, @Nullable String mime, int profile) {
        List<Entry> result = new ArrayList<>();
        Set<String> names = new HashSet<>();
        List<String> accepted = Arrays.asList(aliases(mime));
        for (Entry entry : entries) {
            if (entry.acceleration != HARDWARE || entry.restricted
                    || !accepted.contains(entry.mime.toLowerCase(Locale.ROOT)))
                continue;
            // Profile 0 accepts any codec; otherwise the codec must list the profile.
            boolean profileMatch = profile == 0;
            for (int known : entry.profiles) {
                profileMatch |= known == profile;
            }
            // names.add keeps only the first entry per codec name, so a codec listed under two
            // alias MIMEs appears once.
            if (profileMatch && names.add(entry.name)) result.add(entry);
        }
        return result;
    }

    static final class Entry {
        final String name;
        final String mime;
        final int acceleration;
        final boolean restricted;
        final int[] profiles;

        Entry(String name, String mime, int acceleration,
                boolean restricted, int... profiles) {
            this.name = name;
            this.mime = mime;
            this.acceleration = acceleration;
            this.restricted = restricted;
            // Cloned, so later changes to the caller's array do not alter the entry.
            this.profiles = profiles.clone();
        }
    }
}
