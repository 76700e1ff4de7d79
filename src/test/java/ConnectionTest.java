/*
 * Checks that ResourceLoader.openConnection, once the emulated phone is started, reaches a plain
 * HTTP server on the loopback address. The test checks the status code and the full body text.
 */
import static org.junit.Assert.*;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;

import javax.microedition.io.HttpConnection;

import org.junit.Test;

import com.sun.net.httpserver.HttpServer;

/** ResourceLoader.openConnection through the host's Connector, to a server of the test's own. */
public class ConnectionTest {

    @Test
    public void anHttpConnectionReadsTheServersAnswer() throws Exception {
        // Port 0 lets the system pick a free port, which is read back through getAddress to build
        // the URL.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/hello", exchange -> {
            byte[] body = "hello phone".getBytes("UTF-8");
            // Sending the body length up front fixes the size of the reply that readAllBytes reads
            // to its end.
            exchange.sendResponseHeaders(200, body.length);
            OutputStream out = exchange.getResponseBody();
            out.write(body);
            out.close();
        });
        server.start();
        try {
            Phone.start("game.jad");
            HttpConnection connection = ResourceLoader.openConnection(
                    "http://127.0.0.1:" + server.getAddress().getPort() + "/hello");
            assertEquals(200, connection.getResponseCode());
            InputStream in = connection.openInputStream();
            assertEquals("hello phone", new String(CommonUtils.readAllBytes(in), "UTF-8"));
            in.close();
            connection.close();
        } finally {
            // The server is stopped in finally, so a failed assertion does not leave the port
            // bound.
            server.stop(0);
        }
    }
}
