// Stand-in for the bank-gateway host framework: one receivable business (a note the company signs for, or queries).
package kd.ebg.note.common.model;

import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
public class NoteReceivableInfo extends NoteInfo {
    private String operationCode;
    private String otherInfo;
    private String isRefuse;
    private String reserved2;
    private String reserved3;
}
