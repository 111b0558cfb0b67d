/*
 * Checks how the receivable sign-in and split-query services pack requests, which sent() reads
 * back with no network call. It also checks how their replies set a NoteReceivableInfo's
 * PaymentState, whether a reply is forged by reply() or produced by the bank stub through run().
 * The stub is reseeded before each test, so only the seeded businesses exist.
 */
package kd.ebg.note.banks.spdb.dc;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.math.BigDecimal;
import java.util.List;
import java.util.Map;

import kd.ebg.egf.common.exception.EBServiceException;
import kd.ebg.egf.common.model.BankAcnt;
import kd.ebg.note.banks.spdb.dc.services.codeless.receivable.QueryResultUtil;
import kd.ebg.note.banks.spdb.dc.services.codeless.receivable.SplideUtil;
import kd.ebg.note.banks.spdb.dc.services.note.receivable.signin.SigninNoteReceivableImpl;
import kd.ebg.note.business.noteReceivable.bank.BankNoteReceivableRequest;
import kd.ebg.note.common.entity.biz.status.PaymentState;
import kd.ebg.note.common.model.NoteReceivableInfo;

import org.jdom2.Element;
import org.junit.jupiter.api.Test;

class ReceivableRulesTest extends TestSupport {

    /**
     * otherInfo is the sign result (SU00 signs, SU01 refuses) and reserved2 is the refusal reason;
     * reserved3 is fixed so the remark checks can see whether it was copied.
     */
    static NoteReceivableInfo info(String operationCode, String otherInfo, String reserved2) {
        NoteReceivableInfo info = new NoteReceivableInfo();
        info.setOperationCode(operationCode);
        info.setOtherInfo(otherInfo);
        info.setReserved2(reserved2);
        info.setReserved3("free text");
        info.setAmount(BigDecimal.ONE);
        return info;
    }

    static BankNoteReceivableRequest request(String accNo, NoteReceivableInfo info) {
        return new BankNoteReceivableRequest(new BankAcnt(accNo), List.of(info));
    }

    static Element signIn(String accNo, NoteReceivableInfo info) {
        return sent(new SigninNoteReceivableImpl().pack(request(accNo, info), null));
    }

    @Test
    void signInMapsOperationCodesAndFallsBackToTheSharedMasterId() {
        // For example, code 10 packs 05, the type the bank stub demands for a BC07 business.
        Map<String, String> types = Map.of("03", "03", "10", "05", "20", "17", "02", "02", "11", "06", "18", "15");
        types.forEach((code, type) -> assertEquals(type, signIn("A1", info(code, "SU00", null)).getChildText("eBillBusinessType")));
        assertThrows(EBServiceException.class, () -> signIn("A1", info("99", "SU00", null)));
        // A1 has its own payMasterID.A1 (M1), while C1 has none and falls back to masterIds (M0).
        assertEquals("M1", signIn("A1", info("03", "SU00", null)).getChildText("transMasterID"));
        assertEquals("M0", signIn("C1", info("03", "SU00", null)).getChildText("transMasterID"));
    }

    @Test
    void refusalCarriesItsReasonAndTheRemarkOnlyForReason10() {
        // Reason 01 is copied, and noPayRemark is still sent but empty.
        Element other = signIn("C1", info("10", "SU01", "01"));
        assertEquals("01", other.getChildText("noPayReason"));
        assertEquals("", other.getChildText("noPayRemark"));
        // Only reason 10 copies the reserved3 text into the remark.
        assertEquals("free text", signIn("C1", info("10", "SU01", "10")).getChildText("noPayRemark"));
        // Signing sends noPayReason empty and omits noPayRemark entirely, hence the null check on
        // the element itself.
        Element signed = signIn("C1", info("10", "SU00", "10"));
        assertEquals("", signed.getChildText("noPayReason"));
        assertNull(signed.getChild("noPayRemark"));
    }

    @Test
    void signInRepliesMapToUnknownOrFail() throws Exception {
        // S1 is a seeded BC07 business for C1, so the stub wants type 05; code 11 packs 06, and
        // that mismatch error must leave the result UNKNOWN and keep its message.
        NoteReceivableInfo wrongType = this.<NoteReceivableInfo>run(signin("C1", "11", "S1", "SU00")).get(0);
        assertEquals(PaymentState.UNKNOWN, wrongType.getPaymentState());
        assertEquals("签收类型与业务不符: 06", wrongType.getBankStatusMsg());
        // No business NONE exists, so the stub's no-pending-business error must give FAIL.
        NoteReceivableInfo notPending = this.<NoteReceivableInfo>run(signin("C1", "10", "NONE", "SU00")).get(0);
        assertEquals(PaymentState.FAIL, notPending.getPaymentState());
        // Without bankRefKey, a success reply whose body has no businessId must still give FAIL.
        NoteReceivableInfo noBusinessId = info("10", "SU00", null);
        new SigninNoteReceivableImpl().parse(request("C1", noBusinessId), reply("AAAAAAA", "<body/>"));
        assertEquals(PaymentState.FAIL, noBusinessId.getPaymentState());
    }

    static PaymentState signInResult(String otherInfo, String pcsStatusMsg, String status) {
        return syncResult("note_signin", otherInfo, pcsStatusMsg, status);
    }

    /**
     * Parses a successful one-row reply with these pcsStatusMsg and status codes for an
     * operation-10 receivable of the given sub-business type, and returns the state it set.
     */
    static PaymentState syncResult(String subBizType, String otherInfo, String pcsStatusMsg, String status) {
        NoteReceivableInfo info = info("10", otherInfo, null);
        info.setSubBizType(subBizType);
        QueryResultUtil.parserReveivable(List.of(info), reply("AAAAAAA", "<body><lists><list><pcsStatusMsg>" + pcsStatusMsg
                + "</pcsStatusMsg><status>" + status + "</status></list></lists></body>"));
        return info.getPaymentState();
    }

    @Test
    void signInResultReadsSigningAndRefusalApart() {
        // When signing, 05/07 (signed) is SUCCESS, 06/07 (refused) is FAIL and 03/02 (pending) is
        // SUBMITED; when refusing, the two completed outcomes swap.
        assertEquals(PaymentState.SUCCESS, signInResult("SU00", "05", "07"));
        assertEquals(PaymentState.FAIL, signInResult("SU00", "06", "07"));
        assertEquals(PaymentState.SUBMITED, signInResult("SU00", "03", "02"));
        assertEquals(PaymentState.SUCCESS, signInResult("SU01", "06", "07"));
        assertEquals(PaymentState.FAIL, signInResult("SU01", "05", "07"));
    }

    @Test
    void otherSyncsInProcessFailOnlyOnStatus09AndStayOpenOn04() {
        // Outside sign-in, 03 with 09 fails, but 03 with 04 stays UNKNOWN.
        assertEquals(PaymentState.FAIL, syncResult("note_endorse", "SU00", "03", "09"));
        assertEquals(PaymentState.UNKNOWN, syncResult("note_endorse", "SU00", "03", "04"));
    }

    @Test
    void splitQueryChoosesItsTypeAndRefusesANoteItCannotFind() {
        // AC02 with auto-accept 1 gives 03, AC01 with 0 gives 02, and AC02 with 0 gives 01.
        assertEquals("03", split("AC02", "1"));
        assertEquals("02", split("AC01", "0"));
        assertEquals("01", split("AC02", "0"));
        // No seeded note has package NONE, so the stub's split query returns no rows, and the
        // service must turn that into this error.
        Exception e = assertThrows(RuntimeException.class, () -> run(request("codeless.receivable.SplideUtil", "C1",
                "'infos': [{'billNo': 'NONE', 'draftType': 'AC01'}]")));
        assertEquals("可操作票据查询该票不可做此业务，请确认：", e.getMessage());
    }

    static String split(String draftType, String autoAccept) {
        NoteReceivableInfo info = new NoteReceivableInfo();
        info.setDraftType(draftType);
        info.setAutoAccept(autoAccept);
        return sent(new SplideUtil().pack(request("C1", info), null)).getChildText("queryType");
    }
}
