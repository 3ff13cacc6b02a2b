package player.session.telemetry;

import android.util.Pair;

/**
 * Counts played seconds in 20 equal slots over the media duration.
 */
final class CoverageTracker {
  private static final int SLOTS = 20;

  private final int duration;
  private final int[] covered = new int[SLOTS];

  /**
   * @param duration media duration in seconds; 0 or less puts every second in slot 0
   */
  CoverageTracker(int duration) {
    this.duration = duration;
  }

  /**
   * @return copy of the current count of each slot
   */
  int[] coveredArray() {
    return covered.clone();
  }

  /**
   * counts one more played second in the slot holding the given second
   * @param second position in seconds
   * @return (slot index, new count of that slot)
   */
  Pair<Integer, Integer> entryFor(int second) {
    int index = slotOf(second);
    covered[index]++;
    return new Pair<>(index, covered[index]);
  }

  private int slotOf(int second) {
    if (duration <= 0) {
      return 0;
    }
    // For example, with a 100 s duration second 5 is in slot 1. Seconds at or past the end go
    // to the last slot.
    long index = (long) second * SLOTS / duration;
    return (int) Math.max(0, Math.min(SLOTS - 1, index));
  }
}
