// Stand-in for the bank-gateway host framework: puts results on receivable infos.
package kd.ebg.note.business.noteReceivable.util;

import java.util.List;

import kd.ebg.note.common.entity.biz.status.PaymentState;
import kd.ebg.note.common.model.NoteReceivableInfo;

public class EBGNoteReceivableUtils {
    public static void setPaymentState(List<NoteReceivableInfo> infos, PaymentState state, String code, String message) {
        infos.forEach(info -> info.setState(state, code, message));
    }

    public static void setPaymentState(NoteReceivableInfo info, PaymentState state, String code, String message) {
        info.setState(state, code, message);
    }
}
