package text;

public final class Strings {
    /** The text without leading and trailing white space. */
    public static CharSequence trim(CharSequence text) {
        return text.toString().strip();
    }
}
