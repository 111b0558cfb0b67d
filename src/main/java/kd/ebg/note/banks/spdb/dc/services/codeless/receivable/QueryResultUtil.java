/*
 * Shared packing and parsing for receivable-side note transactions, working on the first info of a
 * batch only. parserCommon reads the reply to a submission and stores the bank's batch number on
 * the first info as rspserialno. packerReveivable later reads that same field to build a PJ28
 * result query, so a successful parserCommon must come first. parserReveivable reads the PJ28
 * reply and turns the bank's pcsStatusMsg and status codes, per sub-business type, into a
 * PaymentState on the first info.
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
import kd.ebg.note.business.noteReceivable.util.EBGNoteReceivableUtils;
import kd.ebg.note.common.entity.biz.status.PaymentState;
import kd.ebg.note.common.model.NoteReceivableInfo;

import org.jdom2.Element;

public class QueryResultUtil {

    public static String packerReveivable(NoteReceivableInfo[] infos) {
        Element root = new Element("body");
        // Only the first info's batch number is checked. If it is empty, a service exception is
        // thrown before any element is built, and an empty array fails on the index itself.
        if (StringUtils.isEmpty(infos[0].getRspserialno())) {
            throw EBExceiptionUtil.serviceException(ResManager.loadKDString("批次号为空，无法同步结果", "QueryResultUtil_0", "ebg-note-banks-spdb-dc"));

        }
        // Unlike the request-based pack methods, the master ID is derived from the first info's
        // drawer account.
        JDomUtils.addChild(root, "transMasterID", BankBusinessConfig.getPayMasterID(infos[0].getDrawerAccNo()));
        JDomUtils.addChild(root, "eBillBatchNo", infos[0].getRspserialno());
        // The query asks for records 1 through 20 only, so a batch with more entries is not fully
        // returned by one call.
        JDomUtils.addChild(root, "beginNumber", "1");
        JDomUtils.addChild(root, "queryNumber", "20");
        String srcSign = JDomUtils.root2StringWithoutXMLDeclaration(root, RequestContextUtils.getCharset());
        Signature sign = Signature.getInstance();
        String signedMsg = sign.sign(srcSign);
        // The code is the literal PJ28 because this static helper has no getBizCode to call.
        return Packer.packToReqMsg("PJ28", signedMsg);
    }

    public static void parserReveivable(List<NoteReceivableInfo> infos, String rspStr) {
        //解析公共部分
        Element root = JDomUtils.string2Root(rspStr, RequestContextUtils.getCharset());
        // The response code is read from the outer envelope before any signature check, so failure
        // replies are classified without validating their signature.
        BankResponse rsp = Parser.parseResponse(root);
        String code = rsp.getResponseCode();
        // That one code marks every info FAIL. Any other code except AAAAAAA leaves every info
        // UNKNOWN instead of guessing at a failure.
        if ("0520000501105003".equals(code)) {
            EBGNoteReceivableUtils.setPaymentState(infos, PaymentState.FAIL, code, rsp.getResponseMessage());
            return;
        } else if (!"AAAAAAA".equals(code)) {
            EBGNoteReceivableUtils.setPaymentState(infos, PaymentState.UNKNOWN, code, rsp.getResponseMessage());
            return;
        }
        // Only a success reply has its signature validated. The returned data, not the raw
        // response, is what the list entries are read from.
        String rspData = Signature.getInstance().validateSignedData(rspStr);
        Element body = JDomUtils.string2Root(rspData, RequestContextUtils.getCharset());
        Element lists = Check.checkNoNullChildElement(body, "lists");
        List<Element> listElements = lists.getChildren("list");
        // Every list entry writes into infos.get(0), so with several entries the last one's note
        // status, flags and payment state win. For example, if the first entry succeeds and the
        // second is still processing, the info ends SUBMITED.
        for (Element element : listElements) {
            String eBillStatus = element.getChildTextTrim("eBillStatus");
            String billCirulateFlag = element.getChildTextTrim("billCirulateFlag");
            infos.get(0).setNoteStatus(eBillStatus);   // 这个是接收方票据状态信息
            infos.get(0).setCirStatus(billCirulateFlag);
            String pcsStatusMsg = element.getChildTextTrim("pcsStatusMsg");
            String failReason = element.getChildTextTrim("failReason");
            String businessSeqNo = element.getChildTextTrim("businessSeqNo");
            infos.get(0).setBankRefKey(businessSeqNo);
            String reserve2 = element.getChildTextTrim("reserve2");
            if (!StringUtils.isEmpty(reserve2)) {
                // reserve2 is read as "low,high": "1,100" sets startNo 1 and endNo 100. Any other
                // number of parts leaves the range unchanged.
                String[] range = reserve2.split(",");
                if (range != null && range.length == 2) {
                    infos.get(0).setStartNo(range[0]);
                    infos.get(0).setEndNo(range[1]);
                }
            }
            String status = element.getChildTextTrim("status");// 交易状态
            // For split sign-in (otherInfo SU00), success needs status 07 with pcsStatusMsg 05 or
            // 07, and 04, 06, 08 or 09 fail. So pcsStatusMsg 05 with status 03 stays SUBMITED.
            if ("note_signin".equals(infos.get(0).getSubBizType())) {// 电票签收
                if ("SU00".equals(infos.get(0).getOtherInfo())) { // 子票拆分签收
                    if ("05".equals(pcsStatusMsg) && "07".equals(status)) {
                        EBGNoteReceivableUtils.setPaymentState(infos.get(0), PaymentState.SUCCESS, pcsStatusMsg, ResManager.loadKDString("交易成功", "QueryResultUtil_1", "ebg-note-banks-spdb-dc"));
                    } else if ("07".equals(pcsStatusMsg) && "07".equals(status)) {
                        EBGNoteReceivableUtils.setPaymentState(infos.get(0), PaymentState.SUCCESS, pcsStatusMsg, ResManager.loadKDString("交易成功", "QueryResultUtil_1", "ebg-note-banks-spdb-dc"));
                    } else if ("04".equals(pcsStatusMsg) || "08".equals(pcsStatusMsg) || "09".equals(pcsStatusMsg) || "06".equals(pcsStatusMsg)) {
                        EBGNoteReceivableUtils.setPaymentState(infos.get(0), PaymentState.FAIL, pcsStatusMsg, failReason);
                    } else {
                        EBGNoteReceivableUtils.setPaymentState(infos.get(0), PaymentState.SUBMITED, "", ResManager.loadKDString("交易处理中", "QueryResultUtil_3", "ebg-note-banks-spdb-dc"));
                    }
                } else {
                    // For ordinary sign-in, only pcsStatusMsg 06 with status 07 succeeds, while 05
                    // fails here, the opposite of the split branch. A 06 with any other status
                    // stays SUBMITED.
                    if ("06".equals(pcsStatusMsg) && "07".equals(status)) {
                        EBGNoteReceivableUtils.setPaymentState(infos.get(0), PaymentState.SUCCESS, pcsStatusMsg, ResManager.loadKDString("交易成功", "QueryResultUtil_1", "ebg-note-banks-spdb-dc"));
                    } else if ("04".equals(pcsStatusMsg) || "07".equals(pcsStatusMsg) || "08".equals(pcsStatusMsg) || "09".equals(pcsStatusMsg) || "05".equals(pcsStatusMsg)) {
                        EBGNoteReceivableUtils.setPaymentState(infos.get(0), PaymentState.FAIL, pcsStatusMsg, failReason);
                    } else {
                        EBGNoteReceivableUtils.setPaymentState(infos.get(0), PaymentState.SUBMITED, "", ResManager.loadKDString("交易处理中", "QueryResultUtil_3", "ebg-note-banks-spdb-dc"));
                    }
                }
            } else {

                // For other sub-types, pcsStatusMsg 05 or 07 on note_cancle gives UNKNOWN whatever
                // the status.
                if ("05".equals(pcsStatusMsg) || "07".equals(pcsStatusMsg)) {
                    if ("note_cancle".equals(infos.get(0).getSubBizType())) { //子票注销查询
                        EBGNoteReceivableUtils.setPaymentState(infos.get(0), PaymentState.UNKNOWN, pcsStatusMsg, failReason);
                    } else {
                        if ("07".equals(status)) {
                            // Status 07 with circulation flag TF0302 is kept as SUBMITED rather
                            // than SUCCESS, so the item is queried again.
                            if ("TF0302".equals(billCirulateFlag)) {
                                EBGNoteReceivableUtils.setPaymentState(infos.get(0), PaymentState.SUBMITED, "", ResManager.loadKDString("交易处理中", "QueryResultUtil_3", "ebg-note-banks-spdb-dc"));
                            } else {
                                EBGNoteReceivableUtils.setPaymentState(infos.get(0), PaymentState.SUCCESS, pcsStatusMsg, ResManager.loadKDString("交易成功", "QueryResultUtil_1", "ebg-note-banks-spdb-dc"));
                            }
                        } else {
                            // Unlike the neighbouring branches, this sets UNKNOWN on the whole
                            // list rather than only the first info.
                            EBGNoteReceivableUtils.setPaymentState(infos, PaymentState.UNKNOWN, pcsStatusMsg, failReason);
                        }
                    }
                } else {

                    // With pcsStatusMsg 03 on note_cancle, status 09 or 07 succeeds and 04, 05 or
                    // 08 gives UNKNOWN. For other sub-types, 09 fails and 04, 05 or 08 gives UNKNOWN.
                    if ("03".equals(pcsStatusMsg)) {
                        if ("note_cancle".equals(infos.get(0).getSubBizType())) { //子票注销查询
                            if ("09".equals(status) || "07".equals(status)) {
                                EBGNoteReceivableUtils.setPaymentState(infos.get(0), PaymentState.SUCCESS, pcsStatusMsg, ResManager.loadKDString("交易成功", "QueryResultUtil_1", "ebg-note-banks-spdb-dc"));
                            } else if ("04".equals(status) || "05".equals(status) || "08".equals(status)) {
                                EBGNoteReceivableUtils.setPaymentState(infos.get(0), PaymentState.UNKNOWN, pcsStatusMsg, failReason);
                            } else {
                                EBGNoteReceivableUtils.setPaymentState(infos.get(0), PaymentState.SUBMITED, "", ResManager.loadKDString("交易处理中", "QueryResultUtil_3", "ebg-note-banks-spdb-dc"));
                            }
                        } else {
                            if ("09".equals(status)) {
                                EBGNoteReceivableUtils.setPaymentState(infos.get(0), PaymentState.FAIL, pcsStatusMsg, failReason);
                            } else if ("04".equals(status) || "05".equals(status) || "08".equals(status)) {
                                EBGNoteReceivableUtils.setPaymentState(infos.get(0), PaymentState.UNKNOWN, pcsStatusMsg, failReason);
                            } else {
                                EBGNoteReceivableUtils.setPaymentState(infos.get(0), PaymentState.SUBMITED, "", ResManager.loadKDString("交易处理中", "QueryResultUtil_3", "ebg-note-banks-spdb-dc"));
                            }
                        }

                    } else if ("04".equals(pcsStatusMsg) || "08".equals(pcsStatusMsg) || "09".equals(pcsStatusMsg)) {
                        // Codes 04, 08 and 09 fail with the bank's own failReason as the message.
                        EBGNoteReceivableUtils.setPaymentState(infos.get(0), PaymentState.FAIL, pcsStatusMsg, failReason);
                    } else if ("06".equals(pcsStatusMsg)) {
                        // Code 06 fails with a fixed refusal message instead of failReason, and
                        // isRefuse "1" lets the caller tell a refusal apart from other failures.
                        EBGNoteReceivableUtils.setPaymentState(infos.get(0), PaymentState.FAIL, pcsStatusMsg, ResManager.loadKDString("对方拒绝签收", "QueryResultUtil_2", "ebg-note-banks-spdb-dc"));
                        infos.get(0).setIsRefuse("1"); //拒绝签收
                    } else {
                        // Any remaining code, including a missing pcsStatusMsg, gives UNKNOWN on
                        // the whole list.
                        EBGNoteReceivableUtils.setPaymentState(infos, PaymentState.UNKNOWN, pcsStatusMsg, failReason);
                    }
                }
            }
        }

    }

    //下面是接口共用的解析
    public static void parserCommon(List<NoteReceivableInfo> infos, String rspStr) {
        // The failure and unknown cases apply to every info, since no per-item data is read before
        // the signature check.
        Element root = JDomUtils.string2Root(rspStr, RequestContextUtils.getCharset());
        BankResponse rsp = Parser.parseResponse(root);
        String code = rsp.getResponseCode();
        if ("EYY8997".equals(code) || "2045".equals(code)) {  //		EYY8997	处理失败   		2045	反馈数据不完整;
            EBGNoteReceivableUtils.setPaymentState(infos, PaymentState.FAIL, code, rsp.getResponseMessage());
            return;
        }
        if (!"AAAAAAA".equals(code)) {
            EBGNoteReceivableUtils.setPaymentState(infos, PaymentState.UNKNOWN, code, rsp.getResponseMessage());
            return;
        }
        String rspData = Signature.getInstance().validateSignedData(rspStr);
        Element body = JDomUtils.string2Root(rspData, RequestContextUtils.getCharset());
        // A missing eBillBatchNo element gives null here, and that null is what packerReveivable
        // later checks.
        String eBillBatchNo = body.getChildTextTrim("eBillBatchNo");
        infos.get(0).setRspserialno(eBillBatchNo);
        // Success at this stage only means the submission was accepted, so every info becomes
        // SUBMITED and the final state comes from the PJ28 query.
        EBGNoteReceivableUtils.setPaymentState(infos, PaymentState.SUBMITED, "", ResManager.loadKDString("提交银企成功", "QueryResultUtil_4", "ebg-note-banks-spdb-dc"));

    }
}
