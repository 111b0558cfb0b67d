// Stand-in for the bank-gateway host framework: tells whether a bank is this bank.
package kd.ebg.note.business;

import kd.ebg.egf.common.context.RequestContextUtils;

public class SameBankUtil {
    /** "1" when the bank name contains this bank's own name (bank parameter bankName), else "0". */
    public static String isSameBank(String bankVersionID, String bankName) {
        String ownName = RequestContextUtils.getBankParameterValue("bankName");
        return bankName != null && ownName != null && bankName.contains(ownName) ? "1" : "0";
    }
}
