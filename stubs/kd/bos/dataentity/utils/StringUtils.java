// Stand-in for the host platform's string utilities (plain replacement, not the real API).
package kd.bos.dataentity.utils;

import java.util.Objects;

/**
 * String helpers.
 */
public class StringUtils {

    public static boolean equals(String a, String b) {
        return Objects.equals(a, b);
    }
}
