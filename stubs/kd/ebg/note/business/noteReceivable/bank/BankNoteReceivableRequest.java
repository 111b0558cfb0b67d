// Stand-in for the bank-gateway host framework: the receivable infos of one account, as handed to the plug-in.
package kd.ebg.note.business.noteReceivable.bank;

import java.util.List;

import kd.ebg.egf.common.model.BankAcnt;
import kd.ebg.note.common.model.NoteReceivableInfo;
import lombok.AllArgsConstructor;
import lombok.Getter;

@Getter
@AllArgsConstructor
public class BankNoteReceivableRequest {
    private BankAcnt acnt;
    private List<NoteReceivableInfo> noteReceivableInfos;

    public NoteReceivableInfo[] getNotePayableInfosAsArray() {
        return noteReceivableInfos.toArray(new NoteReceivableInfo[0]);
    }
}
