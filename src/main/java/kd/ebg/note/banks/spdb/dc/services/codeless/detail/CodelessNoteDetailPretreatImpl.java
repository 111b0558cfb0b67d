/*
 * Chooses this bank's handlers for note-detail requests whose isNewECDS flag is "0", naming the
 * reply, hold and info implementations by class name for the abstract pretreat base. No pre-step
 * class is named. doBiz and the descriptive getters return null, so this class only selects and
 * names handlers and sends nothing to the bank itself.
 */
package kd.ebg.note.banks.spdb.dc.services.codeless.detail;

import kd.ebg.note.business.noteDetail.atomic.AbstractNoteDetailPretreatImpl;
import kd.ebg.note.business.noteDetail.bank.BankNoteDetailRequest;
import kd.ebg.note.business.noteDetail.bank.EBBankDetailResponse;
import kd.ebg.note.common.entity.biz.notedetail.NoteDetailRequest;

public class CodelessNoteDetailPretreatImpl extends AbstractNoteDetailPretreatImpl {
    @Override
    protected String getPreClass() {
        return null;
    }

    @Override
    protected String getReplyClass() {
        return CodelssNoteDetailImpl.class.getName();
    }

    @Override
    protected String getHoldClass() {
        return CodelssNoteHoldImpl.class.getName();
    }

    @Override
    protected String getInfoClass() {
        return CodelssNoteInfoImpl.class.getName();
    }

    @Override
    public EBBankDetailResponse doBiz(BankNoteDetailRequest request) {
        return null;
    }

    @Override
    public String getDeveloper() {
        return null;
    }

    @Override
    public String getBizCode() {
        return null;
    }

    @Override
    public String getBizDesc() {
        return null;
    }

    @Override
    public boolean match(NoteDetailRequest request) {
        // The constant is the receiver of equals, so a null isNewECDS gives false instead of
        // throwing; any value other than "0" is left to other pretreat classes.
        if ("0".equals(request.getBody().getIsNewECDS())) {
            return true;
        }
        return false;
    }

}
