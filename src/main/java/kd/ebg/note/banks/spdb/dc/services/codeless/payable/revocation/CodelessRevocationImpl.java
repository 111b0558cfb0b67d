/*
 * Builds and reads the bank messages for withdrawing issued payable notes under business code
 * PJ11. pack puts every NotePayableInfo in the request into the body, one entry each, then signs
 * the serialized body and wraps it with the code. parse hands the raw reply to the payable-side
 * QueryResultUtil.parserCommon and returns the request's own info list. match returns false for
 * any info, and status follow-ups are routed to QueryPayableImpl through defaultQueryClass.
 */
package kd.ebg.note.banks.spdb.dc.services.codeless.payable.revocation;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.List;

import kd.bos.dataentity.resource.ResManager;
import kd.ebg.egf.common.context.RequestContextUtils;
import kd.ebg.egf.common.utils.xml.JDomUtils;
import kd.ebg.note.banks.spdb.dc.BankBusinessConfig;
import kd.ebg.note.banks.spdb.dc.services.codeless.payable.QueryPayableImpl;
import kd.ebg.note.banks.spdb.dc.services.codeless.payable.QueryResultUtil;
import kd.ebg.note.banks.spdb.dc.services.util.Packer;
import kd.ebg.note.banks.spdb.dc.services.util.Signature;
import kd.ebg.note.business.notePayable.atomic.AbstractNotePayableImpl;
import kd.ebg.note.business.notePayable.atomic.IQueryNotePayable;
import kd.ebg.note.business.notePayable.bank.BankNotePayableRequest;
import kd.ebg.note.common.model.NotePayableInfo;

import org.jdom2.Element;

public class CodelessRevocationImpl extends AbstractNotePayableImpl {
    @Override
    public int getBatchSize() {
        return 0;
    }

    @Override
    public Class<? extends IQueryNotePayable> defaultQueryClass() {
        return QueryPayableImpl.class;
    }

    @Override
    public String getDeveloper() {
        return null;
    }

    @Override
    public String getBizCode() {
        return "PJ11";
    }

    @Override
    public String getBizDesc() {
        return ResManager.loadKDString("新票撤票接口", "CodelessRevocationImpl_0", "ebg-note-banks-spdb-dc");
    }

    @Override
    public boolean match(NotePayableInfo notePayableInfo) {

        return false;
    }

    /**
     * totalNumber counts every info, so 3 infos give "3", and totalAmount is the sum of their
     * amounts.
     */
    @Override
    public String pack(BankNotePayableRequest request, String bizParam) {
        NotePayableInfo[] infos = request.getNotePayableInfosAsArray();
        Element root = new Element("body");
        JDomUtils.addChild(root, "totalNumber", infos.length + "");
        // The master ID comes from the request's account number, not from any single info, so one
        // value covers the whole batch.
        JDomUtils.addChild(root, "transMasterID", BankBusinessConfig.getPayMasterID(request.getAcnt().getAccNo()));
        // Summing from BigDecimal.ZERO gives "0" for an empty array, and toPlainString keeps
        // exponent notation out of the message, so a total of 1E+3 is written as 1000.
        JDomUtils.addChild(root, "totalAmount", Arrays.stream(infos).map(NotePayableInfo::getAmount).reduce(BigDecimal.ZERO, BigDecimal::add).toPlainString());
        // The edraftList container holds one list child per info, in array order.
        Element lists = new Element("lists");
        lists.setAttribute("name", "edraftList");
        JDomUtils.addChild(root, lists);
        for (int i = 0; i < infos.length; i++) {
            Element list = new Element("list");
            JDomUtils.addChild(lists, list);
            // sequenceNo is the fixed "0001" on every entry and does not follow the loop index.
            JDomUtils.addChild(list, "sequenceNo", "0001");
            JDomUtils.addChild(list, "billPackageNo", infos[i].getBillNo());
            String startNo = infos[i].getStartNo();
            String endNo = infos[i].getEndNo();
            // The sub-note range is copied as the info holds it. A null start or end number is
            // passed straight to addChild.
            JDomUtils.addChild(list, "sonBillRngLow", startNo);
            JDomUtils.addChild(list, "sonBillRngHight", endNo);
            JDomUtils.addChild(list, "eBillAmount", infos[i].getAmount().toString()); // 撤回票的金额
        }
        // The signature covers exactly this serialized string in the request charset, so any
        // element added to root after this line would not be signed.
        String srcSign = JDomUtils.root2StringWithoutXMLDeclaration(root, RequestContextUtils.getCharset());
        Signature sign = Signature.getInstance();
        String signedMsg = sign.sign(srcSign);
        return Packer.packToReqMsg(getBizCode(), signedMsg);
    }

    @Override
    public List<NotePayableInfo> parse(BankNotePayableRequest request, String rspStr) {
        // Results are written into the request's list objects in place, so the caller gets back
        // the same instances it sent.
        List<NotePayableInfo> infos = request.getNotePayableInfoList();
        QueryResultUtil.parserCommon(infos, rspStr);
        return infos;
    }

}
