/*
 * Talks to a signing server over HTTP. sign posts a text to /sign and returns the reply, and
 * validateSignedData takes packet body/signature out of a bank reply and posts it to /verify.
 * Host, port and charset are looked up in the request context on every call, so the one shared
 * instance and its HttpClient serve whatever bank parameters the current request carries.
 */
package kd.ebg.note.banks.spdb.dc.services.util;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.Charset;

import kd.bos.dataentity.resource.ResManager;
import kd.ebg.egf.common.context.RequestContextUtils;
import kd.ebg.egf.common.exception.EBExceiptionUtil;
import kd.ebg.egf.common.utils.xml.JDomUtils;

/**
 * Signs request bodies and verifies reply bodies through the signing server at the address in the
 * bank parameters (signHost, signPort).
 */
public class Signature {

    private static final Signature INSTANCE = new Signature();

    /**
     * Every call goes through this one client.
     */
    private final HttpClient client = HttpClient.newHttpClient();

    public static Signature getInstance() {
        return INSTANCE;
    }

    /**
     * The signature of the text.
     */
    public String sign(String srcMsg) {
        return call("sign", srcMsg);
    }

    /**
     * Verifies packet/body/signature of a reply and returns the body text it signed.
     */
    public String validateSignedData(String rspStr) {
        String charset = RequestContextUtils.getCharset();
        // A reply without body or body/signature fails with a service exception that names the
        // missing node, before the server is contacted.
        String signature = Check.checkNoNullChildElement(
                Check.checkNoNullChildElement(JDomUtils.string2Root(rspStr, charset), "body"), "signature").getTextTrim();
        return call("verify", signature);
    }

    private String call(String action, String text) {
        Charset charset = Charset.forName(RequestContextUtils.getCharset());
        URI uri = URI.create("http://" + RequestContextUtils.getBankParameterValue("signHost") + ":"
                + RequestContextUtils.getBankParameterValue("signPort") + "/" + action);
        HttpResponse<String> rsp;
        try {
            // The request text is encoded, and the reply decoded, in the same request charset.
            rsp = client.send(HttpRequest.newBuilder(uri).POST(HttpRequest.BodyPublishers.ofString(text, charset)).build(),
                    HttpResponse.BodyHandlers.ofString(charset));
        } catch (Exception e) {
            // Any sending failure, including interruption, becomes a service exception that
            // carries the cause.
            throw EBExceiptionUtil.serviceException(String.format(ResManager.loadKDString("签名服务器连接失败：%s", "Signature_0", "ebg-note-banks-spdb-dc"), e.getMessage()), e);
        }
        // Any status other than 200 is refused, with the server's body as the message.
        if (rsp.statusCode() != 200) {
            throw EBExceiptionUtil.serviceException(String.format(ResManager.loadKDString("签名服务器拒绝：%s", "Signature_1", "ebg-note-banks-spdb-dc"), rsp.body()));
        }
        return rsp.body();
    }
}
