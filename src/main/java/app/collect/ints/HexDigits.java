/*
 * Builds, once at class load, a 128-entry table indexed by ASCII code that gives each digit or
 * letter its value for radixes up to 36.
 */
package app.collect.ints;

import java.util.Arrays;

public abstract class HexDigits {
    // ASCII 表：'0'-'9' 对应 0-9，'A'-'Z' 与 'a'-'z' 对应 10-35，其余为 -1
    public static final byte[] HEX_VALUES;

    static {
        byte[] barr = new byte[128];
        Arrays.fill(barr, (byte) -1);
        int i = 0;
        while (i < 10) {
            barr[i + 48] = (byte) i;
            i++;
        }
        int i2 = 0;
        while (i2 < 26) {
            byte b = (byte) (i2 + 10);
            // 65 and 97 are the ASCII codes of 'A' and 'a', so both cases share one value; 'F' and
            // 'f' both map to 15.
            barr[i2 + 65] = b;
            barr[i2 + 97] = b;
            i2++;
        }
        HEX_VALUES = barr;
    }
}
