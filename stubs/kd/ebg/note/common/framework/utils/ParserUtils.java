// Stand-in for the bank-gateway host framework: reply parsing helpers.
package kd.ebg.note.common.framework.utils;

import kd.ebg.egf.common.exception.EBExceiptionUtil;
import kd.ebg.egf.common.utils.string.StringUtils;

import org.jdom2.Element;

public class ParserUtils {
    /** The trimmed text of the child; throws when the child is missing or empty. */
    public static String checkUnNullableElement(Element parent, String name) {
        String text = parent.getChildTextTrim(name);
        if (StringUtils.isEmpty(text)) {
            throw EBExceiptionUtil.serviceException("Missing or empty element: " + name);
        }
        return text;
    }
}
