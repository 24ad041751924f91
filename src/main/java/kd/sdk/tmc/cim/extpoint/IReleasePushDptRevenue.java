package kd.sdk.tmc.cim.extpoint;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 扩展点：解活单下推存款收益单时，二开补充的字段值
 */
public interface IReleasePushDptRevenue {

    /**
     * 取解活单要带到收益单的二开字段
     *
     * @param releaseBill 解活单
     * @return 字段名 → 字段值；无则返回 null 或空
     */
    Map<String, Object> getReleaseBillSecondFields(DynamicObject releaseBill);
}
