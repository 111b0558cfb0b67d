/*
 * Sends a new-note acceptance request under business code PJ03 and records whether the bank took
 * the submission. pack builds the body from the request's account and the first note info, then
 * signs and wraps it. parse passes the reply to QueryResultUtil.parserCommon, which sets the
 * states and stores the bank batch number. The final outcome is fetched afterwards through the
 * query class returned by defaultQueryClass.
 */
package kd.ebg.note.banks.spdb.dc.services.codeless.payable.accept;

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

/**
 * 承兑
 */
public class CodelessAcceptImpl extends AbstractNotePayableImpl {

    @Override
    public Class<? extends IQueryNotePayable> defaultQueryClass() {
        // Results are queried later through QueryPayableImpl.
        return QueryPayableImpl.class;
    }

    @Override
    public int getBatchSize() {
        return 0;
    }

    @Override
    public String getDeveloper() {
        return "dev";
    }

    @Override
    public String getBizCode() {
        return "PJ03";
    }

    @Override
    public String getBizDesc() {
        return ResManager.loadKDString("新票提示承兑","CodelessAcceptImpl_0","ebg-note-banks-spdb-dc");//新票提示承兑（PJ03）
    }

    @Override
    public boolean match(NotePayableInfo notePayableInfo) {
        return false;
    }

    @Override
    public String pack(BankNotePayableRequest bankNotePayableRequest,
                       String param) {

        // totalNumber counts every info in the request, but all other values in the body come from
        // infos[0].
        NotePayableInfo[] infos = bankNotePayableRequest.getNotePayableInfosAsArray();

        Element root = new Element("body");
        // transMasterID is derived from the request account's number here, whereas the result
        // query derives it from the info's drawer account.
        JDomUtils.addChild(root, "transMasterID", BankBusinessConfig.getPayMasterID(bankNotePayableRequest.getAcnt().getAccNo()));  //交易唯一标识
        JDomUtils.addChild(root, "totalNumber", infos.length + "");  //交易总笔数
        // toPlainString keeps the amount out of exponent notation, so a BigDecimal of 1E+3 is sent
        // as 1000.
        JDomUtils.addChild(root, "totalAmount", infos[0].getAmount().toPlainString());  //交易总金额
        JDomUtils.addChild(root, "eBillType", infos[0].getDraftType());  //汇票种类

        JDomUtils.addChild(root, "eDrawerAcctName", infos[0].getDrawerAccName());  //出票人姓名
        JDomUtils.addChild(root, "acctNo", infos[0].getDrawerAccNo());  //卡号
        Element lists = new Element("lists");
        lists.setAttribute("name", "edraftList");    //list元素
        JDomUtils.addChild(root, lists);

        // A single list entry with sequenceNo 0001 is built, whatever the number of infos.
        Element list = new Element("list");
        JDomUtils.addChild(lists, list);

        JDomUtils.addChild(list, "sequenceNo", "0001");  //数据项序号
        JDomUtils.addChild(list, "billPackageNo", infos[0].getBillNo());  //票据包号
        // The package number and sub-range are taken as stored on the info, for example values
        // that parserPayable copied in from a remit_register result.
        String startNo = infos[0].getStartNo();
        String endNo = infos[0].getEndNo();
        JDomUtils.addChild(list, "sonBillRngLow", startNo);  //票据子区间起始号
        JDomUtils.addChild(list, "sonBillRngHight", endNo);    //票据子区间终止号
        JDomUtils.addChild(list, "applyAcceptanceAmount", infos[0].getAmount().toPlainString());  //申请承兑金额
        JDomUtils.addChild(list, "canTransferFlag", infos[0].getTransferFlag());  //可转让标志
        JDomUtils.addChild(list, "ePayeeAcctName", infos[0].getPayeeAccName());   //收票人名称
        JDomUtils.addChild(list, "ePayeeAcctNo", infos[0].getPayeeAccNo());  //收票人账号
        JDomUtils.addChild(list, "ePayeeBankNo", infos[0].getPayeeBankCnaps());  //收票人开户行号
        JDomUtils.addChild(list, "ePayeeBankName", infos[0].getPayeeBankName());  //收票人开户行行名

        // The signed text is the declaration-free body in the request charset, and the wrapper
        // uses getBizCode so that the message code always matches PJ03.
        String srcSign = JDomUtils.root2StringWithoutXMLDeclaration(root, RequestContextUtils.getCharset());

        Signature sign = Signature.getInstance();
        String signedMsg = sign.sign(srcSign);
        return Packer.packToReqMsg(getBizCode(), signedMsg);
    }

    @Override
    public List<NotePayableInfo> parse(BankNotePayableRequest bankNotePayableRequest,
                                       String rspStr) {

        // parserCommon updates these same objects in place, so the returned list is the request's
        // own list with states and the batch number filled in.
        List<NotePayableInfo> infos = bankNotePayableRequest.getNotePayableInfoList();

        QueryResultUtil.parserCommon(infos, rspStr);

        return infos;
    }
}
