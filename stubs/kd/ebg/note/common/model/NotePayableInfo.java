// Stand-in for the bank-gateway host framework: one payable business (a note the company issues or acts on as drawer).
package kd.ebg.note.common.model;

import java.time.LocalDate;

import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
public class NotePayableInfo extends NoteInfo {
    private String detailSeqId;
    private String bankSerialNo;
    private String obssid;
    private String batchNo;
    private LocalDate dueDate;
    private String grdBag;
    private String transferFlag;
    private String autoReceive;
    private String acceptorAccName;
    private String acceptorAccNo;
    private String acceptorBankCnaps;
    private String acceptorBankName;
    private String payeeAccName;
    private String payeeAccNo;
    private String payeeBankCnaps;
    private String payeeBankName;
}
