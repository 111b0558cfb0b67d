// Stand-in for the bank-gateway host framework: the bank account a request runs for.
package kd.ebg.egf.common.model;

import lombok.AllArgsConstructor;
import lombok.Data;

@Data
@AllArgsConstructor
public class BankAcnt {
    private String accNo;
}
