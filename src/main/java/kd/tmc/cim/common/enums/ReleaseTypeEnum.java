/*
 * Release types, with only the agreed-release code, plus a predicate that returns false for null
 * or other codes.
 */
package kd.tmc.cim.common.enums;

/**
 * 解活类型
 */
public enum ReleaseTypeEnum {

    /** 约定解活 */
    AGREEON("agreeon");

    private final String value;

    ReleaseTypeEnum(String value) {
        this.value = value;
    }

    /** 存储编码 */
    public String getValue() {
        return value;
    }

    /** 是否约定解活 */
    public static boolean isAgreeon(String value) {
        return AGREEON.value.equals(value);
    }
}
