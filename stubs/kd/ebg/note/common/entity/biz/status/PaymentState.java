// Stand-in for the bank-gateway host framework: the state of a payable or receivable business.
package kd.ebg.note.common.entity.biz.status;

public enum PaymentState {
    SUBMITED, SUCCESS, FAIL, UNKNOWN
}
