// Stand-in for the bank-gateway host framework: string helpers.
package kd.ebg.egf.common.utils.string;

import java.util.Arrays;
import java.util.stream.Collectors;

public class StringUtils {
    public static boolean isEmpty(String s) {
        return s == null || s.isEmpty();
    }

    /** Joins the non-empty parts with one space between them. */
    public static String catWithSpace(String... parts) {
        return Arrays.stream(parts).filter(p -> !isEmpty(p)).collect(Collectors.joining(" "));
    }
}
