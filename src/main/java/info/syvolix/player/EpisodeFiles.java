/*
 * Orders file names in natural order and filters names down to video files by extension. compare
 * walks both strings together and treats each pair of digit runs as one number. video excludes
 * names in which sample or trailer stands as a separate word.
 */
package info.syvolix.player;

import java.util.Locale;

final class EpisodeFiles {
    // Natural order: digit runs compare by numeric value, other characters case-insensitively.
    static int compare(String left, String right) {
        int leftIndex = 0, rightIndex = 0;
        while (leftIndex < left.length() && rightIndex < right.length()) {
            char leftCharacter = left.charAt(leftIndex);
            char rightCharacter = right.charAt(rightIndex);
            if (Character.isDigit(leftCharacter) && Character.isDigit(rightCharacter)) {
                int end = leftIndex;
                while (end < left.length() && Character.isDigit(left.charAt(end))) end++;
                int rightEnd = rightIndex;
                while (rightEnd < right.length() && Character.isDigit(right.charAt(rightEnd))) rightEnd++;
                // Leading zeros are removed, but one zero is kept for an all-zero run. A longer
                // digit string is then the larger number, which avoids parsing overflow; for
                // example, "ep9" sorts before "ep10", and "007" ties with "7".
                String leftNumber = left.substring(leftIndex, end).replaceFirst("^0+(?!$)", "");
                String rightNumber = right.substring(rightIndex, rightEnd).replaceFirst("^0+(?!$)", "");
                int numeric = Integer.compare(leftNumber.length(), rightNumber.length());
                if (numeric == 0) numeric = leftNumber.compareTo(rightNumber);
                if (numeric != 0) return numeric;
                leftIndex = end;
                rightIndex = rightEnd;
                continue;
            }
            int character = Character.compare(Character.toLowerCase(leftCharacter), Character.toLowerCase(rightCharacter));
            if (character != 0) return character;
            leftIndex++;
            rightIndex++;
        }
        // The name with less left to compare sorts first. A full tie falls back to a
        // case-insensitive compare of the whole strings, so "a01" still sorts before "a1".
        int length = Integer.compare(left.length() - leftIndex, right.length() - rightIndex);
        return length == 0 ? left.compareToIgnoreCase(right) : length;
    }

    static boolean video(String name) {
        String normalized = name.replace('\\', '/').toLowerCase(Locale.ROOT);
        // Separators include the string start, slash, space, dot, underscore and hyphen;
        // "show.sample.mkv" is rejected but "samples.mkv" is kept.
        return normalized.matches(".*\\.(mkv|mp4|m4v|avi|mov|ts|m2ts|mts|webm|mpg|mpeg|wmv|vob)$")
                && !normalized.matches(".*(?:^|[/ ._-])(sample|trailer)(?:[/ ._-].*)?");
    }
}
