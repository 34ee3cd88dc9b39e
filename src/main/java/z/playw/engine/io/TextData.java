package z.playw.engine.io;

/**
 * Reads the words of a text resource one by one. Words are split by white space, and a '#' starts
 * a comment that runs to the end of its line.
 */
public final class TextData {
  private final byte[] data;
  private int pos = 0;

  public TextData(byte[] data) {
    this.data = data;
  }

  /** The next word, or null at the end of the data. */
  public String next() {
    while (pos < data.length) {
      if (data[pos] == '#') {
        // The line feed stays and is skipped next pass as white space.
        while (pos < data.length && data[pos] != '\n')
          pos++;
      } else if (data[pos] <= ' ') {
        pos++;
      } else {
        int start = pos;
        while (pos < data.length && data[pos] > ' ')
          pos++;
        return new String(data, start, pos - start);
      }
    }
    return null;
  }

  /** The next word as a number; a leading 0x reads it as hexadecimal. */
  public int nextInt() {
    String word = next();
    // Parsed as a long so eight hex digits with the top bit set fit: 0xFFFFFFFF gives -1. At the
    // end of the data word is null and this throws.
    if (word.startsWith("0x"))
      return (int) Long.parseLong(word.substring(2), 16);
    return Integer.parseInt(word);
  }
}
