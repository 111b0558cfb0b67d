package kd.ebg.note.banks.spdb.dc.services.util;

import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.UUID;

import kd.ebg.egf.common.context.RequestContextUtils;
import kd.ebg.egf.common.utils.xml.JDomUtils;

import org.jdom2.Element;

public class Packer {

    /**
     * Wraps the signed body in the request packet: packet/head (transCode, signFlag 1, a unique
     * packetID, timeStamp) and packet/body/signature, with an XML declaration in the request charset.
     */
    public static String packToReqMsg(String transCode, String signedMsg) {
        Element packet = new Element("packet");
        Element head = JDomUtils.addChild(packet, "head");
        JDomUtils.addChild(head, "transCode", transCode);
        JDomUtils.addChild(head, "signFlag", "1");
        JDomUtils.addChild(head, "packetID", UUID.randomUUID().toString().replace("-", ""));
        JDomUtils.addChild(head, "timeStamp", LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss")));
        Element body = JDomUtils.addChild(packet, "body");
        JDomUtils.addChild(body, "signature", signedMsg);
        return JDomUtils.root2String(packet, RequestContextUtils.getCharset());
    }
}
