package z.playw.planet51;

/**
 * One entry of a list read by ItemListReader: a named box on the screen with its values.
 */
public final class ItemRecord {
  String name;
  /**
   * The box runs from x, y up to right, bottom, which it excludes.
   */
  int x, y, right, bottom;
  int param1, param2, param3;
  int value;
  boolean flag;
}
