// Stand-in for the bank-gateway host framework: the context of the request being run: account, bank version and bank parameters.
package kd.ebg.egf.common.context;

import java.util.Map;

import kd.ebg.egf.common.model.BankAcnt;
import lombok.Data;

@Data
public class EBContext {
    private static EBContext context = new EBContext();

    private BankAcnt acnt;
    private String bankVersionID;
    private Map<String, String> bankParameters = Map.of();

    public static EBContext getContext() {
        return context;
    }

    public static void setContext(EBContext newContext) {
        context = newContext;
    }
}
