/*
 * Builds and reads the bank's PJ02 message for issuing new notes, with a reported batch size of 20
 * and QueryRegisterImpl as the follow-up query. pack writes a header with count, total amount and
 * a fixed acceptance type. It chooses a transaction type from same-bank status and the first
 * info's auto-receive, auto-accept and draft-type values, which also stamps a batch number on
 * every info for same-bank requests. It then adds one list entry per info, keyed by its
 * zero-padded bank serial number, signs the body and wraps it under PJ02. parse hands the response
 * to QueryResultUtil.parserCommon and returns the request's own list.
 */
package kd.ebg.note.banks.spdb.dc.services.codeless.payable.register;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.util.List;

import kd.bos.dataentity.resource.ResManager;
import kd.ebg.egf.common.context.EBContext;
import kd.ebg.egf.common.context.RequestContextUtils;
import kd.ebg.egf.common.utils.LocalDateUtil;
import kd.ebg.egf.common.utils.xml.JDomUtils;
import kd.ebg.note.banks.spdb.dc.BankBusinessConfig;
import kd.ebg.note.banks.spdb.dc.services.codeless.payable.QueryResultUtil;
import kd.ebg.note.banks.spdb.dc.services.util.Packer;
import kd.ebg.note.banks.spdb.dc.services.util.Signature;
import kd.ebg.note.business.SameBankUtil;
import kd.ebg.note.business.notePayable.atomic.AbstractNotePayableImpl;
import kd.ebg.note.business.notePayable.atomic.IQueryNotePayable;
import kd.ebg.note.business.notePayable.bank.BankNotePayableRequest;
import kd.ebg.note.business.notePayable.util.EBGNotePayableUtils;
import kd.ebg.note.common.model.NotePayableInfo;

import org.jdom2.Element;

public class CodelessRegisterImpl extends AbstractNotePayableImpl {

    @Override
    public int getBatchSize() {
        // Reports a batch size of 20, while the other payable classes here report 0.
        return 20;
    }

    @Override
    public Class<? extends IQueryNotePayable> defaultQueryClass() {
        return QueryRegisterImpl.class;
    }

    @Override
    public String getDeveloper() {
        return null;
    }

    @Override
    public String getBizCode() {
        return "PJ02";
    }

    @Override
    public String getBizDesc() {
        return ResManager.loadKDString("新票出票接口", "CodelessRegisterImpl_0", "ebg-note-banks-spdb-dc");
    }

    @Override
    public boolean match(NotePayableInfo notePayableInfo) {
        return false;
    }

    @Override
    public String pack(BankNotePayableRequest request, String extra) {
        NotePayableInfo[] infos = request.getNotePayableInfosAsArray();
        Element root = new Element("body");
        JDomUtils.addChild(root, "totalNumber", infos.length+"");
        JDomUtils.addChild(root, "totalAmount", getTotalAmount(infos));
        String acceptanceType = "00";
        JDomUtils.addChild(root, "acceptanceType", acceptanceType);
        String acceptorBankName = infos[0].getAcceptorBankName();
        // Same-bank status is decided once, from the context's bank version ID and the first
        // info's acceptor bank name. Only the value "1" counts as same bank; any other value gives
        // type 01 and leaves batch numbers unset.
        String sameBank = SameBankUtil.isSameBank(EBContext.getContext().getBankVersionID(), acceptorBankName);
        if ("1".equals(sameBank)) {
            // The choice uses infos[0] only. If both auto flags are "1", AC01 gives 03 with batch
            // 3 and other draft types give 02 with batch 2. If only auto-accept is "1", the result
            // is 02. Otherwise AC01 gives 02, and everything else gives 01 with batch 1. E.g.
            // autoReceive "0", autoAccept "1" and any draft type give 02 and batch 2.
            if("1".equals(infos[0].getAutoReceive())&&"1".equals(infos[0].getAutoAccept())){
                if("AC01".equals(infos[0].getDraftType())){
                    JDomUtils.addChild(root, "eDraweringTxType", "03");
                    // setBatchNo is applied to the whole request list, so every info gets the
                    // batch number that matches the chosen type.
                    EBGNotePayableUtils.setBatchNo(request.getNotePayableInfoList(),"3");
                }else{
                    //同行电票交易类型
                    JDomUtils.addChild(root, "eDraweringTxType", "02");
                    EBGNotePayableUtils.setBatchNo(request.getNotePayableInfoList(),"2");
                }
            }
            else if("1".equals(infos[0].getAutoAccept())){
                //同行电票交易类型
                JDomUtils.addChild(root, "eDraweringTxType", "02");
                EBGNotePayableUtils.setBatchNo(request.getNotePayableInfoList(),"2");
            }
            else if("AC01".equals(infos[0].getDraftType())){
                JDomUtils.addChild(root, "eDraweringTxType", "02");
                EBGNotePayableUtils.setBatchNo(request.getNotePayableInfoList(),"2");
            }else{
                //同行传统交易类型
                JDomUtils.addChild(root, "eDraweringTxType", "01");
                EBGNotePayableUtils.setBatchNo(request.getNotePayableInfoList(),"1");
            }
        }else{
            //跨行
            JDomUtils.addChild(root, "eDraweringTxType", "01");
        }
        JDomUtils.addChild(root,"eBillType",infos[0].getDraftType());
        JDomUtils.addChild(root,"acctNo",infos[0].getDrawerAccNo());
        JDomUtils.addChild(root, "eBillingType", "01");

        JDomUtils.addChild(root, "transMasterID", BankBusinessConfig.getPayMasterID(request.getAcnt().getAccNo()));

        Element lists = new Element("lists");
        lists.setAttribute("name","edraftList");
        JDomUtils.addChild(root, lists);
        for (int i = 0; i < infos.length; i++) {
            Element list = new Element("list");
            JDomUtils.addChild(lists, list);
            // The bank serial number must parse as an int; it is zero-padded to four digits, e.g.
            // "7" becomes "0007", and 12345 stays "12345". QueryRegisterImpl.selectPayableInfo
            // formats it the same way to match the bank's seqNo back to this info.
            String seqNo = String.format("%04d", Integer.parseInt(infos[i].getBankSerialNo()));
            JDomUtils.addChild(list, "sequenceNo", seqNo);
            // voteDate is always the date on which pack runs, not a field of the info.
            JDomUtils.addChild(list, "voteDate", LocalDateUtil.formatDate(LocalDate.now()));
            JDomUtils.addChild(list, "expiryDate", LocalDateUtil.formatDate(infos[i].getDueDate()));
            JDomUtils.addChild(list,"unpackFlag",infos[i].getGrdBag());
            JDomUtils.addChild(list, "acceptorAcctName", infos[i].getAcceptorAccName());
            JDomUtils.addChild(list, "acceptorAcctNo", infos[i].getAcceptorAccNo());
            JDomUtils.addChild(list, "acceptorBankNo", infos[i].getAcceptorBankCnaps());
            JDomUtils.addChild(list, "acceptorBankName", infos[i].getAcceptorBankName());
            JDomUtils.addChild(list, "eBillAmount",infos[i].getAmount().toPlainString());
            JDomUtils.addChild(list, "canTransferFlag", infos[i].getTransferFlag());

            JDomUtils.addChild(list, "ePayeeAcctName", infos[i].getPayeeAccName());
            JDomUtils.addChild(list, "ePayeeAcctNo", infos[i].getPayeeAccNo());
            JDomUtils.addChild(list, "ePayeeBankNo", infos[i].getPayeeBankCnaps());
            JDomUtils.addChild(list, "ePayeeBankName", infos[i].getPayeeBankName());
        }

        String srcSign = JDomUtils.root2StringWithoutXMLDeclaration(root, RequestContextUtils.getCharset());
        Signature sign = Signature.getInstance();
        String signedMsg = sign.sign(srcSign);
        return Packer.packToReqMsg("PJ02", signedMsg);
    }

    @Override
    public List<NotePayableInfo> parse(BankNotePayableRequest request, String rspStr) {
        List<NotePayableInfo> infos = request.getNotePayableInfoList();

        QueryResultUtil.parserCommon(infos,rspStr);
        return infos;
    }

    /**
     * Sums amounts with BigDecimal.add, so the result's scale is the largest among them: 100.00
     * plus 50.5 gives "150.50". An empty array gives "0", and toString rather than toPlainString
     * formats the result.
     */
    String getTotalAmount(NotePayableInfo[] infos) {
        BigDecimal bd = BigDecimal.ZERO;
        for (int i = 0; i < infos.length; i++) {
            bd = bd.add(infos[i].getAmount());
        }
        return bd.toString();
    }

}
