// Stand-in for the bank-gateway host framework: one endorsement record on the back of a note.
package kd.ebg.note.common.entity.biz.notedetail;

import lombok.Data;

@Data
public class NoteSidesInfo {
    private String signDate;
    private String businessCode;
    private String initiatorName;
    private String initiatorAcNo;
    private String initiatorBankCnaps;
    private String opponentName;
    private String opponentAcNo;
    private String opponentBankCnaps;
    private String resv1;
    private String remark;
}
