// The host's part, kept short: reads the settings and one request file, fills EBContext, runs the
// job through the plug-in's classes as the bank-gateway host does, and prints the result as JSON.
package hostexample;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintStream;
import java.io.Reader;
import java.lang.reflect.Type;
import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.function.BiFunction;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.google.gson.JsonSerializer;
import com.google.gson.reflect.TypeToken;

import kd.ebg.egf.common.context.EBContext;
import kd.ebg.egf.common.exception.EBExceiptionUtil;
import kd.ebg.egf.common.framework.communication.ConnectionFactory;
import kd.ebg.egf.common.framework.communication.IConnection;
import kd.ebg.egf.common.framework.communication.util.IOUtils;
import kd.ebg.egf.common.model.BankAcnt;
import kd.ebg.note.business.noteDetail.atomic.AbstractNoteDetailImpl;
import kd.ebg.note.business.noteDetail.atomic.AbstractNoteDetailPretreatImpl;
import kd.ebg.note.business.noteDetail.bank.BankNoteDetailRequest;
import kd.ebg.note.business.noteDetail.bank.BankNoteDetailRequestBody;
import kd.ebg.note.business.notePayable.atomic.AbstractNotePayableImpl;
import kd.ebg.note.business.notePayable.atomic.IQueryNotePayable;
import kd.ebg.note.business.notePayable.bank.BankNotePayableRequest;
import kd.ebg.note.business.noteReceivable.atomic.AbstractNoteReceivableImpl;
import kd.ebg.note.business.noteReceivable.atomic.IQueryNoteReceivable;
import kd.ebg.note.business.noteReceivable.bank.BankNoteReceivableRequest;
import kd.ebg.note.common.entity.biz.notedetail.Detail;
import kd.ebg.note.common.entity.biz.notedetail.NoteDetailRequest;
import kd.ebg.note.common.entity.biz.status.PaymentState;
import kd.ebg.note.common.model.NoteInfo;
import kd.ebg.note.common.model.NotePayableInfo;
import kd.ebg.note.common.model.NoteReceivableInfo;

public class HostExample {
    /**
     * The two LocalDate adapters read and write ISO text such as "2027-06-18" through
     * LocalDate.parse and toString, so dates in request infos round-trip unchanged; the same
     * instance decodes requests and pretty-prints results.
     */
    public static final Gson GSON = new GsonBuilder().setPrettyPrinting()
            .registerTypeAdapter(LocalDate.class, (JsonDeserializer<LocalDate>) (json, type, ctx) -> LocalDate.parse(json.getAsString()))
            .registerTypeAdapter(LocalDate.class, (JsonSerializer<LocalDate>) (date, type, ctx) -> new JsonPrimitive(date.toString()))
            .create();

    /** Arguments: the settings file and the request file. */
    public static void main(String[] args) throws Exception {
        // A UTF-8 stream with autoflush keeps Chinese bank messages intact whatever the platform's
        // default charset is.
        PrintStream out = new PrintStream(System.out, true, StandardCharsets.UTF_8);
        // args[0] is the settings file and args[1] the request file; a missing argument throws
        // ArrayIndexOutOfBoundsException while the resources open, and the RuntimeException
        // handler below catches that too.
        try (Reader settingsIn = reader(args[0]); Reader requestIn = reader(args[1])) {
            Properties settings = new Properties();
            // Loading from a Reader keeps the UTF-8 text of setting values, whereas
            // Properties.load(InputStream) would read them as ISO-8859-1.
            settings.load(settingsIn);
            out.println(GSON.toJson(run(settings, JsonParser.parseReader(requestIn).getAsJsonObject())));
        } catch (RuntimeException e) {
            // Only runtime exceptions end here with exit code 1, including the service exceptions
            // from exchange and a refused pretreat; checked ones such as IOException or
            // ClassNotFoundException leave main with a stack trace.
            new PrintStream(System.err, true, StandardCharsets.UTF_8).println("error: " + e.getMessage());
            System.exit(1);
        }
    }

    /**
     * Runs one request: {"class": the class the host calls, "accNo": the account, and "infos" for
     * payable and receivable jobs (with "queryOnly": true for the sync step alone), or "kind" (reply,
     * hold, info) and "body" for note-detail jobs}.
     */
    public static List<?> run(Properties settings, JsonObject request) throws Exception {
        // The context is filled before the plug-in class is created or called, so every pack and
        // parse of this run finds the account and the settings.
        BankAcnt acnt = context(settings, request.get("accNo").getAsString());
        Object impl = newInstance(Class.forName(request.get("class").getAsString()));
        // queryOnly is false when the key is absent.
        boolean queryOnly = request.has("queryOnly") && request.get("queryOnly").getAsBoolean();
        // The object's type picks the job: a pretreat runs the paged detail flow, a payable or, by
        // elimination, a receivable implementation runs submit and then sync; a class of none of
        // these types fails the cast on the receivable branch.
        if (impl instanceof AbstractNoteDetailPretreatImpl) {
            return details((AbstractNoteDetailPretreatImpl) impl, acnt, request);
        }
        if (impl instanceof AbstractNotePayableImpl) {
            AbstractNotePayableImpl payable = (AbstractNotePayableImpl) impl;
            // The anonymous TypeToken keeps the element type, so Gson builds NotePayableInfo
            // objects rather than generic maps.
            List<NotePayableInfo> infos = infos(request, new TypeToken<List<NotePayableInfo>>() { }.getType());
            BankNotePayableRequest rq = new BankNotePayableRequest(acnt, infos);
            // With queryOnly the submit is skipped and only the result query is sent, for a
            // business submitted in an earlier run.
            if (!queryOnly) {
                step(rq, payable::pack, payable::parse);
            }
            if (needsSync(payable.defaultQueryClass(), infos, queryOnly)) {
                // The query reuses rq, so it sees the infos as the submit step's parse left them,
                // such as in the SUBMITED state.
                IQueryNotePayable query = newInstance(payable.defaultQueryClass());
                step(rq, query::pack, query::parse);
            }
            return infos;
        }
        AbstractNoteReceivableImpl receivable = (AbstractNoteReceivableImpl) impl;
        List<NoteReceivableInfo> infos = infos(request, new TypeToken<List<NoteReceivableInfo>>() { }.getType());
        BankNoteReceivableRequest rq = new BankNoteReceivableRequest(acnt, infos);
        if (!queryOnly) {
            step(rq, receivable::pack, receivable::parse);
        }
        if (needsSync(receivable.defaultQueryClass(), infos, queryOnly)) {
            IQueryNoteReceivable query = newInstance(receivable.defaultQueryClass());
            step(rq, query::pack, query::parse);
        }
        return infos;
    }

    /** Puts the account, the bank version and the settings as bank parameters into EBContext. */
    public static BankAcnt context(Properties settings, String accNo) {
        EBContext context = new EBContext();
        context.setAcnt(new BankAcnt(accNo));
        context.setBankVersionID(settings.getProperty("bankVersionID"));
        Map<String, String> parameters = new HashMap<>();
        settings.stringPropertyNames().forEach(name -> parameters.put(name, settings.getProperty(name)));
        context.setBankParameters(parameters);
        EBContext.setContext(context);
        return context.getAcnt();
    }

    /** The pretreat's class for the asked kind, paged as the host pages it. */
    private static List<Detail> details(AbstractNoteDetailPretreatImpl pretreat, BankAcnt acnt, JsonObject request) throws Exception {
        BankNoteDetailRequestBody body = GSON.fromJson(request.get("body"), BankNoteDetailRequestBody.class);
        // A pretreat that refuses the body stops the job with IllegalArgumentException, which main
        // reports like any other runtime error.
        if (!pretreat.match(new NoteDetailRequest(body))) {
            throw new IllegalArgumentException("The pretreat does not take this request");
        }
        // The pretreat turns the "kind" string (reply, hold or info) into the name of the
        // implementation class.
        AbstractNoteDetailImpl impl = (AbstractNoteDetailImpl) newInstance(Class.forName(pretreat.getImplClassName(request.get("kind").getAsString())));
        BankNoteDetailRequest rq = new BankNoteDetailRequest(acnt, body);
        List<Detail> details = new ArrayList<>();
        // Paging starts at the implementation's first tag; each pass packs the current tag,
        // appends that page's details, derives the next tag from the reply and the tag just used,
        // and stops once isLastPage judges the reply and the new tag, so at least one page is
        // always fetched. In DetailRulesTest a reply list with a total of 45 moves from tag "1" to
        // "21" and yields null after "41".
        String pageTag = impl.getFirstPageTag();
        String rspStr;
        do {
            rspStr = exchange(impl.pack(rq, pageTag));
            details.addAll(impl.parse(rq, rspStr));
            pageTag = impl.getNextPageTag(rspStr, pageTag);
        } while (!impl.isLastPage(rspStr, pageTag));
        return details;
    }

    /** The result is synced when asked to, or when the bank took the business. */
    private static boolean needsSync(Class<?> queryClass, List<? extends NoteInfo> infos, boolean queryOnly) {
        // There is no sync when the implementation has no query class. Otherwise queryOnly forces
        // one, and after a submit only the first info's state counts: SUBMITED, which parserCommon
        // sets on a successful reply, triggers the query, while FAIL or UNKNOWN end the job. With
        // queryOnly true, infos.get(0) is never reached.
        return queryClass != null && (queryOnly || infos.get(0).getPaymentState() == PaymentState.SUBMITED);
    }

    /**
     * Each submit or sync is one exchange with a null extra argument; the value parse returns is
     * dropped, so results reach the output only through the info objects that parse updates.
     */
    private static <R> void step(R request, BiFunction<R, String, String> pack, BiFunction<R, String, ?> parse) {
        parse.apply(request, exchange(pack.apply(request, null)));
    }

    /** Sends one message to the bank front-end and returns its reply. */
    private static String exchange(String message) {
        try {
            // Each message opens a new connection, and the finally block closes it even when
            // sending or reading fails.
            IConnection conn = ConnectionFactory.getInstanceAutoInit().createExchangeConnection();
            conn.openConnection();
            try (OutputStream os = conn.getOutputStream()) {
                IOUtils.sendFully(os, message);
                // The input stream is opened while the output stream is still open, and the reply
                // is read before either of them closes.
                try (InputStream is = conn.getInputStream()) {
                    return IOUtils.readFully(is);
                }
            } finally {
                conn.closeConnection();
            }
        } catch (IOException e) {
            // I/O failures are rethrown as service exceptions, which main reports as runtime
            // errors.
            throw EBExceiptionUtil.serviceException(e);
        }
    }

    private static <T> List<T> infos(JsonObject request, Type type) {
        return GSON.fromJson(request.get("infos"), type);
    }

    private static <T> T newInstance(Class<T> type) throws Exception {
        // The class needs a no-argument constructor; a failure here, such as
        // NoSuchMethodException, is a checked exception that main does not catch.
        return type.getDeclaredConstructor().newInstance();
    }

    private static Reader reader(String file) throws IOException {
        // Both input files are read as UTF-8.
        return new InputStreamReader(new FileInputStream(file), StandardCharsets.UTF_8);
    }
}
