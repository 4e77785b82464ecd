/*
 * A plain mutable holder; a failed read yields an instance whose fields are all null.
 */
package com.mivorio.dev605364.app826250;

/**
 * Tags read from a track's file; a field is null when the file doesn't have it.
 */
public class TrackInfo
{
  public String title;
  public String artist;
  public String album;
  public String year;
}
