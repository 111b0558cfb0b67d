// Stand-in for the bank-gateway host framework: the result of a pretreat step that does its own bank call.
package kd.ebg.note.business.noteDetail.bank;

public class EBBankDetailResponse {
}
