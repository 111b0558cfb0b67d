// Stand-in for the bank-gateway host framework: a note-detail request for one account, as handed to the plug-in.
package kd.ebg.note.business.noteDetail.bank;

import kd.ebg.egf.common.model.BankAcnt;
import lombok.AllArgsConstructor;
import lombok.Data;

@Data
@AllArgsConstructor
public class BankNoteDetailRequest {
    private BankAcnt acnt;
    private BankNoteDetailRequestBody body;
}
