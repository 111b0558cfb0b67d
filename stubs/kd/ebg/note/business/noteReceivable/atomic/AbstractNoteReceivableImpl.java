// Stand-in for the bank-gateway host framework: the base of a receivable business; the host packs, exchanges and parses it, then syncs the result
// through the class that defaultQueryClass names, when there is one.
package kd.ebg.note.business.noteReceivable.atomic;

import java.util.List;

import kd.ebg.note.business.noteReceivable.bank.BankNoteReceivableRequest;
import kd.ebg.note.common.model.NoteReceivableInfo;

public abstract class AbstractNoteReceivableImpl {
    public abstract Class<? extends IQueryNoteReceivable> defaultQueryClass();

    public abstract int getBatchSize();

    public abstract String getDeveloper();

    public abstract String getBizCode();

    public abstract String getBizDesc();

    public abstract boolean match(NoteReceivableInfo noteReceivableInfo);

    public abstract String pack(BankNoteReceivableRequest request, String extra);

    public abstract List<NoteReceivableInfo> parse(BankNoteReceivableRequest request, String rspStr);

    /** Milliseconds the host waits between two bank calls. */
    public long getBankInterval() {
        return 0;
    }
}
