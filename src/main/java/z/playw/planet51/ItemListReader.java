/*
 * Reads a count-prefixed list of item records from a data stream into the items vector, rescaling
 * each record's coordinates as it goes. Fields are read in a fixed order, so the stream layout
 * must match exactly.
 */
package z.playw.planet51;

import java.io.DataInputStream;
import java.util.Vector;

public final class ItemListReader {
  Vector items = new Vector();

  public final void readItems(DataInputStream dis) {
    try {
      int length = dis.readInt();
      for (int i = 0; i < length; i++) {
        String name = dis.readUTF();
        ItemRecord item = new ItemRecord();
        try {
          item.name = name;
          item.x = dis.readInt();
          item.y = dis.readInt();
          item.right = dis.readInt();
          item.bottom = dis.readInt();
          item.param1 = dis.readInt();
          item.param2 = dis.readInt();
          item.param3 = dis.readInt();
          dis.readInt(); // unused value
          item.flag = dis.readBoolean();
          item.value = dis.readInt();

          // Horizontal coordinates are scaled by 3/2. For example, x = 120 becomes 360*120/240 =
          // 180. Multiplying before dividing keeps integer precision.
          item.x = 360 * item.x / 240;
          item.right = 360 * item.right / 240;
          // Replace the 48-pixel header with the game's own offset
          item.y = item.y - 48 + GameState.baseOffset;
          item.bottom = item.bottom - 48 + GameState.baseOffset;
          item.y = 320 * item.y / 320;
          item.bottom = 320 * item.bottom / 320;
        } catch (Exception ex) {
        }
        // The item is added even if a read inside the record failed, so a truncated record keeps
        // whatever fields were filled before the exception.
        items.addElement(item);
      }
    } catch (Exception e) {
    }
  }
}
