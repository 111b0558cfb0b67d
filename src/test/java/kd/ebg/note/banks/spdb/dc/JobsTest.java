/*
 * Runs each job end to end through TestSupport's run, with request JSON written in single quotes.
 * The tests cover the three detail kinds, issuing, acceptance and receipt with their sign-in and
 * later sync, cancel, revocation, sign-in for an endorsed note, and the split helper. Within a
 * test, a later run sees what an earlier one left at the bank side, such as a pending business or
 * a revoked note.
 */
package kd.ebg.note.banks.spdb.dc;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;
import java.util.stream.Collectors;

import kd.ebg.note.common.entity.biz.notedetail.Detail;
import kd.ebg.note.common.entity.biz.status.PaymentState;
import kd.ebg.note.common.model.NotePayableInfo;
import kd.ebg.note.common.model.NoteReceivableInfo;

import org.junit.jupiter.api.Test;

/** One test a job, run as the host runs it. */
class JobsTest extends TestSupport {

    /**
     * Builds one payable request for account A1 holding a single note of 100.00 over the range 1
     * to 10000; rest is spliced in after bankSerialNo, so it must start with a comma.
     */
    static String payable(String impl, String bill, String rest) {
        return request("codeless.payable." + impl, "A1", "'infos': [{'billNo': '" + bill + "', 'startNo': '1', 'endNo': '10000', "
                + "'amount': 100.00, 'draftType': 'AC02', 'drawerAccNo': 'A1', 'bankSerialNo': '1'" + rest + "}]");
    }

    static List<String> noteNos(List<Detail> details) {
        return details.stream().map(Detail::getNoteNo).collect(Collectors.toList());
    }

    @Test
    void listsNotesWaitingForOurSignatureWithTheirSides() throws Exception {
        // tranType 10 lists the notes waiting for this account's signature; the second note's
        // sides come back as an empty list, not null.
        List<Detail> details = run(detail("C1", "reply", "'tranType': '10', 'draftType': 'AC01'"));
        assertEquals(List.of("S1", "S2"), details.stream().map(Detail::getBankRefKey).collect(Collectors.toList()));
        assertEquals("D2", details.get(0).getNoteSidesInfo().get(0).getInitiatorAcNo());
        assertEquals(0, details.get(1).getNoteSidesInfo().size());
    }

    @Test
    void listsHeldNotesLeavingOutEndedOnes() throws Exception {
        // An empty draftType still gets an answer, and P3 is the only held note left once the
        // ended ones are dropped.
        List<Detail> details = run(detail("C1", "hold", "'draftType': ''"));
        assertEquals(List.of("P3"), noteNos(details));
        assertEquals("C1", details.get(0).getNoteSidesInfo().get(0).getOpponentAcNo());
    }

    @Test
    void readsOneNoteWithItsSides() throws Exception {
        List<Detail> details = run(detail("C1", "info", "'draftType': 'AC01', 'noteNo': 'P3', 'startNo': '1', 'endNo': '30000'"));
        assertEquals(List.of("P3"), noteNos(details));
        assertEquals("CS03", details.get(0).getNoteStatus());
        assertEquals("D1", details.get(0).getNoteSidesInfo().get(0).getInitiatorAcNo());
    }

    @Test
    void issuesNotesAndSyncsTheirBillNumbers() throws Exception {
        // Two notes, with serials 1 and 2 and amounts 100.00 and 250.00, are issued in one
        // request; each gets its own bill number, and the 250.00 note's range ends at 25000.
        String note = "{'bankSerialNo': '%s', 'amount': %s, 'draftType': 'AC02', 'dueDate': '2027-06-18', 'drawerAccNo': 'A1', "
                + "'acceptorAccNo': 'B1', 'acceptorBankName': '上海浦东发展银行', 'payeeAccNo': 'C1', 'subBizType': 'remit_register'}";
        List<NotePayableInfo> infos = run(request("codeless.payable.register.CodelessRegisterImpl", "A1",
                "'infos': [" + String.format(note, "1", "100.00") + ", " + String.format(note, "2", "250.00") + "]"));
        assertEquals(PaymentState.SUCCESS, infos.get(0).getPaymentState());
        assertEquals(PaymentState.SUCCESS, infos.get(1).getPaymentState());
        assertEquals("CS01", infos.get(1).getNoteStatus());
        assertEquals("25000", infos.get(1).getEndNo());
        assertEquals(2, infos.stream().map(NotePayableInfo::getBillNo).distinct().count());
    }

    /** Prompts the other party, has it sign, and syncs the drawer's business. */
    NotePayableInfo promptSignAndSync(String impl, String bill, String signer, String operationCode) throws Exception {
        // The prompt only submits, so the drawer's business is SUBMITED, and its bankRefKey is the
        // businessId the signer signs for with code SU00.
        NotePayableInfo prompted = this.<NotePayableInfo>run(payable(impl, bill, "")).get(0);
        assertEquals(PaymentState.SUBMITED, prompted.getPaymentState());
        NoteReceivableInfo signed = this.<NoteReceivableInfo>run(signin(signer, operationCode, prompted.getBankRefKey(), "SU00")).get(0);
        assertEquals(PaymentState.SUCCESS, signed.getPaymentState());
        // Putting queryOnly in front of infos makes the host skip the submit and send only the
        // sync, which carries the batch number the prompt returned as rspserialno.
        return this.<NotePayableInfo>run(payable(impl, bill, ", 'rspserialno': '" + prompted.getRspserialno() + "'")
                .replace("'infos'", "'queryOnly': true, 'infos'")).get(0);
    }

    @Test
    void promptsAcceptanceAndSyncsItOnceAccepted() throws Exception {
        // B1 signs the acceptance with code 02, and the note ends in status CS02.
        NotePayableInfo info = promptSignAndSync("accept.CodelessAcceptImpl", "P1", "B1", "02");
        assertEquals(PaymentState.SUCCESS, info.getPaymentState());
        assertEquals("CS02", info.getNoteStatus());
    }

    @Test
    void promptsReceiptAndSyncsItOnceReceived() throws Exception {
        // C1 signs the receipt with code 03, and the note ends in status CS03.
        NotePayableInfo info = promptSignAndSync("receive.CodelessReceiveImpl", "P2", "C1", "03");
        assertEquals(PaymentState.SUCCESS, info.getPaymentState());
        assertEquals("CS03", info.getNoteStatus());
    }

    @Test
    void cancelsAPendingAcceptance() throws Exception {
        // The acceptance is left unsigned, and its businessId is passed as bankRefKey so that the
        // cancel targets that pending business.
        String businessId = this.<NotePayableInfo>run(payable("accept.CodelessAcceptImpl", "P1", "")).get(0).getBankRefKey();
        NotePayableInfo info = this.<NotePayableInfo>run(payable("cancle.CodelessCanclePayableImpl", "P1",
                ", 'subBizType': 'remit_cancle', 'bankRefKey': '" + businessId + "'")).get(0);
        assertEquals(PaymentState.SUCCESS, info.getPaymentState());
        assertEquals("TF0301", info.getCirStatus());
    }

    @Test
    void revokesAnIssuedNoteOnce() throws Exception {
        NotePayableInfo info = this.<NotePayableInfo>run(payable("revocation.CodelessRevocationImpl", "P1", "")).get(0);
        assertEquals(PaymentState.SUCCESS, info.getPaymentState());
        assertEquals("CS05", info.getNoteStatus());
        // A second revocation of P1 fails with bank code EYY8997.
        info = this.<NotePayableInfo>run(payable("revocation.CodelessRevocationImpl", "P1", "")).get(0);
        assertEquals(PaymentState.FAIL, info.getPaymentState());
        assertEquals("EYY8997", info.getBankStatusCode());
    }

    @Test
    void signsForAnEndorsedNote() throws Exception {
        // S1 is one of the businesses the reply query lists; signing for it gives the range end
        // 50000 and adds P5 to the held notes.
        NoteReceivableInfo info = this.<NoteReceivableInfo>run(signin("C1", "10", "S1", "SU00")).get(0);
        assertEquals(PaymentState.SUCCESS, info.getPaymentState());
        assertEquals("50000", info.getEndNo());
        assertEquals(List.of("P3", "P5"), noteNos(run(detail("C1", "hold", "'draftType': 'AC01'"))));
    }

    @Test
    void putsTheSplitNotesAdjustDaysIntoReserved2() throws Exception {
        // SplideUtil is run as a receivable class, and for note P3 it writes 2 into reserved2.
        List<NoteReceivableInfo> infos = run(request("codeless.receivable.SplideUtil", "C1",
                "'infos': [{'billNo': 'P3', 'startNo': '1', 'endNo': '30000', 'draftType': 'AC01'}]"));
        assertEquals("2", infos.get(0).getReserved2());
    }
}
