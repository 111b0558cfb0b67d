/*
 * Queries the result of a sign-in for one note. pack takes the first info's bankRefKey as
 * businessId and adds a master ID, serializes that body, has the signing server sign it and wraps
 * the signature in an EE28 packet. parse hands the reply to the receivable QueryResultUtil, which
 * writes the outcome onto the request's infos. match is always false.
 */
package kd.ebg.note.banks.spdb.dc.services.note.receivable.signin;

import java.util.List;

import kd.bos.dataentity.resource.ResManager;
import kd.ebg.egf.common.context.RequestContextUtils;
import kd.ebg.egf.common.utils.xml.JDomUtils;
import kd.ebg.note.banks.spdb.dc.BankBusinessConfig;
import kd.ebg.note.banks.spdb.dc.services.codeless.receivable.QueryResultUtil;
import kd.ebg.note.banks.spdb.dc.services.util.Packer;
import kd.ebg.note.banks.spdb.dc.services.util.Signature;
import kd.ebg.note.business.noteReceivable.atomic.IQueryNoteReceivable;
import kd.ebg.note.business.noteReceivable.bank.BankNoteReceivableRequest;
import kd.ebg.note.common.model.NoteReceivableInfo;

import org.jdom2.Element;

/**
 * Syncs a sign-in (EE06) through the bank's sign-in result query (EE28), for the businessId that
 * the sign-in stored in bankRefKey.
 */
public class QuerySigninNoteReceivableImpl implements IQueryNoteReceivable {

    @Override
    public String getDeveloper() {
        return null;
    }

    @Override
    public String getBizCode() {
        return "EE28";
    }

    @Override
    public String getBizDesc() {
        return ResManager.loadKDString("签收结果查询", "QuerySigninNoteReceivableImpl_0", "ebg-note-banks-spdb-dc");
    }

    @Override
    public boolean match(NoteReceivableInfo noteReceivableInfo) {
        return false;
    }

    @Override
    public int getBatchSize() {
        // A batch of one suits pack, which reads only the first info.
        return 1;
    }

    @Override
    public String pack(BankNoteReceivableRequest request, String extra) {
        Element body = new Element("body");
        // The master ID is chosen as the sign-in chooses it: the account's own, else "masterIds".
        String transID = BankBusinessConfig.getPayMasterID(request.getAcnt().getAccNo());
        JDomUtils.addChild(body, "transMasterID", transID == null ? RequestContextUtils.getBankParameterValue("masterIds") : transID);
        JDomUtils.addChild(body, "businessId", request.getNoteReceivableInfos().get(0).getBankRefKey());
        // The signed text is the body without an XML declaration, in the request charset, and
        // Packer places only the resulting signature under packet/body/signature.
        String srcSign = JDomUtils.root2StringWithoutXMLDeclaration(body, RequestContextUtils.getCharset());
        String signedMsg = Signature.getInstance().sign(srcSign);
        return Packer.packToReqMsg(getBizCode(), signedMsg);
    }

    @Override
    public List<NoteReceivableInfo> parse(BankNoteReceivableRequest request, String rspStr) {
        // The outcome is written onto the request's own list, which is also the list returned.
        List<NoteReceivableInfo> infos = request.getNoteReceivableInfos();
        QueryResultUtil.parserReveivable(infos, rspStr);
        return infos;
    }
}
