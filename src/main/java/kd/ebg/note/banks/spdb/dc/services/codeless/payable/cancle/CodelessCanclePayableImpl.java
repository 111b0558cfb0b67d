/*
 * Builds and reads the bank's PJ05 message for cancelling payable notes. pack turns the request's
 * infos into an XML body. Its header holds totals over all infos and drawer fields from the first
 * info, and it has one list entry per info. The body is serialised in the context charset without
 * an XML declaration, signed, and wrapped under PJ05 by Packer. parse gives the response and the
 * request's own info list to QueryResultUtil.parserCommon and returns that same list. Follow-up
 * status queries go through QueryPayableImpl.
 */
package kd.ebg.note.banks.spdb.dc.services.codeless.payable.cancle;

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

public class CodelessCanclePayableImpl extends AbstractNotePayableImpl {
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
        return "PJ05";
    }

    @Override
    public String getBizDesc() {
        return ResManager.loadKDString("应付撤销", "CodelessCanclePayableImpl_0", "ebg-note-banks-spdb-dc");
    }

    @Override
    public boolean match(NotePayableInfo notePayableInfo) {
        return false;
    }

    @Override
    public String pack(BankNotePayableRequest bankNotePayableRequest, String extra) {
        NotePayableInfo[] infos = bankNotePayableRequest.getNotePayableInfosAsArray();

        Element root = new Element("body");

        // The master ID is looked up in BankBusinessConfig by the request account's number, not
        // read from any info.
        JDomUtils.addChild(root, "transMasterID", BankBusinessConfig.getPayMasterID(bankNotePayableRequest.getAcnt().getAccNo()));

        JDomUtils.addChild(root, "totalNumber", infos.length+"");
        // totalAmount is the sum of every info's amount; toPlainString keeps it out of exponent
        // form, e.g. 1E+3 is sent as 1000.
        JDomUtils.addChild(root, "totalAmount", Arrays.stream(infos).map(NotePayableInfo::getAmount).reduce(BigDecimal.ZERO, BigDecimal::add).toPlainString());
        // Drawer name, draft type and drawer account come only from infos[0], so other infos'
        // values for these fields are not sent. With an empty request this line throws
        // ArrayIndexOutOfBoundsException, after totalNumber "0" and totalAmount "0" have already
        // been added.
        JDomUtils.addChild(root, "eDrawerAcctName", infos[0].getDrawerAccName());
        JDomUtils.addChild(root, "eBillType", infos[0].getDraftType());
        JDomUtils.addChild(root, "acctNo", infos[0].getDrawerAccNo());
        JDomUtils.addChild(root, "eBillingType", "01");

        Element lists = new Element("lists");
        lists.setAttribute("name","edraftList");
        JDomUtils.addChild(root, lists);
        for (int i = 0; i < infos.length; i++) {
            Element list = new Element("list");
            JDomUtils.addChild(lists, list);
            // Every entry carries the fixed sequence number 0001, whereas CodelessRegisterImpl
            // derives it from each info's bank serial number.
            JDomUtils.addChild(list, "sequenceNo", "0001");
            JDomUtils.addChild(list, "billPackageNo", infos[i].getBillNo());

            String startNo = infos[i].getStartNo();
            String endNo = infos[i].getEndNo();

            JDomUtils.addChild(list, "sonBillRngLow", startNo);
            JDomUtils.addChild(list, "sonBillRngHight",endNo);
            JDomUtils.addChild(list, "eBillAmount", infos[i].getAmount().toPlainString());
            // jnlSeqnoID carries the info's bankRefKey, which QueryRegisterImpl.parse fills from
            // the bank's businessSeqNo.
            JDomUtils.addChild(list, "jnlSeqnoID", infos[i].getBankRefKey());
        }

        String srcSign = JDomUtils.root2StringWithoutXMLDeclaration(root, RequestContextUtils.getCharset());

        Signature sign = Signature.getInstance();
        // The signature is taken over exactly the serialised body text, so any change to the body
        // has to happen before this line.
        String signedMsg = sign.sign(srcSign);

        return Packer.packToReqMsg("PJ05", signedMsg);
    }

    @Override
    public List<NotePayableInfo> parse(BankNotePayableRequest bankNotePayableRequest, String rspStr) {

        List<NotePayableInfo> infos = bankNotePayableRequest.getNotePayableInfoList();

        QueryResultUtil.parserCommon(infos,rspStr);

        return infos;
    }
}
