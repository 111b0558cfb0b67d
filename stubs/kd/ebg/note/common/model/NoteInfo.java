// Stand-in for the bank-gateway host framework: the fields that payable and receivable infos share.
package kd.ebg.note.common.model;

import java.math.BigDecimal;

import kd.ebg.note.common.entity.biz.status.PaymentState;
import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
public class NoteInfo {
    private String subBizType;
    private String billNo;
    private String startNo;
    private String endNo;
    private BigDecimal amount;
    private String draftType;
    private String drawerAccName;
    private String drawerAccNo;
    private String autoAccept;
    private String noteStatus;
    private String cirStatus;
    private String bankRefKey;
    private String rspserialno;
    private PaymentState paymentState;
    private String bankStatusCode;
    private String bankStatusMsg;

    public void setState(PaymentState state, String code, String message) {
        paymentState = state;
        bankStatusCode = code;
        bankStatusMsg = message;
    }
}
