/*
 * Builds the signed EE06 sign-in or sign-in-return request for one receivable note and turns the
 * bank's reply into a payment state on that note. pack maps the note's operation code to a bank
 * business type, fills an XML body from the note, signs the serialized body and wraps it with
 * Packer. parse reads the reply head through Parser, stops early on most EYY codes, and otherwise
 * checks the signature before choosing the state. With a batch size of one, both methods use only
 * the first note in the request.
 */
package kd.ebg.note.banks.spdb.dc.services.note.receivable.signin;

import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.List;

import kd.bos.dataentity.resource.ResManager;
import kd.ebg.egf.common.context.RequestContextUtils;
import kd.ebg.egf.common.exception.EBExceiptionUtil;
import kd.ebg.egf.common.framework.bank.info.BankResponse;
import kd.ebg.egf.common.log.EBGLogger;
import kd.ebg.egf.common.utils.string.StringUtils;
import kd.ebg.egf.common.utils.xml.JDomUtils;
import kd.ebg.note.banks.spdb.dc.BankBusinessConfig;
import kd.ebg.note.banks.spdb.dc.services.util.Packer;
import kd.ebg.note.banks.spdb.dc.services.util.Parser;
import kd.ebg.note.banks.spdb.dc.services.util.Signature;
import kd.ebg.note.business.noteReceivable.atomic.AbstractNoteReceivableImpl;
import kd.ebg.note.business.noteReceivable.atomic.IQueryNoteReceivable;
import kd.ebg.note.business.noteReceivable.bank.BankNoteReceivableRequest;
import kd.ebg.note.business.noteReceivable.util.EBGNoteReceivableUtils;
import kd.ebg.note.common.entity.biz.status.PaymentState;
import kd.ebg.note.common.model.NoteReceivableInfo;

import org.jdom2.Element;

public class SigninNoteReceivableImpl extends AbstractNoteReceivableImpl {

    private final EBGLogger logger = EBGLogger.getInstance().getLogger(SigninNoteReceivableImpl.class);

    @Override
    public int getBatchSize() {
        // A batch size of one is what lets pack and parse work on the first list element only.
        return 1;
    }

    @Override
    public Class<? extends IQueryNoteReceivable> defaultQueryClass() {
        // Follow-up status queries for notes submitted here go through this query class.
        return QuerySigninNoteReceivableImpl.class;
    }

    @Override
    public String pack(BankNoteReceivableRequest request, String pageTag) {
        List<NoteReceivableInfo> receivableInfos = request.getNoteReceivableInfos();
        // Only the first note is read; the batch size of one keeps the list to a single entry.
        NoteReceivableInfo info = receivableInfos.get(0);
        String transtype = null;
        String code = info.getOperationCode();//业务编码
        // Six operation codes are accepted, each mapped to the bank's business type; for example
        // "10" becomes "05". Any other code throws before any XML is built.
        if ("03".equals(code)) {//未承兑签收
            transtype = "03";
        } else if ("10".equals(code)) {//已承兑签收
            transtype = "05";
        } else if ("20".equals(code)) {
            transtype = "17";
        } else if ("02".equals(code)) {//未承兑签收退回
            transtype = "02";
        } else if ("11".equals(code)) {//已承兑签收退回
            transtype = "06";
        } else if ("18".equals(code)) {//转贴现签收退回
            transtype = "15";
        } else {
            throw EBExceiptionUtil.serviceException(String.format(ResManager.loadKDString("不支持的签收类型：%s。", "SigninNoteReceivableImpl_3", "ebg-note-banks-spdb-dc"), code));
        }
        //发送给浦发银行的数据报文
        //参照浦发银行的接口文档
        Element body = new Element("body");
        // A master ID configured for the account number takes precedence; when none is found, the
        // "masterIds" bank parameter is used instead.
        String transID = BankBusinessConfig.getPayMasterID(request.getAcnt().getAccNo());
        if (transID == null) {
            //master从网银参数中获取
            JDomUtils.addChild(body, "transMasterID", RequestContextUtils.getBankParameterValue("masterIds"));
        } else {
            JDomUtils.addChild(body, "transMasterID", transID);
        }
        // The bank reference key is sent as eBillBusinessId, so it must hold the bank's business
        // ID from an earlier step.
        String eBillBusinessId = info.getBankRefKey();
        String accept = info.getOtherInfo();//签收结果
        logger.info("签收结果为：" + accept);
        logger.info("从EE25获取到的eBillBusinessId为:" + eBillBusinessId);
        JDomUtils.addChild(body, "eBillBusinessId", eBillBusinessId);
        JDomUtils.addChild(body, "eBillBusinessType", transtype);
        JDomUtils.addChild(body, "billNo", info.getBillNo());
        JDomUtils.addChild(body, "unconditionalPayConsign", "CC00");
        JDomUtils.addChild(body, "eBillAmount", info.getAmount().toPlainString());
        // 签收日期yyyyMMdd
        JDomUtils.addChild(body, "signDate", LocalDate.now().format(DateTimeFormatter.BASIC_ISO_DATE));
        JDomUtils.addChild(body, "signResult", accept);
        //签收类型-签收人备注
        JDomUtils.addChild(body, "signerType", "RC01");
        JDomUtils.addChild(body, "signerName", info.getDrawerAccName());//签收人名称写【付款人名称】
        JDomUtils.addChild(body, "acctNo", info.getDrawerAccNo());//签收人账号写【付款人账号】
        // These elements are still added with no text, so the tags appear empty in the message.
        JDomUtils.addChild(body, "signerLevel");//空
        JDomUtils.addChild(body, "signerRateOrg");//空
        JDomUtils.addChild(body, "signerRateDate");//空
        JDomUtils.addChild(body, "signerAddress");//空
        // On a refusal the reason code comes from reserved2, and reason "10" also sends reserved3
        // as the remark. For any other result, noPayReason is written empty and noPayRemark is
        // left out.
        if (accept.equals("SU01")) {//拒绝签收
            //不可付款原因代码，如果是10的话，还需要获取Remark字段，进行赋值
            JDomUtils.addChild(body, "noPayReason", info.getReserved2());
            if (info.getReserved2().equals("10")) {
                JDomUtils.addChild(body, "noPayRemark", info.getReserved3());
            } else {
                JDomUtils.addChild(body, "noPayRemark");//空
            }
        } else {//其他签收结果：不可付款原因代码赋空值
            JDomUtils.addChild(body, "noPayReason");
        }
        JDomUtils.addChild(body, "remark");//空

        //转为字符串并签名
        String srcSign = JDomUtils.root2StringWithoutXMLDeclaration(body, RequestContextUtils.getCharset());
        Signature sign = Signature.getInstance();
        String signedMsg = sign.sign(srcSign);
        //组装请求报文
        return Packer.packToReqMsg("EE06", signedMsg);
    }

    @Override
    public List<NoteReceivableInfo> parse(BankNoteReceivableRequest request, String responseStr) {
        List<NoteReceivableInfo> infos = request.getNoteReceivableInfos();
        String encoding = RequestContextUtils.getCharset();
        // The raw reply is parsed first so the head can be read before any signature check.
        Element root = JDomUtils.string2Root(responseStr, encoding);
        // 获取返回报文头部信息
        BankResponse rsp = Parser.parseResponse(root);
        // Responses whose code starts with EYY, but for EYY8804, are handled before signature
        // validation, reading returnMsg from the raw body. They end as UNKNOWN, never FAIL.
        if (rsp.getResponseCode().startsWith("EYY") && !"EYY8804".equals(rsp.getResponseCode())) {
            Element body = root.getChild("body");
            String message = body.getChildTextTrim("returnMsg");
            EBGNoteReceivableUtils.setPaymentState(infos, PaymentState.UNKNOWN, rsp.getResponseCode(), message);
            return infos;
        }
        // 响应信息验签
        String rspData = Signature.getInstance().validateSignedData(responseStr);
        Element body = JDomUtils.string2Root(rspData, encoding);
        // On success, the bank's businessId replaces the note's bank reference key so later
        // queries can use it. The state is SUBMITED rather than final because the bank is still
        // processing.
        if ("AAAAAAA".equals(rsp.getResponseCode())) {
            String businessId = body.getChildText("businessId");
            logger.info("签收业务银行返回的businessID为：" + businessId);
            if (StringUtils.isEmpty(businessId)) {
                EBGNoteReceivableUtils.setPaymentState(infos, PaymentState.FAIL,
                        rsp.getResponseCode(), ResManager.loadKDString("新增票据银行未返回businessId,银企票据流程无法继续", "SigninNoteReceivableImpl_1", "ebg-note-banks-spdb-dc"));
            } else {
                //仅仅将businessID回写
                infos.get(0).setBankRefKey(businessId);
                EBGNoteReceivableUtils.setPaymentState(infos, PaymentState.SUBMITED,
                        rsp.getResponseCode(), ResManager.loadKDString("银行处理中", "SigninNoteReceivableImpl_2", "ebg-note-banks-spdb-dc"));
            }
        } else if ("EYY8804".equals(rsp.getResponseCode()) || "0520000501105003".equals(rsp.getResponseCode())) {
            String message = body.getChildTextTrim("returnMsg");
            EBGNoteReceivableUtils.setPaymentState(infos, PaymentState.FAIL, rsp.getResponseCode(), message);
        } else {
            // Any other code is left UNKNOWN, so a later status query decides the outcome.
            String message = body.getChildTextTrim("returnMsg");
            EBGNoteReceivableUtils.setPaymentState(infos, PaymentState.UNKNOWN, rsp.getResponseCode(), message);
        }
        return infos;
    }

    @Override
    public String getDeveloper() {
        return null;
    }

    @Override
    public String getBizCode() {
        return null;
    }

    @Override
    public String getBizDesc() {
        return null;
    }

    @Override
    public boolean match(NoteReceivableInfo noteReceivableInfo) {
        // Every note is accepted, so this implementation handles all notes routed to it.
        return true;
    }

    @Override
    public long getBankInterval() {
        return 0;
    }
}
