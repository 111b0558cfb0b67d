package kd.ebg.note.banks.spdb.dc;

import kd.ebg.egf.common.context.RequestContextUtils;

/**
 * Business settings of this bank, read from the bank parameters.
 */
public class BankBusinessConfig {

    /**
     * The master ID configured for the account (bank parameter "payMasterID.账号"); null when none.
     */
    public static String getPayMasterID(String accNo) {
        return RequestContextUtils.getBankParameterValue("payMasterID." + accNo);
    }
}
