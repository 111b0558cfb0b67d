// Stand-in for the bank's front-end machine and for the signing server (a signing device), one
// program on two ports. The signature is a reversible encoding of the signed bytes (Base64) with a
// CRC32 check, so a damaged signature is refused; it is no real cryptography.
package bankstub;

import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Properties;
import java.util.zip.CRC32;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

public class BankStubServer {
    private final HttpServer front;
    private final HttpServer signer;

    /** Starts both servers; port 0 takes a free port. */
    public BankStubServer(String frontHost, int frontPort, String signHost, int signPort, String charset, Reader seed) throws Exception {
        Bank bank = new Bank(charset, seed);
        front = HttpServer.create(new InetSocketAddress(frontHost, frontPort), 0);
        // The front port has no guarded wrapper, because Bank.handle turns failures into an error
        // packet, and every reply is sent with HTTP 200.
        front.createContext("/", ex -> answer(ex, 200, bank.handle(ex.getRequestBody().readAllBytes())));
        front.start();
        signer = HttpServer.create(new InetSocketAddress(signHost, signPort), 0);
        signer.createContext("/sign", guarded(ex -> answer(ex, 200, sign(ex.getRequestBody().readAllBytes()).getBytes(StandardCharsets.US_ASCII))));
        signer.createContext("/verify", guarded(ex -> answer(ex, 200, verify(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.US_ASCII)))));
        signer.start();
    }

    public int frontPort() {
        return front.getAddress().getPort();
    }

    public int signPort() {
        return signer.getAddress().getPort();
    }

    public void stop() {
        front.stop(0);
        signer.stop(0);
    }

    public static String sign(byte[] data) {
        CRC32 crc = new CRC32();
        crc.update(data);
        return Base64.getEncoder().encodeToString(data) + "." + Long.toHexString(crc.getValue());
    }

    /** The signed bytes; throws when the signature is malformed or damaged. */
    public static byte[] verify(String signature) {
        int dot = signature.trim().lastIndexOf('.');
        // If there is no dot, the empty prefix is decoded and the check then fails on dot < 0, so
        // any text without a dot is refused.
        byte[] data = Base64.getDecoder().decode(signature.trim().substring(0, Math.max(dot, 0)));
        CRC32 crc = new CRC32();
        crc.update(data);
        if (dot < 0 || !Long.toHexString(crc.getValue()).equals(signature.trim().substring(dot + 1))) {
            throw new IllegalArgumentException("signature check failed");
        }
        return data;
    }

    private static HttpHandler guarded(HttpHandler handler) {
        return ex -> {
            try {
                handler.handle(ex);
            } catch (RuntimeException e) {
                // The signing port answers a refused input with HTTP 400 and the message in UTF-8,
                // instead of a signature.
                answer(ex, 400, ("refused: " + e.getMessage()).getBytes(StandardCharsets.UTF_8));
            }
        };
    }

    private static void answer(HttpExchange ex, int status, byte[] body) throws java.io.IOException {
        ex.sendResponseHeaders(status, body.length);
        ex.getResponseBody().write(body);
        ex.close();
    }

    /** Arguments: the settings file and the seed file. */
    public static void main(String[] args) throws Exception {
        Properties settings = new Properties();
        try (Reader in = new InputStreamReader(new FileInputStream(args[0]), StandardCharsets.UTF_8);
             Reader seed = new InputStreamReader(new FileInputStream(args[1]), StandardCharsets.UTF_8)) {
            settings.load(in);
            BankStubServer server = new BankStubServer(settings.getProperty("exchangeHost"),
                    Integer.parseInt(settings.getProperty("exchangePort")), settings.getProperty("signHost"),
                    Integer.parseInt(settings.getProperty("signPort")),
                    settings.getProperty("charset", "GBK"), seed);
            System.out.println("bank front-end on port " + server.frontPort() + ", signing server on port " + server.signPort());
        }
    }
}
