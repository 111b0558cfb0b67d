/*
 * Checks payable rules without the host: what the register packs, that revocation, cancel and
 * receipt total every note, how parserCommon reads a submit reply, and how parserPayable reads a
 * sync reply for acceptance and cancel. The last test goes through run and shows a sync request
 * without a batch number being refused.
 */
package kd.ebg.note.banks.spdb.dc;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.util.List;

import kd.ebg.egf.common.model.BankAcnt;
import kd.ebg.note.banks.spdb.dc.services.codeless.payable.QueryResultUtil;
import kd.ebg.note.banks.spdb.dc.services.codeless.payable.cancle.CodelessCanclePayableImpl;
import kd.ebg.note.banks.spdb.dc.services.codeless.payable.receive.CodelessReceiveImpl;
import kd.ebg.note.banks.spdb.dc.services.codeless.payable.register.CodelessRegisterImpl;
import kd.ebg.note.banks.spdb.dc.services.codeless.payable.revocation.CodelessRevocationImpl;
import kd.ebg.note.business.notePayable.atomic.AbstractNotePayableImpl;
import kd.ebg.note.business.notePayable.bank.BankNotePayableRequest;
import kd.ebg.note.common.entity.biz.status.PaymentState;
import kd.ebg.note.common.model.NotePayableInfo;

import org.jdom2.Element;
import org.junit.jupiter.api.Test;

class PayableRulesTest extends TestSupport {

    /**
     * Every note gets serial 7 and a fixed due date; only the bank name, draft type, auto flags
     * and amount vary.
     */
    static NotePayableInfo note(String bankName, String draftType, String autoReceive, String autoAccept, String amount) {
        NotePayableInfo info = new NotePayableInfo();
        info.setAcceptorBankName(bankName);
        info.setDraftType(draftType);
        info.setAutoReceive(autoReceive);
        info.setAutoAccept(autoAccept);
        info.setAmount(new BigDecimal(amount));
        info.setBankSerialNo("7");
        info.setDueDate(LocalDate.of(2027, 6, 18));
        return info;
    }

    /** The eDraweringTxType the register sends for these infos; the batch number lands on the first. */
    static Element register(NotePayableInfo... infos) {
        return sent(new CodelessRegisterImpl().pack(new BankNotePayableRequest(new BankAcnt("A1"), List.of(infos)), null));
    }

    @Test
    void registerChoosesTheTransactionTypeFromTheFirstNoteAndSumsTheAmounts() {
        // The first note alone decides the type: with the first bank name, AC01 and both auto
        // flags 1 it gives 03 and batch number 3, even though the second note differs. The total
        // is 100.50 + 20 = 120.50, and serial 7 is sent padded to 0007.
        NotePayableInfo first = note("上海浦东发展银行", "AC01", "1", "1", "100.50");
        Element body = register(first, note("中国工商银行", "AC02", "0", "0", "20"));
        assertEquals("03", body.getChildText("eDraweringTxType"));
        assertEquals("3", first.getBatchNo());
        assertEquals("120.50", body.getChildText("totalAmount"));
        assertEquals("0007", body.getChild("lists").getChild("list").getChildText("sequenceNo"));
        // autoAccept 1 with autoReceive 0 on AC02 gives 02.
        assertEquals("02", register(note("上海浦东发展银行", "AC02", "0", "1", "1")).getChildText("eDraweringTxType"));
        NotePayableInfo plain = note("上海浦东发展银行", "AC02", "0", "0", "1");
        // Neither flag set gives 01, still with batch number 1.
        assertEquals("01", register(plain).getChildText("eDraweringTxType"));
        assertEquals("1", plain.getBatchNo());
        NotePayableInfo crossBank = note("中国工商银行", "AC01", "1", "1", "1");
        // The other bank name with AC01 and both flags set falls back to 01 and sets no batch
        // number.
        assertEquals("01", register(crossBank).getChildText("eDraweringTxType"));
        assertNull(crossBank.getBatchNo());
    }

    @Test
    void revocationCancelAndReceiptDeclareTheSumOfEveryNote() {
        // Each of the three packs both notes as list elements and declares 100.50 + 20 = 120.50.
        for (AbstractNotePayableImpl impl : List.of(new CodelessRevocationImpl(), new CodelessCanclePayableImpl(), new CodelessReceiveImpl())) {
            Element body = sent(impl.pack(new BankNotePayableRequest(new BankAcnt("A1"),
                    List.of(note("", "AC02", "0", "0", "100.50"), note("", "AC02", "0", "0", "20"))), null));
            assertEquals("120.50", body.getChildText("totalAmount"));
            assertEquals(2, body.getChild("lists").getChildren("list").size());
        }
    }

    /**
     * parserCommon writes onto the single new info, which is then read back.
     */
    static NotePayableInfo common(String rsp) {
        List<NotePayableInfo> infos = List.of(new NotePayableInfo());
        QueryResultUtil.parserCommon(infos, rsp);
        return infos.get(0);
    }

    @Test
    void submitFailsOnKnownCodesIsUnknownOnOthersAndSubmittedOnSuccess() {
        // Two known codes fail, an unlisted error code stays unknown, and a success records
        // eBillBatchNo PC9 as rspserialno with state SUBMITED, the state that makes HostExample
        // run the sync.
        assertEquals(PaymentState.FAIL, common(reply("EYY8992", "<body/>")).getPaymentState());
        assertEquals(PaymentState.FAIL, common(reply("020001215069", "<body/>")).getPaymentState());
        assertEquals(PaymentState.UNKNOWN, common(reply("EYY0001", "<body/>")).getPaymentState());
        NotePayableInfo info = common(reply("AAAAAAA", "<body><eBillBatchNo>PC9</eBillBatchNo></body>"));
        assertEquals(PaymentState.SUBMITED, info.getPaymentState());
        assertEquals("PC9", info.getRspserialno());
    }

    static NotePayableInfo synced(String subBizType, String pcsStatusMsg, String status) {
        NotePayableInfo info = new NotePayableInfo();
        info.setSubBizType(subBizType);
        // Each sync reply holds one list entry with the given pcsStatusMsg and status, and
        // failReason "why".
        QueryResultUtil.parserPayable(List.of(info), reply("AAAAAAA", "<body><lists><list><pcsStatusMsg>" + pcsStatusMsg
                + "</pcsStatusMsg><status>" + status + "</status><failReason>why</failReason></list></lists></body>"));
        return info;
    }

    @Test
    void syncReadsACancelByItsOwnRules() {
        // The pair 03/09 is success for a cancel but still submitted for an acceptance, and 05/07
        // is unknown for a cancel but success for an acceptance. A failed cancel (04/07) puts
        // failReason into bankStatusCode, and 06/07 on an acceptance gives the message "对方拒绝签收".
        assertEquals(PaymentState.SUCCESS, synced("remit_cancle", "03", "09").getPaymentState());
        assertEquals(PaymentState.SUBMITED, synced("remit_accept", "03", "09").getPaymentState());
        assertEquals("why", synced("remit_cancle", "04", "07").getBankStatusCode());
        assertEquals(PaymentState.UNKNOWN, synced("remit_cancle", "05", "07").getPaymentState());
        assertEquals(PaymentState.SUCCESS, synced("remit_accept", "05", "07").getPaymentState());
        assertEquals("对方拒绝签收", synced("remit_accept", "06", "07").getBankStatusMsg());
    }

    @Test
    void syncWithoutBatchNumberIsRefused() {
        // The info carries no rspserialno, and the refusal comes back through run as a
        // RuntimeException with this message.
        Exception e = assertThrows(RuntimeException.class, () -> run(request("codeless.payable.accept.CodelessAcceptImpl", "A1",
                "'queryOnly': true, 'infos': [{'drawerAccNo': 'A1'}]")));
        assertEquals("批次号为空，无法同步结果", e.getMessage());
    }
}
