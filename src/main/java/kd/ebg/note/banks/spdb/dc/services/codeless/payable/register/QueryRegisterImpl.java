/*
 * Queries the bank with code PJ28 for the outcome of notes issued through CodelessRegisterImpl and
 * applies it to the request's infos. pack delegates to QueryResultUtil.packerPayable. parse checks
 * the outer response code and, if it passes, validates the signature to obtain the body. It then
 * walks each list entry and finds the info whose zero-padded bank serial number equals the entry's
 * seqNo. It copies note status, circulation flag, reference key and bill range onto that info and
 * sets its payment state from pcsStatusMsg. Infos with no matching entry are returned untouched.
 */
package kd.ebg.note.banks.spdb.dc.services.codeless.payable.register;

import java.util.Collections;
import java.util.List;

import kd.bos.dataentity.resource.ResManager;
import kd.ebg.egf.common.context.RequestContextUtils;
import kd.ebg.egf.common.framework.bank.info.BankResponse;
import kd.ebg.egf.common.log.EBGLogger;
import kd.ebg.egf.common.utils.xml.JDomUtils;
import kd.ebg.note.banks.spdb.dc.services.codeless.payable.QueryResultUtil;
import kd.ebg.note.banks.spdb.dc.services.util.Check;
import kd.ebg.note.banks.spdb.dc.services.util.Parser;
import kd.ebg.note.banks.spdb.dc.services.util.Signature;
import kd.ebg.note.business.notePayable.atomic.AbstractQueryNotePayableImpl;
import kd.ebg.note.business.notePayable.bank.BankNotePayableRequest;
import kd.ebg.note.business.notePayable.util.EBGNotePayableUtils;
import kd.ebg.note.business.util.NoteStatusUtils;
import kd.ebg.note.common.entity.biz.status.PaymentState;
import kd.ebg.note.common.model.NotePayableInfo;

import org.jdom2.Element;

public class QueryRegisterImpl extends AbstractQueryNotePayableImpl {

    private final EBGLogger logger = EBGLogger.getInstance().getLogger(QueryRegisterImpl.class);

    @Override
    public String getDeveloper() {
        return null;
    }

    @Override
    public String getBizCode() {
        return "PJ28";
    }

    @Override
    public String getBizDesc() {
        return ResManager.loadKDString("应付交易同步接口", "QueryPayableImpl_0", "ebg-note-banks-spdb-dc");
    }

    @Override
    public boolean match(NotePayableInfo notePayableInfo) {
        return false;
    }

    @Override
    public String pack(BankNotePayableRequest bankNotePayableRequest, String extra) {
        return QueryResultUtil.packerPayable(bankNotePayableRequest.getNotePayableInfosAsArray());
    }

    @Override
    public List<NotePayableInfo> parse(BankNotePayableRequest request, String rspStr) {
        List<NotePayableInfo> infos = request.getNotePayableInfoList();
        // The raw response is parsed here only to read the outer code; the signed body is parsed
        // separately below.
        Element root = JDomUtils.string2Root(rspStr, RequestContextUtils.getCharset());
        BankResponse rsp = Parser.parseResponse(root);
        String code = rsp.getResponseCode();
        // Any code other than AAAAAAA marks every info UNKNOWN with the bank's code and message,
        // and no list entry is read.
        if (!"AAAAAAA".equals(code)) {
            //前置机返回码不成功，处置异常
            EBGNotePayableUtils.setPaymentState(infos,PaymentState.UNKNOWN,code,rsp.getResponseMessage());
        } else {
            //判断后管返回码成功
            String rspData = Signature.getInstance().validateSignedData(rspStr);

            Element body = JDomUtils.string2Root(rspData, RequestContextUtils.getCharset());
            // Each list child under lists is one bank record, matched to an info by seqNo.
            Element lists = Check.checkNoNullChildElement(body, "lists");
            List<Element> listElements = lists.getChildren("list");
            for (Element element:listElements) {
                String seqNo = element.getChildTextTrim("seqNo");
                logger.info("开始匹配序号:" + seqNo);
                NotePayableInfo info = selectPayableInfo(infos,seqNo);
                // Records whose seqNo matches no info are skipped; if two records match the same
                // info, the later record's values win.
                if (info!=null){
                    logger.info("匹配成功流水号:" + info.getDetailSeqId());
                    String eBillStatus = element.getChildTextTrim("eBillStatus");
                    String billCirulateFlag = element.getChildTextTrim("billCirulateFlag");
                    info.setNoteStatus(eBillStatus);
                    info.setCirStatus(billCirulateFlag);
                    String pcsStatusMsg = element.getChildTextTrim("pcsStatusMsg");
                    String failReason = element.getChildTextTrim("failReason");
                    String businessSeqNo = element.getChildTextTrim("businessSeqNo");
                    // bankRefKey, billNo, startNo and endNo set here are the fields the cancel
                    // message sends as jnlSeqnoID, billPackageNo, sonBillRngLow and
                    // sonBillRngHight.
                    info.setBankRefKey(businessSeqNo);
                    String status = element.getChildTextTrim("status");
                    String billPackageNo = element.getChildTextTrim("billPackageNo");
                    String sonBillRngLow = element.getChildTextTrim("sonBillRngLow");
                    String sonBillRngHight = element.getChildTextTrim("sonBillRngHight");
                    info.setBillNo(billPackageNo);
                    info.setStartNo(sonBillRngLow);
                    info.setEndNo(sonBillRngHight);
                    // pcsStatusMsg 04, 08 or 09 gives FAIL and 06 gives UNKNOWN, each with
                    // failReason as the message. Any other value, including a missing element
                    // (getChildTextTrim returns null), falls through to
                    // NoteStatusUtils.parseOldNoteStatus with the info's obssid.
                    if ("04".equals(pcsStatusMsg)
                            ||"08".equals(pcsStatusMsg)
                            ||"09".equals(pcsStatusMsg)) {
                        EBGNotePayableUtils.setPaymentState(info, PaymentState.FAIL, pcsStatusMsg, failReason);
                    } else if ("06".equals(pcsStatusMsg)) {
                        EBGNotePayableUtils.setPaymentState(info, PaymentState.UNKNOWN, pcsStatusMsg, failReason);
                    } else {
                        NoteStatusUtils.parseOldNoteStatus(Collections.singletonList(info), info.getObssid());
                    }
                }
            }
        }
        // Returns the request's own list, so callers see the updates made on its elements.
        return infos;
    }


    @Override
    public int getBatchSize() {
        return 0;
    }

    // matches the bank's seqNo against the bank serial number zero-padded to four digits
    public NotePayableInfo selectPayableInfo(List<NotePayableInfo> infos, String seqNo){
        for (NotePayableInfo info:infos) {
            // Returns the first info in list order whose serial number, parsed as an int and
            // padded to four digits, equals seqNo, e.g. "12" matches "0012". A null seqNo matches
            // nothing and yields null, and a non-numeric serial number throws
            // NumberFormatException.
            if (String.format("%04d",Integer.parseInt(info.getBankSerialNo())).equals(seqNo)){
                return info;
            }
        }
        return null;
    }
}
