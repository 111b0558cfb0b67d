// Stand-in for the bank-gateway host framework: puts results on payable infos.
package kd.ebg.note.business.notePayable.util;

import java.util.List;

import kd.ebg.note.common.entity.biz.status.PaymentState;
import kd.ebg.note.common.model.NotePayableInfo;

public class EBGNotePayableUtils {
    public static void setPaymentState(List<NotePayableInfo> infos, PaymentState state, String code, String message) {
        infos.forEach(info -> info.setState(state, code, message));
    }

    public static void setPaymentState(NotePayableInfo info, PaymentState state, String code, String message) {
        info.setState(state, code, message);
    }

    public static void setBatchNo(List<NotePayableInfo> infos, String batchNo) {
        infos.forEach(info -> info.setBatchNo(batchNo));
    }
}
