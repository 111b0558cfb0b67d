// Stand-in for the bank-gateway host framework: whole messages in the request charset.
package kd.ebg.egf.common.framework.communication.util;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import kd.ebg.egf.common.context.RequestContextUtils;

public class IOUtils {
    public static void sendFully(OutputStream os, String message) throws IOException {
        os.write(message.getBytes(RequestContextUtils.getCharset()));
        os.flush();
    }

    public static String readFully(InputStream is) throws IOException {
        return new String(is.readAllBytes(), RequestContextUtils.getCharset());
    }
}
