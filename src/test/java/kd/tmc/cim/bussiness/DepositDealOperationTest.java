/*
 * Exercises the deposit bill's save, submit, unsubmit, audit, unaudit, autorevenue, push2revenue
 * and redeposit operations against the HostStore behind OperationTestSupport. Each test seeds
 * bills with data(), which wraps fixed base data around entity arrays that deps() builds from a
 * default deposit plus per-id overrides. It then calls run() and checks success ids, expected
 * error fragments, stored fields through has(), and the operations, links and messages HostStore
 * recorded. PushConversion and RefuseLocked are bound into the host only for the autorevenue
 * rollback test.
 */
package kd.tmc.cim.bussiness;

import static org.junit.jupiter.api.Assertions.*;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.util.*;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.operate.IOperationResult;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.host.HostStore;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.tmc.cim.OperationTestSupport;
import kd.tmc.fbp.business.opservice.AbstractTmcBizOppService;
import kd.tmc.fbp.business.validate.AbstractTmcBizOppValidator;
import kd.tmc.fbp.common.mq.TmcMQParam;
import kd.tmc.fbp.common.util.DateUtils;

/** Jobs 1–8: the deposit (cim_deposit) operations. */
class DepositDealOperationTest extends OperationTestSupport {

    /**
     * ISO yyyy-MM-dd text of the local date, fixed when the class loads; DUE and the autorevenue
     * asserts are both built from this one string, so seeded plan rows and the expected bizdate
     * agree.
     */
    private static final String TODAY = LocalDate.now().toString();
    /** Started a month ago, with a revenue plan row today. */
    private static final String DUE = "'intdate':'" + LocalDate.now().minusDays(30) + "','revenue_entry':[{'revenuedate':'" + TODAY + "'}]";
    private static final String DEP = "cim_deposit";
    private static final String REV = "cim_dptrevenue";

    /** Loads the base bills, the entity arrays and links ("['src',id,'target',id],..."). */
    private static void data(String links, String... parts) {
        // Every test shares this base: variety 11 is fixed and 12 is notice, finance org 21 is not
        // a settlement centre and 22 is one whose org id is 31. Each part must be a whole
        // "'entity':[...]" pair, because parts are joined with commas straight into the bills
        // object; an empty links string yields an empty links array.
        given("{'links':[" + links + "],'bills':{'bd_investvarieties':[{'id':11,'investtype':'fixed'},{'id':12,'investtype':'notice'}],"
                + "'bd_finorginfo':[{'id':21,'issettlecenter':false},{'id':22,'issettlecenter':true,'org':{'id':31}}],"
                + String.join(",", parts) + "}}");
    }

    /** Audited offline fixed deposits DEP-id, given as id, extra fields (later keys win), ... */
    private static String deps(Object... idExtra) {
        List<String> bills = new ArrayList<>();
        // Arguments come in id, extra pairs, so the index steps by two; an odd count throws
        // ArrayIndexOutOfBoundsException on the missing extra.
        for (int i = 0; i < idExtra.length; i += 2) {
            // Defaults are status C, bizstatus subscribe_done, variety 11, org 21, offline, amount
            // 1000 at 2.0% on a 360 basis, term 1y, from 2026-01-01 to 2027-01-01. The extra text
            // is appended last, so for example "'billstatus':'A'" turns the bill into a saved one.
            bills.add("{'id':" + idExtra[i] + ",'billno':'DEP-" + idExtra[i] + "','billstatus':'C','bizstatus':'subscribe_done',"
                    + "'investvarieties':{'id':11},'finorginfo':{'id':21},'tradechannel':'offline','amount':1000,'interesttype':'fixed',"
                    + "'interestrate':2.0,'basis':'360','term':'1y','intdate':'2026-01-01','expiredate':'2027-01-01'," + idExtra[i + 1] + "}");
        }
        return "'cim_deposit':[" + String.join(",", bills) + "]";
    }

    /** Asserts stored fields, "name=value": amounts without trailing zeros, dates yyyy-MM-dd, unset "null". */
    private static void has(String entity, long id, String... fields) {
        DynamicObject bill = bill(entity, id);
        for (String field : fields) {
            // Limit 2 keeps any further '=' inside the expected value.
            String[] pair = field.split("=", 2);
            Object value = bill.get(pair[0]);
            // Normalises the stored value so expectations stay short: a BigDecimal 800.00 compares
            // as "800", a Date as "2026-01-08", and null, through String.valueOf, as "null".
            String text = value instanceof BigDecimal ? ((BigDecimal) value).stripTrailingZeros().toPlainString()
                    : value instanceof Date ? DateUtils.formatString((Date) value, "yyyy-MM-dd") : String.valueOf(value);
            assertEquals(pair[1], text, entity + " " + id + " " + pair[0]);
        }
    }

    private static List<HostStore.Operation> ops(String op, String entity) {
        // Keeps operations that match both name and entity, in the order HostStore.operations()
        // lists them, so get(0) is the first match.
        return HostStore.operations().stream().filter(o -> o.operation().equals(op) && o.entity().equals(entity))
                .collect(Collectors.toList());
    }

    private static List<Object> ids(String entity) {
        // Primary keys of every bill still stored for the entity; used to check what survives
        // deletes.
        return HostStore.all(entity).stream().map(DynamicObject::getPkValue).collect(Collectors.toList());
    }

    @Test
    void saveDerivesDepositFieldsAndRelinksApply() {
        data("['cim_deposit_apply',52,'cim_deposit',101]",
                "'cim_deposit_apply':[{'id':51,'applystatus':'unhandle'},{'id':52,'applystatus':'handing'}]",
                deps(101, "'billstatus':'A','apply':{'id':51},'finorginfo':{'id':22},'deadline':'3m','accepttransfer':true,'demandrate':0.3,"
                                + "'prenoticeday':'7','redeemamount':200,'interestrate':3.6,'expiredate':'2026-07-01'",
                        102, "'billstatus':'A','investvarieties':{'id':12},'prenoticeday':'7'"));
        // 101 points at apply 51, but the only stored link comes from apply 52, so save must move
        // the link and swap the statuses of the two applies.
        OperationResult result = run("save", DEP, new long[]{101, 102});
        assertTrue(result.isSuccess(), errors(result));
        // plan: 800 × 3.6% × 181 / 360
        has(DEP, 101, "deadline=null", "prenoticeday=null", "demandrate=0", "scorg.id=31", "surplusamount=800");
        // Trace: 2026-01-01 to 2026-07-01 is 31+28+31+30+31+30 = 181 days; 800 × 0.036 = 28.8, ×
        // 181 = 5212.8, ÷ 360 = 14.48.
        assertEquals("14.48", bill(DEP, 101).getDynamicObjectCollection("revenue_entry").get(0).getString("revenuecalamount"));
        // 102 uses notice variety 12, so its expiry date is cleared and canredepositdate is
        // intdate 2026-01-01 plus prenoticeday 7.
        has(DEP, 102, "expiredate=null", "canredepositdate=2026-01-08");
        has("cim_deposit_apply", 51, "applystatus=handing");
        has("cim_deposit_apply", 52, "applystatus=unhandle");
        // Link 52→101 is gone and exactly one link, 51→101, remains.
        assertEquals(List.of(new HostStore.Link("cim_deposit_apply", 51, DEP, 101)), HostStore.links());
    }

    @Test
    void saveUnlinksOnlyHandAddedDepositsFromTheirApply() {
        data("['cim_deposit_apply',52,'cim_deposit',101],['cim_deposit_apply',53,'cim_deposit',103]",
                "'cim_deposit_apply':[{'id':52,'applystatus':'handing'},{'id':53,'applystatus':'handing'}]",
                deps(101, "'billstatus':'A'", 103, "'billstatus':'A','sourcebillid':53"));
        // 101 has no sourcebillid and loses its link from apply 52, which returns to unhandle; 103
        // names apply 53 as sourcebillid, so that link and the apply's handing status stay.
        OperationResult result = run("save", DEP, new long[]{101, 103});
        assertTrue(result.isSuccess(), errors(result));
        assertEquals(List.of(new HostStore.Link("cim_deposit_apply", 53, DEP, 103)), HostStore.links());
        has("cim_deposit_apply", 52, "applystatus=unhandle");
        has("cim_deposit_apply", 53, "applystatus=handing");
    }

    @Test
    void submitCarriesOverSourceRevenueOfRedeposit() {
        // Shared redeposit fields, with srcdepositno last so each call appends its source billno.
        // Each redeposit starts on 2027-01-01, the day both sources expire, and carries a previous
        // interest of 5.
        String redeposit = "'billstatus':'A','isredepositgenerate':true,'srcexpireredeposit':'1','srcinterest':5,"
                + "'intdate':'2027-01-01','expiredate':'2028-01-01','srcdepositno':";
        data("", deps(100, "'lastrevenuedate':'2026-06-30'", 103, "'lastrevenuedate':'2026-12-31'",
                102, redeposit + "'DEP-100'", 104, redeposit + "'DEP-103'"));
        OperationResult result = run("submit", DEP, new long[]{102, 104});
        assertTrue(result.isSuccess(), errors(result));
        has(DEP, 102, "billstatus=B");
        // DEP-103 has accrued up to its expiry, so only DEP-100 is carried over
        HostStore.Operation push = ops("push2revenue", DEP).get(0);
        // The push targets source deposit 100, not the redeposit being submitted.
        assertEquals(List.of(100L), push.ids());
        assertEquals("fromRedeposit", push.variables().get("const_operate_var"));
        // The pushed parameters must hold the redeposit's intdate 2027-01-01 and srcinterest 5 as
        // actpreinstamt "5"; the regex also needs the date to appear before actpreinstamt in the
        // JSON text.
        assertTrue(push.variables().get("const_operate_params").matches(".*2027-01-01.*\"actpreinstamt\":\"5\".*"));
    }

    @Test
    void submitValidatorsRejectBadInput() {
        data("", "'cim_release':[{'id':301,'billstatus':'B','finbillno':{'id':116}}]",
                "'cim_deposit_apply':[{'id':53,'applytype':'deposit','amount':1000}]",
                deps(101, "'billstatus':'A'", 111, "'intdate':null", 112, "'term':null,'expiredate':null,'interestrate':0",
                        113, "'expiredate':'2025-12-31','interesttype':'float'", 114, "'investvarieties':{'id':12},'isredepositgenerate':true",
                        115, "'isredepositgenerate':true,'srcexpireredeposit':'1'", 116, "",
                        118, "'interesttype':'range','rangemax':3",
                        119, "'srcdepositno':'DEP-100'", 110, "'billstatus':'A','srcdepositno':'DEP-100'",
                        120, "'apply':{'id':53},'amount':500", 121, "'apply':{'id':53},'amount':600"));
        // 121 is seeded but not submitted. It still draws on apply 53, and only with its 600
        // counted does 120's 500 exceed what is left of the apply amount of 1000.
        OperationResult result = run("submit", DEP, new long[]{101, 111, 112, 113, 114, 115, 116, 118, 119, 120});
        expect(result, 111, "起息日不能为空");
        expect(result, 112, "期限不能为空", "到期日期不能为空", "存款利率不能为空");
        // 113 expires before it starts and is float-rate without a reference rate.
        expect(result, 113, "必须大于存款起息日期", "参考利率不能为空");
        // 114 is a notice-variety bill flagged as a redeposit and fails two checks at once.
        expect(result, 114, "提前通知天数", "源单到期续存");
        expect(result, 115, "上期利息需大于0");
        // 116's only defect is release 301, still in status B, against it.
        expect(result, 116, "存在在途的解活单");
        expect(result, 118, "利率区间(%)不能为空");
        // 119 clashes with 110, a saved redeposit of the same source DEP-100.
        expect(result, 119, "已存在在途的续存单");
        expect(result, 120, "剩余可存款金额");
        // Only 101 passes; every other submitted bill collects at least one error.
        assertEquals(List.of(101L), result.getSuccessPkIds());
        has(DEP, 101, "billstatus=B");
    }

    @Test
    void unsubmitDeletesRedepositRevenueOfSource() {
        String revenue = "'loanbillno':'DEP-100','revenuesort':";
        data("", "'cim_dptrevenue':[{'id':501,'billstatus':'C'," + revenue + "'redeposit_revenue'},{'id':502,'billstatus':'B',"
                        + revenue + "'redeposit_revenue'},{'id':503,'billstatus':'C'," + revenue + "'revenue'}]",
                deps(102, "'billstatus':'B','isredepositgenerate':true,'srcdepositno':'DEP-100'"));
        // Unsubmitting the redeposit reaches the source's redeposit_revenue bills through billno
        // DEP-100.
        OperationResult result = run("unsubmit", DEP, 102);
        assertTrue(result.isSuccess(), errors(result));
        has(DEP, 102, "billstatus=A");
        // Each redeposit revenue bill is rolled back from its own status, audited 501 by unaudit
        // and submitted 502 by unsubmit, and both are then deleted, leaving ordinary revenue 503.
        assertEquals(List.of(501L), ops("unaudit", REV).get(0).ids());
        assertEquals(List.of(502L), ops("unsubmit", REV).get(0).ids());
        assertEquals(List.of(503L), ids(REV));
    }

    @Test
    void auditRefusesDepositWithOpenRelease() {
        data("", "'cim_release':[{'id':301,'billstatus':'B','finbillno':{'id':102}},{'id':302,'billstatus':'A','finbillno':{'id':100}},"
                        + "{'id':303,'billstatus':'C','finbillno':{'id':101}}]",
                deps(100, "", 101, "'billstatus':'B'", 102, "'billstatus':'B'", 103, "'billstatus':'B','srcdepositno':'DEP-100'"));
        // Release 303 is audited, so 101 passes; 102 has release 301 in status B on itself, and
        // 103's source DEP-100 has release 302 still in status A.
        OperationResult result = run("audit", DEP, new long[]{101, 102, 103});
        assertEquals(List.of(101L), result.getSuccessPkIds());
        has(DEP, 101, "billstatus=C");
        expect(result, 102, "续存失败，存在在途的解活单");
        expect(result, 103, "续存失败，存在在途的解活单");
        // The variable skipredepositvalidate=1 lets the same bill pass audit despite release 301.
        assertTrue(run("audit", DEP, 102, "skipredepositvalidate=1").isSuccess());
        has(DEP, 102, "billstatus=C");
    }

    @Test
    void unauditDeletesGeneratedBillsRestoresSourcesAndWritesBack() {
        // A fully released source state that unauditing a redeposit has to undo.
        String ended = "'bizstatus':'subscribe_end','redeemamount':1000,'surplusamount':0,'cleardate':'2026-12-01'";
        data("['cim_deposit',101,'cas_recbill',401]",
                "'cim_deposit_apply':[{'id':51,'applytype':'deposit','applystatus':'handled','amount':1000}]",
                "'cas_recbill':[{'id':401,'billstatus':'A'}]", "'ifm_transhandlebill':[{'id':403,'sourcebillid':101}]",
                "'cas_paybill':[{'id':402,'billstatus':'C','sourcebillid':101},{'id':404,'billstatus':'G','sourcebillid':101}]",
                "'cim_release':[{'id':301,'billstatus':'C','finbillno':{'id':100},'tradechannel':'offline','amount':300},"
                        + "{'id':302,'billstatus':'C','finbillno':{'id':100},'tradechannel':'online','bebankstatus':'TF','amount':200},"
                        + "{'id':303,'billstatus':'B','finbillno':{'id':100},'amount':100}]",
                "'cim_dptrevenue':[{'id':501,'billstatus':'C','loanbillno':'DEP-100','revenuesort':'redeposit_revenue'}]",
                deps(101, "'apply':{'id':51},'finorginfo':{'id':22}", 102, "'billstatus':'A','srcdepositid':101",
                        100, ended + ",'lastredeemdate':'2026-03-01'", 103, ended,
                        105, "'isredepositgenerate':true,'srcdepositno':'DEP-100'", 104, "'isredepositgenerate':true,'srcdepositno':'DEP-103'"));
        // 101 is a settlement-centre deposit with apply 51, a saved downstream receipt 401 and a
        // saved deposit 102 generated from it; 104 and 105 are redeposits of 103 and 100.
        OperationResult result = run("unaudit", DEP, new long[]{101, 104, 105});
        assertTrue(result.isSuccess(), errors(result));
        has(DEP, 101, "billstatus=A", "bizstatus=subscribe_ing");
        assertNull(bill(DEP, 102));
        assertNull(bill("cas_recbill", 401));
        has("cim_deposit_apply", 51, "applystatus=handing");
        // sources of the redeposits: only the audited offline release (300) stays released
        has(DEP, 100, "bizstatus=subscribe_part", "redeemamount=300", "surplusamount=700", "cleardate=null");
        // DEP-103 has no releases, so it goes back to fully deposited with nothing redeemed.
        has(DEP, 103, "bizstatus=subscribe_done", "redeemamount=0", "surplusamount=1000", "cleardate=null");
        assertTrue(ids(REV).isEmpty());
        // payment and transfer bills of the settlement centre deposit only
        HostStore.Message message = HostStore.messages().get(0);
        assertEquals("kd.tmc.ifm.trans", message.region());
        Map<String, Object> params = ((TmcMQParam) message.body()).getParams();
        // Paybill 402 in status C is sent and 404 in status G is not; transfer bill 403 is found
        // through sourcebillid 101.
        assertArrayEquals(new Object[]{402L}, (Object[]) params.get("recpayids"));
        assertArrayEquals(new Object[]{403L}, (Object[]) params.get("transbillids"));
    }

    @Test
    void unauditValidatorRefusals() {
        data("['cim_deposit',117,'cas_paybill',402]", "'cas_paybill':[{'id':402,'billno':'PAY-1','billstatus':'C'}]",
                "'cim_deposit_apply':[{'id':52,'applytype':'subsist','deposit':{'id':116}}]",
                deps(111, "'bizstatus':'pledge_ing'", 112, "'tradechannel':'online','bebankstatus':'TS'", 113, "'isinit':true",
                        114, "", 115, "'billstatus':'B','srcdepositid':114", 116, "", 117, ""));
        // 115 is seeded only as the redeposit generated from 114 and is not unaudited itself; 116
        // is referenced by subsist apply 52, and 117 has a linked paybill PAY-1.
        OperationResult result = run("unaudit", DEP, new long[]{111, 112, 113, 114, 116, 117});
        expect(result, 111, "质押中");
        expect(result, 112, "单据已提交银企");
        expect(result, 113, "存款初始化菜单");
        expect(result, 114, "存在续存生成的单据[DEP-115]");
        expect(result, 116, "业务申请单引用");
        expect(result, 117, "存在关联生成的下游单据[PAY-1]");
        assertTrue(result.getSuccessPkIds().isEmpty());
        // A refused bill keeps its audited status.
        has(DEP, 117, "billstatus=C");
    }

    @Test
    void autoRevenuePushesTodaysPlanRowOfValidDeposits() {
        // 101 is due today. 111 is submitted, not yet deposited and has no plan row. 112 has
        // already earned revenue today, belongs to settlement centre 22 and is a notice deposit.
        // Each of these gives the messages asserted below.
        data("", deps(101, DUE, 111, "'billstatus':'B','bizstatus':'subscribe_ing'",
                112, DUE + ",'lastrevenuedate':'" + TODAY + "','finorginfo':{'id':22},'investvarieties':{'id':12}"));
        OperationResult result = run("autorevenue", DEP, new long[]{101, 111, 112});
        assertEquals(List.of(101L), result.getSuccessPkIds());
        HostStore.Operation push = ops("push2revenue", DEP).get(0);
        assertEquals(List.of(101L), push.ids());
        assertEquals("fromAutoRevenue", push.variables().get("const_operate_var"));
        // The pushed bizdate is today, matching the plan row.
        assertTrue(push.variables().get("const_operate_params").contains("\"bizdate\":\"" + TODAY + "\""));
        expect(result, 111, "需是已审核", "已存款或已部分解活", "预计收益日期");
        expect(result, 112, "前一天", "结算中心数据。", "非定期存款");
    }

    /** Binds the host's push conversion and a refused revenue submit for the run. */
    @Test
    void autoRevenueFailureRollsBackAndDeletesPushedRevenue() throws Exception {
        // Installs PushConversion as the host's cim_deposit.push2revenue handler, so revenue bills
        // are actually saved and can later be rolled back.
        bind("cim_deposit.push2revenue", PushConversion.class);
        // RefuseLocked validates revenue submits for this run.
        bind("cim_dptrevenue.submit", RefuseLocked.class);
        data("", "'cim_dptrevenue':[{'id':502,'billstatus':'A','sourcebillid':102,'revenuesort':'revenue','bizdate':'" + TODAY
                + "','locked':true}]", deps(101, DUE, 102, DUE));
        // Both deposits are due today, but 102 already has saved, locked revenue 502 with today's
        // bizdate; billstatus_param=B is passed as an operation variable.
        OperationResult result = run("autorevenue", DEP, new long[]{101, 102}, "billstatus_param=B");
        // 102's push fails on its open revenue bill, whose submit is still tried, and refused
        expect(result, 102, "暂存或已提交的收益单");
        assertTrue(errors(result).contains("locked"), errors(result));
        // the rollback put 101's pushed, submitted bill back to saved, so handlerException deletes it
        assertEquals(2, ops("submit", REV).size());
        assertEquals(1, ops("delete", REV).size());
        assertEquals(List.of(502L), ids(REV));
    }

    @Test
    void pushToRevenueChecksStatusOpenRevenueAndStartDate() {
        data("", "'cim_dptrevenue':[{'id':501,'billstatus':'B','sourcebillid':104},{'id':502,'billstatus':'C','sourcebillid':105}]",
                deps(101, "'lastrevenuedate':'2026-03-31'", 102, "'bizstatus':'subscribe_ing'",
                        103, "'tradechannel':'online','bebankstatus':'TF'", 104, "", 105, "'bizstatus':'subscribe_norevenue'"));
        // 105 passes because its revenue 502 is already audited, so it is not open; 104 has
        // revenue 501 in status B.
        OperationResult result = run("push2revenue", DEP, new long[]{101, 102, 103, 104, 105});
        assertEquals(List.of(101L, 105L), result.getSuccessPkIds());
        expect(result, 102, "已解活未收益");
        expect(result, 103, "直联提交状态需要为交易成功");
        expect(result, 104, "暂存或已提交的收益单");
        // With const_operate_var set to fromRedeposit, 102's bizstatus and 103's bank status are
        // no longer refused.
        assertTrue(run("push2revenue", DEP, new long[]{102, 103}, "const_operate_var=fromRedeposit").isSuccess());
        // A startdate variable of 2026-03-31, equal to 101's last revenue date, is refused as a
        // changed revenue start date.
        expect(run("push2revenue", DEP, 101, "startdate=2026-03-31"), 101, "收益计算开始日已变更");
    }

    @Test
    void redepositRefusedWhileRedepositReleaseOrApplyOpen() {
        data("", "'cim_release':[{'id':301,'billstatus':'B','finbillno':{'id':101}},{'id':303,'billstatus':'C','finbillno':{'id':103}}]",
                "'cim_deposit_apply':[{'id':52,'billstatus':'B','applytype':'release','deposit':{'id':101}},"
                        + "{'id':53,'billstatus':'C','applytype':'release','deposit':{'id':103}}]",
                deps(101, "", 102, "'billstatus':'B','srcdepositno':'DEP-101'", 103, "", 104, "'srcdepositno':'DEP-103'"));
        // 101 has unaudited release 301, unaudited redeposit 102 and submitted release apply 52;
        // 103's release, apply and redeposit 104 are all audited, so 103 passes.
        OperationResult result = run("redeposit", DEP, new long[]{101, 103});
        expect(result, 101, "未审核的续存单", "未审核的解活单", "提前解活申请");
        assertEquals(List.of(103L), result.getSuccessPkIds());
    }

    /** The host's push conversion (not in the project): one saved revenue bill per deposit. */
    public static class PushConversion extends AbstractTmcBizOppService {
        /**
         * Ids of revenue bills saved by this instance, later reported as the operation's success
         * ids.
         */
        private final List<Object> revenueIds = new ArrayList<>();

        @Override
        public void process(DynamicObject[] deposits) {
            for (DynamicObject deposit : deposits) {
                // Each deposit yields one revenue bill in status A, tied back by sourcebillid and
                // dated today.
                DynamicObject revenue = new DynamicObject(new DynamicObjectType(REV));
                revenue.set("billstatus", "A");
                revenue.set("sourcebillid", deposit.getPkValue());
                revenue.set("revenuesort", "revenue");
                revenue.set("bizdate", DateUtils.getCurrentDate());
                SaveServiceHelper.save(new DynamicObject[]{revenue});
                // The key is read after the save call, so the list holds the ids of the stored
                // bills.
                revenueIds.add(revenue.getPkValue());
            }
        }

        @Override
        public void onReturnOperation(IOperationResult result) {
            // Replaces the success ids with the revenue ids, so the caller sees the revenue bills
            // that were created instead of the deposits.
            result.setSuccessPkIds(revenueIds);
        }
    }

    /** The host refuses to submit a locked revenue bill. */
    public static class RefuseLocked extends AbstractTmcBizOppValidator {
        @Override
        public void validate(ExtendedDataEntity[] bills) {
            for (ExtendedDataEntity bill : bills) {
                // Only bills with the locked flag are refused; each gets the message "locked",
                // which the autorevenue test looks for in the errors.
                if (bill.getDataEntity().getBoolean("locked")) {
                    addErrorMessage(bill, "locked");
                }
            }
        }
    }
}
