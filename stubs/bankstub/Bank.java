// Stand-in for the bank's front-end machine: notes, pending businesses and batches in memory,
// loaded at start from a seed JSON file; each answer is computed from the request and that state.
package bankstub;

import java.io.ByteArrayInputStream;
import java.io.Reader;
import java.io.StringReader;
import java.math.BigDecimal;
import java.time.DayOfWeek;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.google.gson.Gson;

import org.jdom2.Document;
import org.jdom2.Element;
import org.jdom2.input.SAXBuilder;
import org.jdom2.output.Format;
import org.jdom2.output.XMLOutputter;

public class Bank {
    public static class Party {
        public String name, acctNo, bankNo, bankName;
    }

    public static class Endorsement {
        public String date;
        public Party from, to;
        public boolean refused;
    }

    public static class Note {
        public String packageNo, type, amount, voteDate, expiryDate, unpackFlag, transferFlag, holder, status;
        public Party drawer, acceptor, payee;
        public List<Endorsement> endorsements = new ArrayList<>();

        /** The sub-range runs from 1 to the amount in cents. */
        String high() {
            return new BigDecimal(amount).movePointRight(2).toBigInteger().toString();
        }
    }

    public static class Business {
        public String id, kind, packageNo, applyDate, state = "pending";
        public Party from, to;
    }

    /** One entry of a batch; an entry with no pcsStatusMsg follows the state of its business. */
    static class Entry {
        String seqNo, packageNo, pcsStatusMsg, status, businessId;
    }

    static class Seed {
        List<Party> accounts = new ArrayList<>();
        List<Note> notes = new ArrayList<>();
        List<Business> businesses = new ArrayList<>();
    }

    static class BankError extends RuntimeException {
        final String code;

        BankError(String code, String message) {
            super(message);
            this.code = code;
        }
    }

    /** The eBillBusinessType that signs each kind of business. */
    private static final Map<String, String> SIGN_TYPES = Map.of("BC02", "02", "BC03", "03", "BC07", "05", "BC13", "17", "BC11", "15");

    private final String charset;
    private final Map<String, Party> accounts = new HashMap<>();
    private final Map<String, Note> notes = new LinkedHashMap<>();
    private final Map<String, Business> businesses = new LinkedHashMap<>();
    private final Map<String, List<Entry>> batches = new HashMap<>();
    private final Map<String, Integer> counters = new HashMap<>();

    Bank(String charset, Reader seed) {
        this.charset = charset;
        Seed data = new Gson().fromJson(seed, Seed.class);
        data.accounts.forEach(a -> accounts.put(a.acctNo, a));
        for (Note n : data.notes) {
            // A seed note without an issue date was issued on the day the stand-in starts.
            n.voteDate = n.voteDate == null ? today() : n.voteDate;
            notes.put(n.packageNo, n);
        }
        data.businesses.forEach(b -> businesses.put(b.id, b));
    }

    byte[] handle(byte[] request) {
        String transCode = null;
        String packetID = null;
        // The string "AAAAAAA" is the only success code here; a BankError keeps its own code, and
        // any other failure, including a bad packet or a failed signature check, gets EYY9999 with
        // the exception's message.
        String code = "AAAAAAA";
        Element body;
        try {
            Element packet = new SAXBuilder().build(new ByteArrayInputStream(request)).getRootElement();
            transCode = packet.getChild("head").getChildTextTrim("transCode");
            packetID = packet.getChild("head").getChildTextTrim("packetID");
            // The inner request is checked only by the CRC test in BankStubServer.verify, and no
            // key is involved; of the head fields, only transCode and packetID are read, so the
            // signFlag that Packer sends has no effect.
            byte[] signed = BankStubServer.verify(packet.getChild("body").getChildTextTrim("signature"));
            Element rq = new SAXBuilder().build(new StringReader(new String(signed, charset))).getRootElement();
            body = dispatch(transCode, rq);
        } catch (Exception e) {
            code = e instanceof BankError ? ((BankError) e).code : "EYY9999";
            body = new Element("body");
            add(body, "returnMsg", e.getMessage());
        }
        Element packet = new Element("packet");
        Element head = add(packet, "head", null);
        add(head, "transCode", transCode);
        add(head, "packetID", packetID);
        add(head, "timeStamp", LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss")));
        add(head, "returnCode", code);
        Element outer = add(packet, "body", null);
        if (!"AAAAAAA".equals(code)) {
            add(head, "returnMsg", body.getChildText("returnMsg"));
            add(outer, "returnMsg", body.getChildText("returnMsg"));
        }
        Format format = Format.getRawFormat().setEncoding(charset);
        try {
            add(outer, "signature", BankStubServer.sign(new XMLOutputter(format.setOmitDeclaration(true)).outputString(body).getBytes(charset)));
            return new XMLOutputter(format.setOmitDeclaration(false)).outputString(new Document(packet)).getBytes(charset);
        } catch (java.io.UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }

    private Element dispatch(String transCode, Element rq) {
        switch (transCode) {
            case "PJ02": return issue(rq);
            case "PJ03": return prompt(rq, "CS01", "BC02");
            case "PJ04": return prompt(rq, "CS02", "BC03");
            case "PJ05": return cancel(rq);
            case "PJ11": return revoke(rq);
            case "PJ21": return noteList(rq);
            case "PJ23": return split(rq);
            case "PJ24": return endorsements(rq);
            case "PJ25": return pendingList(rq);
            case "PJ28": return batch(rq);
            case "EE06": return signIn(rq);
            case "EE28": return signResult(rq);
            default: throw new BankError("EYY9999", "unknown transCode " + transCode);
        }
    }

    private Element issue(Element rq) {
        String status = Map.of("02", "CS02", "03", "CS03").getOrDefault(t(rq, "eDraweringTxType"), "CS01");
        Party drawer = accounts.getOrDefault(t(rq, "acctNo"), new Party());
        drawer.acctNo = t(rq, "acctNo");
        List<Entry> entries = new ArrayList<>();
        for (Element l : items(rq)) {
            Note n = new Note();
            // Package numbers come from a counter kept per format string that starts at 1 in each
            // process, so the first note issued after a start fills the seventeen-digit field with
            // 1, and numbers repeat after a restart.
            n.packageNo = next("5310290000130%017d");
            n.type = t(rq, "eBillType");
            n.amount = t(l, "eBillAmount");
            n.voteDate = t(l, "voteDate");
            n.expiryDate = t(l, "expiryDate");
            n.unpackFlag = t(l, "unpackFlag");
            n.transferFlag = t(l, "canTransferFlag");
            n.drawer = drawer;
            n.acceptor = party(l, "acceptorAcctName", "acceptorAcctNo", "acceptorBankNo", "acceptorBankName");
            n.payee = party(l, "ePayeeAcctName", "ePayeeAcctNo", "ePayeeBankNo", "ePayeeBankName");
            n.status = status;
            n.holder = "CS03".equals(status) ? n.payee.acctNo : drawer.acctNo;
            notes.put(n.packageNo, n);
            // An issued note's batch entry stores the fixed pair 03/07, so PJ28 reports it the
            // same way whatever later happens to the note.
            entries.add(entry(t(l, "sequenceNo"), n.packageNo, "03", "07", null));
        }
        return batchReply(entries);
    }

    /** Prompt acceptance (BC02, to the acceptor) or receipt (BC03, to the payee) of notes in one state. */
    private Element prompt(Element rq, String needed, String kind) {
        List<Note> targets = new ArrayList<>();
        for (Element l : items(rq)) {
            Note n = note(l);
            if (!needed.equals(n.status) || pending(n)) {
                throw new BankError("EYY8997", "该状态下的票据不允许操作: " + n.packageNo + " " + n.status);
            }
            targets.add(n);
        }
        List<Entry> entries = new ArrayList<>();
        for (int i = 0; i < targets.size(); i++) {
            Note n = targets.get(i);
            Business b = new Business();
            b.id = next("BS%08d");
            b.kind = kind;
            b.packageNo = n.packageNo;
            b.applyDate = today();
            b.from = n.drawer;
            b.to = "BC02".equals(kind) ? n.acceptor : n.payee;
            businesses.put(b.id, b);
            entries.add(entry(t(items(rq).get(i), "sequenceNo"), n.packageNo, null, null, b.id));
        }
        return batchReply(entries);
    }

    private Element cancel(Element rq) {
        List<Entry> entries = new ArrayList<>();
        for (Element l : items(rq)) {
            Business b = businesses.get(t(l, "jnlSeqnoID"));
            if (b == null || !"pending".equals(b.state)) {
                throw new BankError("EYY8997", "该业务不可撤销: " + t(l, "jnlSeqnoID"));
            }
            entries.add(entry(t(l, "sequenceNo"), b.packageNo, "03", "09", b.id));
        }
        // Businesses are marked withdrawn only after every line has been checked, so one bad
        // jnlSeqnoID leaves all the others pending.
        entries.forEach(e -> businesses.get(e.businessId).state = "withdrawn");
        return batchReply(entries);
    }

    private Element revoke(Element rq) {
        List<Note> targets = new ArrayList<>();
        for (Element l : items(rq)) {
            Note n = note(l);
            if (!"CS01".equals(n.status) || pending(n)) {
                throw new BankError("EYY8997", "该状态下的票据不允许操作: " + n.packageNo + " " + n.status);
            }
            targets.add(n);
        }
        targets.forEach(n -> n.status = "CS05");
        List<Entry> entries = new ArrayList<>();
        for (int i = 0; i < targets.size(); i++) {
            entries.add(entry(t(items(rq).get(i), "sequenceNo"), targets.get(i).packageNo, "03", "07", null));
        }
        return batchReply(entries);
    }

    private Element batch(Element rq) {
        List<Entry> entries = batches.get(t(rq, "eBillBatchNo"));
        if (entries == null) {
            throw new BankError("EYY8998", "批次不存在: " + t(rq, "eBillBatchNo"));
        }
        List<Element> rows = new ArrayList<>();
        for (Entry e : entries) {
            Note n = notes.get(e.packageNo);
            String[] state = {e.pcsStatusMsg, e.status};
            if (e.pcsStatusMsg == null) {
                state = Map.of("pending", new String[] {"03", "02"}, "signed", new String[] {"03", "07"},
                        "refused", new String[] {"06", "07"}, "withdrawn", new String[] {"07", "07"}).get(businesses.get(e.businessId).state);
            }
            Element l = new Element("list");
            add(l, "seqNo", e.seqNo);
            add(l, "billPackageNo", n.packageNo);
            add(l, "sonBillRngLow", "1");
            // The range is always 1 to the whole amount in cents, so a note is never reported as
            // split; for example, an amount of 1234.56 gives 123456.
            add(l, "sonBillRngHight", n.high());
            add(l, "pcsStatusMsg", state[0]);
            add(l, "status", state[1]);
            add(l, "failReason", "06".equals(state[0]) ? "对方拒绝签收" : "");
            add(l, "businessSeqNo", e.businessId);
            add(l, "eBillStatus", n.status);
            add(l, "billCirulateFlag", flag(n));
            rows.add(l);
        }
        return page(rq, rows);
    }

    private Element pendingList(Element rq) {
        List<Element> rows = new ArrayList<>();
        for (Business b : businesses.values()) {
            Note n = notes.get(b.packageNo);
            if ("pending".equals(b.state) && b.to.acctNo.equals(t(rq, "signerAcct")) && b.kind.equals(t(rq, "eBillBusessType"))
                    && (empty(t(rq, "eBillType")) || t(rq, "eBillType").equals(n.type))) {
                Element l = noteRow(n);
                add(l, "transJnlNo", b.id);
                add(l, "applyDate", b.applyDate);
                party(l, b.from, "applyName", "applyAcctNo", "applyBankNo", "applyBankName");
                party(l, n.payee, "takerName", "takerAcctNo", "takerBankNo", "takerBankName");
                add(l, "eBillStatus", n.status);
                rows.add(l);
            }
        }
        return page(rq, rows);
    }

    private Element noteList(Element rq) {
        List<Element> rows = new ArrayList<>();
        for (Note n : notes.values()) {
            boolean wanted = empty(t(rq, "billPackageNo")) ? n.holder.equals(t(rq, "eBillAcct"))
                    && n.voteDate.compareTo(t(rq, "beginDate")) >= 0 && n.voteDate.compareTo(t(rq, "endDate")) <= 0 : matches(n, rq);
            if (wanted && (empty(t(rq, "eBillType")) || t(rq, "eBillType").equals(n.type))) {
                Element l = noteRow(n);
                add(l, "billStatusCode", n.status);
                party(l, n.payee, "ePayeeAcctName", "ePayeeAcctNo", "ePayeeBankNo", "ePayeeBankName");
                rows.add(l);
            }
        }
        return page(rq, rows);
    }

    private Element endorsements(Element rq) {
        Note n = notes.values().stream().filter(x -> matches(x, rq)).findFirst()
                .orElseThrow(() -> new BankError("EYY8997", "票据不存在: " + t(rq, "billPackageNo")));
        List<Element> rows = new ArrayList<>();
        for (Endorsement e : n.endorsements) {
            Element l = new Element("list");
            add(l, "busessDate", e.date);
            party(l, e.from, "applyName", "applyAcctNo", "applyBankNo", null);
            party(l, e.to, "ePayeeName", "ePayeeAcctNo", "ePayeeBankNo", null);
            add(l, "responseFlag", e.refused ? "SU01" : "SU00");
            rows.add(l);
        }
        return page(rq, rows);
    }

    /** The operable note of that package and range, with the days from a weekend expiry to the next Monday. */
    private Element split(Element rq) {
        List<Element> rows = new ArrayList<>();
        for (Note n : notes.values()) {
            if (matches(n, rq) && !"CS05".equals(n.status)) {
                // expiryDate must be in yyyyMMdd form, or parse throws and the reply is EYY9999;
                // only Saturday (2 days) and Sunday (1 day) move the date, and holidays are not
                // counted.
                DayOfWeek day = LocalDate.parse(n.expiryDate, DateTimeFormatter.BASIC_ISO_DATE).getDayOfWeek();
                Element l = noteRow(n);
                add(l, "adjustDays", day == DayOfWeek.SATURDAY ? "2" : day == DayOfWeek.SUNDAY ? "1" : "0");
                rows.add(l);
            }
        }
        return page(rq, rows);
    }

    private Element signIn(Element rq) {
        Business b = businesses.get(t(rq, "eBillBusinessId"));
        if (b == null || !"pending".equals(b.state) || !b.to.acctNo.equals(t(rq, "acctNo"))) {
            throw new BankError("0520000501105003", "无此待签收业务: " + t(rq, "eBillBusinessId"));
        }
        if (!SIGN_TYPES.get(b.kind).equals(t(rq, "eBillBusinessType"))) {
            throw new BankError("EYY8997", "签收类型与业务不符: " + t(rq, "eBillBusinessType"));
        }
        Note n = notes.get(b.packageNo);
        boolean accept = "SU00".equals(t(rq, "signResult"));
        b.state = accept ? "signed" : "refused";
        if ("BC02".equals(b.kind) && accept) {
            n.status = "CS02";
        } else if ("BC03".equals(b.kind) && accept) {
            n.status = "CS03";
            n.holder = n.payee.acctNo;
        } else if (!"BC02".equals(b.kind) && !"BC03".equals(b.kind)) {
            Endorsement e = new Endorsement();
            e.date = today();
            e.from = b.from;
            e.to = b.to;
            e.refused = !accept;
            n.endorsements.add(e);
            n.holder = accept ? b.to.acctNo : n.holder;
        }
        Element body = new Element("body");
        add(body, "businessId", b.id);
        return body;
    }

    private Element signResult(Element rq) {
        Business b = businesses.get(t(rq, "businessId"));
        if (b == null) {
            throw new BankError("0520000501105003", "无此业务: " + t(rq, "businessId"));
        }
        Note n = notes.get(b.packageNo);
        String[] state = Map.of("pending", new String[] {"03", "02"}, "signed", new String[] {"05", "07"},
                "refused", new String[] {"06", "07"}, "withdrawn", new String[] {"04", "07"}).get(b.state);
        Element l = new Element("list");
        add(l, "pcsStatusMsg", state[0]);
        add(l, "status", state[1]);
        add(l, "businessSeqNo", b.id);
        add(l, "eBillStatus", n.status);
        add(l, "billCirulateFlag", flag(n));
        add(l, "reserve2", "1," + n.high());
        return page(rq, List.of(l));
    }

    private Element noteRow(Note n) {
        Element l = new Element("list");
        add(l, "billPackageNo", n.packageNo);
        add(l, "sonBillRngLow", "1");
        add(l, "sonBillRngHight", n.high());
        add(l, "voteDate", n.voteDate);
        add(l, "expiryDate", n.expiryDate);
        add(l, "unpackFlag", n.unpackFlag);
        add(l, "eBillType", n.type);
        add(l, "eBillAmount", n.amount);
        add(l, "canTransferFlag", n.transferFlag);
        add(l, "billCirulateFlag", flag(n));
        party(l, n.drawer, "eDrawerName", "eDrawerAcctNo", "eDrawerBankNo", "eDrawerBankName");
        party(l, n.acceptor, "acceptorName", "acceptorAcctNo", "acceptorBankNo", "acceptorBankName");
        return l;
    }

    /** The rows from beginNumber (1-based), at most queryNumber of them, with the total. */
    private static Element page(Element rq, List<Element> rows) {
        // Worked example: with 5 rows, beginNumber 3 and queryNumber 2, the reply holds rows 3 and
        // 4, and totalNumber is 5.
        int begin = empty(t(rq, "beginNumber")) ? 1 : Integer.parseInt(t(rq, "beginNumber"));
        int count = empty(t(rq, "queryNumber")) ? rows.size() : Integer.parseInt(t(rq, "queryNumber"));
        Element body = new Element("body");
        add(body, "totalNumber", String.valueOf(rows.size()));
        Element lists = add(body, "lists", null);
        rows.stream().skip(begin - 1L).limit(count).forEach(lists::addContent);
        return body;
    }

    private Element batchReply(List<Entry> entries) {
        String batchNo = next("PC%08d");
        batches.put(batchNo, entries);
        Element body = new Element("body");
        add(body, "eBillBatchNo", batchNo);
        return body;
    }

    private static Entry entry(String seqNo, String packageNo, String pcsStatusMsg, String status, String businessId) {
        Entry e = new Entry();
        e.seqNo = seqNo;
        e.packageNo = packageNo;
        e.pcsStatusMsg = pcsStatusMsg;
        e.status = status;
        e.businessId = businessId;
        return e;
    }

    private Note note(Element l) {
        Note n = notes.get(t(l, "billPackageNo"));
        if (n == null) {
            throw new BankError("EYY8997", "票据不存在: " + t(l, "billPackageNo"));
        }
        return n;
    }

    /** The note of the package number, and of the sub-range when one is asked for. */
    private static boolean matches(Note n, Element rq) {
        return n.packageNo.equals(t(rq, "billPackageNo")) && (empty(t(rq, "sonBillRngLow")) || "1".equals(t(rq, "sonBillRngLow")))
                && (empty(t(rq, "sonBillRngHight")) || n.high().equals(t(rq, "sonBillRngHight")));
    }

    private boolean pending(Note n) {
        return businesses.values().stream().anyMatch(b -> b.packageNo.equals(n.packageNo) && "pending".equals(b.state));
    }

    private String flag(Note n) {
        return pending(n) ? "TF0302" : "TF0301";
    }

    private String next(String format) {
        // merge stores and returns the count after it is raised, so the first call for a format
        // gives 1 and the next gives 2.
        return String.format(format, counters.merge(format, 1, Integer::sum));
    }

    private static List<Element> items(Element rq) {
        return rq.getChild("lists").getChildren("list");
    }

    private static Party party(Element l, String name, String acctNo, String bankNo, String bankName) {
        Party p = new Party();
        p.name = t(l, name);
        p.acctNo = t(l, acctNo);
        p.bankNo = t(l, bankNo);
        p.bankName = t(l, bankName);
        return p;
    }

    private static void party(Element l, Party p, String name, String acctNo, String bankNo, String bankName) {
        add(l, name, p.name);
        add(l, acctNo, p.acctNo);
        add(l, bankNo, p.bankNo);
        if (bankName != null) {
            add(l, bankName, p.bankName);
        }
    }

    private static Element add(Element parent, String name, String text) {
        Element child = new Element(name);
        parent.addContent(text == null ? child : child.setText(text));
        return child;
    }

    private static String t(Element e, String name) {
        return e.getChildTextTrim(name);
    }

    private static boolean empty(String s) {
        return s == null || s.isEmpty();
    }

    private static String today() {
        return LocalDate.now().format(DateTimeFormatter.BASIC_ISO_DATE);
    }
}
