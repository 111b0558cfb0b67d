// Stand-in for the bank-gateway host framework: what a note-detail request asks for.
package kd.ebg.note.common.entity.biz.notedetail;

import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
public class NoteDetailRequestBody {
    private String isNewECDS;
    private String tranType;
    private String draftType;
    private String noteNo;
    private String startNo;
    private String endNo;
    private String subRange;
}
