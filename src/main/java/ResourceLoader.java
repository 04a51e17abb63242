import java.io.IOException;
import java.io.InputStream;

public final class ResourceLoader {

  /**
   * Returns null when the resource is missing or cannot be read; available() is taken as the full
   * length.
   */
  public static final byte[] readResource(String resourcePath) {
    ChunkedInputStream _is = null;
    byte[] data = null;

    if ((_is = openResource(resourcePath)) != null) {
            try {
            data = new byte[_is.available()];
            _is.read(data);
            } catch (IOException E) {
              data = null;
      }
    }
    return data;
  }

  public static final ChunkedInputStream openResource(String resourcePath) {
    InputStream _is = null;
    if ((_is = kor.midlet.getClass().getResourceAsStream("/"+resourcePath)) == null) {
      return null;
    }
    // The bytes are all read into memory, so the resource itself is closed at once.
    ChunkedInputStream stream = new ChunkedInputStream(_is);
    try {
      _is.close();
    } catch (IOException E) {
    }
    return stream;
  }
}
