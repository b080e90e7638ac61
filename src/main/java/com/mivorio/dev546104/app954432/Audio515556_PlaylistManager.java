/*
 * Runs playlist work one intent at a time on the IntentService worker thread: LOAD reads a saved
 * playlist from a file, EXPAND builds a new playlist from the current one plus string-array
 * resources, and SAVE writes the current playlist to a file. Results go into the static
 * currentPlaylist, are reported to AudioService, and are announced with local broadcasts that
 * carry the file name, playlist id or status. Status changes go through setStatus, which also
 * stores them in SharedPreferences so the static getStatus helpers can read them from other
 * components. A CANCEL intent is handled in onStartCommand on the main thread, and the volatile
 * fields carry the cancellation to the worker thread.
 */
package com.mivorio.dev546104.app954432;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio515556_PlaylistManager extends IntentService {
  /**
   * Shared by all instances. It is set after a successful load or expand, or through
   * setCurrentPlaylist, and it is the input to EXPAND and SAVE.
   */
  private static Playlist currentPlaylist;
  private volatile Playlist.PlaylistLoader loader;
  private volatile Playlist.PlaylistExpander expander;
  private volatile boolean cancelled;
  private LocalBroadcastManager broadcastManager;
  /**
   * In-memory copy of the last status, kept equal to the stored value by setStatus and read for
   * the STATUS extra of broadcasts.
   */
  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
     
  public Audio515556_PlaylistManager() {
    super("Audio515556_PlaylistManager");
  }
  
  /**
   * The max age of 0 turns off the staleness check in loadPlaylist, so a saved playlist of any age
   * is loaded.
   */
  static Intent createLoadIntent(Context context, String fileName) {
    Intent intent = new Intent(
        "com.mivorio.dev546104.app954432.Audio515556.PlaylistManager.action.LOAD", null, context, Audio515556_PlaylistManager.class);
    
    intent.putExtra("com.mivorio.dev546104.app954432.PlaylistManager.extra.FILENAME", fileName);
    intent.putExtra("com.mivorio.dev546104.app954432.PlaylistManager.extra.MAX_AGE_MILLISECS", (long) 0);
    
    return intent;
  }  
  
  /**
   * Loads through a new PlaylistLoader kept in the loader field, so CANCEL and onDestroy can stop
   * it. Returns null and sets STALE, ERROR_LOADING or NOT_FOUND, or leaves the status at LOADING
   * when the loader was cancelled.
   */
  private Playlist loadPlaylist(String fileName, long maxAgeMillis) {
    Playlist playlist = null;
    
    loader = new Playlist.PlaylistLoader();
    if (loader != null) {
      try {
        // Read before load starts, so the age is measured up to the start of loading.
        long currentTime = System.currentTimeMillis();
        loader.load(this, fileName);

        if (!loader.isCancelled() && !loader.isFailed()) {
          // A saved playlist older than maxAgeMillis (when positive) is not loaded.
          long age = currentTime - loader.timestamp;
          // Example: with maxAgeMillis 86,400,000 and a timestamp 90,000,000 ms before
          // currentTime, age exceeds the limit and the status becomes STALE. A timestamp after
          // currentTime gives a negative age, which is also treated as stale.
          if (maxAgeMillis > 0
              && (age < 0 || age > maxAgeMillis)) {
            setStatus(PlaylistStatus.STALE);            
          } else {          
            playlist = loader.getPlaylist(this);
            setStatus(PlaylistStatus.FRESH);
            AudioService.onPlaylistLoaded(playlist);
          }
        } else if (loader.isFailed()) {
          setStatus(PlaylistStatus.ERROR_LOADING);
        }
      } catch (FileNotFoundException notFound) {
        setStatus(PlaylistStatus.NOT_FOUND);
      } catch (IOException ioException) {
        ioException.printStackTrace();
        
        setStatus(PlaylistStatus.ERROR_LOADING);
      }
    }
    
    return playlist;
  }  
  
  /**
   * Reads the stored status, so callers outside the running service see the last state, and
   * returns UNKNOWN when nothing is stored. A stored name that matches no constant makes
   * Enum.valueOf throw IllegalArgumentException.
   */
  static PlaylistStatus getStatus(ContextWrapper context) {
    PlaylistStatus status = PlaylistStatus.UNKNOWN;
    
    SharedPreferences sharedPreferences = context.getSharedPreferences("com.mivorio.dev546104.app954432.Audio515556.PlaylistManager", Context.MODE_PRIVATE);
    if (sharedPreferences != null
        && sharedPreferences.contains("STATUS")) {
      
      status = Enum.valueOf(PlaylistStatus.class, sharedPreferences.getString(
          "STATUS", PlaylistStatus.UNKNOWN.name()));
    }
    
    return status;    
  }    
  
  /**
   * Shared prefix of the action and broadcast names, but not of the extra keys.
   */
  public static String getActionPrefix() {
    return "com.mivorio.dev546104.app954432.Audio515556.PlaylistManager.";
  }
  
  static void setCurrentPlaylist(Playlist playlist) {
    Audio515556_PlaylistManager.currentPlaylist = playlist;
  }
  
  /**
   * Only a non-null playlist and a non-empty file name are saved. Rejected input, or an
   * IOException, falls through to ERROR_SAVING and an ERROR broadcast.
   */
  private void savePlaylist(Playlist playlist, String fileName) {
    if (playlist != null 
        && fileName != null 
        && !"".equals(fileName)) {
      setStatus(PlaylistStatus.SAVING);
      
      // While the status is SAVING, onDestroy leaves this loader alone so the save is not cut off.
      loader = new Playlist.PlaylistLoader(playlist);
      if (loader != null) {
        try {
          loader.save(this, fileName);
          setStatus(PlaylistStatus.SAVED);
          broadcastSaved(fileName);          
          
          return;
        } catch (IOException ioException) {
          ioException.printStackTrace();
        }
      }
    }
    
    setStatus(PlaylistStatus.ERROR_SAVING);
    broadcastError(fileName, null);
  }
  
  /**
   * The field and the stored copy read by getStatus stay equal only if every status change goes
   * through here.
   */
  private void setStatus(PlaylistStatus status) {
    this.status = status;
    
    saveStatus("STATUS", status);    
  }
  
  private void broadcastSaved(String fileName) {
    Intent intent = new Intent();
    intent.setAction("com.mivorio.dev546104.app954432.Audio515556.PlaylistManager.broadcast.PLAYLIST_SAVED");
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra("com.mivorio.dev546104.app954432.PlaylistManager.extra.FILENAME", fileName);
    
    broadcastManager.sendBroadcast(intent);    
  }
  
  private void saveStatus(String key, PlaylistStatus status) {
    SharedPreferences sharedPreferences = getSharedPreferences("com.mivorio.dev546104.app954432.Audio515556.PlaylistManager", Context.MODE_PRIVATE);
    if (sharedPreferences != null) {
      SharedPreferences.Editor sharedPreferencesEditor = sharedPreferences.edit();
      
      if (sharedPreferencesEditor != null) {
        sharedPreferencesEditor.putString(key, status.name());
        // commit writes synchronously, so getStatus sees the new status as soon as setStatus
        // returns.
        sharedPreferencesEditor.commit();
      }
    }
  }
  
  /**
   * Carries the current status name so receivers can tell which failure happened. The file name
   * and playlist id are added only when they are non-null.
   */
  private void broadcastError(String fileName, String playlistId) {
    Intent intent = new Intent();
    intent.setAction("com.mivorio.dev546104.app954432.Audio515556.PlaylistManager.broadcast.ERROR");
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra("com.mivorio.dev546104.app954432.PlaylistManager.extra.STATUS", status.name());
    
    if (fileName != null) {
      intent.putExtra("com.mivorio.dev546104.app954432.PlaylistManager.extra.FILENAME", fileName);
    }
    
    if (playlistId != null) {
      intent.putExtra("com.mivorio.dev546104.app954432.PlaylistManager.extra.PLAYLIST_ID", playlistId);
    }
   
    broadcastManager.sendBroadcast(intent);
  }
  
  static Playlist getCurrentPlaylist() {
    return currentPlaylist;
  }    
  
  static boolean isExpanding(ContextWrapper context) {
    return getStatus(context) == PlaylistStatus.EXPANDING;
  }
  
  static boolean isLoading(ContextWrapper context) {
    PlaylistStatus status = getStatus(context); 

    return status == PlaylistStatus.LOADING
        || status == PlaylistStatus.EXPANDING;        
  }
  
  static boolean isSaving(ContextWrapper context) {
    PlaylistStatus status = getStatus(context); 

    return status == PlaylistStatus.SAVING
        || status == PlaylistStatus.EXPANDING;        
  }    
  
  @Override
  public void onCreate() {
    super.onCreate();
    broadcastManager = LocalBroadcastManager.getInstance(this);
  }
  
  /**
   * Stops work still in progress when the service is torn down: a running loader is marked
   * cancelled unless a save is underway, and a pending or running expander is cancelled.
   */
  @Override
  public void onDestroy() {
    if (status != PlaylistStatus.SAVING
        && loader != null
        && loader.isRunning()) {
      loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
    }
    if (expander != null && (expander.isPending() || expander.isRunning())) {
      expander.cancel();
    }
    
    super.onDestroy();
  }

  @Override
  protected void onHandleIntent(Intent intent) {
    if (intent != null) {
      final String action = intent.getAction();
      if ("com.mivorio.dev546104.app954432.Audio515556.PlaylistManager.action.LOAD".equals(action)) {
        // Set first so that isLoading reports true while the file is read.
        setStatus(PlaylistStatus.LOADING);
        
        final String fileName = intent.getStringExtra("com.mivorio.dev546104.app954432.PlaylistManager.extra.FILENAME");
        // If the extra is missing, the limit is one day, 24*60*60*1000 = 86,400,000 ms.
        // createLoadIntent sets it to 0.
        final long maxAgeMillis = intent.getLongExtra("com.mivorio.dev546104.app954432.PlaylistManager.extra.MAX_AGE_MILLISECS", 24 * 60 * 60 * 1000);
        
        if (fileName == null
            || "".equals(fileName)) {
          setStatus(PlaylistStatus.ERROR_LOADING);
          broadcastError(fileName, null);          
          return;
        }
        
        Playlist playlist = loadPlaylist(fileName, maxAgeMillis);
        // Any of the three cancellation signals leads to CANCELLED_LOADING, even when a playlist
        // was loaded.
        if (!cancelled
            && (loader == null
              || !loader.isCancelled())
            && (expander == null
              || !expander.isCancelled())) {
          
          if (playlist != null) {
            if (playlist != null) {
              Intent intentBroadcast = new Intent();
              intentBroadcast.setAction("com.mivorio.dev546104.app954432.Audio515556.PlaylistManager.broadcast.PLAYLIST_LOADED");
              intentBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
              // Stored as the shared current playlist before the broadcast is sent, so receivers
              // can read it through getCurrentPlaylist.
              currentPlaylist = playlist;              
              intentBroadcast.putExtra("com.mivorio.dev546104.app954432.PlaylistManager.extra.FILENAME", fileName);
              intentBroadcast.putExtra("com.mivorio.dev546104.app954432.PlaylistManager.extra.PLAYLIST_ID", playlist.id);

              broadcastManager.sendBroadcast(intentBroadcast);              
            }
          } else {
            // With no cancellation, a null playlist is reported as PLAYLIST_NOT_LOADED, and the
            // status extra tells STALE, NOT_FOUND and ERROR_LOADING apart.
            Intent intentBroadcast = new Intent();
            intentBroadcast.setAction("com.mivorio.dev546104.app954432.Audio515556.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
            intentBroadcast.putExtra("com.mivorio.dev546104.app954432.PlaylistManager.extra.STATUS", status.name());
            intentBroadcast.putExtra("com.mivorio.dev546104.app954432.PlaylistManager.extra.FILENAME", fileName);

            broadcastManager.sendBroadcast(intentBroadcast);
          }          
        } else {
          setStatus(PlaylistStatus.CANCELLED_LOADING);
          broadcastError(fileName, null);
        }
      } else if ("com.mivorio.dev546104.app954432.Audio515556.PlaylistManager.action.EXPAND".equals(action))  {
        // Without a current playlist, EXPAND ends in ERROR_EXPANDING with neither a file name nor
        // an id.
        setStatus(PlaylistStatus.EXPANDING);
        
        Playlist playlist = null;
        Playlist newPlaylist = null;
        
        playlist = currentPlaylist;        
        
        if (playlist != null) {
          String playlistId = playlist.id;
          
          int filesRid = intent.getIntExtra("com.mivorio.dev546104.app954432.PlaylistManager.extra.FILES_RES_ID", 0);
          int titlesRid = intent.getIntExtra("com.mivorio.dev546104.app954432.PlaylistManager.extra.TITLES_RES_ID", 0);
          int descriptionsRid = intent.getIntExtra("com.mivorio.dev546104.app954432.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
          int trackTypesRid = intent.getIntExtra("com.mivorio.dev546104.app954432.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
          
          String fileName = intent.getStringExtra("com.mivorio.dev546104.app954432.PlaylistManager.extra.FILENAME");
          // An empty file name turns off saving after expanding. A null one does not, and
          // savePlaylist then ends in ERROR_SAVING.
          boolean saveAfter =
              !"".equals(fileName)
              && intent.getBooleanExtra("com.mivorio.dev546104.app954432.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);            
          
          if (cancelled) {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, playlist.id);
            return;
          } else if (playlist != null) {
            Resources resources = getResources();
            
            if (resources != null) {
              // Kept in the expander field so CANCEL and onDestroy can stop it. The copied
              // description, album, artist and image URL carry the old playlist's metadata into
              // the built one.
              expander = new Playlist.PlaylistExpander(playlist.id, playlist.folder);
              if (expander != null) {
                String[] files = resources.getStringArray(filesRid);
                String[] titles = resources.getStringArray(titlesRid);
                String[] descriptions = resources.getStringArray(descriptionsRid);
                String[] trackTypes = resources.getStringArray(trackTypesRid);
                
                expander.description = playlist.description;
                expander.album = playlist.album;
                expander.artist = playlist.artist;
                expander.imageUrl = playlist.imageUrl;

                newPlaylist = expander.expand(files, titles, descriptions, trackTypes).build();
              }
            }
          }
          
          // A cancelled expander takes priority over any built playlist, and a null result means
          // ERROR_EXPANDING.
          if (expander != null
              && expander.isCancelled()) {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, playlistId);
            return;
          } else if (newPlaylist != null) {
            setStatus(PlaylistStatus.EXPANDED);
            AudioService.onPlaylistExpanded(newPlaylist);

            if (newPlaylist != null) {
              Intent intentBroadcast = new Intent();
              intentBroadcast.setAction("com.mivorio.dev546104.app954432.Audio515556.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
              intentBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
              
              currentPlaylist = newPlaylist;
              intentBroadcast.putExtra("com.mivorio.dev546104.app954432.PlaylistManager.extra.PLAYLIST_ID", newPlaylist.id);
              
              broadcastManager.sendBroadcast(intentBroadcast);
            }
            
            // Runs only after the expanded playlist has become currentPlaylist and been broadcast.
            // It then moves the status to SAVING and on to SAVED or ERROR_SAVING.
            if (saveAfter) {
              savePlaylist(newPlaylist, fileName);
            }
          } else {
            setStatus(PlaylistStatus.ERROR_EXPANDING);
            broadcastError(null, playlistId);
          }
        } else {
          setStatus(PlaylistStatus.ERROR_EXPANDING);
          broadcastError(null, null);
        }
      } else if ("com.mivorio.dev546104.app954432.Audio515556.PlaylistManager.action.SAVE".equals(action)) {
        // Always writes the shared currentPlaylist, and a null one ends in ERROR_SAVING.
        setStatus(PlaylistStatus.SAVING);

        Playlist playlist = currentPlaylist;        
        String fileName = intent.getStringExtra("com.mivorio.dev546104.app954432.PlaylistManager.extra.FILENAME");
        
        savePlaylist(playlist, fileName);        
      } else if ("com.mivorio.dev546104.app954432.Audio515556.PlaylistManager.action.CANCEL".equals(action)) {
        // Cancelling is handled in onStartCommand.
      }
    }
  }
  
  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    // Runs on the main thread before the intent is queued, which lets CANCEL reach work already
    // running on the worker thread. The intent is still queued afterwards, and onHandleIntent
    // ignores it.
    if (intent != null
        && "com.mivorio.dev546104.app954432.Audio515556.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
      cancelled = true;
      
      if (loader != null) {
        loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
      }
      if (expander != null) {
        expander.cancel();
      }
      stopSelf();
    }
      
    return super.onStartCommand(intent, flags, startId);
  }
}
