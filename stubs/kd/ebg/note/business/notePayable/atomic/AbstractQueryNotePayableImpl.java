// Stand-in for the bank-gateway host framework: the base of a payable result query.
package kd.ebg.note.business.notePayable.atomic;

public abstract class AbstractQueryNotePayableImpl implements IQueryNotePayable {
}
