package text;

public final class RegionMatching {
    /** Whether [length] characters of [text] from [thisOffset] match [other] from [otherOffset]. */
    public static boolean regionMatches(int thisOffset, int otherOffset, int length, String text, String other, boolean ignoreCase) {
        return text.regionMatches(ignoreCase, thisOffset, other, otherOffset, length);
    }
}
