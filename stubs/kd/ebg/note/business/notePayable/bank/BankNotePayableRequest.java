// Stand-in for the bank-gateway host framework: the payable infos of one account, as handed to the plug-in.
package kd.ebg.note.business.notePayable.bank;

import java.util.List;

import kd.ebg.egf.common.model.BankAcnt;
import kd.ebg.note.common.model.NotePayableInfo;
import lombok.AllArgsConstructor;
import lombok.Getter;

@Getter
@AllArgsConstructor
public class BankNotePayableRequest {
    private BankAcnt acnt;
    private List<NotePayableInfo> notePayableInfoList;

    public NotePayableInfo[] getNotePayableInfosAsArray() {
        return notePayableInfoList.toArray(new NotePayableInfo[0]);
    }
}
