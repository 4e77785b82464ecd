/*
 * A Playlist holds AudioItems in display order, with a current index and an optional shuffled
 * permutation. next() and previous() walk the play order, which is the identity order when shuffle
 * is off and the permutation when it is on. PlaylistExpander builds a Playlist either from
 * resource arrays or by fetching RSS feeds on a worker thread, and publishes its progress through
 * volatile flags so that another thread can poll it or cancel it. PlaylistLoader stores a Playlist
 * as JSON: open() must succeed before read(), which uses the object that open() parsed, and once
 * its state is CANCELLED, setState never changes it again.
 */
package com.mivorio.dev605364.app826250;

import android.content.Context;
import android.content.res.Resources;
import android.util.Xml;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * A screen's track list: its items in display order, the current track, the shuffled play order
 * and the repeat mode, plus the metadata of the feed it was expanded from.
 */
public class Playlist
{
  public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

  public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

  public enum PlaylistSource { AUTOMATIC }

  /**
   * Why the list moves on: a user's skip, or the end of a track (which a ONE_TRACK repeat
   * replays).
   */
  public enum AdvanceReason { MANUAL, COMPLETED }

  public String id;
  public String title;
  public String subtitle;
  public String folder;
  public String basePathType;
  public String artworkPathType;
  public String artist;
  public String album;
  public String genre;
  public String author;
  public String description;
  public String imageUrl;
  public String link;
  public String[] tracks;
  public String[] trackDetails;
  public String[] trackGroups;
  public String[] trackExtras;
  public int playbackPosition;
  public PlaylistSource source = PlaylistSource.AUTOMATIC;
  public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
  public RepeatMode repeatMode = RepeatMode.OFF;
  public AudioService.PlaybackState playerState = AudioService.PlaybackState.Stopped;

  /**
   * The list passed to the constructor is kept as given; PlaylistExpander.build() passes in a copy
   * of its own list.
   */
  private final List<AudioItem> items;
  /**
   * -1 means no current track; the field is package-private so that the builder and the loader can
   * set it directly.
   */
  int currentIndex = -1;
  /**
   * Positions of the items in shuffled play order; null until shuffle() runs.
   */
  private int[] order;

  Playlist(List<AudioItem> items)
  {
    this.items = items;
  }

  /**
   * True if any entry of the track-types array is an expandable type, so the list has to be
   * expanded by a PlaylistManager.
   */
  public static boolean isExpandable(Context context, int typesResId, int filesResId)
  {
    Resources res = context.getResources();
    String[] types = res.getStringArray(typesResId);
    String[] files = res.getStringArray(filesResId);
    // Only entries present in both arrays are checked; the files array only limits the count, and
    // its values are never read.
    for (int i = 0; (i < types.length) && (i < files.length); i++) {
      if (AudioItem.TrackType.parse(types[i]).isExpandable()) {
        return true;
      }
    }
    return false;
  }

  /**
   * Called before comparing a screen's list with the service's; lists keep no comparison state,
   * so there is nothing to reset.
   */
  public static void sync()
  {
  }

  public int size()
  {
    return items.size();
  }

  public AudioItem getItem(int index)
  {
    // An out-of-range index gives null rather than an exception; getCurrentItem relies on this
    // when there is no current track (-1).
    return isValidIndex(index) ? items.get(index) : null;
  }

  public int getCurrentIndex()
  {
    return currentIndex;
  }

  public void setCurrentIndex(int index)
  {
    currentIndex = index;
  }

  public AudioItem getCurrentItem()
  {
    return getItem(currentIndex);
  }

  public boolean isValidIndex(int index)
  {
    return (index >= 0) && (index < items.size());
  }

  public boolean isCurrentIndex(int index)
  {
    return index == currentIndex;
  }

  public String getUri(int index)
  {
    AudioItem item = getItem(index);
    return item != null ? item.uri : null;
  }

  public int indexOf(AudioItem item)
  {
    for (int i = 0; i < items.size(); i++) {
      // Matches by AudioItem.isSameAs and returns the first match in display order.
      if (items.get(i).isSameAs(item)) {
        return i;
      }
    }
    return -1;
  }

  public int indexOfUri(String uri)
  {
    for (int i = 0; i < items.size(); i++) {
      if (items.get(i).uri.equals(uri)) {
        return i;
      }
    }
    return -1;
  }

  /**
   * Moves to the next track in play order. At the end it wraps when repeating all tracks, and on
   * a user's skip when repeating one; a finished track under ONE_TRACK stays current. Returns
   * false when there is no next track.
   */
  public boolean next(AdvanceReason reason)
  {
    if (items.isEmpty()) {
      return false;
    }
    // When a track finishes under ONE_TRACK, the same track stays current and playback counts as
    // continuing; only a manual skip leaves it.
    if ((repeatMode == RepeatMode.ONE_TRACK) && (reason != AdvanceReason.MANUAL) && isValidIndex(currentIndex)) {
      return true;
    }
    int[] playOrder = getPlayOrder();
    // positionOf returns -1 when there is no current track, so the step lands on the first track
    // in play order.
    int position = positionOf(playOrder, currentIndex) + 1;
    if (position >= playOrder.length) {
      if ((repeatMode == RepeatMode.OFF) || ((repeatMode == RepeatMode.ONE_TRACK) && (reason != AdvanceReason.MANUAL))) {
        return false;
      }
      // Wraps to the start under ALL_TRACKS, and under ONE_TRACK on a manual skip: with three
      // tracks in sequence and the current one at index 2, position 3 is past the end and becomes
      // 0, so track 0 plays.
      position = 0;
    }
    currentIndex = playOrder[position];
    return true;
  }

  /**
   * Moves one track back in play order, wrapping to the last one only when repeating all tracks.
   */
  public void previous()
  {
    if (items.isEmpty()) {
      return;
    }
    int[] playOrder = getPlayOrder();
    int position = positionOf(playOrder, currentIndex) - 1;
    if (position < 0) {
      // Past the start, ALL_TRACKS wraps to the last track and the other modes stay on the first:
      // with four tracks in sequence at index 0, OFF stays at 0 and ALL_TRACKS goes to 3. With no
      // current track the position is -2, so the same rule applies.
      position = repeatMode == RepeatMode.ALL_TRACKS ? playOrder.length - 1 : 0;
    }
    currentIndex = playOrder[position];
  }

  /**
   * Draws a new random play order that starts with the current track. The display order stays.
   */
  public void shuffle()
  {
    List<Integer> positions = new ArrayList<>();
    for (int i = 0; i < items.size(); i++) {
      // The current track is left out of the draw and put back in front, so a reshuffle never
      // interrupts it; with no current track all positions are shuffled. Example: four items with
      // current track 2 give an order like [2, 3, 0, 1].
      if (i != currentIndex) {
        positions.add(i);
      }
    }
    Collections.shuffle(positions);
    if (isValidIndex(currentIndex)) {
      positions.add(0, currentIndex);
    }
    order = new int[positions.size()];
    for (int i = 0; i < order.length; i++) {
      order[i] = positions.get(i);
    }
  }

  private int[] getPlayOrder()
  {
    // A new order is drawn when none exists yet or when the item count differs from the stored
    // order's length.
    if ((shuffleMode == ShuffleMode.SHUFFLE) && ((order == null) || (order.length != items.size()))) {
      shuffle();
    }
    if (shuffleMode == ShuffleMode.SHUFFLE) {
      // Shuffle mode returns the stored array itself; sequential mode builds a fresh identity
      // array on each call.
      return order;
    }
    int[] sequential = new int[items.size()];
    for (int i = 0; i < sequential.length; i++) {
      sequential[i] = i;
    }
    return sequential;
  }

  private static int positionOf(int[] playOrder, int index)
  {
    for (int i = 0; i < playOrder.length; i++) {
      if (playOrder[i] == index) {
        return i;
      }
    }
    // -1 when the index isn't in the order, for example -1 itself.
    return -1;
  }

  /**
   * Identity: the other object is this very list.
   */
  public boolean matches(Object other)
  {
    return this == other;
  }

  /**
   * The same playlist, possibly another instance: the same id and the same tracks.
   */
  public boolean isSameAs(Playlist other)
  {
    // Ids are compared with null counting as equal to null, and items are compared pair by pair in
    // display order; the current index, the modes and the shuffle order are not compared.
    if ((other == null) || (other.items.size() != items.size()) || !equal(id, other.id)) {
      return false;
    }
    for (int i = 0; i < items.size(); i++) {
      if (!items.get(i).isSameAs(other.items.get(i))) {
        return false;
      }
    }
    return true;
  }

  /**
   * The other list already plays in this list's order.
   */
  public boolean hasSameOrder(Playlist other)
  {
    // Calling getPlayOrder on both lists can draw a new shuffle in either one as a side effect.
    return (this == other) || (isSameAs(other) && java.util.Arrays.equals(getPlayOrder(), other.getPlayOrder()));
  }

  private static boolean equal(String a, String b)
  {
    return a == null ? b == null : a.equals(b);
  }

  /**
   * Builds a playlist: on a screen from its resource arrays, in a PlaylistManager by expanding the
   * feeds among its entries.
   */
  public static class PlaylistExpander
  {
    public String id;
    public String path;
    public String title;
    public String subtitle;
    public String basePathType;
    public String artworkPathType;
    public String artist;
    public String album;
    public String genre;
    public String author;
    public String description;
    public String imageUrl;
    public String link;
    public String[] tracks;
    public String[] trackDetails;
    public String[] trackGroups;
    public String[] trackExtras;
    public int currentIndex = -1;
    public int playbackPosition;
    public PlaylistSource source = PlaylistSource.AUTOMATIC;
    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    public RepeatMode repeatMode = RepeatMode.OFF;

    /**
     * Items pile up across addTracks and expand calls in the order of the calls; build() copies
     * them.
     */
    private final List<AudioItem> items = new ArrayList<>();
    /**
     * These three flags are volatile because expand() writes them on a worker thread while other
     * threads poll them; failed is read only by build(), after expand() has returned.
     */
    private volatile boolean cancelled;
    private volatile boolean running;
    private volatile boolean started;
    private boolean failed;

    /**
     * The context is not used; every field keeps its default.
     */
    public PlaylistExpander(Context context)
    {
    }

    public PlaylistExpander(String id, String title)
    {
      this.id = id;
      this.title = title;
    }

    /**
     * Adds one track for each entry of the four parallel arrays, without expanding anything.
     */
    public PlaylistExpander addTracks(Context context, int filesResId, int titlesResId, int descriptionsResId, int typesResId)
    {
      Resources res = context.getResources();
      String[] files = res.getStringArray(filesResId);
      String[] titles = res.getStringArray(titlesResId);
      String[] descriptions = res.getStringArray(descriptionsResId);
      String[] types = res.getStringArray(typesResId);
      // The files array sets the count; shorter title, description or type arrays give "" for the
      // missing entries through entry().
      for (int i = 0; i < files.length; i++) {
        items.add(new AudioItem(files[i], entry(titles, i), entry(descriptions, i), AudioItem.TrackType.parse(entry(types, i))));
      }
      return this;
    }

    /**
     * Like addTracks, but each feed entry is fetched and replaced by its episodes. Runs on a
     * worker thread and stops when cancelled; a feed that can't be read makes build() return
     * null.
     */
    public PlaylistExpander expand(String[] files, String[] titles, String[] descriptions, String[] types)
    {
      started = true;
      running = true;
      try {
        // Cancellation is checked between entries, and items added before it stay in the list.
        for (int i = 0; (i < files.length) && !cancelled; i++) {
          AudioItem.TrackType type = AudioItem.TrackType.parse(entry(types, i));
          if (type.isExpandable()) {
            readFeed(files[i]);
          }
          else {
            items.add(new AudioItem(files[i], entry(titles, i), entry(descriptions, i), type));
          }
        }
      }
      catch (IOException | XmlPullParserException e) {
        e.printStackTrace();
        failed = true;
      }
      finally {
        // running is cleared in finally, so it also ends up false when a feed fails.
        running = false;
      }
      return this;
    }

    private static String entry(String[] values, int index)
    {
      return index < values.length ? values[index] : "";
    }

    /**
     * Reads an RSS podcast feed: the channel's title, author, description, link, image and
     * category, and an audio item for each episode's enclosure.
     */
    private void readFeed(String url) throws IOException, XmlPullParserException
    {
      HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
      connection.setConnectTimeout(15000);
      connection.setReadTimeout(15000);
      try {
        if (connection.getResponseCode() / 100 != 2) {
          throw new IOException("HTTP " + connection.getResponseCode() + " for " + url);
        }
        XmlPullParser parser = Xml.newPullParser();
        // With namespace processing off, prefixed tags such as itunes:image arrive under their
        // full names, which the string matches below rely on.
        parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
        // A null encoding lets the parser take the encoding from the XML declaration.
        parser.setInput(connection.getInputStream(), null);
        String feedTitle = null;
        String feedAuthor = null;
        boolean haveLink = false;
        AudioItem episode = null;
        String text = "";
        for (int event = parser.getEventType(); (event != XmlPullParser.END_DOCUMENT) && !cancelled; event = parser.next()) {
          String name = parser.getName();
          if (event == XmlPullParser.START_TAG) {
            // Text is reset at every start tag, so at an end tag it holds only what came after the
            // most recently opened element.
            text = "";
            if ("item".equals(name)) {
              // An episode starts with no URI and is kept only if an enclosure gives it one.
              episode = new AudioItem(null, "", "", AudioItem.TrackType.FILE);
            }
            else if ("enclosure".equals(name) && (episode != null)) {
              episode.uri = parser.getAttributeValue(null, "url");
            }
            else if ("itunes:image".equals(name) && (episode == null)) {
              imageUrl = parser.getAttributeValue(null, "href");
            }
            else if ("itunes:category".equals(name) && (episode == null)) {
              genre = parser.getAttributeValue(null, "text");
            }
          }
          else if (event == XmlPullParser.TEXT) {
            text += parser.getText();
          }
          else if (event == XmlPullParser.END_TAG) {
            text = text.trim();
            // Inside an item, every end tag belongs to the episode, so an episode's title or
            // description never reaches the channel branches below.
            if (episode != null) {
              if ("title".equals(name)) {
                episode.title = text;
              }
              else if ("description".equals(name)) {
                episode.description = text;
              }
              else if ("itunes:author".equals(name)) {
                episode.artist = text;
              }
              else if ("item".equals(name)) {
                // An item without an enclosure URL is dropped; a missing artist falls back to the
                // channel author, but only if that author's tag came before this item.
                if (episode.uri != null) {
                  if (episode.artist == null) {
                    episode.artist = feedAuthor;
                  }
                  episode.album = feedTitle;
                  items.add(episode);
                }
                episode = null;
              }
            }
            else if ("title".equals(name) && (feedTitle == null)) {
              feedTitle = text;
              title = text;
            }
            else if ("itunes:author".equals(name) || "author".equals(name)) {
              feedAuthor = text;
              author = text;
            }
            else if ("description".equals(name)) {
              description = text;
            }
            else if ("link".equals(name) && !haveLink) {
              haveLink = true;
              link = text;
            }
            else if ("url".equals(name)) {
              // Any url end tag outside items, such as the one inside an RSS image element,
              // overwrites an itunes:image href read earlier.
              imageUrl = text;
            }
          }
        }
      }
      finally {
        // The connection is released whether parsing finishes, is cancelled or throws.
        connection.disconnect();
      }
    }

    /**
     * The playlist, with no current track, or null when an expansion failed.
     */
    public Playlist build()
    {
      if (failed) {
        return null;
      }
      // The item list is copied so that later additions don't change the built playlist, while the
      // track arrays are shared by reference.
      Playlist playlist = new Playlist(new ArrayList<>(items));
      playlist.id = id;
      playlist.folder = path;
      playlist.title = title;
      playlist.subtitle = subtitle;
      playlist.basePathType = basePathType;
      playlist.artworkPathType = artworkPathType;
      playlist.artist = artist;
      playlist.album = album;
      playlist.genre = genre;
      playlist.author = author;
      playlist.description = description;
      playlist.imageUrl = imageUrl;
      playlist.link = link;
      playlist.tracks = tracks;
      playlist.trackDetails = trackDetails;
      playlist.trackGroups = trackGroups;
      playlist.trackExtras = trackExtras;
      playlist.playbackPosition = playbackPosition;
      playlist.source = source;
      playlist.shuffleMode = shuffleMode;
      playlist.repeatMode = repeatMode;
      // A stored index outside the built list becomes -1: currentIndex 5 with three items gives no
      // current track.
      playlist.currentIndex = playlist.isValidIndex(currentIndex) ? currentIndex : -1;
      return playlist;
    }

    public void cancel()
    {
      cancelled = true;
    }

    public boolean isCancelled()
    {
      return cancelled;
    }

    public boolean isRunning()
    {
      return running;
    }

    public boolean isPending()
    {
      // True only until expand() starts; it stays false after expand() finishes.
      return !started;
    }
  }

  /**
   * Reads and writes a playlist as JSON in an app-private file: open() reads the file and its
   * save time, read() builds the list, save() writes one.
   */
  public static class PlaylistLoader
  {
    public enum LoaderState { PENDING, RUNNING, DONE, FAILED, CANCELLED }

    /**
     * Volatile because it is public and other threads can read it or set it to CANCELLED while the
     * loader works.
     */
    public volatile LoaderState state = LoaderState.PENDING;
    public long timestamp;
    /**
     * Only save() uses it; with the no-argument constructor it is null.
     */
    private final Playlist playlist;
    /**
     * Set by open() and read by read(); it stays null until open() has parsed a file.
     */
    private JSONObject json;

    public PlaylistLoader()
    {
      this(null);
    }

    public PlaylistLoader(Playlist playlist)
    {
      this.playlist = playlist;
    }

    /**
     * Reads the file. A missing file throws FileNotFoundException; unreadable content leaves the
     * state FAILED. A cancelled loader stays cancelled.
     */
    public void open(Context context, String fileName) throws IOException
    {
      // A cancelled loader returns without touching the file.
      if (!setState(LoaderState.RUNNING)) {
        return;
      }
      ByteArrayOutputStream bytes = new ByteArrayOutputStream();
      try (InputStream in = context.openFileInput(fileName)) {
        byte[] buffer = new byte[8192];
        // A cancel during reading ends the loop; the partial bytes are still parsed, but setState
        // then leaves CANCELLED in place.
        for (int n; ((n = in.read(buffer)) != -1) && (state != LoaderState.CANCELLED); ) {
          bytes.write(buffer, 0, n);
        }
      }
      try {
        json = new JSONObject(bytes.toString("UTF-8"));
        // A file without a timestamp fails to parse just as malformed JSON would, and the state
        // becomes FAILED.
        timestamp = json.getLong("timestamp");
        setState(LoaderState.DONE);
      }
      catch (JSONException e) {
        setState(LoaderState.FAILED);
      }
    }

    public Playlist read(Context context)
    {
      try {
        JSONArray array = json.getJSONArray("items");
        List<AudioItem> items = new ArrayList<>();
        for (int i = 0; i < array.length(); i++) {
          JSONObject o = array.getJSONObject(i);
          // uri is required, and a missing uri makes the whole read fail; title and description
          // default to "".
          AudioItem item = new AudioItem(o.getString("uri"), o.optString("title"), o.optString("description"),
                  AudioItem.TrackType.parse(o.optString("type")));
          item.artist = string(o, "artist");
          item.album = string(o, "album");
          item.year = string(o, "year");
          items.add(item);
        }
        Playlist p = new Playlist(items);
        p.id = string(json, "id");
        p.title = string(json, "title");
        p.subtitle = string(json, "subtitle");
        p.folder = string(json, "folder");
        p.basePathType = string(json, "basePathType");
        p.artworkPathType = string(json, "artworkPathType");
        p.artist = string(json, "artist");
        p.album = string(json, "album");
        p.genre = string(json, "genre");
        p.author = string(json, "author");
        p.description = string(json, "description");
        p.imageUrl = string(json, "imageUrl");
        p.link = string(json, "link");
        p.tracks = strings(json, "tracks");
        p.trackDetails = strings(json, "trackDetails");
        p.trackGroups = strings(json, "trackGroups");
        p.trackExtras = strings(json, "trackExtras");
        p.playbackPosition = json.optInt("playbackPosition");
        // The names must match the enum constants exactly; an unknown name throws
        // IllegalArgumentException, caught below, so read() returns null and the state becomes
        // FAILED.
        p.source = PlaylistSource.valueOf(json.getString("source"));
        p.shuffleMode = ShuffleMode.valueOf(json.getString("shuffleMode"));
        p.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
        // An index outside the read list becomes -1: a saved 7 with five items gives no current
        // track.
        p.currentIndex = p.isValidIndex(json.optInt("currentIndex", -1)) ? json.optInt("currentIndex") : -1;
        return p;
      }
      catch (JSONException | IllegalArgumentException e) {
        setState(LoaderState.FAILED);
        return null;
      }
    }

    /**
     * Writes the playlist with the current time, replacing the file. A save always completes or
     * throws, even when cancelled meanwhile.
     */
    public void save(Context context, String fileName) throws IOException
    {
      // The result is ignored, so a cancelled loader still writes the file, and its state stays
      // CANCELLED afterwards.
      setState(LoaderState.RUNNING);
      try {
        JSONObject o = new JSONObject();
        o.put("timestamp", System.currentTimeMillis());
        // JSONObject.put with a null value leaves the key out, and string() reads a missing key
        // back as null, so null fields survive the round trip.
        o.put("id", playlist.id).put("title", playlist.title).put("subtitle", playlist.subtitle).put("folder", playlist.folder);
        o.put("basePathType", playlist.basePathType).put("artworkPathType", playlist.artworkPathType);
        o.put("artist", playlist.artist).put("album", playlist.album).put("genre", playlist.genre);
        o.put("author", playlist.author).put("description", playlist.description);
        o.put("imageUrl", playlist.imageUrl).put("link", playlist.link);
        putStrings(o, "tracks", playlist.tracks);
        putStrings(o, "trackDetails", playlist.trackDetails);
        putStrings(o, "trackGroups", playlist.trackGroups);
        putStrings(o, "trackExtras", playlist.trackExtras);
        o.put("playbackPosition", playlist.playbackPosition);
        o.put("source", playlist.source.name());
        o.put("shuffleMode", playlist.shuffleMode.name()).put("repeatMode", playlist.repeatMode.name());
        o.put("currentIndex", playlist.currentIndex);
        JSONArray array = new JSONArray();
        for (AudioItem item : playlist.items) {
          array.put(new JSONObject().put("uri", item.uri).put("title", item.title).put("description", item.description)
                  .put("type", item.type.name()).put("artist", item.artist).put("album", item.album).put("year", item.year));
        }
        o.put("items", array);
        // MODE_PRIVATE replaces any existing file rather than appending to it.
        try (OutputStream out = context.openFileOutput(fileName, Context.MODE_PRIVATE)) {
          out.write(o.toString().getBytes("UTF-8"));
        }
      }
      catch (JSONException e) {
        throw new IOException(e);
      }
      setState(LoaderState.DONE);
    }

    private boolean setState(LoaderState newState)
    {
      // The check and the write happen under the loader's lock, so two setState calls can't
      // interleave, and once CANCELLED nothing sets it back.
      synchronized (this) {
        if (state == LoaderState.CANCELLED) {
          return false;
        }
        state = newState;
        return true;
      }
    }

    private static String string(JSONObject o, String key)
    {
      // isNull is true both for a missing key and for a JSON null, and either one gives null
      // rather than optString's "".
      return o.isNull(key) ? null : o.optString(key);
    }

    private static String[] strings(JSONObject o, String key)
    {
      JSONArray array = o.optJSONArray(key);
      if (array == null) {
        return null;
      }
      String[] values = new String[array.length()];
      for (int i = 0; i < values.length; i++) {
        // optString turns non-string elements into their text form, so a number 3 becomes "3".
        values[i] = array.optString(i);
      }
      return values;
    }

    private static void putStrings(JSONObject o, String key, String[] values) throws JSONException
    {
      if (values != null) {
        o.put(key, new JSONArray(java.util.Arrays.asList(values)));
      }
    }

    public boolean isCancelled()
    {
      return state == LoaderState.CANCELLED;
    }

    public boolean hasFailed()
    {
      return state == LoaderState.FAILED;
    }

    public boolean isRunning()
    {
      return state == LoaderState.RUNNING;
    }

    public boolean isPending()
    {
      return state == LoaderState.PENDING;
    }
  }
}
