package gnss.sdk.core.util;

/**
 * The hex digits, indexed by a nibble.
 */
public class HexDigits {
    public static final char[] digits = "0123456789ABCDEF".toCharArray();
}
