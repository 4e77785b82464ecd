/*
 * Binds each position of a Playlist to a row inflated from the layout the screen passes in. A null
 * playlist counts as empty, so RecyclerView never asks onBindViewHolder for a row while there is
 * no list. setPlaylist swaps the list and redraws every row. The click and context-menu listeners
 * are attached once per holder and read the holder's position only when the event fires. Binding
 * reads the playlist's current index and player state to mark the row that is playing.
 */
package com.mivorio.dev605364.app826250;

import android.content.Context;
import android.graphics.Typeface;
import android.support.annotation.LayoutRes;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

/**
 * A screen's track rows: title, description, and on the current track a play or pause mark.
 * A tap and a long press go to the screen's listeners with the row's position.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.ViewHolder>
{
  public interface ItemClickListener
  {
    void onItemClick(int position);
  }

  public interface ContextMenuListener
  {
    void onCreateItemContextMenu(ContextMenu menu, int position);
  }

  /**
   * Looks up the three views once per inflated row; rowLayout must contain row_title,
   * row_description and row_now_playing, or these fields are null and binding fails.
   */
  static class ViewHolder extends RecyclerView.ViewHolder
  {
    final TextView title;
    final TextView description;
    final ImageView nowPlaying;

    ViewHolder(View itemView)
    {
      super(itemView);
      title = (TextView) itemView.findViewById(R.id.row_title);
      description = (TextView) itemView.findViewById(R.id.row_description);
      nowPlaying = (ImageView) itemView.findViewById(R.id.row_now_playing);
    }
  }

  private final Context context;
  private final ItemClickListener clickListener;
  private final ContextMenuListener menuListener;
  private final int rowLayout;
  private Playlist playlist;

  public PlaylistAdapter(Context context, ItemClickListener clickListener, ContextMenuListener menuListener, Playlist playlist,
                         @LayoutRes int rowLayout)
  {
    this.context = context;
    this.clickListener = clickListener;
    this.menuListener = menuListener;
    this.playlist = playlist;
    this.rowLayout = rowLayout;
  }

  public void setPlaylist(Playlist playlist)
  {
    this.playlist = playlist;
    notifyDataSetChanged();
  }

  public AudioItem getItem(int position)
  {
    return playlist != null ? playlist.getItem(position) : null;
  }

  @Override
  public int getItemCount()
  {
    return playlist == null ? 0 : playlist.size();
  }

  @Override
  public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
  {
    // attachToRoot is false because RecyclerView adds the row itself; the parent is still passed
    // so that the row's layout params are built for it.
    final ViewHolder holder = new ViewHolder(LayoutInflater.from(context).inflate(rowLayout, parent, false));
    holder.itemView.setOnClickListener(new View.OnClickListener()
    {
      @Override
      public void onClick(View v)
      {
        // The position is read at tap time and not captured at creation, because the holder is
        // reused for other positions; it can be RecyclerView.NO_POSITION (-1) while the row's data
        // is changing.
        clickListener.onItemClick(holder.getAdapterPosition());
      }
    });
    holder.itemView.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener()
    {
      @Override
      public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo)
      {
        menuListener.onCreateItemContextMenu(menu, holder.getAdapterPosition());
      }
    });
    return holder;
  }

  @Override
  public void onBindViewHolder(ViewHolder holder, int position)
  {
    AudioItem item = playlist.getItem(position);
    boolean current = position == playlist.getCurrentIndex();
    // The activated state lets state-list drawables in the row layout highlight the current track.
    holder.itemView.setActivated(current);
    holder.title.setText((item.title != null) && !item.title.isEmpty() ? item.title : context.getString(R.string.track_has_no_title));
    holder.title.setTypeface(null, current ? Typeface.BOLD : Typeface.NORMAL);
    boolean hasDescription = (item.description != null) && !item.description.isEmpty();
    // The text is set even when the view is hidden, so a recycled row never keeps another track's
    // description.
    holder.description.setText(item.description);
    holder.description.setVisibility(hasDescription ? View.VISIBLE : View.GONE);
    // Every branch sets the icon's visibility because holders are recycled; only the current row
    // in the Playing or Paused state shows it, and every other state hides it.
    if (current && (playlist.playerState == AudioService.PlaybackState.Playing)) {
      holder.nowPlaying.setImageResource(android.R.drawable.ic_media_play);
      holder.nowPlaying.setVisibility(View.VISIBLE);
    }
    else if (current && (playlist.playerState == AudioService.PlaybackState.Paused)) {
      holder.nowPlaying.setImageResource(android.R.drawable.ic_media_pause);
      holder.nowPlaying.setVisibility(View.VISIBLE);
    }
    else {
      holder.nowPlaying.setVisibility(View.GONE);
    }
  }
}
