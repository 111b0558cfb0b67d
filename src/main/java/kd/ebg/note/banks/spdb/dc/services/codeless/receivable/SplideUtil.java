/*
 * Queries the bank under business code PJ23 for the split-note range of the first receivable info
 * and returns that info's adjustment days. pack builds the query from infos[0] alone, choosing
 * queryType from its auto-accept flag and draft type, then signs and wraps it. parse throws a
 * service exception on a non-success code or a zero total instead of setting a payment state.
 * Otherwise it copies adjustDays from the first returned entry into reserved2 and returns the
 * request's list. match returns false and defaultQueryClass returns null.
 */
package kd.ebg.note.banks.spdb.dc.services.codeless.receivable;

import java.util.List;

import kd.bos.dataentity.resource.ResManager;
import kd.ebg.egf.common.context.RequestContextUtils;
import kd.ebg.egf.common.exception.EBExceiptionUtil;
import kd.ebg.egf.common.framework.bank.info.BankResponse;
import kd.ebg.egf.common.utils.string.StringUtils;
import kd.ebg.egf.common.utils.xml.JDomUtils;
import kd.ebg.note.banks.spdb.dc.BankBusinessConfig;
import kd.ebg.note.banks.spdb.dc.services.util.Check;
import kd.ebg.note.banks.spdb.dc.services.util.Packer;
import kd.ebg.note.banks.spdb.dc.services.util.Parser;
import kd.ebg.note.banks.spdb.dc.services.util.Signature;
import kd.ebg.note.business.noteReceivable.atomic.AbstractNoteReceivableImpl;
import kd.ebg.note.business.noteReceivable.atomic.IQueryNoteReceivable;
import kd.ebg.note.business.noteReceivable.bank.BankNoteReceivableRequest;
import kd.ebg.note.common.model.NoteReceivableInfo;

import org.jdom2.Element;

public class SplideUtil extends AbstractNoteReceivableImpl {
    @Override
    public int getBatchSize() {
        return 0;
    }

    @Override
    public Class<? extends IQueryNoteReceivable> defaultQueryClass() {
        return null;
    }

    @Override
    public String getDeveloper() {
        return null;
    }

    @Override
    public String getBizCode() {
        return "PJ23";
    }

    @Override
    public String getBizDesc() {
        return ResManager.loadKDString("查询拆分票据交易数据", "SplideUtil_0", "ebg-note-banks-spdb-dc");
    }

    @Override
    public boolean match(NoteReceivableInfo noteReceivableInfo) {
        return false;
    }

    @Override
    public String pack(BankNoteReceivableRequest request, String bizParam) {
        NoteReceivableInfo[] infos = request.getNotePayableInfosAsArray();
        String startNo = infos[0].getStartNo();
        String endNo = infos[0].getEndNo();
        Element root = new Element("body");
        JDomUtils.addChild(root, "transMasterID", BankBusinessConfig.getPayMasterID(request.getAcnt().getAccNo()));
        // eBillBusessType is the fixed "06" for every query.
        JDomUtils.addChild(root, "eBillBusessType", "06");
        JDomUtils.addChild(root, "eBillType", infos[0].getDraftType());
        JDomUtils.addChild(root, "billPackageNo", infos[0].getBillNo());
        JDomUtils.addChild(root, "sonBillRngLow", startNo);
        JDomUtils.addChild(root, "sonBillRngHight", endNo);
        // An autoAccept of "1" forces queryType 03 whatever the draft type. Otherwise AC01 gives
        // 02 and any other draft type, including null, gives 01, so autoAccept "0" with draft type
        // AC02 yields 01.
        if ("1".equals(infos[0].getAutoAccept()))   // 自动承兑
            JDomUtils.addChild(root, "queryType", "03");
        else {
            if ("AC01".equals(infos[0].getDraftType()))
                JDomUtils.addChild(root, "queryType", "02");
            else
                JDomUtils.addChild(root, "queryType", "01");
        }
        // Only the first 20 records are requested.
        JDomUtils.addChild(root, "beginNumber", "1");
        JDomUtils.addChild(root, "queryNumber", "20");
        String srcSign = JDomUtils.root2StringWithoutXMLDeclaration(root, RequestContextUtils.getCharset());
        Signature sign = Signature.getInstance();
        String signedMsg = sign.sign(srcSign);
        return Packer.packToReqMsg(getBizCode(), signedMsg);
    }

    @Override
    public List<NoteReceivableInfo> parse(BankNoteReceivableRequest request, String respStr) {
        Element root = JDomUtils.string2Root(respStr, RequestContextUtils.getCharset());
        BankResponse rsp = Parser.parseResponse(root);
        String code = rsp.getResponseCode();
        // The bank's message is put into the exception text, and the signature is validated only
        // after this check passes.
        if (!"AAAAAAA".equals(code))
            throw EBExceiptionUtil.serviceException(String.format(ResManager.loadKDString("可操作票据查询异常：%s", "SplideUtil_1", "ebg-note-banks-spdb-dc"), rsp.getResponseMessage()));
        String rspData = Signature.getInstance().validateSignedData(respStr);
        Element body = JDomUtils.string2Root(rspData, RequestContextUtils.getCharset());
        String totalNumber = body.getChildTextTrim("totalNumber");
        // Both a missing count and the exact string "0" are treated as "no operable note" and stop
        // the parse with an exception.
        if (StringUtils.isEmpty(totalNumber) || "0".equals(totalNumber))
            throw EBExceiptionUtil.serviceException(ResManager.loadKDString("可操作票据查询该票不可做此业务，请确认：", "SplideUtil_2", "ebg-note-banks-spdb-dc"));
        Element lists = Check.checkNoNullChildElement(body, "lists");
        List<Element> listElements = lists.getChildren("list");
        List<NoteReceivableInfo> infos = request.getNoteReceivableInfos();
        // Only the first entry is read. getChildText is untrimmed and gives null when adjustDays
        // is absent, and that null is then stored.
        if (listElements != null && listElements.size() >= 1) {
            Element element = listElements.get(0);
            String adjustDays =  element.getChildText("adjustDays");
            // reserved2 is the field that carries adjustDays back to the caller on the first info.
            infos.get(0).setReserved2(adjustDays); // 置放调整天数
        }
        return infos;
    }
}
