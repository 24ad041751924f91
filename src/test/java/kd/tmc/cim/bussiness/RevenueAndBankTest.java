/*
 * Tests revenue bills, accrual bills and their batches, then two bank-side pieces called directly:
 * the data source that builds a notice draw request and a deposit service subclass that handles
 * the bank's answer. Revenue and accrual tests seed bills with givenBills, run an operation and
 * compare fields read back through vals. vals renders dates and decimals as plain text, so whole
 * rows compare as string lists. Two public nested classes are bound to the accrual bill's audit in
 * single tests to force failures. DrawService records each bank answer on notice deposit 111, so
 * the last test can see what a failing handler leaves behind.
 */
package kd.tmc.cim.bussiness;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.operate.IOperationResult;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.KDBizException;
import kd.bos.host.HostStore;
import kd.bos.host.HostStore.Link;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.tmc.cim.OperationTestSupport;
import kd.tmc.cim.bussiness.opservice.ebservice.request.datasource.deposit.NoticeToCurBookingDataSource;
import kd.tmc.cim.bussiness.opservice.ebservice.service.deposit.AbstractDepositService;
import kd.tmc.fbp.business.opservice.AbstractTmcBizOppService;
import kd.tmc.fbp.business.validate.AbstractTmcBizOppValidator;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.util.DateUtils;
import kd.tmc.fbp.service.ebservice.bean.SyncStatusResult;
import kd.tmc.fbp.service.ebservice.data.EBResultStatusCode;
import kd.tmc.fbp.webapi.ebentity.biz.deposit.DepositDetail;

/**
 * Revenue bills, accrual bills and batches (jobs 24-28), the notice draw bank request (29) and the
 * bank response handling (30).
 */
class RevenueAndBankTest extends OperationTestSupport {

    /** 201: 1000 at 3.6% on a 360-day basis (0.10 a day); 202: fully redeemed. */
    private static final String SUB = "'cim_finsubscribe': [{'id': 201, 'surplusamount': 1000, 'planrevenue': 3.6,"
            + " 'basis': '360', 'intdate': '2026-01-01', 'endinstdate': '2026-01-31', 'lastpreintdate': '2026-03-31'},"
            + " {'id': 202, 'surplusamount': 0, 'planrevenue': 3.6, 'basis': '360', 'intdate': '2026-02-01'}], ";

    /**
     * links is spliced between the brackets as given, so an empty string yields an empty link
     * list.
     */
    private static void givenBills(String bills, String links) {
        given("{'bills': {" + bills + "}, 'links': [" + links + "]}");
    }

    /** Fields as text (dates yyyy-MM-dd, numbers without trailing zeros). */
    private static List<String> vals(DynamicObject bill, String names) {
        // names is split on commas without trimming, so it must contain no spaces. A Date becomes
        // yyyy-MM-dd and a BigDecimal loses trailing zeros in plain form (12.50 gives 12.5, 10.00
        // gives 10). Any other value, null included, goes through String.valueOf, so an unset
        // field reads "null".
        return Arrays.stream(names.split(",")).map(bill::get).map(v -> v instanceof Date
                ? DateUtils.formatString((Date) v, "yyyy-MM-dd") : v instanceof BigDecimal
                ? ((BigDecimal) v).stripTrailingZeros().toPlainString() : String.valueOf(v)).collect(Collectors.toList());
    }

    @Test
    void job24SaveRevenueCalculatesFromSubscriptionAndLinksIt() {
        givenBills(SUB + "'cim_revenue': [{'id': 401, 'revenuesort': 'revenue', 'finbillno': {'id': 201},"
                + " 'revenuestartdate': '2026-01-01', 'expiredate': '2026-04-11'}]", "");
        // 100 days on principal 1000 at 0.10 a day gives a revenueamount of 10.
        assertTrue(run("save", "cim_revenue", 401).isSuccess());
        DynamicObject revenue = bill("cim_revenue", 401);
        assertEquals(List.of("10"), vals(revenue, "revenueamount"));
        // The entry runs from revenuestartdate 2026-01-01 to the day before expiredate: 31 + 28 +
        // 31 days reach April 1, and 10 more make 100 days, ending 2026-04-10.
        assertEquals(List.of("1000", "100", "2026-04-10"),
                vals(revenue.getDynamicObjectCollection("entrys").get(0), "principal,days,enddate"));
        // Save links the subscription to the revenue, and that link is the only one in the store.
        assertEquals(List.of(new Link("cim_finsubscribe", 201, "cim_revenue", 401)), HostStore.links());
    }

    @Test
    void savePushedFromRedeemUsesRedeemedPrincipalOrWholePeriod() {
        givenBills(SUB + "'cim_redeem': [{'id': 251, 'finbillno': {'id': 202}, 'billstatus': 'C', 'amount': 800,"
                + " 'redeemway': 'amount_redeem', 'redeemdate': '2026-05-12'}], 'cim_revenue': [{'id': 402,"
                + " 'revenuesort': 'redeem_revenue', 'billstatus': 'A', 'finbillno': {'id': 201}},"
                + " {'id': 403, 'revenuesort': 'redeem_revenue', 'finbillno': {'id': 202}}]", "");
        // partial: the 300 redeemed, from the day after endinstdate to the redeem date
        assertTrue(run("save", "cim_revenue", 402, "redeemDate=2026-05-12", "realRevenue=3.6", "combineinst=true",
                "surplusAmount=700", "amount=300").isSuccess());
        DynamicObject partial = bill("cim_revenue", 402);
        // The principal is the 300 passed as amount, accruing 300 x 3.6% / 360 = 0.03 a day. A
        // revenueamount of 3 is 100 days of that, from 2026-02-01 through 2026-05-11. The bill's
        // amount takes realRevenue 3.6, and realrate is 3.6 / 300 x 360 / 100 = 4.32%. Status
        // moves from A to B.
        assertEquals(List.of("B", "true", "3.6", "2026-02-01", "2026-05-11", "99", "3", "4.32"), vals(partial,
                "billstatus,combineinst,amount,revenuestartdate,revenueenddate,revenuedays,revenueamount,realrate"));
        assertEquals(List.of("300"), vals(partial.getDynamicObjectCollection("entrys").get(0), "principal"));
        // full: from intdate, on the principal the audited redeem took out
        assertTrue(run("save", "cim_revenue", 403, "redeemDate=2026-05-12", "realRevenue=4", "combineinst=false",
                "surplusAmount=0", "amount=800").isSuccess());
        DynamicObject full = bill("cim_revenue", 403);
        // Subscription 202 has nothing left, so the revenue covers the whole period from intdate
        // 2026-02-01 on the 800 that audited redeem 251 took out. 800 at 0.08 a day for 100 days
        // gives 8, and realrate is 4 / 800 x 360 / 100 = 1.8%.
        assertEquals(List.of("2026-02-01", "8", "1.8"), vals(full, "revenuestartdate,revenueamount,realrate"));
        assertEquals(List.of("800"), vals(full.getDynamicObjectCollection("entrys").get(0), "principal"));
    }

    @Test
    void job25DeleteRevenueRemovesItsSubscriptionLinkAndUndoesAutoRedWriteOffs() {
        // Accrual bills red-written-off under batch 405, the id of the redeem revenue deleted
        // below.
        String red = "'batchnoid': 405, 'writeoffstatus': 'red_writeoff'";
        givenBills(SUB + "'cim_revenue': [{'id': 401, 'revenuesort': 'revenue'}, {'id': 402, 'revenuesort': 'revenue'},"
                + " {'id': 405, 'revenuesort': 'redeem_revenue'}], 'cim_intbill_revenue': [{'id': 701, " + red
                + ", 'operatype': 'writeoffrev', 'revenuestartdate': '2026-01-01'}, {'id': 702, " + red
                + ", 'operatype': 'writeoffrev', 'revenuestartdate': '2026-02-01'}, {'id': 703, " + red + "}]",
                "['cim_finsubscribe', 201, 'cim_revenue', 401], ['cim_finsubscribe', 201, 'cim_revenue', 402],"
                + " ['cim_finsubscribe', 201, 'cim_revenue', 405]");
        // Deletes one revenue-sort bill and the redeem-revenue bill; 402 is kept.
        assertTrue(run("delete", "cim_revenue", new long[]{401, 405}).isSuccess());
        assertNull(bill("cim_revenue", 401));
        assertNull(bill("cim_revenue", 405));
        // only a revenue-sort bill's link goes; 405 (redeem revenue) keeps its link
        assertEquals(List.of(402L, 405L), HostStore.links().stream().map(Link::targetId).collect(Collectors.toList()));
        // The undo runs as one unredwriteoff with back set, covering 701 and 702, which both carry
        // operatype writeoffrev; 703 lacks it and is left out. The expected order, 702 then 701,
        // puts the later revenuestartdate first.
        HostStore.Operation undo = HostStore.operations().get(0);
        assertEquals(List.of("unredwriteoff", "cim_intbill_revenue", List.of(702L, 701L), "true"),
                List.of(undo.operation(), undo.entity(), undo.ids(), undo.variables().get("back")));
    }

    @Test
    void job26PushRevenueToReceiptOnlyWhenAllowed() {
        // 411 meets every rule; each of the others breaks exactly one.
        givenBills("'cim_revenue': [{'id': 411, 'billstatus': 'C'}, {'id': 412, 'billstatus': 'C', 'ispushrec': true},"
                + " {'id': 413, 'billstatus': 'B'}, {'id': 414, 'billstatus': 'C', 'isinit': true},"
                + " {'id': 415, 'billstatus': 'C', 'combineinst': true}]", "");
        OperationResult result = run("pushrec", "cim_revenue", new long[]{411, 412, 413, 414, 415});
        assertEquals(List.of(411L), result.getSuccessPkIds());
        assertTrue(errors(result, 412).contains("只有未生成收款单的收益单"));
        assertTrue(errors(result, 413).contains("只有已审核的单据"));
        assertTrue(errors(result, 414).contains("初始化单据不能生成收款单"));
        assertTrue(errors(result, 415).contains("合并入账的收益单随赎回一并收款"));
    }

    @Test
    void job27RedWriteOffMakesAuditedRedBillAndWritesBack() {
        // 501 is the latest accrual (preintdate 2026-03-31) and belongs to batch 601; 502 is an
        // earlier one, from 2026-02-28.
        givenBills(SUB + "'cim_intbill_revenue': [{'id': 501, 'billstatus': 'C', 'amount': 50, 'finbillno': {'id': 201},"
                + " 'preintdate': '2026-03-31', 'intbatchbillid': 601}, {'id': 502, 'billstatus': 'C', 'amount': 40,"
                + " 'finbillno': {'id': 201}, 'preintdate': '2026-02-28'}],"
                + " 'cim_intbill_batch': [{'id': 601, 'entry': [{'intbillid': 501}]}]", "");
        // batchnoid names the batch to be recorded on both the red bill and the original.
        assertTrue(run("redwriteoff", "cim_intbill_revenue", 501, "batchnoid=901").isSuccess());
        // The red bill gets a new id, so it is found through the original bill it writes off.
        DynamicObject red = HostStore.all("cim_intbill_revenue").stream()
                .filter(b -> b.getLong("writeoffpreintbillid") == 501).findFirst().orElseThrow();
        String fields = "writeoffstatus,writeoffamt,nowriteoffamt,batchnoid";
        // The red bill is created already audited, writes off all 50 and leaves 0.
        assertEquals(List.of("red_writeoff", "50", "0", "901", "C", "writeoffrev"),
                vals(red, fields + ",billstatus,operatype"));
        assertEquals(List.of("red_writeoff", "50", "0", "901", red.getString("billno")),
                vals(bill("cim_intbill_revenue", 501), fields + ",writeoffbillno"));
        // Batch 601's entry for 501 is marked as well, with the red bill's number.
        assertEquals(List.of("red_writeoff", red.getString("billno")), vals(bill("cim_intbill_batch", 601)
                .getDynamicObjectCollection("entry").get(0), "writeoffstatus,writeoffbillno"));
        // The subscription's last accrual date falls back to the preintdate of 502, the bill still
        // standing.
        assertEquals(List.of("2026-02-28"), vals(bill("cim_finsubscribe", 201), "lastpreintdate"));
    }

    /**
     * %s is 501's actual amount. Entry 999 names no stored bill and starts as new.
     */
    private static final String BATCH = "'cim_intbill_revenue': [{'id': 501, 'billstatus': 'B'}, {'id': 502,"
            + " 'billstatus': 'B'}], 'cim_intbill_batch': [{'id': 601, 'billstatus': 'B', 'entry': [{'intbillid': 501,"
            + " 'actualinstamt': %s}, {'intbillid': 502, 'actualinstamt': 7}, {'intbillid': 999, 'status': 'new'}]}]";

    @Test
    void job28AuditBatchAuditsEachAccrualBillWithItsActualAmount() {
        givenBills(String.format(BATCH, "12.5"), "");
        // Each entry's actualinstamt goes to its bill's audit, so 12.5 replaces 501's amount.
        assertTrue(run("audit", "cim_intbill_batch", 601).isSuccess());
        assertEquals("C", bill("cim_intbill_batch", 601).getString("billstatus"));
        assertEquals(List.of("C", "12.5"), vals(bill("cim_intbill_revenue", 501), "billstatus,amount"));
        // The accrual audit carries the intbatch variable; get(0) takes the first recorded
        // operation.
        assertEquals("true", HostStore.operations().get(0).variables().get("intbatch"));
    }

    /** An audit rule of the accrual bill (bound for one test). */
    public static class PositiveAmountValidator extends AbstractTmcBizOppValidator {
        /**
         * Longer than 40 characters, so the test can check that the batch note cuts it short.
         */
        static final String MESSAGE = "The accrued amount of the accrual bill must be greater than zero to audit.";

        @Override
        public void validate(ExtendedDataEntity[] dataEntities) {
            // signum <= 0 rejects zero as well as negative amounts; a null amount throws instead.
            Arrays.stream(dataEntities).filter(d -> d.getDataEntity().getBigDecimal("amount").signum() <= 0)
                    .forEach(d -> addErrorMessage(d, MESSAGE));
        }
    }

    @Test
    void failedAccrualAuditMarksOnlyItsBatchEntryFailed() throws ReflectiveOperationException {
        // 501's actual amount of -5 fails the bound validator, while 502's 7 passes.
        givenBills(String.format(BATCH, "-5"), "");
        bind("cim_intbill_revenue.audit", PositiveAmountValidator.class);
        // The batch audit still succeeds when one of its accrual audits fails.
        assertTrue(run("audit", "cim_intbill_batch", 601).isSuccess());
        List<DynamicObject> entries = bill("cim_intbill_batch", 601).getDynamicObjectCollection("entry");
        // The note is a fixed prefix, then the first 40 characters of the message, then a closing
        // full stop.
        assertEquals(List.of("fail", "预提单审核失败：" + PositiveAmountValidator.MESSAGE.substring(0, 40) + "。"),
                vals(entries.get(0), "status,intcomment"));
        // 502 succeeded and its entry status stays unset; entry 999 keeps its new status.
        assertNull(entries.get(1).get("status"));
        assertEquals("new", entries.get(2).get("status"));
        assertEquals("B", bill("cim_intbill_revenue", 501).getString("billstatus"));
        assertEquals("C", bill("cim_intbill_revenue", 502).getString("billstatus"));
    }

    /** An accrual bill plug-in that fails with no message (bound for one test). */
    public static class FailWithoutMessage extends AbstractTmcBizOppService {
        @Override
        public void onReturnOperation(IOperationResult result) {
            // Throws after the accrual audit returns, with no message text.
            throw new IllegalStateException();
        }
    }

    @Test
    void accrualAuditFailingWithoutMessageMarksItsEntryFailed() throws ReflectiveOperationException {
        givenBills(String.format(BATCH, "12.5"), "");
        bind("cim_intbill_revenue.audit", FailWithoutMessage.class);
        assertTrue(run("audit", "cim_intbill_batch", 601).isSuccess());
        // With no message available, the note carries the exception's class name instead.
        assertEquals(List.of("fail", "预提单审核失败：java.lang.IllegalStateException。"),
                vals(bill("cim_intbill_batch", 601).getDynamicObjectCollection("entry").get(0), "status,intcomment"));
    }

    @Test
    void job29NoticeDrawRequestFromApply() {
        // Fields both applies share; iscancel set together with each apply's cancelstatus decides
        // the ext data.
        String apply = "'billno': 'DA-1', 'releaseamount': 1000.5, 'prenoticeday': '7', 'finaccountf7': {'id': 31},"
                + " 'currency': {'id': 41}, 'reqnbr': 'APPLY-REQ', 'notifyid': 'N-9', 'iscancel': true, ";
        givenBills("'bd_finorginfo': [{'id': 21, 'name': 'Bank A', 'union_number': '102'}, {'id': 22, 'name':"
                + " 'Bank B', 'union_number': '103'}], 'bd_accountbanks': [{'id': 31, 'bankaccountnumber': '6222-01',"
                + " 'acctname': 'Current', 'bank': {'id': 21}}, {'id': 32, 'bankaccountnumber': '6222-09', 'acctname':"
                + " 'Fixed', 'bank': {'id': 22}}], 'bd_currency': [{'id': 41, 'number': 'CNY'}], 'cim_noticedeposit':"
                + " [{'id': 111, 'finaccount': '6222-09', 'reqnbr': 'DEP-REQ'}, {'id': 112, 'finaccount': '7777'}],"
                + " 'cim_deposit_apply': [{'id': 151, " + apply + "'deposit': {'id': 111}, 'isautodraw': true,"
                + " 'estimatedate': '2026-03-05', 'cancelstatus': 'fail'}, {'id': 152, " + apply
                + "'deposit': {'id': 112}, 'cancelstatus': 'done'}]", "");
        // With the booking type, the request number comes from the deposit, DEP-REQ.
        NoticeToCurBookingDataSource source = new NoticeToCurBookingDataSource(bill("cim_deposit_apply", 151), "booking");
        DepositDetail d = source.getDetail().get(0);
        // The amount is rendered with six decimals, isautodraw gives draw type 1, and estimatedate
        // becomes 20260305. The current side comes from account 31 and bank 21; the fixed side
        // comes from matching deposit 111's finaccount 6222-09 to account 32 and bank 22.
        assertEquals(List.of("151", "DA-1", "6222-01", "1000.500000", "7", "Current", "Bank A", "102", "6222-09",
                "Fixed", "Bank B", "103", "CNY", "DEP-REQ", "N-9", "1", "20260305"),
                List.of(d.getDetailSeqID(), d.getDetailBizNo(), d.getAccNo(), d.getAmount(), d.getInftyp(),
                        d.getAccName(), d.getAcntBank(), d.getAcntBankNo(), d.getFixedAccNo(), d.getFixedAccName(),
                        d.getFixedAcntBank(), d.getFixedAcntBankNo(), d.getCurrency(), d.getReqNbr(),
                        d.getNotifyId(), d.getDrawType(), d.getEndDate()));
        // With cancelstatus fail, the ext data asks for a retry.
        assertEquals("{\"REQ\":\"retry\"}", source.getExtData());
        // another type takes the apply's request number; an unknown fixed account sends its number only
        source = new NoticeToCurBookingDataSource(bill("cim_deposit_apply", 152), "draw");
        // Apply 152 has no isautodraw, giving draw type 0, and no estimatedate, giving an empty
        // end date. Its cancelstatus of done gives null ext data.
        d = source.getDetail().get(0);
        assertEquals(Arrays.asList("APPLY-REQ", "7777", null, "0", "", null), Arrays.asList(d.getReqNbr(),
                d.getFixedAccNo(), d.getFixedAccName(), d.getDrawType(), d.getEndDate(), source.getExtData()));
    }

    /** The caller's bank service: writes the answer on notice deposit 111 (then fails if told to). */
    static class DrawService extends AbstractDepositService {
        /**
         * Toggled within the last test: when true, each handler throws after its save.
         */
        boolean fail;

        @Override
        protected SyncStatusResult handleSuccessResult(List<DepositDetail> details) {
            // Stores TS and the request number the bank answered with, so R-1 from the body
            // becomes visible.
            write("TS", details.get(0).getReqNbr());
            SyncStatusResult result = new SyncStatusResult();
            result.setStatusCode(EBResultStatusCode.SUCCESS);
            return result;
        }

        @Override
        protected void handleEBException() {
            // The exception and rollback handlers write fixed request numbers, R-2 and R-3.
            write("TF", "R-2");
        }

        @Override
        protected void handleRollbackResult() {
            write("", "R-3");
        }

        @Override
        protected Long getDepositBillId() {
            // Fixed at 111; the error result reports this value as its bank bill id.
            return 111L;
        }

        @Override
        protected DynamicObject getDepositBill() {
            return TmcDataServiceHelper.loadSingle(111L, "cim_noticedeposit");
        }

        private void write(String bankStatus, String reqNbr) {
            // Loads 111 through getDepositBill before each write.
            DynamicObject bill = getDepositBill();
            bill.set("bebankstatus", bankStatus);
            bill.set("reqnbr", reqNbr);
            SaveServiceHelper.save(new DynamicObject[]{bill});
            // Throwing after the save is what lets the test check that the save is undone.
            if (fail) {
                throw new KDBizException("bank answer not accepted");
            }
        }
    }

    @Test
    void job30BankResponseHandlingAndRollbackOfFailingHandlers() {
        // X and R-0 are markers that any stored write replaces.
        givenBills("'cim_noticedeposit': [{'id': 111, 'bebankstatus': 'X', 'reqnbr': 'R-0'}]", "");
        DrawService service = new DrawService();
        String body = "{\"details\": [{\"reqNbr\": \"R-1\"}]}";
        // a failing handler's writes are rolled back and its exception reaches the caller
        service.fail = true;
        // The body's details reach handleSuccessResult. Its exception propagates, no result is
        // kept, and the save inside is rolled back to X and R-0.
        assertThrows(KDBizException.class, () -> service.handleResultBody(body));
        assertNull(service.getEBResult());
        assertEquals(List.of("X", "R-0"), vals(bill("cim_noticedeposit", 111), "bebankstatus,reqnbr"));
        service.fail = false;
        // The same body is now accepted, and the success handler stores R-1.
        service.handleResultBody(body);
        assertEquals(EBResultStatusCode.SUCCESS, service.getEBResult().getStatusCode());
        assertEquals(List.of("TS", "R-1"), vals(bill("cim_noticedeposit", 111), "bebankstatus,reqnbr"));
        // On the error path the result carries ERROR, the message and bank bill id 111, and the
        // handler stored TF.
        service.handleEBException(null, "bank offline", new IllegalStateException());
        SyncStatusResult error = service.getEBResult();
        assertEquals(List.of(EBResultStatusCode.ERROR, "bank offline", 111L),
                List.of(error.getStatusCode(), error.getErrMsg(), error.getBankBillId()));
        assertEquals("TF", bill("cim_noticedeposit", 111).getString("bebankstatus"));
        // Rollback reports ROLLBACK with the given reason and stores an empty bank status.
        service.rollback("timed out", null);
        assertEquals(List.of(EBResultStatusCode.ROLLBACK, "timed out"),
                List.of(service.getEBResult().getStatusCode(), service.getEBResult().getErrMsg()));
        assertEquals("", bill("cim_noticedeposit", 111).getString("bebankstatus"));
    }
}
