// Stand-in for the bank-gateway host framework: the base of a payable business; the host packs, exchanges and parses it, then syncs the result
// through the class that defaultQueryClass names.
package kd.ebg.note.business.notePayable.atomic;

import java.util.List;

import kd.ebg.note.business.notePayable.bank.BankNotePayableRequest;
import kd.ebg.note.common.model.NotePayableInfo;

public abstract class AbstractNotePayableImpl {
    public abstract Class<? extends IQueryNotePayable> defaultQueryClass();

    public abstract int getBatchSize();

    public abstract String getDeveloper();

    public abstract String getBizCode();

    public abstract String getBizDesc();

    public abstract boolean match(NotePayableInfo notePayableInfo);

    public abstract String pack(BankNotePayableRequest request, String extra);

    public abstract List<NotePayableInfo> parse(BankNotePayableRequest request, String rspStr);
}
