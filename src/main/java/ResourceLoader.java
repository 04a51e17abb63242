import java.io.IOException;
import java.io.InputStream;

public final class ResourceLoader {

  /**
   * Returns null when the resource is missing; available() is taken as the full length.
   */
  public static final byte[] readResource(String resourcePath) {
    ChunkedInputStream _is = null;
    byte[] data = null;

    if ((_is = openResource(resourcePath)) != null) {
            try {
            data = new byte[_is.available()];
            _is.read(data);
            } catch (IOException E) {
      }
    }
    return data;
  }

  public static final ChunkedInputStream openResource(String resourcePath) {
    InputStream _is = null;
    if ((_is = kor.midlet.getClass().getResourceAsStream("/"+resourcePath)) == null) {
      return null;
    }
    return new ChunkedInputStream(_is);
  }
}
