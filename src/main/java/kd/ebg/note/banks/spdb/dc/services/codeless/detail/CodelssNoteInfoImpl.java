/*
 * Builds the signed PJ21 draft-information query for one account and note package, and turns the
 * bank's signed reply into Detail records. pack fills an XML body from the request body and
 * account, signs it with the shared Signature instance and wraps it with Packer. parse checks the
 * reply code, verifies the signature to recover the payload, and maps each list entry to a Detail.
 * For every Detail, parse also runs an EndorseImpl query to attach back-side endorsement records,
 * so one reply can lead to further bank round trips, one series per note.
 */
package kd.ebg.note.banks.spdb.dc.services.codeless.detail;

import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.resource.ResManager;
import kd.ebg.egf.common.context.RequestContextUtils;
import kd.ebg.egf.common.exception.EBExceiptionUtil;
import kd.ebg.egf.common.framework.bank.info.BankResponse;
import kd.ebg.egf.common.utils.LocalDateUtil;
import kd.ebg.egf.common.utils.string.StringUtils;
import kd.ebg.egf.common.utils.xml.JDomUtils;
import kd.ebg.note.banks.spdb.dc.BankBusinessConfig;
import kd.ebg.note.banks.spdb.dc.services.util.Check;
import kd.ebg.note.banks.spdb.dc.services.util.Packer;
import kd.ebg.note.banks.spdb.dc.services.util.Parser;
import kd.ebg.note.banks.spdb.dc.services.util.Signature;
import kd.ebg.note.business.noteDetail.atomic.AbstractNoteDetailImpl;
import kd.ebg.note.business.noteDetail.bank.BankNoteDetailRequest;
import kd.ebg.note.business.noteDetail.bank.BankNoteDetailRequestBody;
import kd.ebg.note.common.entity.biz.notedetail.Detail;
import kd.ebg.note.common.entity.biz.notedetail.NoteDetailRequest;
import kd.ebg.note.common.entity.biz.notedetail.NoteSidesInfo;

import org.jdom2.Element;

public class CodelssNoteInfoImpl extends AbstractNoteDetailImpl{

    @Override
    public String getDeveloper() {
        return null;
    }

    @Override
    public String getBizCode() {
        // PJ21 is also the code passed to Packer.packToReqMsg in pack, so the two values must
        // change together.
        return "PJ21";
    }

    @Override
    public String getBizDesc() {
        return ResManager.loadKDString("票据信息查询","CodelssNoteInfoImpl_0","ebg-note-banks-spdb-dc");
    }

    @Override
    public boolean match(NoteDetailRequest noteDetailRequest) {
        return false;
    }

    /**
     * The request always asks for records 1 through 20 of the match set, whatever pagetag holds.
     * The result is the signed body wrapped by Packer under code PJ21.
     */
    public String pack(BankNoteDetailRequest request, String pagetag) {
        BankNoteDetailRequestBody body = request.getBody();
        Element root = new Element("body");
        JDomUtils.addChild(root, "eBillType",body.getDraftType());
        // transMasterID is looked up in BankBusinessConfig by the request's account number, not
        // taken from the request body.
        JDomUtils.addChild(root, "transMasterID",  BankBusinessConfig.getPayMasterID(request.getAcnt().getAccNo()));
        JDomUtils.addChild(root, "billPackageNo",body.getNoteNo());
        JDomUtils.addChild(root, "sonBillRngLow",body.getStartNo());
        JDomUtils.addChild(root, "sonBillRngHight",body.getEndNo());
        // The query window is a rolling twelve months ending on the server's current date, and
        // LocalDateUtil.formatDate formats both ends.
        JDomUtils.addChild(root, "beginDate",LocalDateUtil.formatDate(LocalDate.now().plusMonths(-12)));
        JDomUtils.addChild(root, "endDate",LocalDateUtil.formatDate(LocalDate.now()));
        JDomUtils.addChild(root, "eBillStatus","0");
        // Only an exact "0" sub-range value sends unpackFlag 0; null, empty or any other value
        // sends 1.
        if ("0".equals(body.getSubRange())){
            JDomUtils.addChild(root, "unpackFlag","0");
        }else{
            JDomUtils.addChild(root, "unpackFlag","1");
        }
        JDomUtils.addChild(root, "beginNumber","1");
        JDomUtils.addChild(root, "queryNumber","20");
        // The body is serialized without an XML declaration in the request-context charset, and
        // that exact string is what gets signed.
        String srcSign = JDomUtils.root2StringWithoutXMLDeclaration(root, RequestContextUtils.getCharset());
        Signature sign = Signature.getInstance();
        String signedMsg = sign.sign(srcSign);
        return Packer.packToReqMsg("PJ21",signedMsg);
    }

    /**
     * The envelope is read first. Only when its response code is AAAAAAA is the signed payload
     * verified and parsed; otherwise the code and message are joined with a space and raised as a
     * service exception.
     */
    public List<Detail> parse(BankNoteDetailRequest rqst, String rspStr) {
        Element root = JDomUtils.string2Root(rspStr, RequestContextUtils.getCharset());
        BankResponse rsp = Parser.parseResponse(root);
        if ("AAAAAAA".equals(rsp.getResponseCode())) {
            // validateSignedData returns the signed payload text, which is parsed again as its own
            // XML document, so the list entries come from this body and not from the outer
            // envelope.
            String rspData = Signature.getInstance().validateSignedData(rspStr);
            Element body = JDomUtils.string2Root(rspData, RequestContextUtils.getCharset());
            body.getChildTextTrim("totalNumber");
            // The lists element is taken through Check.checkNoNullChildElement rather than
            // getChild, unlike EndorseImpl.parseNoteSides, which returns an empty list when lists
            // is absent.
            Element lists =Check.checkNoNullChildElement(body,"lists");
            List<Element> listElements = lists.getChildren("list");
            List<Detail> result = new ArrayList<>(16);
            for (Element eachElement : listElements) {
                Detail detailInfo = new Detail();
                // The Detail is added before its fields are set; because the list holds the same
                // object, the setters below still show up in the result.
                result.add(detailInfo);
                // 票据包号
                String billPackageNo = eachElement.getChildTextTrim("billPackageNo");
                detailInfo.setNoteNo(billPackageNo);
                //子票区间起
                String sonBillRngLow = eachElement.getChildTextTrim("sonBillRngLow");
                detailInfo.setStartNo(sonBillRngLow);
                //子票区间止
                String sonBillRngHight = eachElement.getChildTextTrim("sonBillRngHight");
                detailInfo.setEndNo(sonBillRngHight);
                //出票日期
                String voteDate = eachElement.getChildTextTrim("voteDate");
                detailInfo.setIssueDate(voteDate);
                //到期日期
                String expiryDate = eachElement.getChildTextTrim("expiryDate");
                detailInfo.setDueDate(expiryDate);
                //是否分包
                String unpackFlag = eachElement.getChildTextTrim("unpackFlag");
                detailInfo.setGrdBag(unpackFlag);
                //票据种类
                String eBillType = eachElement.getChildTextTrim("eBillType");
                detailInfo.setDraftType(eBillType);
                //票据金额
                String eBillAmount = eachElement.getChildTextTrim("eBillAmount");
                detailInfo.setAmount(eBillAmount);
                //是否可转让标记
                String canTransferFlag = eachElement.getChildTextTrim("canTransferFlag");
                detailInfo.setTransferFlag(canTransferFlag);
                //票据状态
                String eBillStatus = eachElement.getChildTextTrim("billStatusCode");
                detailInfo.setNoteStatus(eBillStatus);
                //流通状态
                String billCirulateFlag = eachElement.getChildTextTrim("billCirulateFlag");

                // isNewECDS is fixed at "0" for every record of this query.
                detailInfo.setIsNewECDS("0");
                detailInfo.setCirStatus(billCirulateFlag);
                //出票人账户名称
                String eDrawerName = eachElement.getChildTextTrim("eDrawerName");
                //出票人 账号
                String eDrawerAcctNo = eachElement.getChildTextTrim("eDrawerAcctNo");
                //出票人 行号
                String eDrawerBankNo = eachElement.getChildTextTrim("eDrawerBankNo");
                //出票人开户行行名
                String eDrawerBankName = eachElement.getChildTextTrim("eDrawerBankName");
                //出票人
                detailInfo.setDrawerAccName(eDrawerName);
                detailInfo.setDrawerAccNo(eDrawerAcctNo);
                detailInfo.setDrawerCnapsCode(eDrawerBankNo);
                detailInfo.setDrawerBankName(eDrawerBankName);

                //承兑人账户名称
                String acceptorName = eachElement.getChildTextTrim("acceptorName");
                //承兑人账号
                String acceptorAcctNo = eachElement.getChildTextTrim("acceptorAcctNo");
                //承兑人 行号
                String acceptorBankNo = eachElement.getChildTextTrim("acceptorBankNo");
                //承兑人 行名
                String acceptorBankName = eachElement.getChildTextTrim("acceptorBankName");
                //承兑人
                detailInfo.setAcceptorAccName(acceptorName);
                detailInfo.setAcceptorAccNo(acceptorAcctNo);
                detailInfo.setAcceptorCnapsCode(acceptorBankNo);
                detailInfo.setAcceptorBankName(acceptorBankName);

                //收款人账户名称
                String takerName = eachElement.getChildTextTrim("ePayeeAcctName");
                //收款人账号
                String takerAcctNo = eachElement.getChildTextTrim("ePayeeAcctNo");
                //收款人行号
                String takerBankNo = eachElement.getChildTextTrim("ePayeeBankNo");
                //收款人开户行行名
                String takerBankName = eachElement.getChildTextTrim("ePayeeBankName");
                //收款人
                detailInfo.setPayeeAccName(takerName);
                detailInfo.setPayeeAccNo(takerAcctNo);
                detailInfo.setPayeeCnapsCode(takerBankNo);
                detailInfo.setPayeeBankName(takerBankName);
                //结算方式
                String settleType = eachElement.getChildTextTrim("settleType");
                detailInfo.setSettleWay(settleType);
                //清算方式
                String liquidityType = eachElement.getChildTextTrim("liquidityType");
                detailInfo.setClearType(liquidityType);
                // The endorsement lookup runs once per record with its package number and sub-bill
                // range. Any exception is swallowed and the record gets isNoteSidesError "Y", so
                // one failed side query does not fail the whole PJ21 result.
                try {
                    EndorseImpl impl = new EndorseImpl();
                    List<NoteSidesInfo> sides = impl.getMessage(billPackageNo, sonBillRngLow, sonBillRngHight);
                    detailInfo.setNoteSidesInfo(sides);
                }catch (Exception e) {
                    detailInfo.setIsNoteSidesError("Y");
                }
            }
            return result;
        } else {
            String errorMsg = StringUtils.catWithSpace(rsp.getResponseCode(), rsp.getResponseMessage());
            throw EBExceiptionUtil.serviceException(errorMsg);
        }
    }
}
