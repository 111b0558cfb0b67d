// Stand-in for the bank-gateway host framework: a query that syncs the final result of a note receivable business.
package kd.ebg.note.business.noteReceivable.atomic;

import java.util.List;

import kd.ebg.note.business.noteReceivable.bank.BankNoteReceivableRequest;
import kd.ebg.note.common.model.NoteReceivableInfo;

public interface IQueryNoteReceivable {
    String getDeveloper();

    String getBizCode();

    String getBizDesc();

    boolean match(NoteReceivableInfo info);

    int getBatchSize();

    String pack(BankNoteReceivableRequest request, String extra);

    List<NoteReceivableInfo> parse(BankNoteReceivableRequest request, String rspStr);
}
