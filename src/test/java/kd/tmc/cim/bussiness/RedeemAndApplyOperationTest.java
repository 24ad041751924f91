/*
 * Drives the investment module's bill operations end to end against the in-memory host and checks
 * what each one leaves behind: bill statuses, amounts written back onto the subscription, links
 * between bills, and the operations recorded in HostStore. Each test seeds bills and links with
 * given, runs one operation through run on one or more ids, then reads stored bills with bill and
 * per-id messages with expect or errors. SUB, APPLY and REDEEM are shared seed fragments, and the
 * small helpers below turn HostStore's bill, link and operation records into one-line assertions.
 */
package kd.tmc.cim.bussiness;

import static org.junit.jupiter.api.Assertions.*;

import java.math.BigDecimal;

import org.junit.jupiter.api.Test;

import kd.bos.host.HostStore;
import kd.tmc.cim.OperationTestSupport;

/**
 * Jobs 16-23: init unaudit checks, financing apply submit, redeem save/submit/audit/delete/push2rec.
 */
class RedeemAndApplyOperationTest extends OperationTestSupport {

    /** A subscription, a redeem apply, and the fields of an offline amount redeem of 400 (+5 revenue) under them. */
    private static final String SUB = "'cim_finsubscribe':[{'id':201,'amount':1000.0,'surplusamount':1000.0,"
            + "'planrevenue':3.6,'basis':'360','intdate':'2026-01-01','expiredate':'2027-01-01','finservicestatus':'subscribe_done'}]";
    /**
     * The apply starts unhandled and not subscribed, so the save, submit and failure tests can see
     * it move to handled and back.
     */
    private static final String APPLY = ",'cim_finapply':[{'id':251,'issubscribe':false,'finservicestatus':'unhandle'}]";
    /**
     * No redeemdate here: tests that need the revenue push add one themselves, and the failing
     * submit test depends on it being absent.
     */
    private static final String REDEEM = "'finbillno':{'id':201},'redeemapply':{'id':251},'amount':400.0,'redeemway':'amount_redeem',"
            + "'tradechannel':'offline','isrevenue':true,'combineinst':true,'realrevenue':5.0";
    /** The fields a financing apply must carry. */
    private static final String MUST = "'productno':'P1','productname':'P','investvarieties':{'id':11},'finorginfo':{'id':21},"
            + "'valuedate':'2026-01-01','redeemway':'amount_redeem','amount':1000.0,'planrevenue':3.0,'basis':'360',"
            + "'intdate':'2026-01-01','bonusway':'b','revenueproject':'p','risklevel':'r','revenuetype':'t'";

    /** A financing apply of the type with the fields it must carry, then the given ones. */
    private static String apply(long id, String type, String fields) {
        // Caller fields are appended after MUST, so a repeated key such as amount or planrevenue
        // appears twice. Tests 811 and 814 expect the later value to be read: 814's amount of 800
        // meets the product maximum of 800, where MUST's 1000 would exceed it.
        return "{'id':" + id + ",'billstatus':'A','applytype':'" + type + "'," + MUST + fields + "}";
    }

    private static String status(String entity, long id) {
        // Returns the stored status letter; the tests read A after save, B after submit and C
        // after audit.
        return bill(entity, id).getString("billstatus");
    }

    private static String applyState() {
        // Always reads apply 251, the one APPLY seeds.
        return bill("cim_finapply", 251).getString("finservicestatus");
    }

    private static boolean ran(String op, String entity, long id, String variable) {
        // True when any recorded operation matches the name and entity, includes the id and
        // succeeded. A null variable skips the variables check; otherwise only the key's presence
        // is tested, never its value.
        return HostStore.operations().stream().anyMatch(o -> o.operation().equals(op) && o.entity().equals(entity)
                && o.ids().contains(id) && o.success() && (variable == null || o.variables().containsKey(variable)));
    }

    private static boolean linked(String src, long srcId, String target, long targetId) {
        // Matches one exact directed link, so the reverse pair counts as a different link.
        return HostStore.links().contains(new HostStore.Link(src, srcId, target, targetId));
    }

    private static void amount(String expected, Object actual) {
        // Compares with compareTo, so scale is ignored and 405 equals 405.00. A field that holds
        // no BigDecimal fails the cast, and a null field fails inside compareTo.
        assertEquals(0, new BigDecimal(expected).compareTo((BigDecimal) actual), expected + " <> " + actual);
    }

    @Test
    void job16DepositInitUnaudit() {
        // 601 has two non-init downstream bills, one under each pair of entities; the only
        // downstream release of 602 is marked isinit.
        given("{'bills':{'cim_deposit_init':[{'id':601,'billstatus':'C'},{'id':602,'billstatus':'C'}],"
                + "'cim_release':[{'id':701,'billno':'REL-1','isinit':false},{'id':703,'billno':'REL-3','isinit':true}],"
                + "'cim_noticerelease':[{'id':702,'billno':'NREL-2','isinit':false}]},"
                + "'links':[['cim_deposit',601,'cim_release',701],['cim_noticedeposit',601,'cim_noticerelease',702],"
                + "['cim_deposit',602,'cim_release',703]]}");
        var r = run("unaudit", "cim_deposit_init", new long[]{601, 602});
        // 601 must fail, naming both downstream bill numbers, and stay audited. 602, whose only
        // downstream bill is an init one, goes back to A.
        expect(r, 601, "[REL-1]", "[NREL-2]");
        assertEquals("C", status("cim_deposit_init", 601));
        assertEquals("A", status("cim_deposit_init", 602));
    }

    @Test
    void job17SubscriptionInitUnaudit() {
        given("{'bills':{'cim_finsubscribe_init':[{'id':611,'billstatus':'C'},{'id':612,'billstatus':'C'}],"
                + "'cim_redeem':[{'id':711,'billno':'RD-1','isinit':false},{'id':713,'billno':'RD-3','isinit':true}],"
                + "'cim_revenue':[{'id':712,'billno':'RV-2','isinit':false}]},"
                + "'links':[['cim_finsubscribe',611,'cim_redeem',711],['cim_finsubscribe',611,'cim_revenue',712],"
                + "['cim_finsubscribe',612,'cim_redeem',713]]}");
        var r = run("unaudit", "cim_finsubscribe_init", new long[]{611, 612});
        // Same rule as the deposit case: the message lists both non-init downstream bills of 611,
        // and 612 is unaudited because RD-3 is an init bill.
        expect(r, 611, "存在关联生成的下游单据[RD-1,RV-2]");
        assertEquals("C", status("cim_finsubscribe_init", 611));
        assertEquals("A", status("cim_finsubscribe_init", 612));
    }

    @Test
    void job18FinApplySubmit() {
        // Redeem 301 is an audited earlier redeem of subscription 201, dated 2026-05-01. Both
        // applies redeem from 201, whose surplusamount is 1000.
        given("{'bills':{" + SUB + ",'cim_redeem':[{'id':301,'billstatus':'C','finbillno':{'id':201},'redeemdate':'2026-05-01'}],"
                + "'cim_finapply':[" + apply(801, "redeem", ",'finsubscribe':{'id':201},'redemptionamount':1000.0,"
                + "'redemptiondate':'2026-05-01'") + "," + apply(802, "redeem", ",'finsubscribe':{'id':201},"
                + "'redemptionamount':1000.01,'redemptiondate':'2026-07-01'") + "]}}");
        var r = run("submit", "cim_finapply", new long[]{801, 802});
        // 801 asks for exactly the surplus of 1000, so the bound is inclusive and 801 moves to B.
        // 802 asks for 1000.01, one cent over, and stays A.
        assertEquals("B", status("cim_finapply", 801));
        expect(r, 802, "赎回金额必须小于等于申购单的剩余金额");
        assertEquals("A", status("cim_finapply", 802));
    }

    @Test
    void finApplyPurchaseRules() {
        // Product 891 limits a purchase to 500..800. 811 and 814 carry every field in MUST, while
        // 812 and 813 carry almost none.
        given("{'bills':{'cim_product':[{'id':891,'minamount':500.0,'maxamount':800.0}],'cim_finapply':["
                + apply(811, "purchase", ",'planrevenue':101.0,'planamount':-1.0,'product':{'id':891}") + ","
                + "{'id':812,'applytype':'purchase','inquiry':true,'amount':100.0,'product':{'id':891}},"
                + "{'id':813,'applytype':'purchase','redeemway':'amount_redeem'},"
                + apply(814, "purchase", ",'amount':800.0,'product':{'id':891}") + "]}}");
        var r = run("submit", "cim_finapply", new long[]{811, 812, 813, 814});
        // 811 breaks three rules in one submit: planrevenue 101 lies outside 0..100, planamount is
        // -1, and MUST's amount of 1000 exceeds the 800 maximum. All three messages are collected;
        // checking does not stop at the first.
        expect(r, 811, "预计收益率（%）必须在[0,100]之间", "预计收益金额必须大于0", "最高申购金额800");
        expect(r, 812, "起购金额500", "请填写理财方案信息");
        // 812 is an inquiry apply. It fails the 500 minimum and gets the missing-scheme message,
        // but must not get the required-fields message.
        assertFalse(errors(r, 812).contains("请按要求填写"));
        expect(r, 813, "请按要求填写“理财产品代码”、“理财产品名称”", "“起息日”");
        // 813 lacks the product code, name and value date and gets those named, but planrevenue
        // must not be among the fields it is asked to fill.
        assertFalse(errors(r, 813).contains("“预计收益率（%）”"));
        // An empty error text means 814 passed every rule.
        assertEquals("", errors(r, 814));
    }

    @Test
    void finApplyRedeemRules() {
        // Shared fields pointing at subscription 821 with a redemption amount of 100. 821 has a
        // surplus of 500, 50 copies left, a last revenue date of 2026-03-31 and a purchase date of
        // 2026-01-10.
        String sub = ",'finsubscribe':{'id':821},'redemptionamount':100.0";
        given("{'bills':{'cim_finsubscribe':[{'id':821,'surplusamount':500.0,'surpluscopies':50.0,"
                + "'endinstdate':'2026-03-31','purchasedate':'2026-01-10'},{'id':822,'surplusamount':500.0}],"
                + "'cim_redeem':[{'id':831,'finbillno':{'id':821},'billstatus':'C','redeemdate':'2026-05-01'},"
                + "{'id':832,'finbillno':{'id':822},'billstatus':'B'}],'cim_finapply':["
                + apply(841, "redeem", ",'planrevenue':150.0") + "," + apply(842, "redeem", ",'finsubscribe':{'id':821}")
                + "," + apply(843, "redeem", sub + ",'redeemway':'copies_redeem','redemptioncopies':60.0")
                + "," + apply(844, "redeem", sub + ",'redeemway':'copies_redeem'") + "," + apply(845, "redeem", sub)
                + "," + apply(846, "redeem", sub + ",'redemptiondate':'2026-01-10'") + "," + apply(847, "redeem",
                ",'finsubscribe':{'id':822},'redemptionamount':100.0,'redemptiondate':'2026-07-01'") + "]}}");
        var r = run("submit", "cim_finapply", new long[]{841, 842, 843, 844, 845, 846, 847});
        // 841's planrevenue of 150 lies outside the -100..100 range a redeem allows, and 841 names
        // no subscription.
        expect(r, 841, "必须在[-100,100]之间", "请选择理财申购单");
        expect(r, 842, "请填写赎回金额");
        // 843 asks for 60 copies against the 50 left.
        expect(r, 843, "赎回份数必须小于等于申购单的剩余份数");
        expect(r, 844, "请填写赎回份数");
        expect(r, 845, "请选择赎回日期");
        // 846's date of 2026-01-10 is checked against 821's last audited redeem date, its last
        // revenue date and its purchase date, and the message quotes all three.
        expect(r, 846, "上一次的赎回日期[2026-05-01]", "上次收益日2026-03-31", "申购日期2026-01-10");
        // 847's subscription 822 already has redeem 832 in status B, so a second redeem may not
        // start.
        expect(r, 847, "存在流程中的赎回单记录");
    }

    @Test
    void job19SaveRedeem() {
        // 301 comes from bank transaction detail 271. 302 names no subscription and has no
        // combineinst.
        given("{'bills':{" + SUB + APPLY + ",'cim_redeem':[{'id':301,'billstatus':'A'," + REDEEM
                + ",'sourcebilltype':'bei_transdetail','sourcebillid':271},"
                + "{'id':302,'billstatus':'A','amount':300.0,'isrevenue':true,'realrevenue':5.0}]}}");
        assertTrue(run("save", "cim_redeem", new long[]{301, 302}).isSuccess());
        assertTrue(linked("cim_finsubscribe", 201, "cim_redeem", 301));
        assertTrue(linked("bei_transdetail", 271, "cim_redeem", 301));
        // 301 combines its revenue into the receipt: 400 redeemed plus 5 realrevenue gives 405.
        // 302 lacks combineinst, so its 5 is left out and recamount is 300 alone.
        amount("405", bill("cim_redeem", 301).get("recamount"));
        amount("300", bill("cim_redeem", 302).get("recamount"));
        // Saving a redeem under apply 251 marks that apply subscribed and handled.
        assertTrue(bill("cim_finapply", 251).getBoolean("issubscribe"));
        assertEquals("handled", applyState());
    }

    @Test
    void job20SubmitRedeemPushesRevenue() {
        // The seeded link from 301 to revenue 401 stands for a revenue pushed earlier.
        given("{'bills':{" + SUB + APPLY + ",'cim_redeem':[{'id':301,'billstatus':'A'," + REDEEM
                + ",'ispushrev':true,'redeemdate':'2026-07-01'}],'cim_revenue':[{'id':401,'redeemid':301}]},"
                + "'links':[['cim_redeem',301,'cim_revenue',401]]}");
        assertTrue(run("submit", "cim_redeem", 301).isSuccess());
        assertEquals("B", status("cim_redeem", 301));
        assertTrue(linked("cim_finsubscribe", 201, "cim_redeem", 301));
        // Submit replaces the earlier pushed revenue, so the old link to 401 must be gone.
        assertFalse(linked("cim_redeem", 301, "cim_revenue", 401));
        assertEquals("handled", applyState());
        assertTrue(ran("pushrevenue", "cim_redeem", 301, "from_redeemrevenue"));
        // The push receives the redeem's date as the redeemDate variable. get(0) assumes the push
        // is the first operation recorded.
        assertEquals("2026-07-01", HostStore.operations().get(0).variables().get("redeemDate"));
    }

    @Test
    void failedRedeemSubmitRollsBackAndDeletesPushedRevenue() {
        // the revenue push needs a redeem date: without one the submit fails after the link was saved
        given("{'bills':{" + SUB + APPLY + ",'cim_redeem':[{'id':303,'billstatus':'A'," + REDEEM + ",'ispushrev':true}],"
                + "'cim_revenue':[{'id':402,'revenuesort':'redeem_revenue'}]},'links':[['cim_redeem',303,'cim_revenue',402]]}");
        // Submit fails, and everything done before the failure is undone.
        assertFalse(run("submit", "cim_redeem", 303).isSuccess());
        assertEquals("A", status("cim_redeem", 303));
        assertFalse(linked("cim_finsubscribe", 201, "cim_redeem", 303));
        assertEquals("unhandle", applyState());
        // The pushed revenue 402 is removed through a recorded delete operation, not just dropped
        // from the store.
        assertNull(bill("cim_revenue", 402));
        assertTrue(ran("delete", "cim_revenue", 402, null));
    }

    @Test
    void job21AuditRedeem() {
        given("{'bills':{" + SUB + APPLY + ",'cim_redeem':[{'id':301,'billstatus':'B'," + REDEEM
                + ",'ispushrev':true,'redeemdate':'2026-07-01'}],'cim_revenue':[{'id':401,'redeemid':301,'billstatus':'B'}]}}");
        // 301 redeems 400 of 201's 1000 and took 5 in revenue.
        assertTrue(run("audit", "cim_redeem", 301).isSuccess());
        assertEquals("C", status("cim_redeem", 301));
        var sub = bill("cim_finsubscribe", 201);
        amount("400", sub.get("redeemamount"));
        amount("600", sub.get("surplusamount"));
        amount("5", sub.get("totalamount"));
        // With 600 of 1000 left, the subscription is only partly redeemed. In the plan check
        // below, the 181 days run from intdate to the 2026-07-01 redeem date and the 184 days from
        // there to expiredate, giving 18.10 + 11.04 = 29.14.
        assertEquals("subscribe_part", sub.getString("finservicestatus"));
        // plan recalculated: 1000 x 3.6% x 181/360 before the redeem, 600 x 3.6% x 184/360 after
        amount("29.14", sub.get("planamount"));
        assertEquals("C", status("cim_revenue", 401));
        // The revenue is audited by its own operation, flagged with redeemAudit.
        assertTrue(ran("audit", "cim_revenue", 401, "redeemAudit"));
        assertTrue(linked("cim_finsubscribe", 201, "cim_redeem", 301));
        assertTrue(linked("cim_finapply", 251, "cim_redeem", 301));
    }

    @Test
    void redeemAuditBranches() {
        // Four subscriptions, one per branch: 211 is redeemed in full by amount, 212 in full by
        // copies, and 213 and 214 partly through the online channel, with 214 as a renewal.
        given("{'bills':{'cim_finsubscribe':[{'id':211,'amount':1000.0,'planrevenue':3.6,'basis':'360','intdate':'2026-01-01',"
                + "'expiredate':'2027-01-01','planamount':36.5},{'id':212,'buycopies':100.0},"
                + "{'id':213,'amount':1000.0,'finservicestatus':'subscribe_done'},{'id':214,'amount':1000.0}],'cim_redeem':["
                + "{'id':311,'finbillno':{'id':211},'redeemway':'amount_redeem','amount':1000.0,'redeemdate':'2026-07-01'},"
                + "{'id':312,'finbillno':{'id':212},'redeemway':'copies_redeem','copies':100.0},"
                + "{'id':313,'finbillno':{'id':213},'redeemway':'amount_redeem','amount':400.0,'tradechannel':'online'},"
                + "{'id':314,'finbillno':{'id':214},'redeemway':'amount_redeem','amount':400.0,'tradechannel':'online',"
                + "'isrenewal':true}]}}");
        assertTrue(run("audit", "cim_redeem", new long[]{311, 312, 313, 314}).isSuccess());
        var full = bill("cim_finsubscribe", 211);
        assertEquals("subscribe_end", full.getString("finservicestatus"));
        assertNotNull(full.getDate("cleardate"));
        // A full redeem ends the subscription, stamps a clear date and empties planamount instead
        // of recomputing it.
        assertNull(full.get("planamount"));
        var copies = bill("cim_finsubscribe", 212);
        amount("100", copies.get("redeemcopies"));
        amount("0", copies.get("surpluscopies"));
        assertEquals("subscribe_end", copies.getString("finservicestatus"));
        // 313 is online with no bank status seeded, and the audit is expected to write nothing
        // back to 213: it keeps its status and a redeemamount of 0.
        assertEquals("subscribe_done", bill("cim_finsubscribe", 213).getString("finservicestatus"));
        amount("0", bill("cim_finsubscribe", 213).getBigDecimal("redeemamount"));
        amount("400", bill("cim_finsubscribe", 214).get("redeemamount"));
        // 314 is online but a renewal. It is written back at once and starts the redeemrenewal
        // operation on subscription 214.
        assertTrue(ran("redeemrenewal", "cim_finsubscribe", 214, "from_redeemrenewal"));
    }

    @Test
    void job22DeleteRedeem() {
        // The apply starts already handled and subscribed so the delete can be seen to reset it.
        given("{'bills':{" + SUB + APPLY.replace("false,'finservicestatus':'unhandle'", "true,'finservicestatus':'handled'")
                + ",'cim_redeem':[{'id':301,'billstatus':'A'," + REDEEM + ",'bankcheckflag':305},"
                + "{'id':305,'billstatus':'C','isresubmit':true,'sourcebilltype':'bei_transdetail','sourcebillid':271}]},"
                + "'links':[['cim_finsubscribe',201,'cim_redeem',301],['cim_finapply',251,'cim_redeem',301],"
                + "['bei_transdetail',271,'cim_redeem',305],['cim_finsubscribe',201,'cim_redeem',305]]}");
        // 301 points at 305 through bankcheckflag; 305 was resubmitted from transaction detail
        // 271.
        assertTrue(run("delete", "cim_redeem", 301).isSuccess());
        assertNull(bill("cim_redeem", 301));
        // Both links of 301 go, and so does 305's link from detail 271, leaving only 305's
        // subscription link.
        assertEquals(1, HostStore.links().size());
        assertTrue(linked("cim_finsubscribe", 201, "cim_redeem", 305));
        assertFalse(bill("cim_finapply", 251).getBoolean("issubscribe"));
        assertEquals("unhandle", applyState());
        // Deleting 301 clears the resubmit flag on the redeem that its bankcheckflag names.
        assertFalse(bill("cim_redeem", 305).getBoolean("isresubmit"));
    }

    @Test
    void job23PushRedeemToReceipt() {
        // Each of 903 to 907 breaks one rule. 901 and 902 show that an offline redeem, and an
        // online one with bank status TS, may push.
        given("{'bills':{'cim_redeem':[{'id':901,'billstatus':'C','tradechannel':'offline'},"
                + "{'id':902,'billstatus':'C','tradechannel':'online','bebankstatus':'TS'},"
                + "{'id':903,'billstatus':'C','ispushrec':true},{'id':904,'billstatus':'B'},"
                + "{'id':905,'billstatus':'C','isinit':true},{'id':906,'billstatus':'C','isrenewal':true},"
                + "{'id':907,'billstatus':'C','tradechannel':'online','bebankstatus':'TF'}]}}");
        var r = run("push2rec", "cim_redeem", new long[]{901, 902, 903, 904, 905, 906, 907});
        // Only 901 and 902 pass, listed in the order they were submitted.
        assertEquals(java.util.List.of(901L, 902L), r.getSuccessPkIds());
        expect(r, 903, "只有未生成收款单的赎回单");
        expect(r, 904, "只有已审核的单据");
        expect(r, 905, "初始化单据不能");
        expect(r, 906, "续期赎回的单据");
        expect(r, 907, "银企交易成功后");
    }
}
