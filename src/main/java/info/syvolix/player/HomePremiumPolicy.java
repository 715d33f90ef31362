/*
 * Holds the identifiers of the companion package and its entitlement provider, plus pure checks
 * that decide whether a package's identity and a provider reply qualify.
 */
package info.syvolix.player;

import java.util.Collection;
import java.util.List;

final class HomePremiumPolicy {
    static final String PACKAGE = "info.syvolix.home";
    static final String AUTHORITY = PACKAGE + ".entitlements";
    static final String METHOD = "player_premium_v1";
    static final String CERT =
            "A4B666B45CF1A747297B0E9F9D51772F040FD0B7180FABCE60CACF9115875C8E";

    /**
     * Needs protocol Integer 1, confirmed exactly Boolean.TRUE, and a List; any non-String entry
     * rejects the whole list, so ["x","player.hdmv"] gives true, ["player.hdmv",5] gives false,
     * and an empty list gives false.
     */
    static boolean granted(Object protocol, Object confirmed, Object capabilities) {
        if (protocol instanceof Integer protocolValue
                && protocolValue == 1
                && Boolean.TRUE.equals(confirmed)
                && capabilities instanceof List<?> values) {
            boolean hdmv = false;
            for (Object value : values) {
                if (!(value instanceof String text)) return false;
                if ("player.hdmv".equals(text)) hdmv = true;
            }
            return hdmv;
        }
        return false;
    }

    /**
     * Requires exactly one certificate; the match ignores case, so the lowercase hex produced by
     * read still matches.
     */
    static boolean trustedHome(String packageName, long versionCode, Collection<String> certs) {
        return PACKAGE.equals(packageName)
                && versionCode >= 451L
                && certs != null
                && certs.size() == 1
                && CERT.equalsIgnoreCase(certs.iterator().next());
    }
}
