// Stand-in for the bank-gateway host framework: a query that syncs the final result of a note payable business.
package kd.ebg.note.business.notePayable.atomic;

import java.util.List;

import kd.ebg.note.business.notePayable.bank.BankNotePayableRequest;
import kd.ebg.note.common.model.NotePayableInfo;

public interface IQueryNotePayable {
    String getDeveloper();

    String getBizCode();

    String getBizDesc();

    boolean match(NotePayableInfo info);

    int getBatchSize();

    String pack(BankNotePayableRequest request, String extra);

    List<NotePayableInfo> parse(BankNotePayableRequest request, String rspStr);
}
