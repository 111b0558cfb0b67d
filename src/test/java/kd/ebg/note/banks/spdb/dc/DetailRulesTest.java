/*
 * Checks rules of the three detail implementations directly, without the host: how each turns a
 * reply's totalNumber into the next page tag, how the reply query maps tranType to
 * eBillBusessType, and that a failing endorsement lookup still keeps the note. reply builds a bank
 * reply from a return code and a body, and sent turns a packed request into an Element whose
 * fields the tests read.
 */
package kd.ebg.note.banks.spdb.dc;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.util.List;
import java.util.Map;

import kd.ebg.egf.common.exception.EBServiceException;
import kd.ebg.egf.common.model.BankAcnt;
import kd.ebg.note.banks.spdb.dc.services.codeless.detail.CodelssNoteDetailImpl;
import kd.ebg.note.banks.spdb.dc.services.codeless.detail.CodelssNoteHoldImpl;
import kd.ebg.note.banks.spdb.dc.services.codeless.detail.EndorseImpl;
import kd.ebg.note.business.noteDetail.bank.BankNoteDetailRequest;
import kd.ebg.note.business.noteDetail.bank.BankNoteDetailRequestBody;
import kd.ebg.note.common.entity.biz.notedetail.Detail;

import org.junit.jupiter.api.Test;

class DetailRulesTest extends TestSupport {

    /**
     * Every request uses account C1 and draft type AC01; tranType may be null, as it is for the
     * hold query.
     */
    static BankNoteDetailRequest request(String tranType) {
        BankNoteDetailRequestBody body = new BankNoteDetailRequestBody();
        body.setTranType(tranType);
        body.setDraftType("AC01");
        return new BankNoteDetailRequest(new BankAcnt("C1"), body);
    }

    @Test
    void pageTagsRunUntilTheTotalIsReached() {
        // The numbers fit these steps: the reply list moves by 20 records (1 to 21, and from 41
        // the next, 61, passes 45); the hold list counts pages (2 to 3, none after 3);
        // endorsements move by 50 (1 to 51, and from 101 the next, 151, passes 120).
        String total45 = reply("AAAAAAA", "<body><totalNumber>45</totalNumber></body>");
        String total120 = reply("AAAAAAA", "<body><totalNumber>120</totalNumber></body>");
        CodelssNoteDetailImpl reply = new CodelssNoteDetailImpl();
        assertEquals("21", reply.getNextPageTag(total45, "1"));
        assertNull(reply.getNextPageTag(total45, "41"));
        // A reply with an error code ends paging at once.
        assertNull(reply.getNextPageTag(reply("EYY0001", "<body/>"), "1"));
        CodelssNoteHoldImpl hold = new CodelssNoteHoldImpl();
        assertEquals("3", hold.getNextPageTag(total45, "2"));
        assertNull(hold.getNextPageTag(total45, "3"));
        // Page 3 of the hold list starts at record 41, which is (3 - 1) × 20 + 1.
        assertEquals("41", sent(hold.pack(request(null), "3")).getChildText("beginNumber"));
        EndorseImpl endorse = new EndorseImpl();
        assertEquals("51", endorse.getNextPageTag(total120, "1"));
        assertNull(endorse.getNextPageTag(total120, "101"));
    }

    @Test
    void replyQueryMapsTranTypeToBusinessTypeAndRefusesOthers() {
        // These five codes are the whole set the test expects; any other code, like "99", already
        // fails at pack time.
        Map<String, String> types = Map.of("03", "BC03", "02", "BC02", "10", "BC07", "20", "BC13", "18", "BC11");
        types.forEach((tranType, busessType) -> assertEquals(busessType,
                sent(new CodelssNoteDetailImpl().pack(request(tranType), "1")).getChildText("eBillBusessType")));
        assertThrows(EBServiceException.class, () -> new CodelssNoteDetailImpl().pack(request("99"), "1"));
    }

    @Test
    void aFailingEndorsementLookupMarksTheNoteButKeepsIt() {
        // billPackageNo UNKNOWN makes the endorsement lookup fail; the detail is still returned,
        // flagged "Y" and with no sides.
        String rsp = reply("AAAAAAA", "<body><totalNumber>1</totalNumber><lists><list><billPackageNo>UNKNOWN</billPackageNo>"
                + "</list></lists></body>");
        List<Detail> details = new CodelssNoteDetailImpl().parse(request("10"), rsp);
        assertEquals("Y", details.get(0).getIsNoteSidesError());
        assertNull(details.get(0).getNoteSidesInfo());
    }
}
