// Stand-in for the bank-gateway host framework: reads the current request context.
package kd.ebg.egf.common.context;

public class RequestContextUtils {
    /** The request charset from the bank parameters, GBK when none is set. */
    public static String getCharset() {
        String charset = getBankParameterValue("charset");
        return charset == null ? "GBK" : charset;
    }

    public static String getBankParameterValue(String name) {
        return EBContext.getContext().getBankParameters().get(name);
    }
}
