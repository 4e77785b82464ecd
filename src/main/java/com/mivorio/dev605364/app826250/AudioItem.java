/*
 * Describes one track and decides how it is played and whether it can be cached, and carries it
 * between components as a Parcelable. TrackType picks the route: ASSET opens from the app's
 * assets, FILE is the only cacheable kind, STREAM has no duration, and FEED is expandable.
 * Identity rests on a non-empty uri alone, so two items with equal uris but different titles count
 * as the same track.
 */
package com.mivorio.dev605364.app826250;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One track: an asset file under its playlist's folder, a remote file, a live stream, or a
 * podcast feed that a PlaylistManager expands into tracks.
 */
public class AudioItem implements Parcelable
{
  public enum TrackType
  {
    ASSET, FILE, STREAM, FEED;

    /**
     * The type named by a track-types entry ("asset", "file", "stream" or "feed"); an unknown
     * or empty entry is an asset.
     */
    static TrackType parse(String token)
    {
      // Matching ignores case, so "Stream" and "STREAM" both give STREAM; a null token matches
      // nothing and falls through to ASSET.
      for (TrackType type : values()) {
        if (type.name().equalsIgnoreCase(token)) {
          return type;
        }
      }
      return ASSET;
    }

    public boolean isLiveStream()
    {
      return this == STREAM;
    }

    public boolean isExpandable()
    {
      return this == FEED;
    }
  }

  /**
   * One shared instance; its empty uri makes isSameAs false against every item, including itself.
   */
  private static final AudioItem EMPTY = new AudioItem("", "", "", TrackType.ASSET);

  public String uri;
  public String title;
  public String description;
  public String artist;
  public String album;
  public String year;
  public TrackType type;

  public AudioItem(String uri, String title, String description, TrackType type)
  {
    this.uri = uri;
    this.title = title;
    this.description = description;
    this.type = type;
  }

  /**
   * A blank item that is the same track as no other.
   */
  public static AudioItem empty()
  {
    return EMPTY;
  }

  public static boolean areSame(AudioItem a, AudioItem b)
  {
    // A null first argument gives false; otherwise the order of the arguments does not matter.
    return (a != null) && a.isSameAs(b);
  }

  public boolean isSameAs(AudioItem other)
  {
    // An item whose uri is null or empty matches nothing, not even itself.
    return (other != null) && (uri != null) && !uri.isEmpty() && uri.equals(other.uri);
  }

  public boolean isAsset()
  {
    return type == TrackType.ASSET;
  }

  public boolean isCacheable()
  {
    return type == TrackType.FILE;
  }

  public boolean isShareableUri()
  {
    return (uri != null) && (uri.startsWith("http://") || uri.startsWith("https://"));
  }

  @Override
  public int describeContents()
  {
    return 0;
  }

  @Override
  public void writeToParcel(Parcel out, int flags)
  {
    // The write order here must match the read order in createFromParcel field for field, or
    // values land in the wrong fields.
    out.writeString(uri);
    out.writeString(title);
    out.writeString(description);
    out.writeString(artist);
    out.writeString(album);
    out.writeString(year);
    // type must be set before parceling, because name() is called on it.
    out.writeString(type.name());
  }

  public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>()
  {
    @Override
    public AudioItem createFromParcel(Parcel in)
    {
      // The type is passed as null because it is read last; the first three reads follow the
      // written order of uri, title and description.
      AudioItem item = new AudioItem(in.readString(), in.readString(), in.readString(), null);
      item.artist = in.readString();
      item.album = in.readString();
      item.year = in.readString();
      // Unlike parse, valueOf needs the exact constant name and throws on anything else.
      item.type = TrackType.valueOf(in.readString());
      return item;
    }

    @Override
    public AudioItem[] newArray(int size)
    {
      return new AudioItem[size];
    }
  };
}
