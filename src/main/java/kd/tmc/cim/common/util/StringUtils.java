/*
 * Null-tolerant string equality, in a class with a private constructor that holds only a static
 * method.
 */
package kd.tmc.cim.common.util;

/**
 * 字符串工具
 */
public class StringUtils {

    private StringUtils() {
    }

    /**
     * 两个字符串是否相等（都为 null 时相等）
     */
    public static boolean equals(String str1, String str2) {
        return str1 == null ? str2 == null : str1.equals(str2);
    }
}
