/*
 * Keeps an ordered list of unique, non-empty URL strings for a playlist, moves entries by an
 * offset, finds the entry just before or after a given one, and checks that a loop range fits a
 * media duration.
 */
package info.syvolix.player;

import java.util.ArrayList;
import java.util.List;

final class PlaylistOrder {
    private final List<String> urls = new ArrayList<>();

    PlaylistOrder(List<String> initial) { for (String url : initial) add(url); }

    /**
     * Returns a copy, so callers cannot change the stored order.
     */
    List<String> items() { return new ArrayList<>(urls); }

    boolean add(String url) {
        if (url == null || url.isEmpty() || urls.contains(url)) return false;
        urls.add(url); return true;
    }

    boolean move(String url, int step) {
        int index = urls.indexOf(url), target = index + step;
        if (index < 0 || target < 0 || target >= urls.size() || index == target) return false;
        // E.g. [a, b, c] with move(a, 2): removing a gives [b, c], then inserting at index 2 gives
        // [b, c, a].
        urls.add(target, urls.remove(index));
        return true;
    }

    void remove(String url) { urls.remove(url); }

    String next(String current) { return neighbour(current, 1); }

    String neighbour(String current, int step) {
        // Only single steps are allowed; an unknown current entry or a step past either end also
        // gives null.
        if (step != -1 && step != 1) return null;
        int index = urls.indexOf(current), target = index + step;
        return index < 0 || target < 0 || target >= urls.size() ? null : urls.get(target);
    }

    static boolean validLoop(long start, long end, long duration) {
        // A duration of 0 or less is treated as unknown, so only the start and end are checked.
        return start >= 0 && end > start && (duration <= 0 || end <= duration);
    }
}
