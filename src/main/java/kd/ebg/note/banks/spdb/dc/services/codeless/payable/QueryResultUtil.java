/*
 * Builds the signed batch-result query for payable notes and maps the bank's replies onto
 * NotePayableInfo records. packerPayable needs the batch number that parserCommon stores with
 * setRspserialno when a submission is accepted, so a submit reply must go through parserCommon
 * before its result can be queried. Both parsers read the response header through Parser first.
 * They verify the signature and read the body only when the code is AAAAAAA; otherwise they set
 * the payment state from the header code and message. parserPayable then turns the status pairs in
 * each list entry into SUCCESS, FAIL, UNKNOWN or SUBMITED.
 */
package kd.ebg.note.banks.spdb.dc.services.codeless.payable;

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
import kd.ebg.note.business.notePayable.util.EBGNotePayableUtils;
import kd.ebg.note.common.entity.biz.status.PaymentState;
import kd.ebg.note.common.model.NotePayableInfo;

import org.jdom2.Element;

public class QueryResultUtil {

    /**
     * Every value comes from infos[0], so the array must hold at least one element: its batch
     * number and drawer account choose which batch is queried.
     */
    public static String packerPayable(NotePayableInfo[] infos) {

        Element root = new Element("body");
        // With no batch number there is nothing to look up, so the call stops with a service
        // exception instead of sending an empty eBillBatchNo.
        if (StringUtils.isEmpty(infos[0].getRspserialno())) {
            throw EBExceiptionUtil.serviceException(ResManager.loadKDString("批次号为空，无法同步结果","QueryResultUtil_0","ebg-note-banks-spdb-dc"));
        }
        JDomUtils.addChild(root, "transMasterID", BankBusinessConfig.getPayMasterID(infos[0].getDrawerAccNo()));  //交易唯一标识
        JDomUtils.addChild(root, "eBillBatchNo", infos[0].getRspserialno()); //电子票据批次号
        // Paging is fixed at records 1 to 20 of the batch, and this method asks only for that
        // first page.
        JDomUtils.addChild(root, "beginNumber", "1"); //查询起始位置
        JDomUtils.addChild(root, "queryNumber", "20"); //查询条数
        // This declaration-free string in the request charset is the exact text that gets signed,
        // so any element added to root after this line would not be covered by the signature.
        String srcSign = JDomUtils.root2StringWithoutXMLDeclaration(root, RequestContextUtils.getCharset());

        Signature sign = Signature.getInstance();
        String signedMsg = sign.sign(srcSign);
        return Packer.packToReqMsg("PJ28", signedMsg);

    }

    /**
     * Results are written onto infos.get(0), so the list must not be empty once the code is
     * AAAAAAA and at least one list entry comes back.
     */
    public static void parserPayable(List<NotePayableInfo> infos, String rspStr) {

        Element root = JDomUtils.string2Root(rspStr, RequestContextUtils.getCharset());
        BankResponse rsp = Parser.parseResponse(root);

        String code = rsp.getResponseCode();
        // For any header code other than AAAAAAA, every info is marked UNKNOWN with the bank's
        // code and message, and the body is neither verified nor read.
        if (!"AAAAAAA".equals(code)) {
            EBGNotePayableUtils.setPaymentState(infos, PaymentState.UNKNOWN, code, rsp.getResponseMessage());
        } else {

            String rspData = Signature.getInstance().validateSignedData(rspStr);
            Element body = JDomUtils.string2Root(rspData, RequestContextUtils.getCharset());

            Element lists = Check.checkNoNullChildElement(body, "lists");

            List<Element> listElements = lists.getChildren("list");


            // Each list entry overwrites the same fields on infos.get(0), so when several entries
            // arrive the last one decides the final state, bank reference and ranges.
            for (Element element : listElements) {

                String eBillStatus = element.getChildTextTrim("eBillStatus");
                String billCirulateFlag = element.getChildTextTrim("billCirulateFlag");
                infos.get(0).setNoteStatus(eBillStatus);  //票据状态
                infos.get(0).setCirStatus(billCirulateFlag);//可流转标识

                String pcsStatusMsg = element.getChildTextTrim("pcsStatusMsg");//交易状态
                String failReason = element.getChildTextTrim("failReason");//异常原因描述

                String businessSeqNo = element.getChildTextTrim("businessSeqNo");//银行流水号
                infos.get(0).setBankRefKey(businessSeqNo);
                String status = element.getChildTextTrim("status");
                // For remit_cancle, pcsStatusMsg 03 with status 09 gives SUCCESS, 03 with 04, 05
                // or 08 gives UNKNOWN, and 03 with any other status gives SUBMITED. 05 or 07 gives
                // UNKNOWN, and 04 gives FAIL with failReason as both code and message. Any other
                // pcsStatusMsg leaves the state as it was.
                if("remit_cancle".equals(infos.get(0).getSubBizType())){
                    if ("03".equals(pcsStatusMsg)) {
                        if ("09".equals(status)) {
                            EBGNotePayableUtils.setPaymentState(infos.get(0), PaymentState.SUCCESS, pcsStatusMsg, ResManager.loadKDString("交易成功","QueryResultUtil_1","ebg-note-banks-spdb-dc"));
                        } else if ("04".equals(status) || "05".equals(status) || "08".equals(status)) {
                            EBGNotePayableUtils.setPaymentState(infos.get(0), PaymentState.UNKNOWN, pcsStatusMsg, failReason);
                        } else {
                            EBGNotePayableUtils.setPaymentState(infos.get(0), PaymentState.SUBMITED, pcsStatusMsg, failReason);
                        }
                    } else if ("05".equals(pcsStatusMsg) || "07".equals(pcsStatusMsg)) {
                        EBGNotePayableUtils.setPaymentState(infos.get(0), PaymentState.UNKNOWN, pcsStatusMsg, failReason);
                    } else if ("04".equals(pcsStatusMsg)) {
                        EBGNotePayableUtils.setPaymentState(infos.get(0), PaymentState.FAIL, failReason, failReason);
                    }
                }else{
                    // For other subtypes, success needs status 07 with pcsStatusMsg 03 or 05. For
                    // example, 03 with status 02 matches none of the branches and falls to the
                    // last one, giving SUBMITED with an empty code.
                    if ("03".equals(pcsStatusMsg) && "07".equals(status)) {
                        EBGNotePayableUtils.setPaymentState(infos.get(0), PaymentState.SUCCESS, pcsStatusMsg, ResManager.loadKDString("交易成功","QueryResultUtil_1","ebg-note-banks-spdb-dc"));
                    } else if ("05".equals(pcsStatusMsg) && "07".equals(status)) {
                        EBGNotePayableUtils.setPaymentState(infos.get(0), PaymentState.SUCCESS, pcsStatusMsg, ResManager.loadKDString("交易成功","QueryResultUtil_1","ebg-note-banks-spdb-dc"));
                    } else if ("04".equals(pcsStatusMsg) || "07".equals(pcsStatusMsg) || "08".equals(pcsStatusMsg) || "09".equals(pcsStatusMsg)) {
                        /** "07" 取消成功 ; "08" 取消失败 ; "09" 取消处理中 */
                        EBGNotePayableUtils.setPaymentState(infos.get(0), PaymentState.FAIL, pcsStatusMsg, failReason);
                    } else if ("06".equals(pcsStatusMsg)) {
                        // 06 is reported as FAIL with a fixed refusal message in place of the
                        // bank's failReason.
                        EBGNotePayableUtils.setPaymentState(infos.get(0), PaymentState.FAIL, pcsStatusMsg, ResManager.loadKDString("对方拒绝签收","QueryResultUtil_2","ebg-note-banks-spdb-dc"));
                    } else {
                        //03或05交易处理中
                        EBGNotePayableUtils.setPaymentState(infos.get(0), PaymentState.SUBMITED, "", ResManager.loadKDString("交易处理中","QueryResultUtil_3","ebg-note-banks-spdb-dc"));
                    }
                }

                // Only remit_register results copy the package number and sub-range into billNo,
                // startNo and endNo, which later requests such as the acceptance pack read back.
                if("remit_register".equals(infos.get(0).getSubBizType())) {
                    String billPackageNo = element.getChildTextTrim("billPackageNo");//票据包号
                    String sonBillRngLow = element.getChildTextTrim("sonBillRngLow");//票据子区间起始号
                    String sonBillRngHight = element.getChildTextTrim("sonBillRngHight");  //票据子区间终止号
                    infos.get(0).setBillNo(billPackageNo);
                    infos.get(0).setStartNo(sonBillRngLow);
                    infos.get(0).setEndNo(sonBillRngHight);
                }
            }
        }

    }
    /**
     * Parses the immediate reply to a submit. EYY8997, EYY8992, EYY8842 and 020001215069 mark
     * every info FAIL. Any other code except AAAAAAA marks them UNKNOWN, and AAAAAAA marks them
     * SUBMITED after the signed body is verified.
     */
    public static void parserCommon(List<NotePayableInfo> infos, String rspStr) {

        Element root = JDomUtils.string2Root(rspStr, RequestContextUtils.getCharset());
        BankResponse rsp = Parser.parseResponse(root);

        String code = rsp.getResponseCode();
        if ("EYY8997".equals(code)) { //EYY8997:该状态下的票据不允许操作
            EBGNotePayableUtils.setPaymentState(infos, PaymentState.FAIL, code, rsp.getResponseMessage());

        }else if("EYY8992".equals(code)) {//EYY8992:已存在相同业务流水号
            EBGNotePayableUtils.setPaymentState(infos, PaymentState.FAIL, code, rsp.getResponseMessage());
        }else if ("EYY8842".equals(code) || "020001215069".equals(code) ) {//EYY8842: 联系人信息为空; 020001215069没有未查询到StartNo
            EBGNotePayableUtils.setPaymentState(infos, PaymentState.FAIL, code, rsp.getResponseMessage());

        }else if (!"AAAAAAA".equals(code)) {
            EBGNotePayableUtils.setPaymentState(infos, PaymentState.UNKNOWN, code, rsp.getResponseMessage());
        } else {
            String rspData = Signature.getInstance().validateSignedData(rspStr);
            Element body = JDomUtils.string2Root(rspData, RequestContextUtils.getCharset());
            String eBillBatchNo = body.getChildTextTrim("eBillBatchNo");
            // The batch number is set only on the first info, and packerPayable later reads it
            // from infos[0], so that record must stay first.
            infos.get(0).setRspserialno(eBillBatchNo);
            EBGNotePayableUtils.setPaymentState(infos, PaymentState.SUBMITED, "", ResManager.loadKDString("提交银企成功","QueryResultUtil_4","ebg-note-banks-spdb-dc"));

        }

    }

}
