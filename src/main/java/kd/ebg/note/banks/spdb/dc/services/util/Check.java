package kd.ebg.note.banks.spdb.dc.services.util;

import kd.bos.dataentity.resource.ResManager;
import kd.ebg.egf.common.exception.EBExceiptionUtil;

import org.jdom2.Element;

public class Check {

    /**
     * Returns the named child; a missing child throws a service exception that names it.
     */
    public static Element checkNoNullChildElement(Element parent, String name) {
        Element child = parent.getChild(name);
        if (child == null) {
            throw EBExceiptionUtil.serviceException(String.format(ResManager.loadKDString("银行返回报文缺少节点：%s", "Check_0", "ebg-note-banks-spdb-dc"), name));
        }
        return child;
    }
}
