/*
 * Business entity identifiers for subscription, redemption, revenue and release bills, where each
 * constant's stored value is exactly its own name.
 */
package kd.tmc.cim.common.enums;

/**
 * 理财/存款业务实体，编码即实体标识
 */
public enum CimEntityEnum {

    /** 理财申购单 */
    cim_finsubscribe("cim_finsubscribe"),
    /** 理财赎回单 */
    cim_redeem("cim_redeem"),
    /** 理财收益单 */
    cim_revenue("cim_revenue"),
    /** 存款解活单 */
    cim_release("cim_release");

    private final String value;

    CimEntityEnum(String value) {
        this.value = value;
    }

    /** 存储编码 */
    public String getValue() {
        return value;
    }
}
