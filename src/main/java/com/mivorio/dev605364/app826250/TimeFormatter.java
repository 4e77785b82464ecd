/*
 * Negative input counts as zero and seconds are truncated; 3725000 ms is 3725 s, which gives
 * "1:02:05", and 59999 ms gives "0:59".
 */
package com.mivorio.dev605364.app826250;

/**
 * Formats a position or duration in milliseconds as m:ss, or h:mm:ss from one hour up.
 */
final class TimeFormatter
{
  private TimeFormatter()
  {
  }

  static String format(int millis)
  {
    int seconds = Math.max(millis, 0) / 1000;
    int hours = seconds / 3600;
    int minutes = (seconds / 60) % 60;
    if (hours > 0) {
      return String.format("%d:%02d:%02d", hours, minutes, seconds % 60);
    }
    return String.format("%d:%02d", minutes, seconds % 60);
  }
}
