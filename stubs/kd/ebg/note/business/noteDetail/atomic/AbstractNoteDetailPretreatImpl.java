// Stand-in for the bank-gateway host framework: the base of a pretreat step, which names the classes that answer each kind of note-detail request.
package kd.ebg.note.business.noteDetail.atomic;

import kd.ebg.note.business.noteDetail.bank.BankNoteDetailRequest;
import kd.ebg.note.business.noteDetail.bank.EBBankDetailResponse;
import kd.ebg.note.common.entity.biz.notedetail.NoteDetailRequest;

public abstract class AbstractNoteDetailPretreatImpl {
    protected abstract String getPreClass();

    protected abstract String getReplyClass();

    protected abstract String getHoldClass();

    protected abstract String getInfoClass();

    public abstract EBBankDetailResponse doBiz(BankNoteDetailRequest request);

    public abstract String getDeveloper();

    public abstract String getBizCode();

    public abstract String getBizDesc();

    public abstract boolean match(NoteDetailRequest request);

    /** The class named for a kind of request: pre, reply, hold or info. */
    public String getImplClassName(String kind) {
        switch (kind) {
            case "pre":
                return getPreClass();
            case "reply":
                return getReplyClass();
            case "hold":
                return getHoldClass();
            case "info":
                return getInfoClass();
            default:
                throw new IllegalArgumentException("Unknown note-detail kind: " + kind);
        }
    }
}
