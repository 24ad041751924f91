/*
 * Business states shared by wealth-management holdings and deposits, covering subscribing,
 * subscribed, partly redeemed, ended, redeemed without revenue, and pledged. Each constant stores
 * its own name as its code. The static predicates test a stored code against one state, so callers
 * can check a raw field value without looking up the enum.
 */
package kd.tmc.cim.common.enums;

/**
 * 理财/存款业务状态
 */
public enum FinServiceStatusEnum {

    /** 申购中 */
    subscribe_ing("subscribe_ing"),
    /** 已申购（已存款） */
    subscribe_done("subscribe_done"),
    /** 部分赎回（已部分解活） */
    subscribe_part("subscribe_part"),
    /** 已结束（已全部赎回/解活） */
    subscribe_end("subscribe_end"),
    /** 已赎回（解活）未收益 */
    subscribe_norevenue("subscribe_norevenue"),
    /** 质押中 */
    pledge_ing("pledge_ing");

    private final String value;

    FinServiceStatusEnum(String value) {
        this.value = value;
    }

    /** 存储编码 */
    public String getValue() {
        return value;
    }

    /** 是否已申购（已存款） */
    public static boolean isSubscribeDone(String value) {
        // Each is* predicate calls equals on the constant's code, so a null argument yields false
        // rather than an exception.
        return subscribe_done.value.equals(value);
    }

    /** 是否部分赎回（已部分解活） */
    public static boolean isSubscribePart(String value) {
        return subscribe_part.value.equals(value);
    }

    /** 是否已赎回（解活）未收益 */
    public static boolean isSubscribeNorevenue(String value) {
        return subscribe_norevenue.value.equals(value);
    }

    /** 是否质押中 */
    public static boolean isPledgeIng(String value) {
        return pledge_ing.value.equals(value);
    }
}
