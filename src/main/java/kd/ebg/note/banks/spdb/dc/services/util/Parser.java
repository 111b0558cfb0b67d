/*
 * Reads the head of a bank reply into a BankResponse. The returnCode is required. The message
 * defaults to the localized success text, but for any other code it is taken from the head's
 * returnMsg, and from the body's returnMsg when the head gives none.
 */
package kd.ebg.note.banks.spdb.dc.services.util;

import kd.bos.dataentity.resource.ResManager;
import kd.ebg.egf.common.framework.bank.info.BankResponse;
import kd.ebg.egf.common.utils.string.StringUtils;
import kd.ebg.note.common.framework.utils.ParserUtils;

import org.jdom2.Element;

public class Parser {

    public static BankResponse parseResponse(Element root) {
        Element head = root.getChild("head");
        //<returnCode></returnCode>
        String returnCode = ParserUtils.checkUnNullableElement(head, "returnCode");
        String message = ResManager.loadKDString("交易成功", "Parser_0", "ebg-note-banks-spdb-dc");
        BankResponse response = new BankResponse();
        response.setResponseCode(returnCode);
        // This comparison ignores case, while SigninNoteReceivableImpl compares "AAAAAAA" exactly.
        if (!"AAAAAAA".equalsIgnoreCase(returnCode)) { //AAAAAAA 是公共成功返回码，表示成功
            message = blank(head.getChildTextTrim("returnMsg"));
        }

        // For example, a failure code whose head returnMsg is empty gives "", so the body's
        // returnMsg is tried next. If there is no body, the message stays "".
        if (StringUtils.isEmpty(message)) {
            //报文头中没有returnMsg时，从body中获取
            Element body = root.getChild("body");
            if (body != null) {
                message = blank(body.getChildTextTrim("returnMsg"));
            }
        }
        response.setResponseMessage(message);

        return response;
    }

    private static String blank(String msg) {
        // A missing or empty message becomes "", so callers receive a string rather than null.
        return StringUtils.isEmpty(msg) ? "" : msg;
    }

}
