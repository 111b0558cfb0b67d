// Stand-in for the bank-gateway host framework: the bank account a request runs for.
package kd.ebg.egf.common.model;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
@AllArgsConstructor
public class BankAcnt {
    private String accNo;
}
