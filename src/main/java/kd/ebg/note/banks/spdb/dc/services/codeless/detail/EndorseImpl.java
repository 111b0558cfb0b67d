/*
 * Fetches the back-side endorsement records of one note package and sub-bill range through the
 * PJ24 query, page by page. getMessage drives the loop: it starts at tag 1, builds each signed
 * request with pack, exchanges it over a fresh connection, collects SU00 entries with
 * parseNoteSides, and asks getNextPageTag for the next start number until isLastPage sees no tag.
 * transMasterID comes from the account in the current EBContext, so that context must hold an
 * account before getMessage is called. After all pages are read, resv1 on each kept record is
 * renumbered in descending order.
 */
package kd.ebg.note.banks.spdb.dc.services.codeless.detail;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.resource.ResManager;
import kd.ebg.egf.common.context.EBContext;
import kd.ebg.egf.common.context.RequestContextUtils;
import kd.ebg.egf.common.exception.EBExceiptionUtil;
import kd.ebg.egf.common.framework.bank.info.BankResponse;
import kd.ebg.egf.common.framework.communication.ConnectionFactory;
import kd.ebg.egf.common.framework.communication.IConnection;
import kd.ebg.egf.common.framework.communication.util.IOUtils;
import kd.ebg.egf.common.log.EBGLogger;
import kd.ebg.egf.common.utils.string.StringUtils;
import kd.ebg.egf.common.utils.xml.JDomUtils;
import kd.ebg.note.banks.spdb.dc.BankBusinessConfig;
import kd.ebg.note.banks.spdb.dc.services.util.Packer;
import kd.ebg.note.banks.spdb.dc.services.util.Parser;
import kd.ebg.note.banks.spdb.dc.services.util.Signature;
import kd.ebg.note.business.noteDetail.atomic.AbstractNoteDetailImpl;
import kd.ebg.note.business.noteDetail.bank.BankNoteDetailRequest;
import kd.ebg.note.common.entity.biz.notedetail.Detail;
import kd.ebg.note.common.entity.biz.notedetail.NoteDetailRequest;
import kd.ebg.note.common.entity.biz.notedetail.NoteSidesInfo;

import org.jdom2.Element;

public class EndorseImpl extends AbstractNoteDetailImpl{

    private static final EBGLogger logger = EBGLogger.getInstance().getLogger(EndorseImpl.class);

    @Override
    public String getDeveloper() {
        return null;
    }

    @Override
    public String getBizCode() {
        return "PJ24";
    }

    @Override
    public String getBizDesc() {
        return ResManager.loadKDString("新票背面信息查询","EndorseImpl_0","ebg-note-banks-spdb-dc");
    }

    @Override
    public boolean match(NoteDetailRequest noteDetailRequest) {
        return false;
    }

    /**
     * pageTag is sent as beginNumber, the 1-based start index of the page, and queryNumber is
     * fixed at 50. getNextPageTag assumes this same page size, so the two 50s must change
     * together.
     */
    public String pack(String billNo, String startNo,String endNo,String pageTag) {
        Element root = new Element("body");
        JDomUtils.addChild(root, "transMasterID", BankBusinessConfig.getPayMasterID(EBContext.getContext().getAcnt().getAccNo()));
        // Every request uses the fixed business type ET05.
        JDomUtils.addChild(root, "eBillBusessType","ET05");
        JDomUtils.addChild(root, "billPackageNo",billNo);
        JDomUtils.addChild(root, "sonBillRngLow",startNo);
        JDomUtils.addChild(root, "sonBillRngHight",endNo);
        JDomUtils.addChild(root, "beginNumber",pageTag);
        JDomUtils.addChild(root, "queryNumber","50");
        String srcSign = JDomUtils.root2StringWithoutXMLDeclaration(root, RequestContextUtils.getCharset());
        Signature sign = Signature.getInstance();
        String signedMsg = sign.sign(srcSign);
        return Packer.packToReqMsg("PJ24", signedMsg);
    }

    @Override
    public String pack(BankNoteDetailRequest bankNoteDetailRequest, String pageTag) {
        return null;
    }

    @Override
    public List<Detail> parse(BankNoteDetailRequest bankNoteDetailRequest, String rspStr) {
        return null;
    }
    /**
     * A reply code other than AAAAAAA throws a service exception. A successful reply with no lists
     * element or no list children yields an empty list rather than an error.
     */
    public  List<NoteSidesInfo> parseNoteSides(String rspStr) {
        Element root = JDomUtils.string2Root(rspStr, RequestContextUtils.getCharset());
        BankResponse rsp = Parser.parseResponse(root);
        List<NoteSidesInfo> noteSidesInfos = new ArrayList<>(16);
        if ("AAAAAAA".equals(rsp.getResponseCode())) {
            String rspData = Signature.getInstance().validateSignedData(rspStr);
            Element body = JDomUtils.string2Root(rspData, RequestContextUtils.getCharset());
            body.getChildTextTrim("totalNumber");
            Element lists =body.getChild("lists");
            if (lists == null) {
                return noteSidesInfos;
            }
            List<Element> listElements = lists.getChildren("list");
            if (listElements == null || listElements.size() == 0) {
                return noteSidesInfos;
            }

            for (int i = 0; i < listElements.size(); i++) {
                Element element = listElements.get(i);
                NoteSidesInfo noteSidesInfo = new NoteSidesInfo();
                //背书日期
                String busessDate = element.getChildTextTrim("busessDate");
                noteSidesInfo.setSignDate(busessDate);
                // Every record gets business code 10, whatever the bank returned.
                noteSidesInfo.setBusinessCode("10");
                //背书人名称
                String applyName = element.getChildTextTrim("applyName");
                noteSidesInfo.setInitiatorName(applyName);
                //背书人账号
                String applyAcctNo = element.getChildTextTrim("applyAcctNo");
                noteSidesInfo.setInitiatorAcNo(applyAcctNo);
                //背书人 行号
                String applyBankNo = element.getChildTextTrim("applyBankNo");
                noteSidesInfo.setInitiatorBankCnaps(applyBankNo);

                //被背书人 名称
                String ePayeeName = element.getChildTextTrim("ePayeeName");
                noteSidesInfo.setOpponentName(ePayeeName);
                //被背书人 账户
                String ePayeeAcctNo = element.getChildTextTrim("ePayeeAcctNo");
                noteSidesInfo.setOpponentAcNo(ePayeeAcctNo);
                //被背书人 行号
                String ePayeeBankNo = element.getChildTextTrim("ePayeeBankNo");
                noteSidesInfo.setOpponentBankCnaps(ePayeeBankNo);

                // 只保留应答标记为 SU00 的记录
                String responseFlag = element.getChildTextTrim("responseFlag");
                // Entries with any other responseFlag, or none, are mapped but dropped. Because
                // the object is added by reference, the resv1 and remark set after this line still
                // appear on kept records.
                if ("SU00".equals(responseFlag)) {
                    noteSidesInfos.add(noteSidesInfo);
                }
                // resv1 here is the index within this page and counts dropped entries too;
                // getMessage overwrites it once all pages are collected.
                noteSidesInfo.setResv1(i+"");
                //背书附言
                String responserRemark = element.getChildTextTrim("responserRemark");
                noteSidesInfo.setRemark(responserRemark);
            }
            return noteSidesInfos;

        } else {
            String errorMsg = StringUtils.catWithSpace(rsp.getResponseCode(), rsp.getResponseMessage());
            throw EBExceiptionUtil.serviceException(errorMsg);
        }
    }
    /**
     * Returns the kept endorsement records from all pages in bank order. Any failure in building,
     * sending, reading or parsing becomes a service exception, so a caller gets either the full
     * list or an exception; CodelssNoteInfoImpl catches that to flag the note.
     */
    public List<NoteSidesInfo> getMessage(String billNo,String startNo,String endNo) {
        String pageTag = null;
        String rspStr = "";
        List<NoteSidesInfo> list =new ArrayList<>(16);
        try {
            pageTag = getFirstPageTag();
            do{
                String rqstStr = this.pack(billNo, startNo, endNo,pageTag);
                // A new connection is created and opened for each page and closed in finally, so
                // no connection is held between pages.
                ConnectionFactory factory = ConnectionFactory.getInstanceAutoInit();
                IConnection conn = factory.createExchangeConnection();
                conn.openConnection();
                try (OutputStream os = conn.getOutputStream()) {
                    IOUtils.sendFully(os, rqstStr);
                    try (InputStream is = conn.getInputStream()) {
                        rspStr = IOUtils.readFully(is);
                        list.addAll(this.parseNoteSides(rspStr));
                        // The next tag is worked out before the loop condition runs; once it comes
                        // back null, isLastPage ends the loop after this page.
                        pageTag = getNextPageTag(rspStr, pageTag);
                    } catch (Exception e) {
                        String errorMsg = ResManager.loadKDString("背面信息查询出现异常","EndorseImpl_1","ebg-note-banks-spdb-dc");
                        if (!StringUtils.isEmpty(e.getMessage())) {
                            errorMsg = String.format(ResManager.loadKDString("背面信息查询出现异常:%s","EndorseImpl_2","ebg-note-banks-spdb-dc"), e.getMessage());
                        }
                        throw EBExceiptionUtil.serviceException(errorMsg, e);
                    }
                } catch (Exception e) {
                    String errorMsg = ResManager.loadKDString("背面信息查询出现异常","EndorseImpl_1","ebg-note-banks-spdb-dc");
                    if (!StringUtils.isEmpty(e.getMessage())) {
                        errorMsg = String.format(ResManager.loadKDString("背面信息查询出现异常:%s","EndorseImpl_2","ebg-note-banks-spdb-dc"), e.getMessage());
                    }
                    throw EBExceiptionUtil.serviceException(errorMsg, e);
                } finally {
                    conn.closeConnection();
                }
            } while (!isLastPage(rspStr, pageTag));
        } catch (Exception e) {
            throw EBExceiptionUtil.serviceException(e);
        }
        // Renumbers resv1 from the list size down to 1. With three kept records, the first gets
        // "3", the second "2" and the last "1".
        for (int i =0;i<list.size();i++) {
            NoteSidesInfo noteSidesInfo = list.get(i);
            noteSidesInfo.setResv1((list.size()-i)+"");
        }
        return list;
    }

    /**
     * pageTag 为空表示已无下一页
     */
    public boolean isLastPage(String rspStr, String pageTag) {
        // Only pageTag decides the result; rspStr is not consulted.
        if (StringUtils.isEmpty(pageTag)) {
            return true;
        }
        return false;
    }

    public String getFirstPageTag() {
        // Paging starts at record 1, matching the 1-based beginNumber that pack sends.
        return "1";
    }

    // 每页 50 条，返回下一页的起始序号；已取完时返回 null
    public String getNextPageTag(String rspStr, String pageTag) {
        Element root = JDomUtils.string2Root(rspStr, RequestContextUtils.getCharset());
        BankResponse rsp = Parser.parseResponse(root);
        // A failed reply ends paging. Within getMessage, parseNoteSides has already thrown for
        // such a reply before this runs.
        if (!"AAAAAAA".equals(rsp.getResponseCode())) {
            return null;
        }
        // The signature is verified again here to read totalNumber, so each page's payload is
        // validated twice, once here and once in parseNoteSides.
        String rspData = Signature.getInstance().validateSignedData(rspStr);
        Element body = JDomUtils.string2Root(rspData, RequestContextUtils.getCharset());
        String totalNumber = body.getChildTextTrim("totalNumber");
        // A missing or non-numeric totalNumber makes parseInt throw; inside getMessage that
        // becomes a service exception.
        Integer totalNo = Integer.parseInt(totalNumber);
        Integer page = Integer.parseInt(pageTag);
        // With totalNumber 120, page 1 ends at 50, and 50 < 120 gives "51". Page 51 ends at 100,
        // giving "101". Page 101 would end at 150 ≥ 120, giving null. With an exact multiple such
        // as 100, paging stops after page 51, since 100 ≥ 100.
        if ((page+50)-1 >= totalNo) {
            return null;
        }
        return page+50+"";

    }
}
