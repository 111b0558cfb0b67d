/*
 * Gives each test host settings that point at its own bank stub server, plus helpers for the
 * requests and replies those tests need. The helpers build single-quoted JSON requests naming a
 * service class, unwrap what a packed request signed, and forge signed bank replies. run() depends
 * on startStandIns having filled the ports and charset first. JUnit Jupiter makes a new instance
 * per test, so settings and server are never shared between tests.
 */
package kd.ebg.note.banks.spdb.dc;

import java.io.StringReader;
import java.util.List;
import java.util.Properties;

import com.google.gson.JsonParser;

import bankstub.BankStubServer;
import hostexample.HostExample;
import kd.ebg.egf.common.utils.xml.JDomUtils;
import kd.ebg.note.banks.spdb.dc.services.util.Signature;

import org.jdom2.Element;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;

/**
 * Starts the bank and signing-server stand-ins on free ports with the seed below, and runs requests
 * through the example host. Accounts: A1 draws, B1 accepts, C1 holds; D1 and D2 are elsewhere.
 */
abstract class TestSupport {
    /**
     * A1 holds P1 (CS01) and P2 (CS02), and C1 holds P3 (CS03, with one endorsement) and P4
     * (CS05). D1 holds P5 and P6, which the pending BC07 businesses S1 and S2 offer to C1. Notes
     * without a voteDate get the day the server starts.
     */
    static final String SEED = """
            {'accounts': [{'name': '甲', 'acctNo': 'A1'}],
             'notes': [
              {'packageNo': 'P1', 'type': 'AC02', 'amount': '100.00', 'holder': 'A1', 'status': 'CS01',
               'drawer': {'acctNo': 'A1'}, 'acceptor': {'acctNo': 'B1'}, 'payee': {'acctNo': 'C1'}},
              {'packageNo': 'P2', 'type': 'AC02', 'amount': '200.00', 'holder': 'A1', 'status': 'CS02',
               'drawer': {'acctNo': 'A1'}, 'acceptor': {'acctNo': 'B1'}, 'payee': {'acctNo': 'C1'}},
              {'packageNo': 'P3', 'type': 'AC01', 'amount': '300.00', 'expiryDate': '20270612', 'holder': 'C1', 'status': 'CS03',
               'drawer': {'acctNo': 'D1'}, 'acceptor': {'acctNo': 'D1'}, 'payee': {'acctNo': 'D1'},
               'endorsements': [{'date': '20261110', 'from': {'acctNo': 'D1'}, 'to': {'acctNo': 'C1'}}]},
              {'packageNo': 'P4', 'type': 'AC01', 'amount': '400.00', 'holder': 'C1', 'status': 'CS05',
               'drawer': {'acctNo': 'D1'}, 'acceptor': {'acctNo': 'D1'}, 'payee': {'acctNo': 'D1'}},
              {'packageNo': 'P5', 'type': 'AC01', 'amount': '500.00', 'holder': 'D1', 'status': 'CS03',
               'drawer': {'acctNo': 'D2'}, 'acceptor': {'acctNo': 'D2'}, 'payee': {'acctNo': 'D2'},
               'endorsements': [{'date': '20261111', 'from': {'acctNo': 'D2'}, 'to': {'acctNo': 'D1'}}]},
              {'packageNo': 'P6', 'type': 'AC01', 'amount': '600.00', 'holder': 'D1', 'status': 'CS03',
               'drawer': {'acctNo': 'D2'}, 'acceptor': {'acctNo': 'D2'}, 'payee': {'acctNo': 'D1'}}],
             'businesses': [
              {'id': 'S1', 'kind': 'BC07', 'packageNo': 'P5', 'from': {'acctNo': 'D1'}, 'to': {'acctNo': 'C1'}},
              {'id': 'S2', 'kind': 'BC07', 'packageNo': 'P6', 'from': {'acctNo': 'D1'}, 'to': {'acctNo': 'C1'}}]}
            """;

    /**
     * request() joins this to a relative name such as codeless.receivable.SplideUtil to form the
     * full class name.
     */
    static final String SERVICES = "kd.ebg.note.banks.spdb.dc.services.";

    final Properties settings = new Properties();
    BankStubServer server;

    @BeforeEach
    void startStandIns() throws Exception {
        // Both ports are given as 0, so the real ones are read back from the server below; GBK
        // must match the charset setting and the charset used by sent() and reply().
        server = new BankStubServer("127.0.0.1", 0, "127.0.0.1", 0, "GBK", new StringReader(SEED));
        settings.setProperty("exchangeHost", "127.0.0.1");
        settings.setProperty("exchangePort", String.valueOf(server.frontPort()));
        settings.setProperty("signHost", "127.0.0.1");
        settings.setProperty("signPort", String.valueOf(server.signPort()));
        settings.setProperty("charset", "GBK");
        settings.setProperty("bankName", "浦东发展银行");
        // masterIds is the fallback, and payMasterID.A1 gives A1 its own M1; the sign-in packing
        // checks rely on both.
        settings.setProperty("masterIds", "M0");
        settings.setProperty("payMasterID.A1", "M1");
        HostExample.context(settings, "A1");
    }

    @AfterEach
    void stopStandIns() {
        // Each test builds its server anew from SEED, so state changed in one test, such as a
        // signed business, never reaches the next.
        server.stop();
    }

    /** Runs a request (JSON with single quotes) through the example host. */
    @SuppressWarnings("unchecked")
    <T> List<T> run(String request) throws Exception {
        // Gson's parseString is lenient, which lets the single-quoted requests through; callers
        // choose T, as in this.<NoteReceivableInfo>run(...), and the cast is unchecked.
        return (List<T>) HostExample.run(settings, JsonParser.parseString(request).getAsJsonObject());
    }

    static String request(String impl, String accNo, String rest) {
        // rest is inserted as is, so it must be JSON members without braces: request("x", "C1",
        // "'k': 1") gives {'class': '...services.x', 'accNo': 'C1', 'k': 1}.
        return "{'class': '" + SERVICES + impl + "', 'accNo': '" + accNo + "', " + rest + "}";
    }

    static String detail(String accNo, String kind, String body) {
        // body must hold further members, since isNewECDS '0' always opens it.
        return request("codeless.detail.CodelessNoteDetailPretreatImpl", accNo, "'kind': '" + kind + "', 'body': {'isNewECDS': '0', " + body + "}");
    }

    static String signin(String accNo, String operationCode, String businessId, String result) {
        // businessId travels as bankRefKey and result as otherInfo; the account doubles as
        // drawerAccNo, and the amount is 1.
        return request("note.receivable.signin.SigninNoteReceivableImpl", accNo, "'infos': [{'subBizType': 'note_signin', 'operationCode': '"
                + operationCode + "', 'bankRefKey': '" + businessId + "', 'otherInfo': '" + result + "', 'amount': 1, 'drawerAccNo': '" + accNo + "'}]");
    }

    /** The body that a packed request signed. */
    static Element sent(String packed) {
        return JDomUtils.string2Root(Signature.getInstance().validateSignedData(packed), "GBK");
    }

    /** A bank reply with that return code and signed body. */
    static String reply(String code, String body) {
        // AAAAAAA is the success code, the same one the bank stub answers with.
        return "<?xml version=\"1.0\" encoding=\"GBK\"?><packet><head><returnCode>" + code + "</returnCode></head><body><signature>"
                + Signature.getInstance().sign(body) + "</signature></body></packet>";
    }
}
