// Stand-in for the bank-gateway host framework: the body of a note-detail request, as handed to the plug-in.
package kd.ebg.note.business.noteDetail.bank;

import kd.ebg.note.common.entity.biz.notedetail.NoteDetailRequestBody;

public class BankNoteDetailRequestBody extends NoteDetailRequestBody {
}
