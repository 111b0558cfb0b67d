// Stand-in for the bank-gateway host framework: makes the HTTP connection that posts a message to the bank front-end at the address in the bank
// parameters (exchangeHost, exchangePort).
package kd.ebg.egf.common.framework.communication;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import kd.ebg.egf.common.context.RequestContextUtils;

public class ConnectionFactory {
    public static ConnectionFactory getInstanceAutoInit() {
        return new ConnectionFactory();
    }

    public IConnection createExchangeConnection() {
        return new IConnection() {
            private HttpURLConnection conn;

            @Override
            public void openConnection() throws IOException {
                // The host and port are read from the bank parameters each time a connection is
                // opened, and no timeout is set, so a silent front-end blocks the read.
                URL url = new URL("http", RequestContextUtils.getBankParameterValue("exchangeHost"),
                        Integer.parseInt(RequestContextUtils.getBankParameterValue("exchangePort")), "/");
                conn = (HttpURLConnection) url.openConnection();
                conn.setRequestMethod("POST");
                conn.setDoOutput(true);
            }

            @Override
            public OutputStream getOutputStream() throws IOException {
                return conn.getOutputStream();
            }

            @Override
            public InputStream getInputStream() throws IOException {
                return conn.getInputStream();
            }

            @Override
            public void closeConnection() {
                conn.disconnect();
            }
        };
    }
}
