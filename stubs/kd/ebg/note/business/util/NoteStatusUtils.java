// Stand-in for the bank-gateway host framework: derives the payment state from the note status the bank reported.
package kd.ebg.note.business.util;

import java.util.List;

import kd.ebg.egf.common.utils.string.StringUtils;
import kd.ebg.note.common.entity.biz.status.PaymentState;
import kd.ebg.note.common.model.NotePayableInfo;

public class NoteStatusUtils {
    /** SUCCESS for each info the bank reported a note status for; the others stay SUBMITED. */
    public static void parseOldNoteStatus(List<NotePayableInfo> infos, String obssid) {
        for (NotePayableInfo info : infos) {
            if (StringUtils.isEmpty(info.getNoteStatus())) {
                info.setState(PaymentState.SUBMITED, "", "交易处理中");
            } else {
                info.setState(PaymentState.SUCCESS, info.getNoteStatus(), "交易成功");
            }
        }
    }
}
