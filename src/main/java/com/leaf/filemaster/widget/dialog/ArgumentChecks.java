package com.leaf.filemaster.widget.dialog;

/**
 * Argument checks of CircularProgressDrawable.Builder.
 */
class ArgumentChecks {

  static void checkColors(int[] colors) {
    // Null and empty arrays are both rejected.
    if (colors == null || colors.length == 0)
      throw new IllegalArgumentException("You must provide at least 1 color");
  }

  static void checkAngle(int angle) {
    // Both ends are allowed: 0 and 360 pass, -1 and 361 throw.
    if (angle < 0 || angle > 360)
      throw new IllegalArgumentException(String.format("Illegal angle %d: must be >=0 and <= 360", angle));
  }

  static void checkPositiveOrZero(float number, String name) {
    // Zero passes here; checkSpeed is the check that rejects zero.
    if (number < 0)
      throw new IllegalArgumentException(String.format("%s %f must be positive", name, number));
  }

  static void checkSpeed(float speed) {
    if (speed <= 0f)
      throw new IllegalArgumentException("Speed must be > 0");
  }
}
