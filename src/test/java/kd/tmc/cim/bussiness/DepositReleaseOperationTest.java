/*
 * Exercises the release operations on cim_release (save, submit, audit, unaudit, delete, pushrec)
 * and drawconfirm on cim_noticerelease through the HostStore-backed run(). data() builds base
 * data, the deposit and release lists and any further entity arrays; dep() and rel() produce
 * default bills that one override string adjusts. find() with str, num and day reads stored fields
 * back by id alone. Assertions cover deposit amounts and status after a release is applied or
 * undone, apply status, pushed revenue and transfer operations, links and outgoing messages.
 */
package kd.tmc.cim.bussiness;

import static org.junit.jupiter.api.Assertions.*;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.host.HostStore;
import kd.tmc.cim.OperationTestSupport;
import kd.tmc.cim.mservice.consistency.bean.CimConsistencyInfo;
import kd.tmc.fbp.common.mq.TmcMQParam;

/** Jobs 9–15: the release operations (cim_release) and the notice draw confirm. */
class DepositReleaseOperationTest extends OperationTestSupport {

    /** Base bills, then links ("['src',id,'target',id],..."), deposits, releases and other entity arrays. */
    private static void data(String links, String deps, String rels, String... more) {
        // Deposits and releases are comma-separated element lists, empty for none; each string in
        // more gets its own leading comma, so it must be a whole "'entity':[...]" pair.
        given("{'links':[" + links + "],'bills':{'bd_investvarieties':[{'id':11,'investtype':'fixed'},"
                + "{'id':12,'investtype':'notice'}],'bd_finorginfo':[{'id':21,'issettlecenter':false},"
                + "{'id':22,'issettlecenter':true,'org':{'id':31}}],'cim_deposit':[" + deps + "],"
                + "'cim_release':[" + rels + "]" + Stream.of(more).map(m -> "," + m).collect(Collectors.joining()) + "}}");
    }

    private static String apply(String status) {
        // Apply 51 is always audited; only its applystatus varies.
        return "'cim_deposit_apply':[{'id':51,'billstatus':'C','applystatus':'" + status + "'}]";
    }

    private static String dep(long id, String extra) {
        // Defaults are audited, fully deposited, org 21, 1000 at 2% on a 360 basis, nothing
        // redeemed, from 2026-01-01 to 2027-01-01. extra must start with a comma and comes last,
        // so it can override these, as billstatus A does for a pending redeposit.
        return "{'id':" + id + ",'billno':'DEP-" + id + "','billstatus':'C','bizstatus':'subscribe_done',"
                + "'finorginfo':{'id':21},'amount':1000,'redeemamount':0,'surplusamount':1000,'interestrate':2,"
                + "'basis':'360','intdate':'2026-01-01','expiredate':'2027-01-01'" + extra + "}";
    }

    private static String rel(long id, long dep, String extra) {
        // Release defaults are saved, offline, on deposit dep as both finbillno and sourcebillid,
        // 400 on 2026-06-30 by agreement against a surplus of 1000; overrides such as
        // "'finbillno':null" replace them.
        return "{'id':" + id + ",'billstatus':'A','finbillno':{'id':" + dep + "},'sourcebillid':" + dep
                + ",'investvarieties':{'id':11},'finorginfo':{'id':21},'tradechannel':'offline','amount':400,"
                + "'surplusamount':1000,'redeemdate':'2026-06-30','releasetype':'agreeon'" + extra + "}";
    }

    /** Plain deposits. */
    private static String deps(long... ids) {
        return Arrays.stream(ids).mapToObj(id -> dep(id, "")).collect(Collectors.joining(","));
    }

    /** The stored bill with this id (ids are unique across entities), or null. */
    private static DynamicObject find(long id) {
        // Searches release, deposit, apply and revenue in that order and takes the first hit, so
        // tests must not reuse an id across these entities; returns null when none holds it.
        return Stream.of("cim_release", "cim_deposit", "cim_deposit_apply", "cim_dptrevenue")
                .map(e -> bill(e, id)).filter(Objects::nonNull).findFirst().orElse(null);
    }

    private static String str(long id, String field) {
        // Like num and day, throws NullPointerException when no bill has the id.
        return find(id).getString(field);
    }

    private static String num(long id, String field) {
        // 405.50 reads as "405.5" and 1000.00 as "1000"; an unset amount throws
        // NullPointerException.
        return find(id).getBigDecimal(field).stripTrailingZeros().toPlainString();
    }

    private static String day(long id, String field) {
        Date date = find(id).getDate(field);
        // An unset date gives null, so a cleared date can be checked with assertNull.
        return date == null ? null : new SimpleDateFormat("yyyy-MM-dd").format(date);
    }

    /** Asserts that the bill's error messages hold the text. */
    private static void ok(OperationResult result) {
        // Fails, with the collected error text as the assertion message, when the operation did
        // not succeed.
        assertTrue(result.isSuccess(), errors(result));
    }

    private static List<HostStore.Operation> ops(String op) {
        // Matches on operation name only, whatever the entity.
        return HostStore.operations().stream().filter(o -> o.operation().equals(op)).collect(Collectors.toList());
    }

    @Test
    void job09SaveMarksApplyHandingAndSetsRecAmountAndScOrg() {
        data("", deps(101), rel(301, 101, ",'apply':{'id':51},'finorginfo':{'id':22},'isrevenue':true,"
                + "'combineinst':true,'realrevenue':5.5"), apply("unhandle"));
        // Revenue is combined into the received amount: 400 + 5.5 = 405.5. Settlement-centre org
        // 22 supplies scorg 31, and apply 51 moves from unhandle to handing.
        ok(run("save", "cim_release", 301));
        assertEquals("handing", str(51, "applystatus"));
        assertEquals("405.5", num(301, "recamount"));
        assertEquals(31L, find(301).getLong("scorg.id"));
    }

    @Test
    void job10SubmitWithZeroRevenuePushesNothing() {
        data("", deps(101), rel(301, 101, ",'isrevenue':true"));
        // isrevenue is set but realrevenue is not, so recamount stays the release amount of 400
        // and nothing is pushed.
        ok(run("submit", "cim_release", 301));
        assertEquals("B", str(301, "billstatus"));
        assertEquals("400", num(301, "recamount"));
        assertTrue(ops("push2revenue").isEmpty());
    }

    @Test
    void submitWithRevenuePushesOneSourceParamPerReleaseAndBindsRevenue() {
        data("", deps(101, 102), rel(301, 101, ",'isrevenue':true,'realrevenue':5") + ","
                        + rel(302, 102, ",'isrevenue':true,'realrevenue':7,'redeemdate':'2026-07-15'"),
                "'cim_dptrevenue':[{'id':401,'billstatus':'C','srcreleaseid':301,'revenuesort':'redeem_revenue'}]");
        ok(run("submit", "cim_release", new long[]{301, 302}));
        // Both releases share one push on their deposits, in submitted order, with one params
        // entry per release.
        HostStore.Operation push = ops("push2revenue").get(0);
        assertEquals(1, ops("push2revenue").size());
        assertEquals("cim_deposit", push.entity());
        assertEquals(Arrays.asList(101L, 102L), push.ids());
        assertEquals("fromRelease", push.variables().get("const_operate_var"));
        JSONObject params = JSON.parseObject(push.variables().get("const_operate_params"));
        assertEquals(2, params.getJSONArray("params").size());
        JSONObject second = params.getJSONArray("params").getJSONObject(1);
        assertEquals(102L, second.getLongValue("sourceBillId"));
        JSONObject options = second.getJSONObject("options");
        assertEquals("302", options.getString("srcreleaseid"));
        assertEquals("redeem_revenue", options.getString("revenuesort"));
        // bizdate follows 302's own redeemdate rather than the 2026-06-30 default.
        assertEquals("2026-07-15", options.getString("bizdate"));
        // Revenue 401 already names release 301 by srcreleaseid, so submit links it under both the
        // cim and ifm entity pairs.
        assertEquals(Set.of(new HostStore.Link("cim_release", 301, "cim_dptrevenue", 401),
                new HostStore.Link("ifm_release", 301, "ifm_dptrevenue", 401)), Set.copyOf(HostStore.links()));
    }

    @Test
    void submitReportsRejectedRevenuePush() {
        // Deposit 101 has already ended, so the revenue push is refused and the submit fails with
        // that push error.
        data("", dep(101, ",'bizstatus':'subscribe_end'"), rel(301, 101, ",'isrevenue':true,'realrevenue':5"));
        OperationResult result = run("submit", "cim_release", 301);
        assertFalse(result.isSuccess());
        assertTrue(errors(result).contains("只能对已存款、已部分解活或已解活未收益"));
    }

    @Test
    void submitValidatorRejectsEachBadBillAndPassesGoodOne() {
        data("", String.join(",", deps(101, 105, 106, 107, 109), dep(103, ",'lastrevenuedate':'2026-07-31'"), dep(104, ",'interesttype':'range'"),
                        dep(108, ",'billstatus':'A','srcdepositno':'DEP-107'")),
                String.join(",", rel(311, 101, ",'finbillno':null"), rel(312, 101, ",'isrevenue':true,'releasetype':'early'"),
                        rel(313, 101, ",'amount':1000.01"), rel(314, 101, ",'redeemdate':'2025-12-31'"), rel(315, 103, ""),
                        rel(316, 101, ",'accepttransfer':true,'redeemdate':'2027-01-01'"),
                        rel(317, 104, ",'interestrate':2.05,'rangemin':1.5,'rangemax':2.0"),
                        rel(318, 101, ",'lastredeemdate':'2026-07-01'"), rel(321, 105, ""), rel(322, 105, ""),
                        rel(323, 106, ",'tradechannel':'online'"),
                        rel(324, 106, ",'billstatus':'C','tradechannel':'online','bebankstatus':'TF'"),
                        rel(325, 107, ",'tradechannel':'online'"), rel(320, 109, "")));
        // Every release except 320 carries one defect; 324 is seeded only as an audited online
        // release with bank status TF on deposit 106.
        OperationResult r = run("submit", "cim_release",
                new long[]{311, 312, 313, 314, 315, 316, 317, 318, 321, 322, 323, 325, 320});
        expect(r, 311, "存款单号不能为空");
        expect(r, 312, "活期利率");
        // 1000.01 is above the deposit's surplus of 1000.
        expect(r, 313, "解活金额不允许超过可解活金额");
        expect(r, 314, "解活日期不能小于存款起息日");
        // Deposit 103 has earned revenue up to 2026-07-31, after the 2026-06-30 redeem date.
        expect(r, 315, "需大于等于上次收益时间");
        // accepttransfer is set and redeemdate is 2027-01-01, the deposit's expiry.
        expect(r, 316, "大额存单场景下");
        // 2.05 lies outside the range 1.5 to 2.0 given for range-rate deposit 104.
        expect(r, 317, "利率区间范围内");
        // lastredeemdate 2026-07-01 is later than this release's redeem date.
        expect(r, 318, "上次解活时间");
        // 321 and 322 both draw on deposit 105, and each is refused because of the other.
        expect(r, 321, "流程中的解活单");
        expect(r, 322, "流程中的解活单");
        // Deposit 106 already has audited online release 324 with bank status TF.
        expect(r, 323, "请先进行失败重提");
        // Deposit 107 has redeposit 108 still in status A.
        expect(r, 325, "在途的续存单");
        assertEquals(List.of(320L), r.getSuccessPkIds());
        assertEquals("B", str(320, "billstatus"));
    }

    @Test
    void submitRefusesOfflineReleaseOfDepositWithPendingRedeposit() {
        // Redeposit 102 of DEP-101 is still saved, so offline release 301 on 101 cannot be
        // submitted and stays A.
        data("", deps(101) + "," + dep(102, ",'billstatus':'A','srcdepositno':'DEP-101'"), rel(301, 101, ""));
        expect(run("submit", "cim_release", 301), 301, "在途的续存单");
        assertEquals("A", str(301, "billstatus"));
    }

    @Test
    void job11AuditAppliesReleaseAndRejectsPendingRedeposit() {
        data("", deps(101, 102) + "," + dep(103, ",'billstatus':'A','srcdepositno':'DEP-102'"),
                rel(301, 101, ",'billstatus':'B','apply':{'id':51}") + "," + rel(302, 102, ",'billstatus':'B'"),
                apply("handing"));
        OperationResult r = run("audit", "cim_release", new long[]{301, 302});
        assertEquals(List.of(301L), r.getSuccessPkIds());
        expect(r, 302, "在途的续存单");
        // Because 302 was refused, deposit 102 is untouched.
        assertEquals("1000", num(102, "surplusamount"));
        assertEquals("C", str(301, "billstatus"));
        assertEquals("handled", str(51, "applystatus"));
        // Audit applies 301 offline: 400 redeemed, surplus 1000 − 400 = 600, last redeem date
        // taken from the release's 2026-06-30, and the deposit is partly released.
        assertEquals("400", num(101, "redeemamount"));
        assertEquals("600", num(101, "surplusamount"));
        assertEquals("2026-06-30", day(101, "lastredeemdate"));
        assertEquals("subscribe_part", str(101, "bizstatus"));
        // Org 21 is not a settlement centre, so no transfer bill is pushed.
        assertTrue(ops("pushtranshandlebill").isEmpty());
    }

    @Test
    void auditOfSettleCentreReleasePushesTransferAndConsistencyMessage() {
        String sc = ",'billstatus':'B','finorginfo':{'id':22},'tradechannel':'online'";
        data("", deps(101, 102), rel(301, 101, sc) + "," + rel(302, 102, sc + ",'isinit':true"));
        // The property is set only around the run and cleared in finally, so no other test sees
        // it.
        System.setProperty("cim.relateapp", "true");
        try {
            ok(run("audit", "cim_release", new long[]{301, 302}));
        } finally {
            System.clearProperty("cim.relateapp");
        }
        assertEquals("ifm_release", ops("pushtranshandlebill").get(0).entity());
        CimConsistencyInfo info = (CimConsistencyInfo) HostStore.messages().get(0).body();
        assertEquals("release_asyncPushRec", info.getBizKey());
        // Only 301 appears in the consistency message; 302 is an init bill.
        assertEquals(List.of(301L), info.getBillIds());
        assertEquals("ifm_release", info.getIfmEntityName());
        assertEquals("cim_release", info.getCimEntityName());
        assertEquals("1000", num(101, "surplusamount")); // online: the deposit waits for the bank
    }

    @Test
    void job12UnauditRestoresDepositAndApplyAndDeletesRevenue() {
        data("['cim_release',301,'cim_dptrevenue',401],['ifm_release',301,'ifm_dptrevenue',401]",
                dep(101, ",'redeemamount':500,'surplusamount':500,'lastredeemdate':'2026-06-30','bizstatus':'subscribe_part'"),
                rel(300, 101, ",'billstatus':'C','amount':100,'redeemdate':'2026-03-31'") + ","
                        + rel(301, 101, ",'billstatus':'C','apply':{'id':51}"),
                apply("handled"), "'cim_dptrevenue':[{'id':401,'billstatus':'C','srcreleaseid':301}]");
        // Release 301 (400, dated 2026-06-30) is undone on a deposit that shows 500 redeemed.
        ok(run("unaudit", "cim_release", 301));
        assertEquals("A", str(301, "billstatus"));
        assertEquals("handing", str(51, "applystatus"));
        // 500 − 400 = 100 redeemed and 500 + 400 = 900 surplus; the last redeem date falls back to
        // release 300's 2026-03-31, and with 100 still redeemed the deposit stays partly released.
        assertEquals("100", num(101, "redeemamount"));
        assertEquals("900", num(101, "surplusamount"));
        assertEquals("2026-03-31", day(101, "lastredeemdate"));
        assertEquals("subscribe_part", str(101, "bizstatus"));
        assertNull(find(401));
        // Revenue 401 is unaudited with ignorerevenue=true and then deleted, which also drops both
        // links to it.
        assertEquals("true", ops("unaudit").get(0).variables().get("ignorerevenue"));
        assertEquals("cim_dptrevenue", ops("delete").get(0).entity());
        assertTrue(HostStore.links().isEmpty());
    }

    @Test
    void auditAndUnauditOfOfflineSettleCentreReleaseLowerAndRestoreDeposit() {
        data("", deps(101), rel(301, 101, ",'billstatus':'B','finorginfo':{'id':22}"),
                "'ifm_transhandlebill':[{'id':501,'sourcebillid':301}]", "'cas_recbill':[{'id':502,'sourcebillid':301,"
                        + "'billstatus':'C'},{'id':503,'sourcebillid':301,'billstatus':'G'}]");
        // An offline settlement-centre release lowers the deposit on audit.
        ok(run("audit", "cim_release", 301));
        assertEquals("400", num(101, "redeemamount"));
        assertEquals("600", num(101, "surplusamount"));
        assertEquals("2026-06-30", day(101, "lastredeemdate"));
        // Unaudit restores the full 1000, clears lastredeemdate, and sends transfer bill 501 and
        // receipt 502 in status C, but not 503 in status G.
        ok(run("unaudit", "cim_release", 301));
        assertEquals("subscribe_done", str(101, "bizstatus"));
        assertEquals("1000", num(101, "surplusamount"));
        assertNull(day(101, "lastredeemdate"));
        assertEquals("kd.tmc.ifm.trans", HostStore.messages().get(0).region());
        TmcMQParam param = (TmcMQParam) HostStore.messages().get(0).body();
        assertEquals(List.of(501L), Arrays.asList((Object[]) param.getParams().get("transbillids")));
        assertEquals(List.of(502L), Arrays.asList((Object[]) param.getParams().get("recpayids")));
    }

    @Test
    void unauditValidatorMessagesAndAutoDrawOnlyFromApplyCancel() {
        // The links give release 336 receipt REC-601 and deposit DEP-102 downstream, and release
        // 330 deposit 103; the replace call turns every release's default saved status into
        // audited.
        data("['cim_release',336,'cas_recbill',601],['cim_release',336,'cim_deposit',102],['cim_release',330,'cim_deposit',103]",
                deps(101, 102, 103, 104, 105, 107) + "," + dep(106, ",'redeemamount':400,'surplusamount':600"),
                String.join(",", rel(330, 107, ",'accepttransfer':true"), rel(331, 101, ",'bebankstatus':'TS'"), rel(332, 102, ",'isresubmit':true"),
                        rel(333, 103, ",'isinit':true"), rel(334, 104, ",'redeemdate':'2026-03-31'"), rel(335, 104, ""),
                        rel(336, 105, ""), rel(337, 106, ",'tradechannel':'online','isautodraw':true,'apply':{'id':51}"))
                        .replace("'billstatus':'A'", "'billstatus':'C'"),
                "'cas_recbill':[{'id':601,'billno':'REC-601'}]", apply("handled"));
        // a transferable release passes with a downstream deposit; the next bill's deposit still counts
        OperationResult r = run("unaudit", "cim_release", new long[]{330, 331, 332, 333, 334, 336, 337});
        expect(r, 331, "已经提交银企直联的单据");
        expect(r, 332, "已失败重提");
        expect(r, 333, "只能在存款初始化单操作反审核");
        // 334 on deposit 104 is dated 2026-03-31, while audited 335 on the same deposit is dated
        // 2026-06-30.
        expect(r, 334, "不是最后一张解活单");
        expect(r, 336, "下游单据[REC-601,DEP-102]");
        expect(r, 337, "自动支取为是的单据，不允许反审核");
        // 335 is seeded but not run.
        assertEquals(List.of(330L), r.getSuccessPkIds());
        // cancelling the apply may unaudit it: the deposit is restored, the apply left to that flow
        ok(run("unaudit", "cim_release", 337, "fromApplyCancel=true"));
        // 600 + 400 = 1000.
        assertEquals("1000", num(106, "surplusamount"));
        assertEquals("handled", str(51, "applystatus"));
    }

    @Test
    void job13DeleteReturnsApplyToUnhandled() {
        data("", deps(101), rel(301, 101, ",'apply':{'id':51}"), apply("handing"));
        // Deleting the release sends its apply from handing back to unhandle.
        ok(run("delete", "cim_release", 301));
        assertNull(find(301));
        assertEquals("unhandle", str(51, "applystatus"));
    }

    @Test
    void job14PushRecPassesAuditedReleaseAndRejectsOthers() {
        data("", deps(101), String.join(",", rel(340, 101, ",'billstatus':'C'"), rel(341, 101, ",'billstatus':'B'"),
                rel(342, 101, ",'billstatus':'C','isinit':true"),
                rel(343, 101, ",'billstatus':'C','tradechannel':'online','bebankstatus':'TF'")));
        // 341 is only submitted, 342 is an init bill, and 343 is online with bank status TF.
        OperationResult r = run("pushrec", "cim_release", new long[]{340, 341, 342, 343});
        assertEquals(List.of(340L), r.getSuccessPkIds());
        expect(r, 341, "只有已审核的单据");
        expect(r, 342, "初始化单据不能");
        expect(r, 343, "银企交易成功后");
        // innerautopushflag=true lets 343 through.
        ok(run("pushrec", "cim_release", 343, "innerautopushflag=true"));
    }

    @Test
    void job15DrawConfirmMarksNoticeSentAndClearsDeposit() {
        data("", "", "", "'cim_noticedeposit':[" + dep(101, ",'investvarieties':{'id':12}") + "]", "'cim_noticerelease':["
                + rel(351, 101, ",'billstatus':'C','investvarieties':{'id':12},'amount':1000") + "]");
        // The notice deposit and notice release sit in their own entities, passed as extra arrays
        // with empty deposit and release lists.
        ok(run("drawconfirm", "cim_noticerelease", 351));
        assertEquals("TS", str(351, "bebankstatus"));
        assertNotNull(find(351).getDate("submittime"));
        // Releasing the full 1000 leaves a surplus of 0, ends the deposit with cleardate equal to
        // the release's redeemdate, and empties its revenue plan.
        assertEquals("0", num(101, "surplusamount"));
        assertEquals("subscribe_end", str(101, "bizstatus"));
        assertEquals("2026-06-30", day(101, "cleardate"));
        assertTrue(find(101).getDynamicObjectCollection("revenue_entry").isEmpty());
    }
}
