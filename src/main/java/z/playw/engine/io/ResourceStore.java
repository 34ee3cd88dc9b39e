package z.playw.engine.io;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Reads the game's resources from the jar. One store serves the whole game.
 */
public final class ResourceStore {
  private static ResourceStore store;

  private ResourceStore() {
  }

  /**
   * The store is made on first use.
   */
  public static ResourceStore instance() {
    if (store == null)
      store = new ResourceStore();
    return store;
  }

  /**
   * Returns the whole of the named resource, or null when the jar does not hold it.
   */
  public byte[] load(String name) {
    // The leading slash reads from the jar root rather than from this class's package.
    InputStream in = getClass().getResourceAsStream("/" + name);
    if (in == null)
      return null;
    try {
      ByteArrayOutputStream out = new ByteArrayOutputStream();
      byte[] buffer = new byte[1024];
      int n;
      // read returns -1 at the end, which stops the loop.
      while ((n = in.read(buffer)) > 0)
        out.write(buffer, 0, n);
      in.close();
      return out.toByteArray();
    } catch (IOException e) {
      return null;
    }
  }
}
