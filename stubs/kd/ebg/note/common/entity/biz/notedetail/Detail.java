// Stand-in for the bank-gateway host framework: one note of a note-detail result.
package kd.ebg.note.common.entity.biz.notedetail;

import java.util.List;

import lombok.Data;

@Data
public class Detail {
    private String bankRefKey;
    private String noteNo;
    private String startNo;
    private String endNo;
    private String issueDate;
    private String dueDate;
    private String applicationDate;
    private String grdBag;
    private String draftType;
    private String amount;
    private String transferFlag;
    private String noteStatus;
    private String cirStatus;
    private String isNewECDS;
    private String settleWay;
    private String clearType;
    private String applicantAcName;
    private String applicantAcNo;
    private String applicantBankCnaps;
    private String applicantBankName;
    private String holderAccNo;
    private String holderBankName;
    private String holderCnapsCode;
    private String preHolderName;
    private String drawerAccName;
    private String drawerAccNo;
    private String drawerCnapsCode;
    private String drawerBankName;
    private String acceptorAccName;
    private String acceptorAccNo;
    private String acceptorCnapsCode;
    private String acceptorBankName;
    private String payeeAccName;
    private String payeeAccNo;
    private String payeeCnapsCode;
    private String payeeBankName;
    private List<NoteSidesInfo> noteSidesInfo;
    private String isNoteSidesError;
}
