package com.gallevo.sdk.config;

/**
 * Tracks the windows of the x, y and z gyroscope values and finds the window in which all three
 * axes intersect.
 */
public final class WindowIntersector {

  WindowTracker xTracker = new WindowTracker();
  WindowTracker yTracker = new WindowTracker();
  WindowTracker zTracker = new WindowTracker();
  /** The last window in which all three axes intersected. */
  GpsSegment lastWindow;

  /**
   * Given x y and z axis windows determine the intersection window when all the axes intersect.
   *
   * @param xWindow x axis window
   * @param yWindow y axis window
   * @param zWindow z axis window
   * @return the intersection window, or null if there is none
   */
  static GpsSegment intersect(
      final GpsSegment xWindow, final GpsSegment yWindow, final GpsSegment zWindow) {
    // One axis without a long-enough window means there is no common window at all.
    if (xWindow == null || yWindow == null || zWindow == null) {
      // If there are no windows to intersect, just return null (no intersection window).
      return null;
    }

    // The following calculates the window that is common to all three axis
    long maxStart =
        Math.max(
            Math.max(xWindow.startTimestamp, yWindow.startTimestamp), zWindow.startTimestamp);
    // Example: windows 1000-5000, 2000-6000 and 3000-4000 give the common window 3000-4000.
    long minEnd =
        Math.min(Math.min(xWindow.endTimestamp, yWindow.endTimestamp), zWindow.endTimestamp);

    // Now for an intersection window to exist, the maxStart must be less than or equal to minEnd.
    GpsSegment intersect = new GpsSegment();
    intersect.startTimestamp = maxStart;
    intersect.endTimestamp = minEnd;
    // Equal start and end is accepted, giving a zero-length window.
    if (maxStart <= minEnd) {
      // There exists an intersection window. Return that
      return intersect;
    }

    // No intersection window. Return null
    return null;
  }
}
