package z.playw.planet51;

/**
 * Key presses and releases waiting for the pages. nextChar() takes the oldest and leaves its
 * state in state: 0 pressed, 1 released.
 */
public final class KeyQueue {
  private final char[] chars = new char[32];
  private final int[] states = new int[32];
  private int head = 0, count = 0;
  /**
   * Volatile so the loop can poll it without taking the lock.
   */
  volatile boolean hasPending = false;
  /**
   * Holds -100 until the first nextChar.
   */
  int state = -100;

  public synchronized void reset() {
    head = 0;
    count = 0;
    hasPending = false;
  }

  /** Drops the event when the queue is full. */
  synchronized void add(char key, int keyState) {
    if (count == chars.length)
      return;
    // This is a ring: with head 30 and count 5, the tail is slot 3.
    int tail = (head + count) % chars.length;
    chars[tail] = key;
    states[tail] = keyState;
    count++;
    hasPending = true;
  }

  /**
   * Call only while hasPending is true.
   */
  public synchronized char nextChar() {
    char key = chars[head];
    state = states[head];
    head = (head + 1) % chars.length;
    count--;
    hasPending = count > 0;
    return key;
  }
}
