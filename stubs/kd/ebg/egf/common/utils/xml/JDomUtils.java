// Stand-in for the bank-gateway host framework: XML reading and writing through jdom2.
package kd.ebg.egf.common.utils.xml;

import java.io.StringReader;

import kd.ebg.egf.common.exception.EBExceiptionUtil;

import org.jdom2.Document;
import org.jdom2.Element;
import org.jdom2.input.SAXBuilder;
import org.jdom2.output.Format;
import org.jdom2.output.XMLOutputter;

public class JDomUtils {
    public static Element addChild(Element parent, String name, String text) {
        return addChild(parent, new Element(name).setText(text));
    }

    public static Element addChild(Element parent, String name) {
        return addChild(parent, new Element(name));
    }

    public static Element addChild(Element parent, Element child) {
        parent.addContent(child);
        return child;
    }

    /** The text is already decoded, so the charset only names what the text was read in. */
    public static Element string2Root(String xml, String charset) {
        try {
            return new SAXBuilder().build(new StringReader(xml)).getRootElement();
        } catch (Exception e) {
            throw EBExceiptionUtil.serviceException("XML(" + charset + "): " + e.getMessage(), e);
        }
    }

    public static String root2StringWithoutXMLDeclaration(Element root, String charset) {
        return outputter(charset, true).outputString(root);
    }

    /** The whole document, with an XML declaration that names the charset. */
    public static String root2String(Element root, String charset) {
        return outputter(charset, false).outputString(new Document(root));
    }

    private static XMLOutputter outputter(String charset, boolean omitDeclaration) {
        Format format = Format.getRawFormat().setEncoding(charset).setOmitDeclaration(omitDeclaration);
        return new XMLOutputter(format);
    }
}
