/*
 * Confirms notice draws on deposit release bills. Each release is marked with the TS bank status
 * and the current submit time, and DepositHelper.setSrcDepositBillValues applies its values to the
 * source cim_deposit, which is loaded in bulk and matched by the finbillno id. The releases are
 * then saved, and the updated deposits are saved only if any were found.
 */
package kd.tmc.cim.bussiness.opservice.deposit;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DataEntityBase;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDException;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.tmc.cim.common.enums.BebankStatusEnum;
import kd.tmc.cim.common.helper.DepositHelper;
import kd.tmc.fbp.business.opservice.AbstractTmcBizOppService;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.util.EmptyUtil;

/**
 * @Description 定期存款通知单取款确认服务
 */
public class NoticeDrawConfirmService extends AbstractTmcBizOppService{

    /**
     * Loads the fields that are set on the release or passed to DepositHelper.
     */
    @Override
    public List<String> getSelector() {
        List<String> selector = super.getSelector();
        selector.add("bebankstatus");
        selector.add("submittime");
        selector.add("finbillno");
        selector.add("redeemdate");
        selector.add("amount");
        selector.add("isrevenue");
        selector.add("realrevenue");
        return selector;
    }

    public void process(DynamicObject[] dataEntities) throws KDException {
        List<DynamicObject> depositList = new ArrayList<>(dataEntities.length);
        // Collects the primary keys of the finbillno references so all deposits load in a single
        // call.
        Object[] depositArr = Arrays.stream(dataEntities).map(r -> r.getDynamicObject("finbillno")).map(DataEntityBase::getPkValue).toArray();
        DynamicObject[] depositBills = TmcDataServiceHelper.load(depositArr, MetadataServiceHelper.getDataEntityType("cim_deposit"));
        Map<Long, DynamicObject> depositMap = Arrays.stream(depositBills).collect(Collectors.toMap(r -> r.getLong("id"), r -> r));
        for (DynamicObject release : dataEntities) {
            release.set("bebankstatus", BebankStatusEnum.TS.getValue());
            release.set("submittime", new Date());
            Long depositId = release.getLong("finbillno.id");
            DynamicObject deposit = depositMap.get(depositId);
            // A release whose deposit was not loaded still gets its status and submit time saved,
            // but no deposit is updated for it.
            if (EmptyUtil.isNoEmpty(deposit)) {
                DepositHelper.setSrcDepositBillValues(deposit, release);
                depositList.add(deposit);
            }
        }
        // The releases are saved explicitly here, because process is where their status and submit
        // time are changed.
        SaveServiceHelper.save(dataEntities);
        if(EmptyUtil.isNoEmpty(depositList)) {
            SaveServiceHelper.save(depositList.toArray(new DynamicObject[]{}));
        }
    }


}
