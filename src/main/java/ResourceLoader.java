/*
 * Opens resources bundled with the application and read-write connections cast to HttpConnection.
 */
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;

public final class ResourceLoader {

  public static String baseUrl = null;

  /**
   * Returns null when the named resource does not exist.
   */
  public static final InputStream openResource(String filename) {
    return Main.instance.getClass().getResourceAsStream(filename);
  }

  public static final HttpConnection openConnection(String url) throws IOException {
    return (HttpConnection)Connector.open(url, Connector.READ_WRITE);
  }

}
