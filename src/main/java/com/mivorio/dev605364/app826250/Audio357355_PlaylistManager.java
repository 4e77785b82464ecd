/*
 * Runs playlist load, expand and save requests one at a time on an IntentService worker thread and
 * reports each outcome through local broadcasts. The current playlist lives in a static field, so
 * it outlasts the short-lived service instance. An expand works on whatever a prior load or
 * setPlaylist left there. Each status change is also written to shared preferences, which lets the
 * static query methods read it from other components. A CANCEL intent is handled on the main
 * thread in onStartCommand and marks the running loader or expander cancelled.
 */
package com.mivorio.dev605364.app826250;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio357355_PlaylistManager extends IntentService {

   /**
    * Static, so later service instances and other classes see the last loaded or expanded
    * playlist.
    */
   private static Playlist currentPlaylist = null;
   private LocalBroadcastManager broadcastManager;
   /**
    * Volatile because onStartCommand and onDestroy touch these on the main thread while
    * onHandleIntent runs on the worker thread.
    */
   private volatile Playlist.PlaylistExpander expander;
   private volatile Playlist.PlaylistLoader loader;
   private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
   private volatile boolean cancelled;


   public Audio357355_PlaylistManager() {
      super("Audio357355_PlaylistManager");
   }

   /**
    * Returns the playlist only when the file opened, was not cancelled and is fresh enough;
    * otherwise it returns null and the status records why. maxAgeMillis of 0 turns the age check
    * off, and a timestamp in the future counts as stale. Example: with a one-day limit of
    * 86400000, an age of 90000000 gives STALE and null. If the loader is cancelled without
    * failing, the status stays LOADING.
    */
   private Playlist loadPlaylist(String fileName, long maxAgeMillis) {
      this.loader = new Playlist.PlaylistLoader();
      Playlist playlist = null;
      if(this.loader != null) {
         try {
            long now = System.currentTimeMillis();
            this.loader.open(this, fileName);
            if(!this.loader.isCancelled() && !this.loader.hasFailed()) {
               long age = now - this.loader.timestamp;
               if(maxAgeMillis > 0L && (age < 0L || age > maxAgeMillis)) {
                  this.setStatus(PlaylistStatus.STALE);
                  playlist = null;
               } else {
                  playlist = this.loader.read(this);
                  this.setStatus(PlaylistStatus.FRESH);
                  // AudioService is told of the new playlist before the caller broadcasts
                  // PLAYLIST_LOADED.
                  AudioService.onPlaylistLoaded(playlist);
               }
            } else if(this.loader.hasFailed()) {
               this.setStatus(PlaylistStatus.ERROR_LOADING);
            }
         } catch (FileNotFoundException e) {
            this.setStatus(PlaylistStatus.NOT_FOUND);
         } catch (IOException e) {
            e.printStackTrace();
            this.setStatus(PlaylistStatus.ERROR_LOADING);
         }
      }

      return playlist;
   }

   /**
    * The error broadcast carries the current status name, so setStatus must run before this to
    * tell receivers which failure happened.
    */
   private void broadcastError(String fileName, String playlistId) {
      Intent intent = new Intent();
      intent.setAction("com.mivorio.dev605364.app826250.Audio357355.PlaylistManager.broadcast.ERROR");
      intent.addCategory("android.intent.category.DEFAULT");
      intent.putExtra("com.mivorio.dev605364.app826250.PlaylistManager.extra.STATUS", this.status.name());
      if(fileName != null) {
         intent.putExtra("com.mivorio.dev605364.app826250.PlaylistManager.extra.FILENAME", fileName);
      }

      if(playlistId != null) {
         intent.putExtra("com.mivorio.dev605364.app826250.PlaylistManager.extra.PLAYLIST_ID", playlistId);
      }

      this.broadcastManager.sendBroadcast(intent);
   }

   /**
    * A null playlist or a null or empty file name goes straight to the ERROR_SAVING path. A
    * successful save returns early so that path is skipped, while an IOException falls through to
    * it.
    */
   private void savePlaylist(Playlist playlist, String fileName) {
      if(playlist != null && fileName != null && !"".equals(fileName)) {
         this.setStatus(PlaylistStatus.SAVING);
         this.loader = new Playlist.PlaylistLoader(playlist);
         if(this.loader == null) {
            return;
         }
         try {
            this.loader.save(this, fileName);
            this.setStatus(PlaylistStatus.SAVED);
            Intent intent = new Intent();
            intent.setAction("com.mivorio.dev605364.app826250.Audio357355.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intent.addCategory("android.intent.category.DEFAULT");
            intent.putExtra("com.mivorio.dev605364.app826250.PlaylistManager.extra.FILENAME", fileName);
            this.broadcastManager.sendBroadcast(intent);
            return;
         } catch (IOException e) {
            e.printStackTrace();
         }
      }

      this.setStatus(PlaylistStatus.ERROR_SAVING);
      this.broadcastError(fileName, null);
   }

   private void setStatus(PlaylistStatus newStatus) {
      // The field feeds the STATUS extra of broadcasts, and the preference feeds the static
      // getStatus queries.
      this.status = newStatus;
      // commit writes synchronously, so a getStatus call made afterwards
      // sees the new value.
      SharedPreferences prefs = this.getSharedPreferences("com.mivorio.dev605364.app826250.Audio357355.PlaylistManager", MODE_PRIVATE);
      if(prefs != null) {
         SharedPreferences.Editor editor = prefs.edit();
         if(editor != null) {
            editor.putString("STATUS", newStatus.name());
            editor.commit();
         }
      }

   }

   /**
    * Returns UNKNOWN until some instance has stored a status.
    */
   static PlaylistStatus getStatus(ContextWrapper wrapper) {
      PlaylistStatus result = PlaylistStatus.UNKNOWN;
      SharedPreferences prefs = wrapper.getSharedPreferences("com.mivorio.dev605364.app826250.Audio357355.PlaylistManager", MODE_PRIVATE);
      if(prefs != null && prefs.contains("STATUS")) {
         result = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
      }

      return result;
   }

   /**
    * Action and broadcast names begin with this prefix; the extra keys use a different prefix
    * without the Audio357355 part.
    */
   public static String getNamePrefix() {
      return "com.mivorio.dev605364.app826250.Audio357355.PlaylistManager.";
   }

   static Intent createLoadIntent(Context context, String fileName) {
      Intent intent = new Intent("com.mivorio.dev605364.app826250.Audio357355.PlaylistManager.action.LOAD", null, context, Audio357355_PlaylistManager.class);
      intent.putExtra("com.mivorio.dev605364.app826250.PlaylistManager.extra.FILENAME", fileName);
      // An age of 0 disables the staleness check, whereas a LOAD intent without this extra is
      // limited to one day.
      intent.putExtra("com.mivorio.dev605364.app826250.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
      return intent;
   }

   static void setPlaylist(Playlist playlist) {
      currentPlaylist = playlist;
   }

   static boolean isExpanding(ContextWrapper wrapper) {
      return getStatus(wrapper) == PlaylistStatus.EXPANDING;
   }

   static Playlist getPlaylist() {
      return currentPlaylist;
   }

   static boolean isLoadingOrExpanding(ContextWrapper wrapper) {
      PlaylistStatus current = getStatus(wrapper);
      return current == PlaylistStatus.LOADING || current == PlaylistStatus.EXPANDING;
   }

   static boolean isSavingOrExpanding(ContextWrapper wrapper) {
      PlaylistStatus current = getStatus(wrapper);
      return current == PlaylistStatus.SAVING || current == PlaylistStatus.EXPANDING;
   }

   @Override
   public void onCreate() {
      super.onCreate();
      this.broadcastManager = LocalBroadcastManager.getInstance(this);
   }

   @Override
   public void onDestroy() {
      // A save in progress is not marked cancelled, so destroying the service mid-save does not
      // cancel the write.
      if(this.status != PlaylistStatus.SAVING && this.loader != null && (this.loader.isRunning() || this.loader.isPending())) {
         this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
      }

      if(this.expander != null && (this.expander.isRunning() || this.expander.isPending())) {
         this.expander.cancel();
      }

      super.onDestroy();
   }

   @Override
   protected void onHandleIntent(Intent intent) {
      if(intent != null) {
         String action = intent.getAction();
         if("com.mivorio.dev605364.app826250.Audio357355.PlaylistManager.action.LOAD".equals(action)) {
            // LOADING is stored first so that isLoadingOrExpanding reports it while the file is
            // read.
            this.setStatus(PlaylistStatus.LOADING);
            String fileName = intent.getStringExtra("com.mivorio.dev605364.app826250.PlaylistManager.extra.FILENAME");
            long maxAgeMillis = intent.getLongExtra("com.mivorio.dev605364.app826250.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
            if(fileName == null || "".equals(fileName)) {
               this.setStatus(PlaylistStatus.ERROR_LOADING);
               this.broadcastError(fileName, null);
               return;
            }

            Playlist loaded = this.loadPlaylist(fileName, maxAgeMillis);
            // A result is discarded when the cancel flag or the loader or expander was cancelled;
            // that path stores CANCELLED_LOADING and sends an error. The cancelled flag is never
            // cleared in this class.
            if(!this.cancelled && (this.loader == null || !this.loader.isCancelled()) && (this.expander == null || !this.expander.isCancelled())) {
               if(loaded != null) {
                  if(loaded != null) {
                     Intent loadedIntent = new Intent();
                     loadedIntent.setAction("com.mivorio.dev605364.app826250.Audio357355.PlaylistManager.broadcast.PLAYLIST_LOADED");
                     loadedIntent.addCategory("android.intent.category.DEFAULT");
                     currentPlaylist = loaded;
                     loadedIntent.putExtra("com.mivorio.dev605364.app826250.PlaylistManager.extra.FILENAME", fileName);
                     loadedIntent.putExtra("com.mivorio.dev605364.app826250.PlaylistManager.extra.PLAYLIST_ID", loaded.id);
                     this.broadcastManager.sendBroadcast(loadedIntent);
                  }
                  return;
               }

               // Reached when nothing was loaded without a cancellation; the status extra says
               // whether it was STALE, NOT_FOUND, ERROR_LOADING, or still LOADING after a loader
               // cancel.
               Intent notLoadedIntent = new Intent();
               notLoadedIntent.setAction("com.mivorio.dev605364.app826250.Audio357355.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
               notLoadedIntent.addCategory("android.intent.category.DEFAULT");
               notLoadedIntent.putExtra("com.mivorio.dev605364.app826250.PlaylistManager.extra.STATUS", this.status.name());
               notLoadedIntent.putExtra("com.mivorio.dev605364.app826250.PlaylistManager.extra.FILENAME", fileName);
               this.broadcastManager.sendBroadcast(notLoadedIntent);
               return;
            }

            this.setStatus(PlaylistStatus.CANCELLED_LOADING);
            this.broadcastError(fileName, null);
            return;
         }

         if("com.mivorio.dev605364.app826250.Audio357355.PlaylistManager.action.EXPAND".equals(action)) {
            this.setStatus(PlaylistStatus.EXPANDING);
            // Expanding needs a playlist already in memory from an earlier load or setPlaylist;
            // without one the request fails at once.
            Playlist source = currentPlaylist;
            if(source == null) {
               this.setStatus(PlaylistStatus.ERROR_EXPANDING);
               this.broadcastError(null, null);
               return;
            }

            String playlistId = source.id;
            int filesResId = intent.getIntExtra("com.mivorio.dev605364.app826250.PlaylistManager.extra.FILES_RES_ID", 0);
            int titlesResId = intent.getIntExtra("com.mivorio.dev605364.app826250.PlaylistManager.extra.TITLES_RES_ID", 0);
            int descriptionsResId = intent.getIntExtra("com.mivorio.dev605364.app826250.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
            int trackTypesResId = intent.getIntExtra("com.mivorio.dev605364.app826250.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
            String fileName = intent.getStringExtra("com.mivorio.dev605364.app826250.PlaylistManager.extra.FILENAME");
            boolean saveAfterExpanding = false;
            // A null file name passes this test, so the flag is still read, and a later save then
            // fails with ERROR_SAVING inside savePlaylist.
            if(!"".equals(fileName)) {
               saveAfterExpanding = intent.getBooleanExtra("com.mivorio.dev605364.app826250.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
            }

            Playlist expanded;
            if(this.cancelled) {
               this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
               this.broadcastError(null, source.id);
               return;
            } else if(source != null) {
               Resources resources = this.getResources();
               if(resources != null) {
                  // The expander is seeded with the source's id, title, folder and metadata, then
                  // fills in tracks from the four string-array resources named by the intent
                  // extras.
                  this.expander = new Playlist.PlaylistExpander(source.id, source.title);
                  this.expander.path = source.folder;
                  if(this.expander != null) {
                     String[] files = resources.getStringArray(filesResId);
                     String[] titles = resources.getStringArray(titlesResId);
                     String[] descriptions = resources.getStringArray(descriptionsResId);
                     String[] trackTypes = resources.getStringArray(trackTypesResId);
                     this.expander.artist = source.artist;
                     this.expander.imageUrl = source.imageUrl;
                     this.expander.album = source.album;
                     this.expander.genre = source.genre;
                     expanded = this.expander.expand(files, titles, descriptions, trackTypes).build();
                  } else {
                     expanded = null;
                  }
               } else {
                  expanded = null;
               }
            } else {
               expanded = null;
            }

            // Cancellation is checked after expansion, so a cancelled expand is reported as such
            // even if it produced a result.
            if(this.expander != null && this.expander.isCancelled()) {
               this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
               this.broadcastError(null, playlistId);
               return;
            }

            if(expanded != null) {
               this.setStatus(PlaylistStatus.EXPANDED);
               // AudioService receives the pre-expansion playlist, before currentPlaylist is
               // replaced by the expanded one.
               AudioService.onPlaylistExpanded(source);
               if(expanded != null) {
                  Intent expandedIntent = new Intent();
                  expandedIntent.setAction("com.mivorio.dev605364.app826250.Audio357355.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                  expandedIntent.addCategory("android.intent.category.DEFAULT");
                  currentPlaylist = expanded;
                  expandedIntent.putExtra("com.mivorio.dev605364.app826250.PlaylistManager.extra.PLAYLIST_ID", expanded.id);
                  this.broadcastManager.sendBroadcast(expandedIntent);
               }

               if(saveAfterExpanding) {
                  // Saving goes through savePlaylist, which moves the status on to SAVING and then
                  // SAVED or ERROR_SAVING and sends its own broadcasts.
                  this.savePlaylist(expanded, fileName);
                  return;
               }
            } else {
               this.setStatus(PlaylistStatus.ERROR_EXPANDING);
               this.broadcastError(null, playlistId);
               return;
            }
         } else {
            if("com.mivorio.dev605364.app826250.Audio357355.PlaylistManager.action.SAVE".equals(action)) {
               this.setStatus(PlaylistStatus.SAVING);
               // SAVE always writes whatever playlist is current in memory, not one given by the
               // intent.
               Playlist playlist = currentPlaylist;
               String fileName = intent.getStringExtra("com.mivorio.dev605364.app826250.PlaylistManager.extra.FILENAME");
               this.savePlaylist(playlist, fileName);
               return;
            }

            "com.mivorio.dev605364.app826250.Audio357355.PlaylistManager.action.CANCEL".equals(action);
            // A CANCEL that reaches the worker queue does nothing more here; its effect was
            // applied in onStartCommand.
            return;
         }
      }

   }

   /**
    * onStartCommand runs on the main thread before the intent is queued, so a CANCEL can stop work
    * the worker is already doing. The intent is still passed to super and queued afterwards.
    */
   @Override
   public int onStartCommand(Intent intent, int flags, int startId) {
      if(intent != null && "com.mivorio.dev605364.app826250.Audio357355.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
         this.cancelled = true;
         if(this.loader != null) {
            this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
         }

         if(this.expander != null) {
            this.expander.cancel();
         }

         this.stopSelf();
      }

      return super.onStartCommand(intent, flags, startId);
   }
}
