// Stand-in for the bank-gateway host framework: a note-detail request as the host receives it.
package kd.ebg.note.common.entity.biz.notedetail;

import lombok.AllArgsConstructor;
import lombok.Data;

@Data
@AllArgsConstructor
public class NoteDetailRequest {
    private NoteDetailRequestBody body;
}
