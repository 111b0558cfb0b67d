/*
 * Builds and reads PJ25 messages that list notes waiting for this account to sign, 20 records per
 * request. pack maps the request's transaction type to a bank business code, adds the account,
 * draft type, configured transMasterID and start position, then signs the XML body and wraps it.
 * parse checks the response code, unwraps the signed body and turns each list entry into a Detail;
 * for type "10" it also loads endorsements through EndorseImpl. The page tag is a 1-based record
 * position that getNextPageTag moves forward by 20 until totalNumber is covered.
 */
package kd.ebg.note.banks.spdb.dc.services.codeless.detail;

import java.util.ArrayList;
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
import kd.ebg.note.business.noteDetail.atomic.AbstractNoteDetailImpl;
import kd.ebg.note.business.noteDetail.bank.BankNoteDetailRequest;
import kd.ebg.note.business.noteDetail.bank.BankNoteDetailRequestBody;
import kd.ebg.note.common.entity.biz.notedetail.Detail;
import kd.ebg.note.common.entity.biz.notedetail.NoteDetailRequest;
import kd.ebg.note.common.entity.biz.notedetail.NoteSidesInfo;

import org.jdom2.Element;

public class CodelssNoteDetailImpl extends AbstractNoteDetailImpl {
    @Override
    public String getDeveloper() {
        return null;
    }

    @Override
    public String getBizCode() {
        // The same code is passed to Packer.packToReqMsg in pack, so the two must stay equal.
        return "PJ25";
    }

    @Override
    public String getBizDesc() {
        return ResManager.loadKDString("新票待签收票据获取", "CodelssNoteDetailImpl_0", "ebg-note-banks-spdb-dc");
    }

    @Override
    public boolean match(NoteDetailRequest noteDetailRequest) {
        // Always false, so this class is never chosen by matching a request;
        // CodelessNoteDetailPretreatImpl names it as its reply class instead.
        return false;
    }

    @Override
    public String pack(BankNoteDetailRequest request, String pagetag) {
        // Mapping: "03"→BC03, "02"→BC02, "10"→BC07, "20"→BC13, "18"→BC11. equals is called on
        // getTranType(), so a null type throws NullPointerException before any branch is taken.
        String transCode="";
        BankNoteDetailRequestBody body = request.getBody();
        if(body.getTranType().equals("03")){
            transCode="BC03";
        }
        else if(body.getTranType().equals("02")){
            transCode="BC02";
        }
        else if(body.getTranType().equals("10")){
            transCode="BC07";
        }
        else if(body.getTranType().equals("20")){
            transCode="BC13";
        }
        else if(body.getTranType().equals("18")){
            transCode="BC11";
        }
        else{
            // An unlisted type fails here, before any XML is built or signed.
            throw EBExceiptionUtil.serviceException(ResManager.loadKDString("无法处理的回复类型！请联系管理员！", "CodelssNoteDetailImpl_1", "ebg-note-banks-spdb-dc"));
        }
        Element root = new Element("body");
        JDomUtils.addChild(root, "signerAcct", request.getAcnt().getAccNo());
        JDomUtils.addChild(root, "eBillBusessType", transCode);//客户业务类型
        JDomUtils.addChild(root, "eBillType", body.getDraftType()); // 票据种类
        // transMasterID is looked up from configuration by the same account number that is sent as
        // signerAcct.
        JDomUtils.addChild(root, "transMasterID", BankBusinessConfig.getPayMasterID(request.getAcnt().getAccNo())); // 续传标识符
        // The tag is sent unchanged as the record offset: "1" on the first call, then "21", "41"
        // and so on from getNextPageTag.
        JDomUtils.addChild(root, "beginNumber",pagetag); // 起始位置
        // The page size of 20 must match the step of 20 used in getNextPageTag, or records would
        // be skipped or repeated.
        JDomUtils.addChild(root, "queryNumber","20"); // 查询条数

        // The body is serialized without an XML declaration in the request-context charset, and
        // this exact string is what gets signed.
        String srcSign = JDomUtils.root2StringWithoutXMLDeclaration(root,
                RequestContextUtils.getCharset());
        Signature sign = Signature.getInstance();
        String signedMsg = sign.sign(srcSign);

        return Packer.packToReqMsg("PJ25", signedMsg);
    }

    @Override
    public List<Detail> parse(BankNoteDetailRequest rqst, String rspStr) {
        //解析返回报文
        Element root = JDomUtils.string2Root(rspStr, RequestContextUtils.getCharset());
        // The outer response code is checked before the signature is validated; any code other
        // than "AAAAAAA" throws with the code and message joined by a space.
        BankResponse rsp = Parser.parseResponse(root);

        if (!"AAAAAAA".equals(rsp.getResponseCode())){
            String errorMsg = StringUtils.catWithSpace(rsp.getResponseCode(), rsp.getResponseMessage());
            throw EBExceiptionUtil.serviceException(errorMsg);
        }

        // validateSignedData returns the signed payload, which is parsed again to get the business
        // body holding totalNumber and lists.
        String rspData = Signature.getInstance().validateSignedData(rspStr);
        Element body = JDomUtils.string2Root(rspData, RequestContextUtils.getCharset());
        body.getChildTextTrim("totalNumber");

        Element lists=Check.checkNoNullChildElement(body, "lists");
        // Each list child becomes one Detail. A lists element with no list children yields an
        // empty result.
        List<Element> listElements = lists.getChildren("list");
        List<Detail> result = new ArrayList<>(16);  //定义一个存放票据信息的list

        //对每一条票据信息进行逐个解析
        for(Element element : listElements) {
            Detail detailInfo = new Detail();
            // The Detail is added before it is filled, so every list entry appears in the result
            // whatever fields it lacks.
            result.add(detailInfo);
            //详情 子集
            String transJnlNo = element.getChildTextTrim("transJnlNo"); // 银行流水号
            detailInfo.setBankRefKey(transJnlNo);
            String billPackageNo = element.getChildTextTrim("billPackageNo"); // 票据包号
            detailInfo.setNoteNo(billPackageNo);
            String sonBillRngLow = element.getChildTextTrim("sonBillRngLow"); // 子票区间（低）
            detailInfo.setStartNo(sonBillRngLow);
            String sonBillRngHight = element.getChildTextTrim("sonBillRngHight"); // 子票区间（高）
            detailInfo.setEndNo(sonBillRngHight);
            String voteDate = element.getChildTextTrim("voteDate"); // 出票日期
            detailInfo.setIssueDate(voteDate);
            String expiryDate = element.getChildTextTrim("expiryDate"); // 到期日
            detailInfo.setDueDate(expiryDate);
            String unpackFlag = element.getChildTextTrim("unpackFlag"); // 拆封标识
            detailInfo.setGrdBag(unpackFlag);
            String eBillType = element.getChildTextTrim("eBillType"); // 票据类型
            detailInfo.setDraftType(eBillType);
            String eBillAmount = element.getChildTextTrim("eBillAmount"); // 票面金额
            detailInfo.setAmount(eBillAmount);
            String canTransferFlag = element.getChildTextTrim("canTransferFlag"); // 可流转要素
            detailInfo.setTransferFlag(canTransferFlag);
            String eBillStatus = element.getChildTextTrim("eBillStatus"); // 票据状态
            detailInfo.setNoteStatus(eBillStatus);
            String billCirulateFlag = element.getChildTextTrim("billCirulateFlag"); // 流通标识
            // Every entry is marked "0", the same isNewECDS value that
            // CodelessNoteDetailPretreatImpl.match accepts.
            detailInfo.setIsNewECDS("0");
            detailInfo.setCirStatus(billCirulateFlag);
            String applyDate  = element.getChildTextTrim("applyDate"); //申请日期;
            detailInfo.setApplicationDate(applyDate);
            //申请人
            String applyName = element.getChildTextTrim("applyName"); //申请人帐号名称
            String applyAcctNo = element.getChildTextTrim("applyAcctNo");//申请人帐号
            String applyBankNo = element.getChildTextTrim("applyBankNo");//申请人开户行行号
            String applyBankName = element.getChildTextTrim("applyBankName");//申请人开户行名称
            detailInfo.setApplicantAcName(applyName);
            detailInfo.setApplicantAcNo(applyAcctNo);
            detailInfo.setApplicantBankCnaps(applyBankNo);
            detailInfo.setApplicantBankName(applyBankName);
            // The applicant's bank, bank number and account also fill the holder fields, and the
            // applicant name becomes preHolderName.
            detailInfo.setHolderBankName(applyBankName);
            detailInfo.setHolderCnapsCode(applyBankNo);
            detailInfo.setHolderAccNo(applyAcctNo);
            detailInfo.setPreHolderName(applyName);
            //出票人
            String eDrawerName = element.getChildTextTrim("eDrawerName"); //出票人帐号名称
            String eDrawerAcctNo = element.getChildTextTrim("eDrawerAcctNo");//出票人帐号
            String eDrawerBankNo = element.getChildTextTrim("eDrawerBankNo");//出票人行号
            String eDrawerBankName = element.getChildTextTrim("eDrawerBankName");//出票人开户行名称
            detailInfo.setDrawerAccName(eDrawerName);
            detailInfo.setDrawerAccNo(eDrawerAcctNo);
            detailInfo.setDrawerCnapsCode(eDrawerBankNo);
            detailInfo.setDrawerBankName(eDrawerBankName);
            //承兑人
            String acceptorName = element.getChildTextTrim("acceptorName");//承兑人帐号名称
            String acceptorAcctNo = element.getChildTextTrim("acceptorAcctNo");//承兑人帐号
            String acceptorBankNo = element.getChildTextTrim("acceptorBankNo");//承兑人行号
            String acceptorBankName = element.getChildTextTrim("acceptorBankName");//承兑人开户行名称
            detailInfo.setAcceptorAccName(acceptorName);
            detailInfo.setAcceptorAccNo(acceptorAcctNo);
            detailInfo.setAcceptorCnapsCode(acceptorBankNo);
            detailInfo.setAcceptorBankName(acceptorBankName);
            //收款人
            String takerName = element.getChildTextTrim("takerName");//收款人账号名称
            String takerAcctNo = element.getChildTextTrim("takerAcctNo");//收款人帐号
            String takerBankNo = element.getChildTextTrim("takerBankNo");//收款人行号
            String takerBankName = element.getChildTextTrim("takerBankName");//收款人开户行名称
            detailInfo.setPayeeAccName(takerName);
            detailInfo.setPayeeAccNo(takerAcctNo);
            detailInfo.setPayeeCnapsCode(takerBankNo);
            detailInfo.setPayeeBankName(takerBankName);
            String settleType = element.getChildTextTrim("settleType");//结算方式
            detailInfo.setSettleWay(settleType);
            String liquidityType = element.getChildTextTrim("liquidityType");//流动性类型
            detailInfo.setClearType(liquidityType);

            // Endorsements are fetched per note only for type "10" (sent as BC07), keyed by
            // package number and sub-note range. A failure is caught and marks IsNoteSidesError
            // "Y", so one bad lookup does not lose the page.
            if("10".equals(rqst.getBody().getTranType())){
                try {
                    EndorseImpl endorse = new EndorseImpl();
                    List<NoteSidesInfo> noteSidesInfos = endorse.getMessage(billPackageNo, sonBillRngLow, sonBillRngHight);
                    detailInfo.setNoteSidesInfo(noteSidesInfos);
                } catch (Exception e) {
                    //记录该票据查询背书信息失败
                    detailInfo.setIsNoteSidesError("Y");
                }
            }

        }
        return result;
    }

    @Override
    public boolean isNeedPage() {
        return true;
    }

    @Override
    public String getFirstPageTag() {
        // Paging starts at record position 1.
        return "1";
    }

    @Override
    public String getNextPageTag(String rspStr, String pageTag) {
        Element root = JDomUtils.string2Root(rspStr, RequestContextUtils.getCharset());
        BankResponse rsp =Parser.parseResponse(root);
        // A failed response returns null, so no further page tag is produced.
        if (!"AAAAAAA".equals(rsp.getResponseCode())) {
            return null;
        }
        String rspData = Signature.getInstance().validateSignedData(rspStr);
        Element body = JDomUtils.string2Root(rspData, RequestContextUtils.getCharset());
        String totalNumber = body.getChildTextTrim("totalNumber");   //返回包的此段作为判断依据
        // getChildTextTrim gives null when totalNumber is absent, and parseInt then throws
        // NumberFormatException.
        Integer totalNo=Integer.parseInt(totalNumber);
        Integer page= Integer.parseInt(pageTag);
        // The current page ends at page+19. Example with totalNumber 45: tag "21" ends at 40,
        // which is below 45, so the next tag is "41"; tag "41" ends at 60, which is at least 45,
        // so null is returned. With a total of exactly 40, tag "21" already returns null.
        if(page+20-1>=totalNo){
            return null;
        }
        return (page+20)+"";
    }

    @Override
    public boolean isLastPage(String rspStr, String pageTag) {
        // The decision rests only on the tag passed in, not on the response; getNextPageTag
        // signals the end by returning null.
        if (StringUtils.isEmpty(pageTag)) {
            return true;
        }
        return false;
    }
}
