/*
 * Signals an inflate failure, carrying the decoder's message as an IOException.
 */
import java.io.IOException;

public final class ZStreamException extends IOException {
  public ZStreamException() {
  }

  public ZStreamException(String message) {
    super(message);
  }
}
