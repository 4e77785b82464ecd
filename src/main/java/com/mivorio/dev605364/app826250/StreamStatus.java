/*
 * An immutable holder for the counts parsed from a status line plus the current song title; every
 * field is set once in the constructor.
 */
package com.mivorio.dev605364.app826250;

/**
 * A SHOUTcast server's status line (its /7.html page) for a live stream.
 */
public class StreamStatus
{
  /**
   * All counts are zero and the title is empty; because callers compare with empty() by reference,
   * a parsed status that happens to hold the same values still counts as a real status.
   */
  private static final StreamStatus EMPTY = new StreamStatus(0, 0, 0, 0, 0, 0, "");

  final int currentListeners;
  final int status;
  final int peakListeners;
  final int maxListeners;
  final int uniqueListeners;
  final int bitrate;
  private final String songTitle;

  StreamStatus(int currentListeners, int status, int peakListeners, int maxListeners, int uniqueListeners, int bitrate,
             String songTitle)
  {
    this.currentListeners = currentListeners;
    this.status = status;
    this.peakListeners = peakListeners;
    this.maxListeners = maxListeners;
    this.uniqueListeners = uniqueListeners;
    this.bitrate = bitrate;
    this.songTitle = songTitle;
  }

  /**
   * The one instance that stands for "no status", compared by reference.
   */
  public static StreamStatus empty()
  {
    return EMPTY;
  }

  public String getSongTitle()
  {
    return songTitle;
  }
}
