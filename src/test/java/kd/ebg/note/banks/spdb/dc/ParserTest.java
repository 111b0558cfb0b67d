/*
 * Checks how Parser.parseResponse picks the response message: a success code gives "交易成功";
 * otherwise the head's returnMsg wins over the body's, and with neither the message is empty.
 */
package kd.ebg.note.banks.spdb.dc;

import static org.junit.jupiter.api.Assertions.assertEquals;

import kd.ebg.egf.common.utils.xml.JDomUtils;
import kd.ebg.note.banks.spdb.dc.services.util.Parser;

import org.junit.jupiter.api.Test;

class ParserTest {

    /**
     * Each packet is parsed with the GBK charset before Parser reads it.
     */
    static String message(String packet) {
        return Parser.parseResponse(JDomUtils.string2Root(packet, "GBK")).getResponseMessage();
    }

    @Test
    void takesTheMessageFromTheHeadThenTheBodyElseNone() {
        assertEquals("交易成功", message("<packet><head><returnCode>AAAAAAA</returnCode></head></packet>"));
        assertEquals("head", message("<packet><head><returnCode>E1</returnCode><returnMsg>head</returnMsg></head>"
                + "<body><returnMsg>body</returnMsg></body></packet>"));
        assertEquals("body", message("<packet><head><returnCode>E1</returnCode></head><body><returnMsg>body</returnMsg></body></packet>"));
        assertEquals("", message("<packet><head><returnCode>E1</returnCode></head></packet>"));
    }
}
