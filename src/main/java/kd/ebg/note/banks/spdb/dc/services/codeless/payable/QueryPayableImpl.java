/*
 * Syncs payable jobs through PJ28: pack hands every info of the request to
 * QueryResultUtil.packerPayable, and parse lets parserPayable write the bank's outcome onto the
 * request's own info list, then returns that same list. match is always false and the batch size
 * is 0. PayableRulesTest shows how parserPayable reads pcsStatusMsg and status for each
 * subBizType.
 */
package kd.ebg.note.banks.spdb.dc.services.codeless.payable;

import java.util.List;

import kd.bos.dataentity.resource.ResManager;
import kd.ebg.note.business.notePayable.atomic.AbstractQueryNotePayableImpl;
import kd.ebg.note.business.notePayable.bank.BankNotePayableRequest;
import kd.ebg.note.common.model.NotePayableInfo;

/**
 * Syncs the PJ28 batch result of acceptance, receipt, cancel and revocation onto the request's own
 * infos.
 */
public class QueryPayableImpl extends AbstractQueryNotePayableImpl {

    @Override
    public String getDeveloper() {
        return null;
    }

    @Override
    public String getBizCode() {
        return "PJ28";
    }

    @Override
    public String getBizDesc() {
        return ResManager.loadKDString("应付交易同步接口", "QueryPayableImpl_0", "ebg-note-banks-spdb-dc");
    }

    @Override
    public boolean match(NotePayableInfo notePayableInfo) {
        return false;
    }

    @Override
    public int getBatchSize() {
        return 0;
    }

    @Override
    public String pack(BankNotePayableRequest bankNotePayableRequest, String extra) {
        return QueryResultUtil.packerPayable(bankNotePayableRequest.getNotePayableInfosAsArray());
    }

    @Override
    public List<NotePayableInfo> parse(BankNotePayableRequest request, String rspStr) {
        // Returning the request's own list means a caller that drops the return value, as
        // HostExample.step does, still sees the updated infos.
        List<NotePayableInfo> infos = request.getNotePayableInfoList();
        QueryResultUtil.parserPayable(infos, rspStr);
        return infos;
    }
}
