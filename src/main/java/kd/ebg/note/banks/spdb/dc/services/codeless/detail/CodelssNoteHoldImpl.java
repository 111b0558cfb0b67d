/*
 * Builds and reads PJ21 queries for notes held by an account: fixed status "2", dates from six
 * months ago to today, 20 records per request. Here the page tag is a 1-based page number, which
 * pack turns into a record start. parse checks the response code, unwraps the signed body and maps
 * each entry to a Detail, skipping CS05 and CS06 notes, and tries to load endorsements for each
 * kept note. getNextPageTag gets a page count from PageUtil, stores it in the static totalPage,
 * and moves the page number on until that count is reached.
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
import kd.ebg.note.business.noteDetail.util.PageUtil;
import kd.ebg.note.common.entity.biz.notedetail.Detail;
import kd.ebg.note.common.entity.biz.notedetail.NoteDetailRequest;
import kd.ebg.note.common.entity.biz.notedetail.NoteSidesInfo;

import org.jdom2.Element;

public class CodelssNoteHoldImpl extends AbstractNoteDetailImpl {

    @Override
    public String getDeveloper() {
        return null;
    }

    @Override
    public String getBizCode() {
        return "PJ21";
    }

    @Override
    public String getBizDesc() {
        return ResManager.loadKDString("票据信息查询", "CodelssNoteInfoImpl_0", "ebg-note-banks-spdb-dc");
    }

    @Override
    public boolean match(NoteDetailRequest noteDetailRequest) {
        // Always false; CodelessNoteDetailPretreatImpl names this class as its hold class.
        return false;
    }

    @Override
    public String pack(BankNoteDetailRequest request, String pagetag) {
        BankNoteDetailRequestBody body = request.getBody();
        Element root = new Element("body");
        // No transaction-type mapping is done; the account goes in eBillAcct rather than
        // signerAcct.
        JDomUtils.addChild(root, "eBillType", body.getDraftType()); // 票据种类
        //续传标识符
        JDomUtils.addChild(root, "transMasterID", BankBusinessConfig.getPayMasterID(request.getAcnt().getAccNo()));
        // The window is recomputed from the system clock on every pack call, covering six months
        // before today through today.
        JDomUtils.addChild(root, "beginDate", LocalDateUtil.formatDate(LocalDate.now().plusMonths(-6L))); // 开始日期
        JDomUtils.addChild(root, "endDate", LocalDateUtil.formatDate(LocalDate.now())); // 结束日期
        JDomUtils.addChild(root, "eBillStatus", "2"); // 票据状态
        JDomUtils.addChild(root, "eBillAcct", request.getAcnt().getAccNo());//帐号
        // Page number to record start: "1"→1, "2"→21, "3"→41. A non-numeric tag throws
        // NumberFormatException.
        int page = Integer.parseInt(pagetag)-1;
        pagetag =(page*20+1)+"";
        JDomUtils.addChild(root, "beginNumber",pagetag); // 起始位置
        // 20 must match the page size given to PageUtil.totalPage in getNextPageTag.
        JDomUtils.addChild(root, "queryNumber","20"); // 查询条数
        String srcSign = JDomUtils.root2StringWithoutXMLDeclaration(root,
                RequestContextUtils.getCharset());
        Signature sign = Signature.getInstance();
        String signedMsg = sign.sign(srcSign);
        return Packer.packToReqMsg("PJ21", signedMsg);
    }

    @Override
    public List<Detail> parse(BankNoteDetailRequest rqst, String rspStr) {
        //解析返回报文
        Element root = JDomUtils.string2Root(rspStr, RequestContextUtils.getCharset());
        BankResponse rsp = Parser.parseResponse(root);

        // Any code other than "AAAAAAA" throws, with the code and message joined by a space.
        if (!"AAAAAAA".equals(rsp.getResponseCode())){
            String errorMsg = StringUtils.catWithSpace(rsp.getResponseCode(), rsp.getResponseMessage());
            throw EBExceiptionUtil.serviceException(errorMsg);
        }

        String rspData = Signature.getInstance().validateSignedData(rspStr);
        Element body = JDomUtils.string2Root(rspData, RequestContextUtils.getCharset());
        body.getChildTextTrim("totalNumber");

        Element lists=Check.checkNoNullChildElement(body, "lists");
        List<Element> listElements = lists.getChildren("list");
        List<Detail> result = new ArrayList<>(16);  //定义一个存放票据信息的list

        //对每一条票据信息进行逐个解析
        for(Element element : listElements) {
            Detail detailInfo = new Detail();
            //详情 子集
            String eBillStatus = element.getChildTextTrim("billStatusCode"); // 票据状态
            detailInfo.setNoteStatus(eBillStatus);
            //跳过CS05、CS06状态的票据
            if(!("CS05".equals(eBillStatus)||"CS06".equals(eBillStatus))){
                result.add(detailInfo);  //数据加入进返回包的票据list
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
                String billCirulateFlag = element.getChildTextTrim("billCirulateFlag"); // 流通标识
                // Held notes are marked "0", the same isNewECDS value the pretreat class matches
                // on.
                detailInfo.setIsNewECDS("0");
                detailInfo.setCirStatus(billCirulateFlag);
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
                String acceptorName = element.getChildTextTrim("acceptorName");//承兑人帐号名称;
                String acceptorAcctNo = element.getChildTextTrim("acceptorAcctNo");//承兑人帐号
                String acceptorBankNo = element.getChildTextTrim("acceptorBankNo");//承兑人行号
                String acceptorBankName = element.getChildTextTrim("acceptorBankName");//承兑人开户行名称
                detailInfo.setAcceptorAccName(acceptorName);
                detailInfo.setAcceptorAccNo(acceptorAcctNo);
                detailInfo.setAcceptorCnapsCode(acceptorBankNo);
                detailInfo.setAcceptorBankName(acceptorBankName);
                //收款人
                String takerName = element.getChildTextTrim("ePayeeAcctName");//收款人账号名称
                String takerAcctNo = element.getChildTextTrim("ePayeeAcctNo");//收款人帐号
                String takerBankNo = element.getChildTextTrim("ePayeeBankNo");//收款人行号
                String takerBankName = element.getChildTextTrim("ePayeeBankName");//收款人开户行名称
                detailInfo.setPayeeAccName(takerName);
                detailInfo.setPayeeAccNo(takerAcctNo);
                detailInfo.setPayeeCnapsCode(takerBankNo);
                detailInfo.setPayeeBankName(takerBankName);
                String settleType = element.getChildTextTrim("settleType");//结算方式
                detailInfo.setSettleWay(settleType);
                String liquidityType = element.getChildTextTrim("liquidityType");//流动性类型
                detailInfo.setClearType(liquidityType);

               // Unlike the PJ25 parser, every kept note gets an endorsement lookup whatever the
               // transaction type. Any exception sets IsNoteSidesError to "Y" and the note stays
               // in the result.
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

    /**
     * Public and static, so it is shared by all instances. Each getNextPageTag call overwrites it
     * with that response's page count as a string.
     */
    public static String totalPage="0";

    @Override
    public String getNextPageTag(String rspStr, String pageTag) {
        // 实际处理跳页逻辑
        Element root = JDomUtils.string2Root(rspStr, RequestContextUtils.getCharset());
        BankResponse rsp = Parser.parseResponse(root);
        // A failed response yields null, which isLastPage then treats as the end.
        if (!"AAAAAAA".equals(rsp.getResponseCode())) {
            return null;
        }
        String rspData = Signature.getInstance().validateSignedData(rspStr);
        Element body = JDomUtils.string2Root(rspData, RequestContextUtils.getCharset());
        //返回包所查记录总数
        String totalNumber = body.getChildTextTrim("totalNumber");
        // The count is returned as a string and parsed for the comparison below. A missing
        // totalNumber leaves its handling to PageUtil.
        String pages = PageUtil.totalPage(totalNumber,20);//总页数
        totalPage = pages;
        // Example: if pages is "3", tags go "1", "2", "3", and the call on page 3 returns null.
        Integer page= Integer.parseInt(pageTag);
        // No further tag is given once the current page number reaches this response's page count.
        if(page >= Integer.parseInt(pages)){
            return null;
        }
        // 页标识为页码，pack中换算为起始位置
        return (page+1)+"";
    }

    @Override
    public boolean isLastPage(String rspStr, String pageTag) {
        // The result depends only on the tag, not on the response; getNextPageTag ends paging by
        // returning null.
        if (StringUtils.isEmpty(pageTag)) {
            return true;
        }
        return false;
    }

}
