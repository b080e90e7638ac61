package com.mivorio.dev546104.app954432;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.mivorio.dev546104.app954432.AudioService.PlaybackState;
import com.mivorio.dev546104.app954432.Playlist.PlaylistExpander;
import com.mivorio.dev546104.app954432.Playlist.PlaylistSource;
import com.mivorio.dev546104.app954432.Playlist.RepeatMode;
import com.mivorio.dev546104.app954432.Playlist.ShuffleMode;

import java.io.File;
import java.io.IOException;

/**
 * Main audio list screen; it is its own click, item-click and context-menu listener, so the
 * controls, the playlist rows and their long-press menus all route back into methods of this
 * class.
 */
public class Audio515554
	extends MivorioActivity
	implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener
{
	/**
	 * Resource id of the app name, -1 until onCreate resolves it once; the share actions use it
	 * for the fallback "listening to" text when no track text can be built.
	 */
	int appIcon = -1;
	/**
	 * Pending sound request shared between the rationale dialog, the write-settings screen and the
	 * permission callback. It holds one of the PERMISSION_CODE_* values, -1 meaning nothing
	 * pending.
	 */
	private int permissionRequestCode = -1;
	/**
	 * Track index that goes with permissionRequestCode; onRequestPermissionsResult and
	 * onActivityResult read it back because the platform callbacks only return the request code.
	 */
	private int permissionRequestExtra = -1;
	/**
	 * Replaced in onStart with the player type stored in PodcastPreferences; STREAM is only the
	 * value before the first onStart.
	 */
	private PlayerType streamType = PlayerType.STREAM;
	/**
	 * Builds "audio_event" by lowercasing the prefix at call time.
	 */
	private static String getEventName() { return "Audio".toLowerCase() + "_event"; }
	/**
	 * File name the playlist manager uses for save, load and expand; all three intents must pass
	 * the same name so a saved playlist can be found again.
	 */
	private static final String FILENAME = "Audio515554_playlist.json";
	/**
	 * Index file selected in the cache service as soon as it connects.
	 */
	private static final String CACHE_INFO_FILENAME = "audio_cache.dat";
	/**
	 * Data file whose load is queued in the cache service right after the index file is selected.
	 */
	private static final String CACHE_DATA_NAME = "Audio515554_cache.dat";
	private static boolean initialized = true;
	/**
	 * Single Toast created lazily by showToast and reused, so a new mode message replaces the text
	 * of the one still on screen instead of queueing another toast.
	 */
	private Toast toast = null;
	/**
	 * Maps a RingtoneManager sound type to its localized label for the error toasts of setAsSound;
	 * any other type throws IllegalArgumentException, so callers pass only TYPE_RINGTONE,
	 * TYPE_NOTIFICATION or TYPE_ALARM.
	 */
	private String getSoundTypeName(int soundType) {
		int resId;
		switch (soundType) {
		case RingtoneManager.TYPE_RINGTONE:
			resId = R.string.ringtone;
			break;
		case RingtoneManager.TYPE_NOTIFICATION:
			resId = R.string.notification_sound;
			break;
		case RingtoneManager.TYPE_ALARM:
			resId = R.string.alarm_sound;
			break;
		default:
			throw new IllegalArgumentException("Invalid type: " + soundType);
		}
		return getString(resId);
	}
    /**
     * Last step of the set-as-sound flow, reached only after permissions are settled. The checks
     * run in order: external storage mounted, playlist present, index valid, track not live, and
     * telephony present when a ringtone is asked for. Each failure shows its own long toast and
     * stops. On success SetRingtoneService receives the item, the playlist folder and the type,
     * and reports back through SetRingtoneReceiver broadcasts. For example, a non-live track on a
     * device without a phone fails for TYPE_RINGTONE but is still accepted for TYPE_NOTIFICATION.
     */
    private void setAsSound(int trackIndex, int ringtoneType) {
    	if (isExternalStorageMounted()) {	
	    	// The field is read once, so the checks and the intent extras below refer to one
	    	// playlist object.
	    	Playlist playlist = this.playlist;
	    	if (playlist != null) {
		    	// An out-of-range index gives null here and ends in the "could not get selected
		    	// item" toast rather than an exception from getItem.
		    	AudioItem item = playlist.isValidIndex(trackIndex) ? playlist.getItem(trackIndex) : null;
		    	if (item != null) {
		    		// Live streams have no fixed file to copy, so they are refused for every sound
		    		// type.
		    		if (item.type.isLive()) {
		    			Toast.makeText(Audio515554.this, 
		    					getString(R.string.unable_to_set_live_stream, getSoundTypeName(ringtoneType)), 
		    					Toast.LENGTH_LONG).show();
		    		} else if (!hasTelephony() && (ringtoneType == RingtoneManager.TYPE_RINGTONE)) {
		    			Toast.makeText(Audio515554.this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
		    		} else {	    		
			    		// The item travels as a parcel extra together with the folder, because the
			    		// service needs the folder to resolve relative asset paths.
			    		Intent intent = new Intent(Audio515554.this, SetRingtoneService.class);
			    		intent.putExtra("com.mivorio.dev546104.app954432.SetRingtoneService.AUDIO_ITEM", item);
			    		intent.putExtra("com.mivorio.dev546104.app954432.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
			    		intent.putExtra("com.mivorio.dev546104.app954432.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
			    		startService(intent);
		    		}
		    	} else {
		    		Toast.makeText(Audio515554.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
		    	}		    		
	    	} else {
	    		Toast.makeText(Audio515554.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
	    	}	    	
    	} else {
    		Toast.makeText(Audio515554.this, 
    				getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(ringtoneType)), 
    				Toast.LENGTH_LONG).show();    		
    	}
    }
	/**
	 * Request code that identifies the return from the system write-settings screen in
	 * onActivityResult.
	 */
	private static final int SETTINGS_REQUEST_CODE = 50;
	/**
	 * From API 23 the write-settings grant is per app and can be revoked, so it is asked at run
	 * time; older releases have no such check, so true is returned.
	 */
	private boolean canWriteSettings() {
		return (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) ? Settings.System.canWrite(this) : true;
	}
	/**
	 * Only PHONE_TYPE_NONE counts as "no telephony"; a missing TelephonyManager is treated as a
	 * phone, so the ringtone option stays available in that case.
	 */
	private boolean hasTelephony() {
	    TelephonyManager tm = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);	    
	    return (tm == null) || (tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
	}
	/**
	 * These three codes serve both as the requestPermissions request code and as the selector that
	 * picks the sound type once the grant arrives.
	 */
	private static final int PERMISSION_CODE_RINGTONE = 1;
	private static final int PERMISSION_CODE_NOTIFICATION = 2;
	private static final int PERMISSION_CODE_ALARM = 3;
	/**
	 * Second step of the set-as-sound flow, after write-settings is settled. The pending code and
	 * track index are stored first because the grant may arrive much later in
	 * onRequestPermissionsResult. The flow then takes one of three paths: a rationale dialog that
	 * re-requests on OK, a direct permission request, or, when WRITE_EXTERNAL_STORAGE is already
	 * granted, an immediate setAsSound followed by clearing the pending state.
	 */
	private void requestStoragePermission(final int requestCode, final int arg) {
        this.permissionRequestCode = requestCode;
        this.permissionRequestExtra = arg;
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
			// should we show an explanation?
		    if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
		        // explain to the user why we need the permission and then re-request it.		    	
		        showConfirmDialog(getString(R.string.file_save_permission_request), 
		        		new DialogInterface.OnClickListener() {	
							// OK and Cancel share this listener, so it switches on the button;
							// only OK goes on to the request, which reuses the stored code rather
							// than the captured parameter.
							public void onClick(DialogInterface dialog, int which) {
								switch (which) {
								case DialogInterface.BUTTON_POSITIVE:
									ActivityCompat.requestPermissions(
											Audio515554.this,
								            new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
								            permissionRequestCode);
									break;
								default:
									// Declining clears the pending request, so a later unrelated
									// permission result cannot trigger a stale setAsSound.
									permissionRequestCode = -1;
									permissionRequestExtra = -1;
									break;
								}
							}
						},
						new DialogInterface.OnCancelListener() {
							// Back or a tap outside the dialog counts as declining and clears the
							// same state.
							public void onCancel(DialogInterface dialog) {
								permissionRequestCode = -1;
								permissionRequestExtra = -1;
							}
						});
		    } else {
		        // do the request
		        ActivityCompat.requestPermissions(this,
		                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
		                requestCode);
		    }
		} else {
			// permission already granted
			switch (requestCode) {
			// An unknown code runs nothing, but the pending state below is still cleared.
			case PERMISSION_CODE_RINGTONE:
				setAsSound(arg, RingtoneManager.TYPE_RINGTONE);
				break;
			case PERMISSION_CODE_NOTIFICATION:
				setAsSound(arg, RingtoneManager.TYPE_NOTIFICATION);
				break;
			case PERMISSION_CODE_ALARM:
				setAsSound(arg, RingtoneManager.TYPE_ALARM);
				break;
			}
	        // The request has already run synchronously, so it is cleared here instead of in the
	        // permission callback.
	        permissionRequestCode = -1;
	        permissionRequestExtra = -1;
		}
	}
	/**
	 * First step of the set-as-sound flow when the app may not modify system settings. After
	 * confirmation it opens the system manage-write-settings screen for this package and waits for
	 * onActivityResult, which rechecks the grant and continues with requestStoragePermission using
	 * the stored code and index. Declining or cancelling clears the pending request.
	 */
	private void requestWriteSettingsPermission(final int requestCode, final int arg) {
		this.permissionRequestCode = requestCode;
		this.permissionRequestExtra = arg;
		showConfirmDialog(getString(R.string.write_settings_permission_request), 
				new DialogInterface.OnClickListener() {	
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
						case DialogInterface.BUTTON_POSITIVE:
							Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
							// The package URI opens the settings screen directly on this app's
							// entry instead of the full app list.
							intent.setData(Uri.parse("package:com.mivorio.dev546104.app954432"));
							startActivityForResult(intent, SETTINGS_REQUEST_CODE);
							break;
						default:
							permissionRequestCode = -1;
							permissionRequestExtra = -1;
							break;
						}
					}
				},
				new DialogInterface.OnCancelListener() {
					public void onCancel(DialogInterface dialog) {
						permissionRequestCode = -1;
						permissionRequestExtra = -1;
					}
				});
	}
	/**
	 * Only grantResults[0] is checked because each request asks for the single
	 * WRITE_EXTERNAL_STORAGE permission; an empty array means the request was interrupted and is
	 * treated as denied. The track index comes from permissionRequestExtra. A denial just drops
	 * the request without a message. Unknown codes go to super, and the pending state is cleared
	 * in every case.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)  {
    	final int grantResultsLength = grantResults.length;
		switch (requestCode) {
		case PERMISSION_CODE_RINGTONE:
			if ((grantResultsLength > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
				setAsSound(permissionRequestExtra, RingtoneManager.TYPE_RINGTONE);
	    	}
			break;
		case PERMISSION_CODE_NOTIFICATION:
			if ((grantResultsLength > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
				setAsSound(permissionRequestExtra, RingtoneManager.TYPE_NOTIFICATION);
	    	}
			break;
		case PERMISSION_CODE_ALARM:
			if ((grantResultsLength > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
				setAsSound(permissionRequestExtra, RingtoneManager.TYPE_ALARM);
	    	}
			break;
		default:
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
			break;
		}
        permissionRequestCode = -1;
        permissionRequestExtra = -1;
	}
    /**
     * Only MEDIA_MOUNTED counts; a read-only mount or a removed card reports false, since setting
     * a sound needs to write a file.
     */
    private static boolean isExternalStorageMounted() {
		String state = Environment.getExternalStorageState();
		return Environment.MEDIA_MOUNTED.equals(state);    	
    }
	/**
	 * The result code is ignored because the write-settings screen does not report what the user
	 * chose; canWriteSettings is asked again instead. The storage step runs only if both pending
	 * values survived; otherwise, or when the grant is still missing, the request is dropped.
	 * super runs for every request code.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, android.content.Intent data) {
		switch (requestCode) {
		case SETTINGS_REQUEST_CODE:
			if (canWriteSettings()) {
		        if ((permissionRequestCode != -1) && (permissionRequestExtra != -1)) {
		        	requestStoragePermission(permissionRequestCode, permissionRequestExtra);
		        }
			} else {
		        permissionRequestCode = -1;
		        permissionRequestExtra = -1;
			}
			break;
		}		
		super.onActivityResult(requestCode, resultCode, data);
	}	
  	/**
  	 * Cancelled and cleared in onStop; nothing is done with its result once it has been cancelled.
  	 */
  	private CacheSyncTask cacheSyncTask;
	/**
	 * OK and Cancel share one click listener that must tell them apart by the button argument,
	 * while the cancel listener covers back and outside taps; passing both keeps every way out of
	 * the dialog handled.
	 */
	private void showConfirmDialog(String message,
    		DialogInterface.OnClickListener onClickListener,
    		DialogInterface.OnCancelListener onCancelListener) {
    	AlertDialog.Builder builder = new AlertDialog.Builder(this);
    	builder.setMessage(message)
    		.setPositiveButton(android.R.string.ok, onClickListener)
    		.setNegativeButton(android.R.string.cancel, onClickListener)
    		.setOnCancelListener(onCancelListener)
    		.create()
    		.show();
    }
	@Override
	protected boolean isDetailActivity() {
		return false;
	}
	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}
	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}
	/**
	 * A swatch of -1 means none was found, so the stored toolbar color and the control bar
	 * background stay as they were. Note that applyThemeColors receives the title text color, not
	 * the swatch, so the controls are tinted with the toolbar's text color, or with the theme
	 * color when that is -1.
	 */
	@Override
	protected void onToolbarSwatchReady(int vibrantSwatchColor, int titleTextColor) {
		if (vibrantSwatchColor != -1) {
			this.toolbarColor = vibrantSwatchColor;
			LinearLayout controlBackLayout = (LinearLayout)findViewById(R.id.music_controls);
			if (controlBackLayout != null) {
				controlBackLayout.setBackgroundColor(toolbarColor);
			}
		}
		applyThemeColors(titleTextColor);
	}
	/**
	 * Asks the shared static checker whether the parent screen can be reached, using the
	 * "material" key.
	 */
	@Override
	protected boolean isParentReachable() {
		return navigationChecker.isReachable(this, "material");
	}
	/**
	 * Static, so every instance of this activity shares one checker.
	 */
	private static ParentReachabilityChecker navigationChecker = new ParentReachabilityChecker();	
	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio515554_activity_title);
	}
	@Override
	protected String getActivityTypeForAnalytics() {
		return "Audio";
	}
	/**
	 * Parent class names come from a resource array rather than code.
	 */
	@Override
	public String[] getParentClassNamesArray() {
    	// The array is looked up on each call, so resource overlays for the configuration apply.
    	return getResources().getStringArray(R.array.activity_000_classes);
	}
	@Override
	protected void setContentView() {
    	setContentView(R.layout.audio_main);
	}
	/**
	 * View of the track info dialog, set when onCreateDialog inflates it; onPrepareDialog fills it
	 * and onSaveInstanceState reads its scroll offset.
	 */
	private View trackInfoView;
	/**
	 * Vertical scroll of the info dialog's description; saved across recreation and reset to 0
	 * whenever fresh info is shown.
	 */
	int trackInfoScrollY;
	/**
	 * True only when the cache service is bound, the name is non-empty, and a file exists at the
	 * path the service builds for that name; an unbound service reports false even if the file is
	 * on disk.
	 */
	private boolean hasCachedFile(String fileName) {
		return (cacheService != null) && (fileName != null) && (fileName.length() > 0)
				&& new File(cacheService.getFilePath(fileName)).exists();
	}
	/**
	 * Background pass that reconciles every playlist item's cache record with the files on disk
	 * and, when the audio service is bound, with its playback state. The activity field must be
	 * assigned before execute, because doInBackground reads it without a null check. The loop
	 * stops at the next item once the task is cancelled. The Boolean result says whether any
	 * record changed, and onPostExecute uses it to decide whether to redraw the list.
	 */
	final class CacheSyncTask extends AsyncTask<Object, Object, Object> {
		Audio515554 activity;
		@Override
		protected final Object doInBackground(Object[] params) {
			// Set by any status or pin change, so the adapter is redrawn only when something
			// actually changed.
			boolean changed = false;
			if (activity.playlist != null && activity.cacheService != null) {
				boolean cacheEnabled = CacheSettings.isCacheEnabled();
				boolean autoDown = CacheSettings.isAutoDownloadEnabled();
				// With a bound service the pass also syncs PLAYING, STREAMING and PAUSED states;
				// without one only the pin and file checks below run.
				if (activity.audioService != null) {
					// When the service plays another playlist, its current item is replaced by the
					// empty item; the samePlaylist guards below then keep every playing-state
					// update away from this list.
					boolean samePlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
					AudioItem serviceItem = samePlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
					int count = activity.playlist.size();
					for (int i = 0; !isCancelled() && i < count; ++i) {
						AudioItem ai = activity.playlist.getItem(i);
						if (ai != null) {
							String uri = ai.uri;
							boolean serviceItemMatch = ai.matches(serviceItem);
							if (activity.cacheService.isItemDownloaded(uri)) {
								CacheItem cacheItem = activity.cacheService.getItem(uri);
								// A pinned record whose file is gone, or whose cache is disabled,
								// loses its pin so the row no longer claims to be available
								// offline.
								if (cacheItem.pinned) {
									boolean hasCache = cacheEnabled && activity.hasCachedFile(cacheItem.fileName);
									if (!hasCache) {
										activity.cacheService.setItemPinned(uri, false);
										changed = true;
									}
								} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
									boolean hasCache = cacheEnabled && activity.hasCachedFile(cacheItem.fileName);
									if (hasCache) {
										activity.cacheService.setItemPinned(uri, true);
									} else {
										activity.cacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
									}
									changed = true;
								}
								CacheItem.CacheState cacheState = cacheItem.state;
								// Queued items start downloading only when auto-download is on,
								// and only if cacheable and not live, because a live stream has no
								// end to download.
								if (autoDown && (cacheState == CacheItem.CacheState.QUEUED)) {
									if (ai.isCacheable() && !ai.type.isLive()) {
										activity.cacheService.download(ai.uri);
									}
								} else if ((cacheState == CacheItem.CacheState.PLAYING) || (cacheState == CacheItem.CacheState.STREAMING)) {
									if (!samePlaylist || !serviceItemMatch) {
										activity.cacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
										changed = true;
									}
								}
							}
							// The service's current item gets STREAMING or PLAYING depending on
							// the source, or PAUSED; a stopped service leaves the stored status
							// alone.
							if (samePlaylist && serviceItemMatch) {
								if (activity.audioService.isPlaying()) {
									if (activity.audioService.isStreaming()) {
										activity.cacheService.setItemStatus(uri, CacheItem.CacheState.STREAMING);
									} else {
										activity.cacheService.setItemStatus(uri, CacheItem.CacheState.PLAYING);
									}
									changed = true;
								} else if (activity.audioService.isPaused()) {
									activity.cacheService.setItemStatus(uri, CacheItem.CacheState.PAUSED);
									changed = true;
								}
							}
						}
					}
				} else {
					// Without a service only the pin and file reconciliation runs; playing states
					// are left untouched because they cannot be checked.
					int count = activity.playlist.size();
					for (int i = 0; !isCancelled() && i < count; ++i) {
						AudioItem ai = activity.playlist.getItem(i);
						if (ai != null) {
							String uri = ai.uri;
							if (activity.cacheService.isItemDownloaded(uri)) {
								CacheItem cacheItem = activity.cacheService.getItem(uri);
								if (cacheItem.pinned) {
									boolean hasCache = cacheEnabled && activity.hasCachedFile(cacheItem.fileName);
									if (!hasCache) {
										activity.cacheService.setItemPinned(uri, false);
										changed = true;
									}
								} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
									boolean hasCache = cacheEnabled && activity.hasCachedFile(cacheItem.fileName);
									if (hasCache) {
										activity.cacheService.setItemPinned(uri, true);
									} else {
										activity.cacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
									}
									changed = true;
								}
							}
						}
					}
				}
			}
			// Autoboxed to Boolean, which onPostExecute unboxes.
			return changed;
		}
    	/**
    	 * Kept empty so a cancelled pass makes no UI change.
    	 */
    	@Override
    	protected final void onCancelled() {
    	}    	
		@Override
    	protected final void onPostExecute(Object result) {
			// Redraws the whole list only if the task was not cancelled, something changed, and
			// the list still exists; the result must be a non-null Boolean for the unboxing here.
			if (!isCancelled() && (Boolean)result && (activity.recyclerView != null)) {
				RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}
	/**
	 * The trackInfo* strings are the content of the track info dialog, filled by fillTrackInfo or
	 * by the metadata listener, and saved and restored so an open dialog survives recreation; an
	 * empty string hides the matching row.
	 */
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	String trackInfoArtist;
	String trackInfoAlbum;
	/**
	 * True while the info dialog is open; OK and cancel set it false, and onPrepareDialog fills
	 * the dialog only while it is true.
	 */
	boolean showingTrackInfo;
	String trackInfoTitle;
	private CacheServiceBinding infoTaskHolder;
	/**
	 * Compared by isNewHtml to decide whether a live item's lookup runs; it is saved under the
	 * "LastBad7Html" key and declared volatile for reads from other threads.
	 */
	volatile String lastBadHtml;
	/**
	 * Item whose details are being fetched; non-null only while a lookup is pending, and saved so
	 * that a recreated activity can start the lookup again.
	 */
	AudioItem trackInfoItem;
	/**
	 * Running lookup task, kept so it can be cancelled from the progress dialog or in onDestroy.
	 */
	MetadataTask trackInfoTask;

	/**
	 * Builds the share text for an item: the title, then a bracket holding whichever of artist,
	 * album and year are non-empty, then the URI for remote items, all wrapped in the "listening
	 * to" string. For example, title "Song" with no artist, album "A", year "1999" and a remote
	 * URI U gives "Song (A, 1999) U". An item without a title falls back to its URI alone, and a
	 * null item gives an empty argument to the wrapper.
	 */
	private String formatTrackText(AudioItem ai) {
		String text = "";
		if ((ai != null) && ((ai.title != null) && (ai.title.length() > 0))) {
			String artist = ai.artist;
			String album = ai.album;
			String year = ai.year;
			boolean hasArtist = (artist != null) && (artist.length() > 0);
			boolean hasAlbum = (album != null) && (album.length() > 0);
			boolean hasYear = (year != null) && (year.length() > 0);
			text = ai.title;
			// The bracket is added only if at least one detail exists, so a bare title never ends
			// in "()".
			if (hasArtist || hasAlbum || hasYear) {
				text += " (";
				if (hasArtist) {
					text += artist;
					if (hasAlbum) {
						text += ", " + album;
					}
					if (hasYear) {
						text += ", " + year;
					}
				} else if (hasAlbum) {
					text += album;
					if (hasYear) {
						text += ", " + year;
					}
				} else if (hasYear) {
					text += year;
				}
				text += ")";
			}
			// Only remote items append their URI; local and asset paths are not shared.
			if (ai.isRemote()) {
				if (text.length() > 0) {
					text += " ";
				}
				text += ai.uri;
			}
		} else if ((ai != null) && ((ai.uri != null) && (ai.uri.length() > 0))) {
			text = ai.uri;
		}
		return getString(R.string.listening_to, text);
	}
	/**
	 * A null value always counts as not new; anything else is new unless it equals the last
	 * recorded value.
	 */
	private boolean isNewHtml(String html) {
		return (html != null) && !html.equals(lastBadHtml);
	}
	/**
	 * Completes a live-stream lookup, whichever thread the callback runs on. The task and item are
	 * cleared at once, so a second completion finds nothing pending, and the dialog switch is
	 * posted to the main handler. removeDialog drops the managed progress dialog so it is not
	 * restored after recreation, and the scroll reset makes the new description start at its top.
	 */
	void showTrackInfo(final AudioItem ai, final LookupResult result) {
		trackInfoTask = null;
		this.trackInfoItem = null;
		if (handler != null) {
			handler.post(new Runnable() {
				public void run() {				
					removeDialog(DIALOG_TRACK_INFO_PROGRESS);
					fillTrackInfo(ai, result);
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(DIALOG_TRACK_INFO);
					isNewHtml(ai.uri);
				}
			});
		}
	}
	/**
	 * Fills the dialog fields from a live lookup. A real result adds the current song under the
	 * station title after a blank line and builds a status block of online state, listener counts
	 * and bitrate, one per line. For example, title "Radio" with song "Tune" becomes "Radio", a
	 * blank line, then "Tune". With no result or the empty result only the title remains. Artist,
	 * album and year are always cleared, so those rows stay hidden for live items.
	 */
	private void fillTrackInfo(AudioItem ai, LookupResult result) {
		String shoutcast = "";
		if ((result != null) && (result != LookupResult.empty())) {
			// The platform line separator is used so the text breaks correctly in the TextView.
			String nl = System.getProperty("line.separator");
			trackInfoTitle = (result.getSongTitle().length() > 0) 
					? (ai.title + nl + nl + result.getSongTitle())
					: (ai.title);
			// Any non-zero status is shown as online.
			shoutcast = (result.status != 0) 
					? getString(R.string.metadata_status_online) 
					: getString(R.string.metadata_status_offline);
			shoutcast += nl;
			shoutcast += getString(R.string.metadata_current_listeners, 
					result.currentListeners, result.uniqueListeners);
			shoutcast += nl;
			shoutcast += getString(R.string.metadata_peak_listeners, 
					result.peakListeners);
			shoutcast += nl;
			shoutcast += getString(R.string.metadata_max_listeners, 
					result.maxListeners);
			shoutcast += nl;
			shoutcast += getString(R.string.metadata_bitrate, 
					result.bitrate);
		} else {
			trackInfoTitle = ai.title;
		}
		trackInfoShoutcast = shoutcast;
		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";
		trackInfoDescription = ai.description;
	}
	/**
	 * Managed dialog ids for showDialog; DIALOG_TRACK_INFO_PROGRESS is declared further down with
	 * the value 3.
	 */
	private static final int DIALOG_TRACK_INFO = 2;
	/**
	 * Applies the mode to the activity's playlist and to the service's playlist, shuffling each
	 * when SHUFFLE is chosen. The service list is reshuffled only when it does not hold the same
	 * items as the activity's list, or when there is no activity list. The mode is then committed
	 * to the preferences that getShuffleMode reads first, so it outlives this instance. An empty
	 * or null message shows no toast, which the menu paths rely on.
	 */
	private void setShuffleMode(ShuffleMode shuffleMode, String msg) {
		if (playlist != null) {
			playlist.shuffleMode = shuffleMode;
			if (shuffleMode == ShuffleMode.SHUFFLE) {
				playlist.shuffle();
			}
		}
		Playlist servicePlaylist = (audioService != null) ? audioService.getPlaylist() : null;
		if (servicePlaylist != null) {
			servicePlaylist.shuffleMode = shuffleMode;
			if (shuffleMode == ShuffleMode.SHUFFLE) {
				boolean copyOrder = (playlist != null) ? !servicePlaylist.hasSameItems(playlist) : true;
				if (copyOrder) {
					servicePlaylist.shuffle();
				}
			}
		}
		updateShuffleIndicator(shuffleMode);
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", shuffleMode.name());
				editor.commit();
			}
		}
		if ((msg != null) && (msg.length() > 0)) {
			showToast(msg);
		}
	}
	/**
	 * SHUFFLE keeps the current icon and uses the active tint; SEQUENTIAL and any other value
	 * reset the icon and use the inactive tint, the default branch returning early after tinting.
	 */
	private void updateShuffleIndicator(ShuffleMode shuffleMode) {
		ImageButton ib = (ImageButton)findViewById(R.id.indicator_shuffle);
		if (ib != null) {
			int color;
			switch (shuffleMode) {
			case SEQUENTIAL:
				ib.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
				color = inactiveColor;
				break;
			case SHUFFLE:
				color = activeColor;
				break;
			default:
				ib.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
				ib.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
				return;
			}
			ib.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		}
	}
	/**
	 * OFF uses the plain repeat icon with the inactive tint; ALL_TRACKS and ONE_TRACK end with the
	 * active tint, and ONE_TRACK switches to the repeat-one icon; any other value resets to the
	 * plain icon with the inactive tint.
	 */
	private void updateRepeatIndicator(RepeatMode repeatMode) {
		ImageView iv = (ImageView)findViewById(R.id.indicator_repeat);
		if (iv != null) {
			int color;
			switch (repeatMode) {
			case OFF:
				iv.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				color = inactiveColor;
				break;
			case ALL_TRACKS:
				iv.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				color = ThemeAttributes.getColor(this, R.attr.colorPrimary);
				iv.setColorFilter(color);
				color = activeColor;
				break;
			case ONE_TRACK:
				iv.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
				color = activeColor;
				break;
			default:
				iv.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				iv.setColorFilter(inactiveColor,  PorterDuff.Mode.SRC_IN);
				return;
			}
			iv.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		}
	}
	/**
	 * Pushes the repeat mode to the service and the activity playlist, updates the indicator and
	 * commits it under REPEAT_MODE, which getRepeatMode reads before anything else; as with
	 * shuffle, a null message shows no toast.
	 */
	private void setRepeatMode(RepeatMode repeatMode, String msg) {
		if (audioService != null) {
			audioService.setRepeatMode(repeatMode);
		}
		if (playlist != null) {
			playlist.repeatMode = repeatMode;
		}
		updateRepeatIndicator(repeatMode);
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", repeatMode.name());
				editor.commit();
			}
		}
		if ((msg != null) && (msg.length() > 0)) {
			showToast(msg);
		}
	}
	/**
	 * Exactly one of play and pause is visible. Pause shows only when the argument is true and the
	 * service is playing this activity's playlist; for example, while the service plays another
	 * screen's playlist, play stays visible here even during playback. The buttons are looked up
	 * on first use because onStop does not keep them.
	 */
	private void updatePlayPauseButtons(boolean playing) {
		boolean playVisible = playing && isPlayingCurrentPlaylist();
		if (playButton == null) {
			playButton = (ImageButton)findViewById(R.id.play);
		}
		if (playButton != null) {
			if (playVisible) {
				playButton.setVisibility(View.GONE);				
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (playVisible) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}		
	}
	/**
	 * Empty and null text are ignored, so callers can pass an optional message straight through.
	 */
	private void showToast(String text) {
		if ((text != null) && (text.length() > 0)) {
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null) {
				toast.setText(text);
				toast.show();
			}
		}
	}
	/**
	 * When true, the next refreshList or service connection starts track 0 and clears it; onCreate
	 * resets it to false.
	 */
	private boolean autoPlayPending;
	/**
	 * Set true when a configuration-change instance is retained and false again in onPause.
	 */
	private boolean retainingInstance;
	/**
	 * Recomputes the two control colors and tints the controls. The argument, when not -1, becomes
	 * the active color; otherwise it is the primary color of the toolbar theme, and it stays
	 * unchanged if that theme cannot be resolved. The inactive color starts equal to the active
	 * one and is then taken from the theme's accent. Play, pause, prev, next, the title and both
	 * time labels get the active color, while the shuffle and repeat indicators get the inactive
	 * color until their update methods apply the mode tints.
	 */
	private void applyThemeColors(int vibrantSwatchColor) {
		if (vibrantSwatchColor == -1) {
			int themeResId = ThemeAttributes.resolveThemeRes(this, R.attr.toolbar_theme);
			if (themeResId != 0) {
				activeColor = ThemeAttributes.getPrimaryColor(ThemeAttributes.getTheme(this, themeResId));
			}
		} else {
			activeColor = vibrantSwatchColor;
		}
		inactiveColor = activeColor;
		int themeResId = ThemeAttributes.resolveThemeRes(this, R.attr.toolbar_theme);
		if (themeResId != 0) {
			inactiveColor = ThemeAttributes.getAccentColor(ThemeAttributes.getTheme(this, themeResId), activeColor);
		}
		ImageView iv;
		iv = (ImageView)findViewById(R.id.play);
		if (iv != null) {
			iv.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		iv = (ImageView)findViewById(R.id.pause);
		if (iv != null) {
			iv.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		TextView tv;
		tv = (TextView)findViewById(R.id.track_title);
		if (tv != null) {
			tv.setTextColor(activeColor);
		}
		tv = (TextView)findViewById(R.id.time_current);
		if (tv != null) {
			tv.setTextColor(activeColor);
		}
		iv = (ImageView)findViewById(R.id.prev);
		if (iv != null) {
			iv.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		iv = (ImageView)findViewById(R.id.next);
		if (iv != null) {
			iv.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		iv = (ImageView)findViewById(R.id.indicator_shuffle);
		if (iv != null) {
			iv.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		}
		iv = (ImageView)findViewById(R.id.indicator_repeat);
		if (iv != null) {
			iv.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		}
		tv = (TextView)findViewById(R.id.time_total);
		if (tv != null) {
			tv.setTextColor(activeColor);
		}
	}
	/**
	 * Swatch color from onToolbarSwatchReady, also used as the background of the control bar.
	 */
	private int toolbarColor;
	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}
	/**
	 * Dispatches every transport control by view id. Play hands the activity's playlist to the
	 * service and starts it at the playlist's current index (0 without a playlist). Prev and next
	 * go to the service only when it is playing this playlist; otherwise they just move the local
	 * current index and redraw the list, so the highlight moves without sound. Shuffle toggles
	 * between the two modes and repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, each
	 * with a toast.
	 */
	@Override
	public void onClick(View view) {
		if (view != null) {
			int viewId = view.getId();
			if (viewId == R.id.play) {
				if (audioService != null) {
					audioService.setPlaylist(playlist);
					audioService.startIndex = 0;
					Intent playIntent = new Intent(audioService.getPlayAction(), null, 
							this, audioService.getClass());
					playIntent.putExtra("com.mivorio.dev546104.app954432.extra.TRACK_INDEX", 
							(playlist != null) ? playlist.getCurrentIndex() : 0);
					// Player type 0 is the same value sent by the bind request in onStart.
					playIntent.putExtra("com.mivorio.dev546104.app954432.extra.PLAYER_TYPE", 0);
					startService(playIntent);
					getEventName();
					getActivityTitleForAnalytics();
				}
			} else if (viewId == R.id.pause) {
				if (audioService != null) {
					Intent pauseIntent = new Intent(audioService.getPauseAction(), null, 
							this, audioService.getClass());
					startService(pauseIntent);
				}
			} else if (viewId == R.id.stop) {
				if (audioService != null) {
					Intent stopIntent = new Intent(audioService.getStopAction(), null, 
							this, audioService.getClass());
					startService(stopIntent);
				}
			} else if (viewId == R.id.prev) {
				// isPlayingCurrentPlaylist guarantees a non-null audioService for the intent
				// below.
				if (isPlayingCurrentPlaylist()) {
					Intent prevIntent = new Intent(audioService.getPreviousAction(), null, 
							this, audioService.getClass());
					startService(prevIntent);
				} else if (playlist != null) {
					playlist.previous();
					// recyclerView is taken as present here; onCreate assigns it before any click
					// can arrive.
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}					
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();					
				}
			} else if (viewId == R.id.next) {
				if (isPlayingCurrentPlaylist()) {
					Intent nextIntent = new Intent(audioService.getNextAction(), null, 
							this, audioService.getClass());
					startService(nextIntent);
				} else if (playlist != null) {
					playlist.advance(Playlist.AdvanceReason.MANUAL);
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}					
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();					
				}				
			} else if (viewId == R.id.indicator_shuffle) {
				ShuffleMode shuffleMode = getShuffleMode();
				if (shuffleMode == ShuffleMode.SEQUENTIAL) {
					setShuffleMode(ShuffleMode.SHUFFLE, 
							getString(R.string.audio_shuffle_is_on));
				} else {
					setShuffleMode(ShuffleMode.SEQUENTIAL, 
							getString(R.string.audio_shuffle_is_off));
				}
			} else if (viewId == R.id.indicator_repeat) {
				RepeatMode repeatMode = getRepeatMode();
				switch (repeatMode) {
				case OFF: 
					setRepeatMode(RepeatMode.ONE_TRACK, 
							getString(R.string.repeating_current_song));
					break;
				case ONE_TRACK: 
					setRepeatMode(RepeatMode.ALL_TRACKS, 
							getString(R.string.repeating_all_songs));
					break;
				case ALL_TRACKS: 
					setRepeatMode(RepeatMode.OFF, 
							getString(R.string.repeat_is_off));
					break;
				}
			}
		}
	}
	/**
	 * Sets up the screen in an order later callbacks depend on. The broadcast manager must exist
	 * before onStart registers receivers, and the control stub must be inflated before its buttons
	 * are looked up. Saved state is restored before the playlist load starts so the lookup flags
	 * can shorten the cache age. The theme colors come last, once every control exists.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		localBroadcastManager = LocalBroadcastManager.getInstance(this);
		setToolbarTitle(R.string.Audio515554_activity_title);
		// The stub is swapped for the music controls layout; NO_ID keeps the id that the inflated
		// layout declares, which onToolbarSwatchReady later looks up as a LinearLayout.
		ViewStub vs = (ViewStub)findViewById(R.id.music_controls);
		if (vs != null) {
			vs.setLayoutResource(R.layout.music_controls);
			vs.setInflatedId(View.NO_ID);
			if( vs.inflate() == null){
				vs.setVisibility(View.GONE);
			}
		}
		if (playButton == null) {
			playButton = (ImageButton)findViewById(R.id.play);
		}
		if (playButton != null) {
			playButton.setOnClickListener(this);
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			pauseButton.setOnClickListener(this);
		}
		ImageButton button;
		button = (ImageButton)findViewById(R.id.prev);
		if (button != null) {
			button.setOnClickListener(this);
		}
		button = (ImageButton)findViewById(R.id.next);
		if (button != null) {
			button.setOnClickListener(this);
		}
		button = (ImageButton)findViewById(R.id.indicator_shuffle);
		if (button != null) {
			button.setOnClickListener(this);
		}
		button = (ImageButton)findViewById(R.id.indicator_repeat);
		if (button != null) {
			button.setOnClickListener(this);
		}
		// The list and its layout manager are set up unconditionally, and later code uses
		// recyclerView without null checks.
		recyclerView = (RecyclerView)findViewById(R.id.recycler);
        // use this setting to improve performance if you know that changes
        // in content do not change the layout size of the RecyclerView
		recyclerView.setHasFixedSize(true);
        // use a linear layout manager
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);
		// Resolved only once; the value lives for the whole activity.
		if (appIcon == -1) {
			appIcon = AppHelper.getAppNameResId(this);
		}
		// True when a lookup was still pending at save time, so the recreated activity can restart
		// it from the progress dialog.
		boolean needDownloadHtml = false;
		if (savedInstanceState != null) {
			// Each key read here must match the one written in onSaveInstanceState.
			this.showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			this.lastBadHtml = savedInstanceState.getString("LastBad7Html");
			this.trackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
			needDownloadHtml = trackInfoItem != null;
			this.trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			this.trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			this.trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			this.trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			this.trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			this.trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			this.trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			this.statusText = savedInstanceState.getString("StatusText");
			// The last track title is shown at once, before the service reconnects and refreshes
			// it.
			if (statusText != null) {
				setTrackTitle(statusText);
			}
			this.startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			this.needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}
		Intent launchIntent = getIntent();
		if (launchIntent != null) {
			// A launch intent may ask to auto-play one track; -1 means none, and refreshList or
			// onServiceConnected clears the request after using it.
			autoPlayTrackIndex = launchIntent.getIntExtra("AutoPlayTrack", -1);
			launchIntent.getBooleanExtra("fromNotification", false);
		}
		autoPlayPending = false;
		// When the manager is already working, its broadcast will deliver the playlist, so no
		// second request is made. Otherwise an expandable playlist is loaded from the saved file,
		// accepting a copy up to 24 * 60 * 60 * 1000 = 86,400,000 ms (one day) old, or only a max
		// age of 0 when the info dialog is showing or a lookup was pending. A non-expandable
		// playlist is built synchronously from the resource arrays and shown at once.
		if (!Audio515554_PlaylistManager.isLoadingOrExpanding(this)) {
			playlistExpandable = Playlist.isExpandable(this, 
					R.array.Audio515554_track_types, R.array.Audio515554_track_files);
			if (playlistExpandable) {
				this.needRefreshAction = true;
				loadPlaylist(showingTrackInfo || needDownloadHtml ? 0L : 24 * 60 * 60 * 1000L);
			} else {
				// This playlist is complete from the resources alone, so no manager round trip or
				// broadcast is needed.
				PlaylistExpander builder = new PlaylistExpander(this);
				builder.folder = "Audio515554/playlist_3";
				builder = builder.withResources(this, R.array.Audio515554_track_files, 
						R.array.Audio515554_track_titles, R.array.Audio515554_track_descriptions,
						R.array.Audio515554_track_types);
				builder.source = PlaylistSource.AUTOMATIC;
				builder.shuffleMode = getShuffleMode();
				builder.repeatMode = getRepeatMode();
				builder.className = getClass().getName();
				playlist = builder.build();
				refreshList();
			}
		} else {
			// On a fresh start the flags are recomputed because no saved state carries them; after
			// recreation the restored values stay.
			if (savedInstanceState == null) {
    			playlistExpandable = Playlist.isExpandable(this, 
    					R.array.Audio515554_track_types, R.array.Audio515554_track_files);
    			this.needRefreshAction = playlistExpandable;
			}
			// Shows the refresh spinner now, or marks it to be shown once the menu exists.
			if (Audio515554_PlaylistManager.isExpanding(this)) {
				showRefreshAction();
			}
		}		
		// Volume keys adjust the music stream while this screen is in front, even when nothing is
		// playing.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		LinearLayout adLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
		AdManager.loadAd(this, adLayout, AdSettings.Position.CONTENT);
		// The rotation is recorded once, at creation.
		Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) {
			displayRotation = display.getRotation();
		}
		// -1 uses the theme colors until onToolbarSwatchReady supplies a color.
		applyThemeColors(-1);
	}
	private static final int DIALOG_TRACK_INFO_PROGRESS = 3;
	/**
	 * Creates the two managed dialogs. The info dialog's view is kept in trackInfoView so
	 * onPrepareDialog can fill it, and OK or cancel clear showingTrackInfo so it is not reshown
	 * after recreation. The progress dialog is indeterminate, and cancelling it stops the pending
	 * lookup and removes the dialog so the next request builds a fresh one. The content of both is
	 * set in onPrepareDialog, which runs on every showDialog.
	 */
	@Override
	protected Dialog onCreateDialog(int dialogId) {
		Dialog ret = null;
		switch (dialogId) {
		case DIALOG_TRACK_INFO:
			trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
			ret = new AlertDialog.Builder(this).setView(trackInfoView)
			.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {				
				public void onClick(DialogInterface dialog, int which) {
					showingTrackInfo = false;
				}
			})
			.setOnCancelListener(new DialogInterface.OnCancelListener() {				
				public void onCancel(DialogInterface dialog) {
					showingTrackInfo = false;
				}
			})
			.create();
			break;
		case DIALOG_TRACK_INFO_PROGRESS:
			ProgressDialog progdialog = new ProgressDialog(this);
			ret = progdialog;
			progdialog.setMessage(getString(R.string.getting_track_info));
			progdialog.setIndeterminate(true);
			progdialog.setOnCancelListener(new DialogInterface.OnCancelListener() {				
				public void onCancel(DialogInterface dialog) {
					// With no task running, a cancel only closes the dialog and leaves the fields
					// untouched.
					if (trackInfoTask != null) {
						trackInfoTask.cancel(true);
						trackInfoTask = null;
						trackInfoItem = null;
						removeDialog(DIALOG_TRACK_INFO_PROGRESS);
					}
				}
			});
			break;
		default:
			ret = super.onCreateDialog(dialogId);
			break;
		}
		return ret;
	}
	/**
	 * Decides whether the refresh item stays in the menu; it is true for expandable playlists
	 * only.
	 */
	private boolean needRefreshAction;
	/**
	 * Menu item whose action view serves as the refresh spinner; null when there is no menu yet or
	 * no refresh action.
	 */
	private MenuItem refreshMenuItem;
	/**
	 * Remembers a spinner request made before the menu existed; onCreateOptionsMenu shows the
	 * spinner when it finds this set, and it is saved across recreation.
	 */
	private boolean startProgressWhenReady;
	private boolean showShareAction = true;
	private boolean alarmSoundEnabled = true;
	private boolean notificationSoundEnabled = true;
	private boolean ringtoneEnabled = true;
	private boolean shareEnabled = true;	
	/**
	 * Pins share to the action bar with its icon, or removes it, and keeps refresh only when
	 * needRefreshAction is set. A spinner requested before the menu existed is shown now. The menu
	 * is rebuilt on recreation, which is why refreshMenuItem is looked up again here.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);
		if (showShareAction) {
			MenuItem shareItem = menu.findItem(R.id.share);
			if (shareItem != null) {
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (shareItem != null) {
					shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}
		if (needRefreshAction) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (startProgressWhenReady) {
				showRefreshAction();
			}
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}
		return super.onCreateOptionsMenu(inflater, menu, false);
	}
	/**
	 * Reloads the content ad in the same layout once the base class decides the delayed load may
	 * run.
	 */
	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		LinearLayout adLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
		AdManager.loadAd(this, adLayout, AdSettings.Position.CONTENT);
	}
	/**
	 * Cancels a running lookup so its callback cannot show dialogs on a finished activity, drops
	 * the service reference and stops the blinker; unbinding and receiver cleanup already happened
	 * in onStop.
	 */
	@Override
	public void onDestroy() {
		if (this.trackInfoTask != null) {
			this.trackInfoTask.cancel(true);
			this.trackInfoTask = null;
		}
		this.trackInfoItem = null;
		this.audioService = null;
		if (titleBlinkTimer != null) {
			titleBlinkTimer.stop();
		}
		super.onDestroy();
	}
	/**
	 * Repeat items are handled only when a playlist exists; otherwise they go to super. Share
	 * prefers the service's now-playing text plus the URI of a remote item, then the activity's
	 * current track, and finally the app name. Refresh stores the list position before starting
	 * the expand, so the list can return there once the new playlist arrives.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = false;
		int itemId = item.getItemId();
		switch (itemId) {
		case R.id.repeat_mode_off:
			if (playlist != null) {
				setRepeatMode(RepeatMode.OFF, null);
				handled = true;
			}
			break;
		case R.id.repeat_mode_single:
			if (playlist != null) {
				setRepeatMode(RepeatMode.ONE_TRACK, null);
				handled = true;
			}
			break;
		case R.id.repeat_mode_all:
			if (playlist != null) {
				setRepeatMode(RepeatMode.ALL_TRACKS, null);
				handled = true;
			}
			break;
		// The shuffle items leave handled false, so super also receives them after the mode has
		// been set.
		case R.id.shuffle_mode_off:
			setShuffleMode(ShuffleMode.SEQUENTIAL, null);
			break;
		case R.id.shuffle_mode_on:
			setShuffleMode(ShuffleMode.SHUFFLE, null);
			break;
		case R.id.stop:
			if (audioService != null) {
				Intent stopIntent = new Intent(audioService.getStopAction(), null, 
						this, audioService.getClass());
				startService(stopIntent);
			}
			handled = true;
			break;
		case R.id.share:
			String share = "";
			// Now-playing text equal to the "no track" string is not shared; the remote URI may
			// still be added.
			if ((audioService != null) && audioService.hasTrack()) {
				String title = audioService.getNowPlayingText();
				if ((title != null) && (title.length() > 0)
						&& !title.equals(getString(R.string.no_track))) {
					share = getString(R.string.listening_to, title);
				}
				AudioItem ai = audioService.getCurrentItem();
				if ((ai != null) && ai.isRemote()) {
					if (share.length() > 0) {
						share += " ";
					}
					share += ai.uri;
				}
			} else if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {
				AudioItem ai = playlist.getCurrentItem();
				share = formatTrackText(ai);
			}
			if (share.length() == 0) {
				share = getString(R.string.listening_to, AppHelper.getAppName(this, appIcon));
			}
	    	Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);
	    	shareIntent.setType("text/plain");
	    	shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, share);
	    	startActivity(shareIntent);
			handled = true;
			break;
		case R.id.goto_current_track:
			Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
			handled = true;
			break;
		case R.id.refresh:
			saveListPosition();
			expandPlaylist();
			getEventName();
			getActivityTitleForAnalytics();
			handled = true;
			break;
		}
		// Unhandled items fall through to the base class.
		return !handled ? super.onOptionsItemSelected(item) : true;
	}
	/**
	 * Stores the list scroll, the player state and the current track each time the screen loses
	 * focus, so restoreListPosition has a recent value.
	 */
	@Override
	public void onPause() {
		super.onPause();
		saveListPosition();
		retainingInstance = false;
	}
	/**
	 * Fills or starts whichever managed dialog is about to show. For the info dialog it sets the
	 * title, falling back to "no title", and for each of artist, album, year, status and
	 * description shows the heading, divider and text together only when the text is non-empty, so
	 * empty fields leave no blank rows. For the progress dialog it starts the lookup that matches
	 * the item type.
	 */
	@Override
	protected void onPrepareDialog(int dialogId, final Dialog dialog) {
		super.onPrepareDialog(dialogId, dialog);
		switch (dialogId) {
		case DIALOG_TRACK_INFO:
			// After recreation the dialog can be prepared before any info exists; the
			// showingTrackInfo check skips filling it then.
			if (showingTrackInfo && (trackInfoView != null)) {
				TextView tv;
				tv = (TextView)trackInfoView.findViewById(R.id.title_text);
				if (tv != null) {
					tv.setText((trackInfoTitle != null) && (trackInfoTitle.length() > 0) 
							? trackInfoTitle 
							: getString(R.string.track_has_no_title));
				}
				{
					View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
					View artistLine = trackInfoView.findViewById(R.id.artist_line);
					tv = (TextView)trackInfoView.findViewById(R.id.artist_text);
					if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
						if (artistHeading != null) {
							artistHeading.setVisibility(View.VISIBLE);
						}
						if (artistLine != null) {
							artistLine.setVisibility(View.VISIBLE);
						}
						if (tv != null) {						
							tv.setText(trackInfoArtist);
							tv.setVisibility(View.VISIBLE);
						}
					} else {
						if (artistHeading != null) {
							artistHeading.setVisibility(View.GONE);
						}
						if (artistLine != null) {
							artistLine.setVisibility(View.GONE);
						}
						if (tv != null) {
							tv.setVisibility(View.GONE);
						}
					}				
				}
				{
					View albumHeading = trackInfoView.findViewById(R.id.album_heading);
					View albumLine = trackInfoView.findViewById(R.id.album_line);
					tv = (TextView)trackInfoView.findViewById(R.id.album_text);
					if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
						if (albumHeading != null) {
							albumHeading.setVisibility(View.VISIBLE);
						}
						if (albumLine != null) {
							albumLine.setVisibility(View.VISIBLE);
						}
						if (tv != null) {						
							tv.setText(trackInfoAlbum);
							tv.setVisibility(View.VISIBLE);
						}
					} else {
						if (albumHeading != null) {
							albumHeading.setVisibility(View.GONE);
						}
						if (albumLine != null) {
							albumLine.setVisibility(View.GONE);
						}
						if (tv != null) {
							tv.setVisibility(View.GONE);
						}
					}				
				}
				{
					View yearHeading = trackInfoView.findViewById(R.id.year_heading);
					View yearLine = trackInfoView.findViewById(R.id.year_line);
					tv = (TextView)trackInfoView.findViewById(R.id.year_text);
					if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
						if (yearHeading != null) {
							yearHeading.setVisibility(View.VISIBLE);
						}
						if (yearLine != null) {
							yearLine.setVisibility(View.VISIBLE);
						}
						if (tv != null) {						
							tv.setText(trackInfoYear);
							tv.setVisibility(View.VISIBLE);
						}
					} else {
						if (yearHeading != null) {
							yearHeading.setVisibility(View.GONE);
						}
						if (yearLine != null) {
							yearLine.setVisibility(View.GONE);
						}
						if (tv != null) {
							tv.setVisibility(View.GONE);
						}
					}				
				}
				{
					View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
					View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
					tv = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
					if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
						if (shoutcastHeading != null) {
							shoutcastHeading.setVisibility(View.VISIBLE);
						}
						if (shoutcastLine != null) {
							shoutcastLine.setVisibility(View.VISIBLE);
						}
						if (tv != null) {						
							tv.setText(trackInfoShoutcast);
							tv.setVisibility(View.VISIBLE);
						}
					} else {
						if (shoutcastHeading != null) {
							shoutcastHeading.setVisibility(View.GONE);
						}
						if (shoutcastLine != null) {
							shoutcastLine.setVisibility(View.GONE);
						}
						if (tv != null) {
							tv.setVisibility(View.GONE);
						}
					}				
				}
				{
					View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
					View descriptionLine = trackInfoView.findViewById(R.id.description_line);
					tv = (TextView)trackInfoView.findViewById(R.id.description_text);
					if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
						if (descriptionHeading != null) {
							descriptionHeading.setVisibility(View.VISIBLE);
						}
						if (descriptionLine != null) {
							descriptionLine.setVisibility(View.VISIBLE);
						}
						if (tv != null) {						
							tv.setText(trackInfoDescription);
							tv.setVisibility(View.VISIBLE);
							// The scroll is posted so it runs after the new text is laid out; an
							// earlier scrollTo would be limited by the old content height.
							final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
							if (scrollView != null) {
								scrollView.post(new Runnable() {									
									@Override
									public void run() {
										scrollView.scrollTo(0, trackInfoScrollY);
									}
								});
							}
						}
					} else {
						if (descriptionHeading != null) {
							descriptionHeading.setVisibility(View.GONE);
						}
						if (descriptionLine != null) {
							descriptionLine.setVisibility(View.GONE);
						}
						if (tv != null) {
							tv.setVisibility(View.GONE);
						}
					}				
				}
			}
			break;
		case DIALOG_TRACK_INFO_PROGRESS:
			// Live items use a network lookup on the stream URI when isNewHtml allows it, and
			// otherwise show only the item's own details at once; file and asset items read the
			// tags in the file.
			final AudioItem ai = trackInfoItem;
			if (ai != null) {
				if (ai.type.isLive()) {
					if (isNewHtml(ai.uri)) {
						trackInfoItem = ai;
						ListLookup.Callback lookupHandler = new LookupCallback(this, ai);
						ListLookup lookupTask = new ListLookup(lookupHandler);
						trackInfoTask = lookupTask;
						lookupTask.execute(ai.uri);
					} else {
						showTrackInfo(ai, LookupResult.empty());
					}
				} else {
					trackInfoItem = ai;
					// The listener may be called from the lookup task, so all UI work is posted to
					// the main handler.
					TrackInfoListener metadataHandler = new TrackInfoListener() {						
						@Override
						public void onTrackInfo(TrackInfo result) {
							// A null result is handled exactly like a reported error.
							if (result == null) {
								onError(null);
								return;
							}
							final String title = result.title;
							final String album = result.album;
							final String artist = result.artist;
							final String year = result.year;
							// Status text is empty for files, so the status rows stay hidden.
							final String shoutcast = "";
							final String description = ai.description;
							if (handler != null) {
								handler.post(new Runnable() {
									public void run() {				
										removeDialog(DIALOG_TRACK_INFO_PROGRESS);	
										trackInfoTitle = title;
										trackInfoAlbum = album;
										trackInfoArtist = artist;
										trackInfoYear = year;
										trackInfoShoutcast = shoutcast;
										trackInfoDescription = description;
										trackInfoScrollY = 0;
										showingTrackInfo = true;
										showDialog(DIALOG_TRACK_INFO);
									}
								});
							}
						}					
						public void onError(String error) {
							if (handler != null) {
								handler.post(new Runnable() {
									public void run() {
										removeDialog(DIALOG_TRACK_INFO_PROGRESS);
										Toast.makeText(Audio515554.this, R.string.could_not_display_track_info, Toast.LENGTH_LONG).show();
										trackInfoTask = null;
										trackInfoItem = null;
									}
								});
							}							
						}
					};
					// Assets are opened from the APK through a file descriptor; the path is
					// prefixed with the playlist folder, so "a.mp3" in folder
					// "Audio515554/playlist_3" becomes "Audio515554/playlist_3/a.mp3".
					if (ai.isAsset()) {
						AssetMetadataTask assetTask = new AssetMetadataTask(metadataHandler);
						trackInfoTask = assetTask;
						try {
							String uri = ai.uri;
							String folder = playlist != null ? playlist.folder : null;
							if ((folder != null) && !"".equals(folder)) {
								uri = folder + "/" + uri;
							}
							// openFd throws IOException for an asset that is missing or cannot be
							// opened by descriptor, which ends in the error path below.
							assetTask.execute(getAssets().openFd(uri));
						} catch (IOException ex) {
							ex.printStackTrace();
							trackInfoTask = null;
							trackInfoItem = null;
							if (handler != null) {
								handler.post(new Runnable() {
									public void run() {
										removeDialog(DIALOG_TRACK_INFO_PROGRESS);
										Toast.makeText(Audio515554.this, R.string.could_not_display_track_info, Toast.LENGTH_LONG).show();
										trackInfoTask = null;
										trackInfoItem = null;
									}
								});
							}
						}
					} else {
						// Any non-asset, non-live item is read from its URI by the file task.
						FileMetadataTask fileTask = new FileMetadataTask(metadataHandler);
						trackInfoTask = fileTask;
						fileTask.execute(ai.uri);
					}
				}
			} else {
				// No pending item, as after recreation without one, closes the progress dialog
				// with an error toast.
				if (handler != null) {
					handler.post(new Runnable() {
						public void run() {
							removeDialog(DIALOG_TRACK_INFO_PROGRESS);
							Toast.makeText(Audio515554.this, R.string.could_not_display_track_info, Toast.LENGTH_LONG).show();
							trackInfoTask = null;
							trackInfoItem = null;
						}
					});
				}
			}
			break;
		}
	}
	/**
	 * Marks the current shuffle and repeat modes in their submenus every time the menu opens, so
	 * they follow changes made by the toolbar buttons.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem shuffleIndicator = menu.findItem(R.id.shuffle_mode);
		if (shuffleIndicator != null) {
			SubMenu subMenu = shuffleIndicator.getSubMenu();
			if (subMenu != null) {
				ShuffleMode shuffleMode = getShuffleMode();
				int modeId = (shuffleMode == ShuffleMode.SEQUENTIAL) 
						? R.id.shuffle_mode_off 
						: R.id.shuffle_mode_on;
				MenuItem modeItem = subMenu.findItem(modeId);
				if (modeItem != null) {
					modeItem.setChecked(true);
				}
			}
		}
		MenuItem repeatIndicator = menu.findItem(R.id.repeat_mode);
		if (repeatIndicator != null) {
			SubMenu subMenu = repeatIndicator.getSubMenu();
			if (subMenu != null) {
				RepeatMode repeatMode = getRepeatMode();
				// Any repeat value other than ONE_TRACK and ALL_TRACKS is marked as off.
				int modeId = R.id.repeat_mode_off;
				switch (repeatMode) {
				case ONE_TRACK: modeId = R.id.repeat_mode_single; break;
				case ALL_TRACKS: modeId = R.id.repeat_mode_all; break;
				}
				MenuItem modeItem = subMenu.findItem(modeId);
				if (modeItem != null) {
					modeItem.setChecked(true);
				}
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}
	/**
	 * Only expandable playlists are refreshed when the activity returns from the background.
	 * EXPANDED triggers a new expand, SAVED reloads the saved file with a one-day (86,400,000 ms)
	 * max age, and any other status waits for the manager's broadcast.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();
		if (playlistExpandable) {
			AdManager.refresh();
			PlaylistStatus status = Audio515554_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (status == PlaylistStatus.SAVED) {
				loadPlaylist(24 * 60 * 60 * 1000L);
			}
		}
	}
	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}
	@Override
	public void onResume() {
		super.onResume();
	}
	/**
	 * Records that a configuration-change instance is being retained.
	 */
	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		this.retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}
	/**
	 * Writes the state that onCreate reads back under the same keys. The pending item is stored
	 * only while a lookup runs, so a null restore means "nothing to restart". The dialog scroll is
	 * taken from the live view only while the dialog shows; otherwise the key is left out and
	 * onCreate defaults it to 0.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		if (this.trackInfoItem != null) {
			outState.putParcelable("GettingTrackInfo", this.trackInfoItem);
		}
		outState.putString("LastBad7Html", this.lastBadHtml);
		outState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
		if (showingTrackInfo && (this.trackInfoView != null)) {
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null) {
				this.trackInfoScrollY = scrollView.getScrollY();
				outState.putInt("TrackInfoScrollY", this.trackInfoScrollY);
			}
		}
		outState.putString("TrackInfoTitle", this.trackInfoTitle);
		outState.putString("TrackInfoAlbum", this.trackInfoAlbum);
		outState.putString("TrackInfoArtist", this.trackInfoArtist);
		outState.putString("TrackInfoYear", this.trackInfoYear);
		outState.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
		outState.putString("TrackInfoDescription", this.trackInfoDescription);
		outState.putBoolean("StartProgressWhenActionReady", this.startProgressWhenReady);
		outState.putBoolean("NeedRefreshAction", this.needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
		outState.putString("StatusText", this.statusText);
	}
	/**
	 * Reads the player type, binds the audio service once, and registers the three local
	 * receivers, each only if it is not already registered. bindRequested blocks a second bind
	 * between the request and onServiceConnected. The controls are drawn in the idle state here
	 * because the service is usually not connected yet; onServiceConnected draws them again.
	 */
	@Override
	public void onStart() {
		super.onStart();
		streamType = PodcastPreferences.getPlayerType(this);
		if (!serviceBound && !bindRequested) {
			bindRequested = true;
			Intent startIntent = new Intent("com.mivorio.dev546104.app954432.audio.action.START", null, 
					this, AudioService.class);
			startIntent.putExtra("com.mivorio.dev546104.app954432.extra.PLAYER_TYPE", 0);
			// BIND_AUTO_CREATE creates the service if it is not running; the START action tells it
			// this is a plain bind from the screen.
			bindService(startIntent, serviceConnection, Context.BIND_AUTO_CREATE);
		}
		if (audioServiceReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev546104.app954432.broadcast.STATE_CHANGED");
			filter.addAction("com.mivorio.dev546104.app954432.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.mivorio.dev546104.app954432.broadcast.POSITION_CHANGED");
			filter.addAction("com.mivorio.dev546104.app954432.broadcast.TRACK_CHANGED");
			filter.addAction("com.mivorio.dev546104.app954432.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) {
				localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
			}
		}
		if (setRingtoneReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev546104.app954432.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.mivorio.dev546104.app954432.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			setRingtoneReceiver = new SetRingtoneReceiver();
			if (setRingtoneReceiver != null) {
				localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
			}
		}
		if (playlistManagerReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev546104.app954432.Audio515554.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.mivorio.dev546104.app954432.Audio515554.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.mivorio.dev546104.app954432.Audio515554.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.mivorio.dev546104.app954432.Audio515554.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.mivorio.dev546104.app954432.Audio515554.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null) {
				localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
			}
		}
		// Until the connection arrives this shows the idle state, with zero times and the "no
		// track" title.
		updatePlaybackControls();
	}
	/**
	 * Saves an expandable playlist unless the manager is already saving or expanding it, cancels
	 * the cache sync, then unbinds and unregisters all three receivers. bindRequested is included
	 * in the unbind check so a bind that never connected is still undone. The cached views are
	 * dropped so later calls look them up again, and the spinner is collapsed because the menu
	 * state may not survive.
	 */
	@Override
	public void onStop() {
		super.onStop();
		if (playlistExpandable && !Audio515554_PlaylistManager.isSavingOrExpanding(this)) {
			savePlaylist();
		}
		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}
		if (serviceBound || bindRequested) {
			unbindService(serviceConnection);
			serviceBound = false;
			bindRequested = false;
		}
		if (audioServiceReceiver != null) {
			localBroadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
		if (setRingtoneReceiver != null) {
			localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
			setRingtoneReceiver = null;
		}
		if (playlistManagerReceiver != null) {
			localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}
		titleView = null;
		seekBar = null;
		hideRefreshAction();
	}
    /**
     * Text last put on the title view; updatePlaybackControls and the receivers compare against
     * it, and it is saved across recreation.
     */
    private String statusText;
	private PlaylistManagerReceiver playlistManagerReceiver;
	private LocalBroadcastManager localBroadcastManager;
	/**
	 * Gives the service a new playlist while keeping its current track. If the service has a
	 * playlist that is not identical to the activity's, the new list must be the same playlist or
	 * the method returns without touching the service. The service's index is kept when it still
	 * matches the service's current item; otherwise the item is searched in the new list by value,
	 * then by URI. For example, service index -1 with the current item at position 5 of the new
	 * list sets index 5. The service's player state is copied last.
	 */
	private void setServicePlaylist(Playlist newPlaylist) {
		if ((audioService != null) && (newPlaylist != null)) {
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null) {
				// Repairs the service playlist's internal state before its index is trusted.
				servicePlaylist.checkConsistency();
				if (!servicePlaylist.isIdentical(playlist)) {
					if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
						return;
					}
					int currentIndex = servicePlaylist.getCurrentIndex();
					if ((currentIndex == -1) 
							|| !servicePlaylist.getItem(currentIndex).matches(audioService.getCurrentItem())) {
						// no current track or current track doesn't match index, so we must search
						AudioItem currentItem = audioService.getCurrentItem();
						if (currentItem != null) {
							currentIndex = newPlaylist.indexOf(currentItem);
							if (currentIndex == -1) {
								currentIndex = newPlaylist.indexOfUri(currentItem.uri);
							}
						} else {
							currentIndex = -1;
						}
					}
					// An index not found stays -1 and leaves the new list's own current index
					// untouched.
					if (newPlaylist.isValidIndex(currentIndex)) {
						newPlaylist.setCurrentIndex(currentIndex);
					}
				}
				newPlaylist.playerState = audioService.getState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.startIndex = 0;
		}
	}
	/**
	 * Adopts the playlist the manager produced. samePlaylist is computed before the field is
	 * replaced, so it compares the service against the old activity playlist. LOADED and EXPANDED
	 * both reapply the stored modes, push the list to the service, redraw and update the
	 * indicators, and LOADED also saves again and refreshes the controls. NOT_LOADED falls back to
	 * an expand, and an ERROR_EXPANDING status only collapses the spinner.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.mivorio.dev546104.app954432.Audio515554.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				boolean samePlaylist = (audioService != null) 
						&& ((audioService.getPlaylist() == null) || audioService.getPlaylist().isSamePlaylist(playlist));
    			RepeatMode repeatMode = getRepeatMode();
    			ShuffleMode shuffleMode = getShuffleMode();
				Playlist currentPlaylist = Audio515554_PlaylistManager.getCurrentPlaylist();
				if (currentPlaylist != null) {
					playlist = currentPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					setServicePlaylist(playlist);
					refreshList();
					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());
					// LOADED saves explicitly, while EXPANDED does not because the expand request
					// asked the manager to save afterwards.
					savePlaylist();
					if (samePlaylist) {
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}
					updatePlaybackControls();
					if (audioService != null) {
						// A paused service on this playlist blinks the time label to show the
						// paused state.
						if (isPlayingCurrentPlaylist() && audioService.getState() == PlaybackState.Paused) {
							startTitleBlink();
						}
					}
				}
			} else if ("com.mivorio.dev546104.app954432.Audio515554.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				expandPlaylist();
			} else if ("com.mivorio.dev546104.app954432.Audio515554.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
			} else if ("com.mivorio.dev546104.app954432.Audio515554.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				boolean samePlaylist = (audioService != null) 
						&& ((audioService.getPlaylist() == null) || audioService.getPlaylist().isSamePlaylist(playlist));
    			RepeatMode repeatMode = getRepeatMode();
    			ShuffleMode shuffleMode = getShuffleMode();
				Playlist currentPlaylist = Audio515554_PlaylistManager.getCurrentPlaylist();
				if (currentPlaylist != null) {
					playlist = currentPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					setServicePlaylist(playlist);
					refreshList();
					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());
					if (samePlaylist) {
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}
				}
				// Collapses the spinner even when the manager had no playlist to hand over.
				hideRefreshAction();
			} else if ("com.mivorio.dev546104.app954432.Audio515554.PlaylistManager.broadcast.ERROR".equals(action)) {
				String statusString = intent.getStringExtra("com.mivorio.dev546104.app954432.PlaylistManager.extra.STATUS");
				if (statusString != null) {
					// valueOf throws for a status name that is not a PlaylistStatus constant.
					PlaylistStatus status = PlaylistStatus.valueOf(statusString);
					switch (status) {
					case ERROR_EXPANDING:
						hideRefreshAction();
						break;
					}
				}
			}
		}		
	}
	private SetRingtoneReceiver setRingtoneReceiver;
	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.mivorio.dev546104.app954432.SetRingtoneService.RINGTONE_SET".equals(action)) {
			} else if ("com.mivorio.dev546104.app954432.SetRingtoneService.ERROR".equals(action)) {
			}
		}		
	}
	/**
	 * On connection the service is read from the binder, the controls are refreshed and a paused
	 * state blinks. A service without a playlist, or with an empty one, receives the activity's
	 * list with auto-play off. A service already holding the same playlist becomes the source, and
	 * the activity and adapter adopt its object so both share one index. A pending launch request
	 * then plays its track only when the service is stopped, or paused on another list, and is
	 * cleared either way.
	 */
	private ServiceConnection serviceConnection = new ServiceConnection() {
		public void onServiceConnected(ComponentName className, IBinder binder) {
			audioService = (AudioService)((ServiceBinder)binder).serviceReference.get();
			serviceBound = true;
	        updatePlaybackControls();
			if (audioService != null) {
				if (isPlayingCurrentPlaylist() && audioService.getState() == PlaybackState.Paused) {
					startTitleBlink();
				}
			}
			if ((playlist != null) && (audioService != null)) {
				Playlist servicePlaylist = audioService.getPlaylist();
				if ((servicePlaylist == null) || (servicePlaylist.size() == 0)) {
					audioService.setPlaylist(playlist);
					audioService.startIndex = 0;
					audioService.setAutoPlay(false);
				} else if (playlist.isSamePlaylist(servicePlaylist)) {
					playlist = servicePlaylist;
					audioService.startIndex = 0;
					audioService.setAutoPlay(false);
					PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
					if (adapter != null) {
						adapter.setPlaylist(servicePlaylist);
					}
				}
				if (autoPlayTrackIndex >= 0) {
					boolean sameList = playlist.isSamePlaylist(audioService.getPlaylist());
					if (audioService.isStopped() || (audioService.isPaused() && !sameList)) {
						playTrack(autoPlayTrackIndex);
					}
					autoPlayTrackIndex = -1;
					autoPlayPending = false;
				} else if (autoPlayPending) {
					playTrack(0);
					autoPlayPending = false;
				}
			}
			updateShuffleIndicator(getShuffleMode());
			updateRepeatIndicator(getRepeatMode());
		}		
		// Only the flag is cleared; the service reference stays until onDestroy.
		public void onServiceDisconnected(ComponentName className) {
			serviceBound = false;
		}
	};
	/**
	 * When the cache service connects, the index file is selected before the data load is queued;
	 * the order matters because the load works on the selected file.
	 */
	private ServiceConnection cacheServiceConnection = new ServiceConnection() {
		public void onServiceConnected(ComponentName className, IBinder binder) {
			cacheService = (AudioCacheService)((ServiceBinder)binder).serviceReference.get();               
			cacheBound = true;
			cacheService.selectFile(CACHE_INFO_FILENAME);
			cacheService.queueLoad(CACHE_DATA_NAME);
		}		
		public void onServiceDisconnected(ComponentName className) {
			cacheBound = false;
			infoTaskHolder = null;
		}
	};
	private boolean cacheBound;
	private AudioCacheService cacheService;
	/**
	 * Created with the activity, so every post runs on the main thread.
	 */
	private final Handler handler = new Handler();
	/**
	 * Publishes the playlist through the manager's static slot before sending SAVE, so the service
	 * finds the list in place when it handles the action.
	 */
	private void savePlaylist() {
		Intent playlistManagerIntent = new Intent("com.mivorio.dev546104.app954432.Audio515554.PlaylistManager.action.SAVE", null, 
				this, Audio515554_PlaylistManager.class);
		playlistManagerIntent.putExtra("com.mivorio.dev546104.app954432.PlaylistManager.extra.FILENAME", FILENAME);
		Audio515554_PlaylistManager.setCurrentPlaylist(playlist);
		startService(playlistManagerIntent);		
	}	
	private boolean serviceBound = false;
	private boolean bindRequested = false;
	/**
	 * Seeds the manager with an empty playlist that carries the folder, source, modes and class
	 * name, then passes the resource ids it must expand. SAVE_AFTER_EXPANDING makes it write
	 * FILENAME itself, and the spinner stays until an EXPANDED or ERROR_EXPANDING broadcast. The
	 * application context keeps the request independent of this activity instance.
	 */
	private void expandPlaylist() {
		Intent intent = new Intent("com.mivorio.dev546104.app954432.Audio515554.PlaylistManager.action.EXPAND", null, getApplicationContext(), 
				Audio515554_PlaylistManager.class);
		PlaylistExpander builder = new PlaylistExpander(this);
		builder.folder = "Audio515554/playlist_3";
		builder.source = PlaylistSource.AUTOMATIC;
		builder.shuffleMode = getShuffleMode();
		builder.repeatMode = getRepeatMode();
		builder.className = this.getClass().getName();
		Audio515554_PlaylistManager.setCurrentPlaylist(builder.build());
		intent.putExtra("com.mivorio.dev546104.app954432.PlaylistManager.extra.FILES_RES_ID", R.array.Audio515554_track_files);
		intent.putExtra("com.mivorio.dev546104.app954432.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio515554_track_titles);
		intent.putExtra("com.mivorio.dev546104.app954432.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio515554_track_descriptions);
		intent.putExtra("com.mivorio.dev546104.app954432.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio515554_track_types);
		intent.putExtra("com.mivorio.dev546104.app954432.PlaylistManager.extra.FILENAME", FILENAME);
		intent.putExtra("com.mivorio.dev546104.app954432.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);
		showRefreshAction();
	}
	protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
	/**
	 * Asks the manager for the saved playlist no older than maxAgeMillis; the answer arrives as a
	 * PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast, never as a return value.
	 */
	private void loadPlaylist(long maxAgeMillis) {
		Intent intent = new Intent("com.mivorio.dev546104.app954432.Audio515554.PlaylistManager.action.LOAD", null, this, Audio515554_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev546104.app954432.PlaylistManager.extra.FILENAME", FILENAME);
		intent.putExtra("com.mivorio.dev546104.app954432.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
		startService(intent);
	}
	/**
	 * Creates the adapter the first time, with this activity as item-click and context-menu
	 * listener, and otherwise swaps the playlist into the existing adapter. The saved scroll
	 * position is applied after that.
	 */
	private void refreshList() {
		if (recyclerView == null) return;
		if (recyclerView.getAdapter() == null) {
			recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio515554));
		} else {
			PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}
		restoreListPosition();
		// Auto-play starts only if the service is stopped, or is paused on a different
		// playlist. The request is cleared either way, so it runs at most once.
		if (playlist != null && audioService != null) {
			if (autoPlayTrackIndex >= 0) {
				boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped()) {
					playTrack(autoPlayTrackIndex);
				} else if (audioService.isPaused() && !samePlaylist) {
					playTrack(autoPlayTrackIndex);
				}
				autoPlayTrackIndex = -1;
				autoPlayPending = false;
			} else if (autoPlayPending) {
				boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped()) {
					playTrack(0);
				} else if (audioService.isPaused() && !samePlaylist) {
					playTrack(0);
				}
				autoPlayPending = false;
			}
		}
	}
	/**
	 * Private preferences for the repeat and shuffle modes, separate from the activity preferences
	 * that hold the list position.
	 */
	private SharedPreferences getPrefs() {
		return getSharedPreferences("com.mivorio.dev546104.app954432.AudioActivity", Context.MODE_PRIVATE);
	}
	/**
	 * Stored preference first, then the activity playlist, then the service, then OFF. Because
	 * loadRepeatMode supplies OFF for a missing key, the later fallbacks run only when no
	 * preferences object is available.
	 */
	private RepeatMode getRepeatMode() {
    	RepeatMode repeatMode = loadRepeatMode();
    	if (repeatMode == null) {
    		if (playlist != null) {
    			repeatMode = playlist.repeatMode;
    		} else if (audioService != null) {
    			repeatMode = audioService.getRepeatMode();
    		} else {
    			repeatMode = RepeatMode.OFF;
    		}
    	}		
    	return repeatMode;
	}
	/**
	 * Same order as getRepeatMode with SEQUENTIAL as the last default; in practice the stored
	 * value or SEQUENTIAL decides.
	 */
	private ShuffleMode getShuffleMode() {
    	ShuffleMode shuffleMode = loadShuffleMode();
    	if (shuffleMode == null) {
    		if (playlist != null) {
    			shuffleMode = playlist.shuffleMode;
    		} else if (audioService != null) {
    			shuffleMode = audioService.getShuffleMode();
    		} else {
    			shuffleMode = ShuffleMode.SEQUENTIAL;
    		}
    	}		
    	return shuffleMode;
	}
	/**
	 * Starting colors for the controls until applyThemeColors replaces them.
	 */
	private int activeColor = 0xDFFFFFFF;
	private int inactiveColor = 0xDFFFFFFF;
	/**
	 * A missing key yields OFF; a stored name that is not a RepeatMode constant makes valueOf
	 * throw.
	 */
	private RepeatMode loadRepeatMode() {
		RepeatMode ret = null;
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			String repeatModeName = prefs.getString("REPEAT_MODE", RepeatMode.OFF.name());
			ret = RepeatMode.valueOf(repeatModeName);
		}
		return ret;
	}
	/**
	 * A missing key yields SEQUENTIAL; an unknown stored name makes valueOf throw.
	 */
	private ShuffleMode loadShuffleMode() {
		ShuffleMode ret = null;
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			String shuffleModeName = prefs.getString("PLAYLIST_MODE", ShuffleMode.SEQUENTIAL.name());
			ret = ShuffleMode.valueOf(shuffleModeName);
		}
		return ret;
	}
	/**
	 * Scrolls to the index saved by saveListPosition, defaulting to the top.
	 */
	private void restoreListPosition() {
    	// restore position in list
		SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
		if (prefs != null) {
			int listIndex = prefs.getInt("listIndex", 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(listIndex);
			}
		}
	}
	/**
	 * Saves the first fully visible row, or 0 when none is fully visible (NO_POSITION), together
	 * with the player state and current index, which may be -1.
	 */
	private void saveListPosition() {
		if (layoutManager != null) {
			int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (listIndex == RecyclerView.NO_POSITION) {
				listIndex = 0;
			}
			SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null) {
					editor.putInt("listIndex", listIndex);
					if (playlist != null) {
						editor.putString("playerState", playlist.playerState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}
	/**
	 * Negative positions, such as a row clicked while the list changes, are ignored.
	 */
	@Override
	public void onItemClick(int track) {
		if (track < 0) return;
        playTrack(track);
        getEventName();
        getActivityTitleForAnalytics();
	}
	/**
	 * Context-menu group ids; each menu item's id carries the track index, which
	 * onContextItemSelected reads back.
	 */
	private static final int MENU_GROUP_RINGTONE = 1;
	private static final int MENU_GROUP_NOTIFICATION_SOUND = 2;
	private static final int MENU_GROUP_ALARM_SOUND = 3;
	private static final int MENU_GROUP_SHARE = 4;
	/**
	 * Builds the long-press menu only for a valid index. The track info entry appears only when
	 * the item exists, the ringtone entry requires telephony, and each sound and share entry also
	 * depends on its enabled flag.
	 */
	@Override
	public void onCreateContextMenu(ContextMenu menu, int index) {
		Playlist playlist = this.playlist;
		if (playlist != null && playlist.isValidIndex(index)) {
			AudioItem item = playlist.getItem(index);
			if (item != null) {
				menu.setHeaderTitle(item.title);
				menu.add(MENU_GROUP_TRACK_INFO, index, 0, R.string.audio_context_menu_track_info);
			} else {
		    	menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			if (ringtoneEnabled && hasTelephony()) {
				menu.add(MENU_GROUP_RINGTONE, index, 0, R.string.audio_context_menu_ringtone);
			}
			if (notificationSoundEnabled) {
				menu.add(MENU_GROUP_NOTIFICATION_SOUND, index, 0, R.string.audio_context_menu_notification_sound);
			}
			if (alarmSoundEnabled) {
				menu.add(MENU_GROUP_ALARM_SOUND, index, 0, R.string.audio_context_menu_alarm_sound);
			}
	        if (shareEnabled) {
	        	menu.add(MENU_GROUP_SHARE, index, 0, R.string.audio_context_menu_share);
	        }
		}
	}
	private static final int MENU_GROUP_TRACK_INFO = 6;
	/**
	 * Item id is the track index, -1 goes to super. The sound entries start the permission chain
	 * with write settings first, then storage, then setAsSound. Track info stores the item and
	 * opens the progress dialog, whose preparation runs the lookup. Groups 11 to 19 manage the
	 * download cache and playback: download and play, download, cancel, delete, play, pause, stop
	 * and rewind.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		boolean ret = true;
		int index = item.getItemId();
		if (index != -1) {
			switch (item.getGroupId()) {
			case MENU_GROUP_RINGTONE:
		        if (ringtoneEnabled) {
			        if (canWriteSettings()) {
			        	requestStoragePermission(PERMISSION_CODE_RINGTONE, index);
			        } else {
				        requestWriteSettingsPermission(PERMISSION_CODE_RINGTONE, index);
			        }
		        }
				break;
			case MENU_GROUP_NOTIFICATION_SOUND:
		        if (notificationSoundEnabled) {
			        if (canWriteSettings()) {
			        	requestStoragePermission(PERMISSION_CODE_NOTIFICATION, index);        	
			        } else {
				        requestWriteSettingsPermission(PERMISSION_CODE_NOTIFICATION, index);
			        }
		        }
				break;
			case MENU_GROUP_ALARM_SOUND:
		        if (alarmSoundEnabled) {
			        if (canWriteSettings()) {
			        	requestStoragePermission(PERMISSION_CODE_ALARM, index);        	
			        } else {
				        requestWriteSettingsPermission(PERMISSION_CODE_ALARM, index);
			        }
		        }
				break;
			case MENU_GROUP_SHARE:
		        if (shareEnabled) {
		        	Intent shareIntent = null;
		        	if (playlist != null) {
			    		AudioItem selectedItem = playlist.getItem(index);
			    		if (selectedItem != null) {
			    			String share = formatTrackText(selectedItem);
			    			if (share.length() == 0) {
			    				share = getString(R.string.listening_to, AppHelper.getAppName(this, appIcon));
			    			}
			    	    	shareIntent = new Intent(android.content.Intent.ACTION_SEND);
			    	    	shareIntent.setType("text/plain");
			    	    	shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, share);
			    		} else {
			    			Toast.makeText(Audio515554.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
			    		}
		        	} else {
		        		Toast.makeText(Audio515554.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
		        	}
	            	if (shareIntent != null) {
	            		startActivity(shareIntent);        		
	            	}
		        }
				break;
			case MENU_GROUP_TRACK_INFO:
				if (playlist != null) {
					AudioItem ai = playlist.getItem(index);
					if (ai != null) {
						trackInfoItem = ai;
						showDialog(DIALOG_TRACK_INFO_PROGRESS);
					}
				}
				break;
			// Builds a PLAY intent for the service plus a PendingIntent that reloads this
			// playlist, and wraps both in a PendingIntent the cache service fires when the
			// download ends. Each PendingIntent gets a fresh request code from IdGenerator because
			// intents that differ only in extras would otherwise share one PendingIntent and keep
			// the first extras. Without a bound cache service the request goes out as a DOWNLOAD
			// action.
			case 11: // download to the cache, then play
	            if (playlist != null) {
	            	AudioItem ai = playlist.getItem(index);
	            	if (ai != null && ai.isCacheable() && !ai.type.isLive()) {
	            		int requestId = IdGenerator.next();
	            		Playlist playlist = this.playlist;
	            		String title = ai.title;
	            		Intent playIntent = new Intent("com.mivorio.dev546104.app954432.audio.action.PLAY",
	            				null, this, AudioService.class);
	            		playIntent.putExtra("com.mivorio.dev546104.app954432.extra.TRACK_INDEX", index);
	            		playIntent.putExtra("com.mivorio.dev546104.app954432.extra.PLAYER_TYPE", 0);
	            		if (playlist != null) {
	            			playIntent.putExtra("com.mivorio.dev546104.app954432.extra.PLAYLIST_ID", playlist.className);
	            		}
	            		playIntent.putExtra("com.mivorio.dev546104.app954432.extra.PLAYLIST_MANAGER_PREFIX", Audio515554_PlaylistManager.getActionPrefix());
	            		if (title != null && !title.isEmpty()) {
	            			playIntent.putExtra("com.mivorio.dev546104.app954432.extra.TITLE", title);
	            		}
	            		Intent loadIntent = Audio515554_PlaylistManager.createLoadIntent(this, FILENAME);
	            		playIntent.putExtra("com.mivorio.dev546104.app954432.extra.PLAYLIST_LOAD_INTENT",
	            				PendingIntent.getService(this, IdGenerator.next(), 
	            						loadIntent, 0));
						PendingIntent autoPlayIntent = PendingIntent.getService(this, requestId, 
								playIntent, 0);
						if (autoPlayIntent != null) {
							if (cacheService != null) {								
								cacheService.requestDownload(ai.uri, false, true, autoPlayIntent);
							} else {
								Intent downloadIntent = new Intent("com.mivorio.dev546104.app954432.AudioCache.action.DOWNLOAD", null, 
										getApplicationContext(), AudioCacheService.class);
								downloadIntent.putExtra("com.mivorio.dev546104.app954432.extra.FROM_URI", ai.uri);
								downloadIntent.putExtra("com.mivorio.dev546104.app954432.extra.AUTOPLAY", true);
								downloadIntent.putExtra("com.mivorio.dev546104.app954432.extra.AUTOPLAY_INTENT", autoPlayIntent);
								startService(downloadIntent);				
							}
							getEventName();
							getActivityTitleForAnalytics();
						} else {
		                	Toast.makeText(this, R.string.error_unable_to_start_audio_service, 
		                			Toast.LENGTH_LONG).show();					
						}
	            	}
	            }
	            break;
			// Starts a download only for cacheable, non-live items, directly when the cache
			// service is bound and through a DOWNLOAD intent otherwise.
			case 12: // download to the cache
	            if (playlist != null) {
	            	AudioItem ai = playlist.getItem(index);
	            	if (ai != null && ai.isCacheable() && !ai.type.isLive()) {
	            		if (cacheService == null) {
		            		Intent downloadIntent = new Intent("com.mivorio.dev546104.app954432.AudioCache.action.DOWNLOAD", null, 
		            				getApplicationContext(), AudioCacheService.class);
		            		downloadIntent.putExtra("com.mivorio.dev546104.app954432.extra.FROM_URI", ai.uri);
		            		downloadIntent.putExtra("com.mivorio.dev546104.app954432.extra.AUTOPLAY", false);
							startService(downloadIntent);				
	            		} else {
	            			cacheService.download(ai.uri);
	            		}
	            	}
	            }
	            break;
			// Cancelling needs the bound cache service; without it the entry does nothing.
			case 13: // cancel a download
	            if (playlist != null) {
	            	if (cacheService != null) {
		            	AudioItem ai = playlist.getItem(index);
		            	if (ai != null) {
		            		cacheService.cancelDownload(ai.uri);
		            	}
	            	}
	            }
	            break;
			// Deletes the cached copy through the bound service, or through a DELETE intent when
			// unbound.
			case 19: // delete from the cache
	            if (playlist != null) {
	            	AudioItem ai = playlist.getItem(index);
	            	if (ai != null) {
	            		if (cacheService == null) {
		            		Intent downloadIntent = new Intent("com.mivorio.dev546104.app954432.AudioCache.action.DELETE", null, 
		            				getApplicationContext(), AudioCacheService.class);
		            		downloadIntent.putExtra("com.mivorio.dev546104.app954432.extra.FROM_URI", ai.uri);
							startService(downloadIntent);
	            		} else {
	            			cacheService.deleteItem(ai.uri);
	            		}
	            	}
	            }
	            break;
	        case 14:
	        case 15: // play
        		playTrack(index);
        		getEventName();
        		getActivityTitleForAnalytics();
	        	break;
	        // Pause and stop act only when the service plays this playlist and the index is valid;
	        // the service's auto-play is turned off first.
	        case 16: // pause
				if (audioService != null) {
					if (playlist != null) {
						if (playlist.isSamePlaylist(audioService.getPlaylist())
								&& playlist.isValidIndex(index)) {							
							audioService.startIndex = 0;
							audioService.setAutoPlay(false);
							Intent pauseIntent = new Intent(audioService.getPauseAction(), null, 
									this, audioService.getClass());
							startService(pauseIntent);
						}
					}
				}
	            break;
	        case 17: // stop
				if (audioService != null) {
					if (playlist != null) {
						if (playlist.isSamePlaylist(audioService.getPlaylist())
								&& playlist.isValidIndex(index)) {							
							audioService.startIndex = 0;
							audioService.setAutoPlay(false);
							Intent stopIntent = new Intent(audioService.getStopAction(), null, 
									this, audioService.getClass());
							startService(stopIntent);
						}
					}
				}
	            break;
	        // Rewinding the playing track seeks the player to 0 and also resets the cached
	        // position; for another playlist only the stored position is reset. The list is
	        // redrawn when either happened.
	        case 18: // rewind to the beginning
				if (audioService != null) {
					if (playlist != null) {
						boolean changed = false;
						if (playlist.isSamePlaylist(audioService.getPlaylist())
								&& playlist.isValidIndex(index)) {							
							audioService.startIndex = 0;
							audioService.setAutoPlay(false);
							audioService.seekTo(0);
							if (cacheService != null) {
								cacheService.setItemPosition(playlist.getUri(index), 0);
							}
							changed = true;
						} else if (cacheService != null) {
							cacheService.setItemPosition(playlist.getUri(index), 0);
							changed = true;
						}
						if (changed) {
							RecyclerView.Adapter adapter = recyclerView.getAdapter();
							if (adapter != null) {
								adapter.notifyDataSetChanged();
							}
						}
					}
				}
	            break;
			default:
				ret = super.onContextItemSelected(item);
			}
		} else {
			ret = super.onContextItemSelected(item);
		}
		return ret;
	}
	/**
	 * Moves the playlist's current index first, so the list highlight follows even without a
	 * service. Playback starts only when the adapter has an item at that index and the service is
	 * bound. The play intent doubles as the bind intent when no binding exists yet; otherwise the
	 * controls refresh immediately. titleView is dropped so the next title update looks it up
	 * again.
	 */
	private void playTrack(int index) {
		Playlist playlist = this.playlist;
		if (playlist != null) {
			playlist.setCurrentIndex(index);
		}
		PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
		AudioItem item = (adapter != null) ? (AudioItem)adapter.getItem(index) : null;
		if (item != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.startIndex = 0;
			audioService.setAutoPlay(false);
			Intent playIntent = new Intent(audioService.getPlayAction(), null, 
					this, audioService.getClass());
			playIntent.putExtra("com.mivorio.dev546104.app954432.extra.TRACK_INDEX", index);
			startService(playIntent);
			titleView = null;
			if (!serviceBound) {
				bindRequested = true;
				bindService(playIntent, serviceConnection, Context.BIND_AUTO_CREATE);
			} else {
				updatePlaybackControls();
			}
		}
	}
	/**
	 * Phase of the blink; each blinker tick shows or hides the current-time label and flips the
	 * phase.
	 */
	private boolean titleBlinkOn = false;
	private Blinker titleBlinkTimer = new Blinker(new Runnable() {
		public void run() {
			if (currentTimeView != null) {
				currentTimeView.setVisibility(titleBlinkOn ? View.VISIBLE : View.INVISIBLE);
				titleBlinkOn = !titleBlinkOn;
			}
		}
	});
	private boolean playlistExpandable;
    private AudioService audioService;
    /**
     * Starts the blink used to show a paused track.
     */
    private void startTitleBlink() {
    	if (titleBlinkTimer != null) {
    		titleBlinkTimer.start();
    	}
    }
    /**
     * Stopping also forces the time label visible, so it never stays hidden after a blink ends on
     * the invisible phase.
     */
    private void stopTitleBlink() {
    	if (titleBlinkTimer != null && currentTimeView != null) {
    		titleBlinkTimer.stop();
    		currentTimeView.setVisibility(View.VISIBLE);
    	}
    }
    /**
     * Expands the refresh item's action view as a spinner when the menu exists. Otherwise it sets
     * startProgressWhenReady so onCreateOptionsMenu shows the spinner later, as happens when an
     * expand starts in onCreate before the menu is built.
     */
    private void showRefreshAction() {
    	boolean needFlag = true;
    	if (refreshMenuItem != null) {
    		needFlag = false;
    		MenuItemCompat.expandActionView(refreshMenuItem);
    	}
    	startProgressWhenReady = needFlag;
    }
    /**
     * Collapses the spinner and cancels any deferred request to show it.
     */
    private void hideRefreshAction() {
    	if (refreshMenuItem != null) {
    		MenuItemCompat.collapseActionView(refreshMenuItem);
    	}
    	startProgressWhenReady = false;
    }
    private Playlist playlist;
	/**
	 * Gate used throughout: controls and broadcasts react to the service only while it holds the
	 * same playlist as this screen.
	 */
	private boolean isPlayingCurrentPlaylist() {
		return (audioService != null) && (playlist != null)
				&& playlist.isSamePlaylist(audioService.getPlaylist());
	}
	/**
	 * Redraws the controls from the service. While it plays this playlist, the seek bar runs from
	 * 0 to the track duration and shows the current position, the time labels are set, and the
	 * title is refreshed when it is missing or shows "no track". A 1000 ms progress update is
	 * scheduled while playing. Otherwise everything resets to zero, the title becomes "no track",
	 * the blink stops and the list is redrawn.
	 */
	private void updatePlaybackControls() {
		seekBar = (SeekBar)findViewById(R.id.seekbar);
    	if (seekBar != null) {
    		if (audioService != null && isPlayingCurrentPlaylist()) {
    			seekBar.setEnabled(true);
    			if (audioService.hasTrack()) {
    				int duration = audioService.getDuration();
    				seekBar.setMax(duration);
    				String title = statusText;
    				if (titleView == null || ((title == null) || title.equals(getString(R.string.no_track)))) {
    					setTrackTitle(audioService.getNowPlayingText());
    				}
    				String pos = "0:00";
    				int position = audioService.getPosition();
    				// A position of -1 means unknown and is shown as 0:00.
    				if (position != -1) {
    					seekBar.setProgress(position);
    					pos = TimeFormatter.format(position);
    				} else {
    					seekBar.setProgress(0);
    				}
    				setCurrentTimeText(pos);
    				duration = audioService.getDuration();
    				setTotalTimeText((duration != -1) ? TimeFormatter.format(duration) : "0:00");
    				if (audioService.isPlaying()) {
    					seekBar.postDelayed(progressUpdater, 1000);
    				}
    			} else {   				
    				seekBar.setProgress(0);
    			}
    			// Only user drags seek, and only on this playlist; programmatic updates pass
    			// fromUser false and are ignored.
    			seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					@Override
					public void onStopTrackingTouch(SeekBar seekBar) {
					}
					@Override
					public void onStartTrackingTouch(SeekBar seekBar) {
					}
					@Override
					public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
	    				if (fromUser && (audioService != null)) {
	    					if (isPlayingCurrentPlaylist()) {
	    						audioService.seekTo(progress);
	    					}
	    					setCurrentTimeText(TimeFormatter.format(progress));
	    				}
					}
    				
    			});
    			updatePlayPauseButtons(audioService.isPlaying());
    		} else {
    			seekBar.setEnabled(false);
    			seekBar.setProgress(0);
    			updatePlayPauseButtons(false);
    			setCurrentTimeText("0:00");
    			setTotalTimeText("0:00");
    			setTrackTitle(getString(R.string.no_track));
    			stopTitleBlink();
    			RecyclerView.Adapter adapter = recyclerView.getAdapter();
    			if (adapter != null) {
    				adapter.notifyDataSetChanged();
    			}
    		}
    	}
    }
	/**
	 * Records the text in statusText as well, so the comparisons with "no track" and the saved
	 * state match what is shown.
	 */
	private void setTrackTitle(String title) {
    	this.statusText = title;
    	if (titleView == null) {
    		titleView = (TextView)findViewById(R.id.track_title);
    	}
    	if (titleView != null) {
    		titleView.setText(title);
    	}
	}
	private void setTotalTimeText(String time) {
    	if (totalTimeView == null) {
    		totalTimeView = (TextView)findViewById(R.id.time_total);
    	}
    	if (totalTimeView != null) {
    		totalTimeView.setText(time);
    	}
	}
	private void setCurrentTimeText(String time) {
    	if (currentTimeView == null) {
    		currentTimeView = (TextView)findViewById(R.id.time_current);
    	}
    	if (currentTimeView != null) {
    		currentTimeView.setText(time);
    	}
	}
    /**
     * Advances the seek bar and time label once per second. Each run reschedules itself only while
     * the service is playing, so the loop ends on pause or stop. A -1 position is shown as 0:00.
     */
    private Runnable progressUpdater = new Runnable() {
    	public void run() {
    		if (audioService != null) {
    			if (seekBar != null) {
		    		int position = audioService.getPosition();
		    		if (position != -1) {
		    			seekBar.setProgress(position);
	    				setCurrentTimeText(TimeFormatter.format(position));
		    		} else {
		    			seekBar.setProgress(position);
	    				setCurrentTimeText("0:00");
		    		}
		    		if (audioService.isPlaying()) {
		    			seekBar.postDelayed(this, 1000);
		    		}
    			}
    		}
    	}
    };
	private int autoPlayTrackIndex = -1;
	private AudioServiceReceiver audioServiceReceiver;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private SeekBar seekBar;
	/**
	 * Mirrors service broadcasts, dropping all of them unless the service plays this playlist.
	 * STATE_CHANGED redraws per state: Playing refreshes the controls, Stopped resets time and
	 * title, Preparing shows the new title at 0:00, and Paused starts the blink. Every state
	 * change then redraws the list. Position, now-playing text and error broadcasts update the
	 * seek bar and title.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (!isPlayingCurrentPlaylist()) return;
			if ("com.mivorio.dev546104.app954432.broadcast.STATE_CHANGED".equals(action)) {
				Intent playerIntent = intent;
				String stateName = playerIntent.getStringExtra("com.mivorio.dev546104.app954432.extra.STATE");
				playerIntent.getIntExtra("com.mivorio.dev546104.app954432.extra.PLAYER_TYPE", 0);
				// The STATE extra must hold the exact name of a PlaybackState constant.
				PlaybackState state = PlaybackState.valueOf(stateName);
				switch (state) {
				case Playing:
					updatePlaybackControls();
					updatePlayPauseButtons(true);
					stopTitleBlink();
					break;
				case Stopped:
					if (seekBar == null) {
						seekBar = (SeekBar)findViewById(R.id.seekbar);
					}
					if (seekBar != null) {
						seekBar.setProgress(0);
					}
					setCurrentTimeText("0:00");	
					updatePlayPauseButtons(false);
					stopTitleBlink();
					// A stopped track blanks the title, unless it already reads "no track".
					if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
						setTrackTitle("");
					}
					break;
				case Preparing:
					if (audioService != null) {
						setTrackTitle(audioService.getNowPlayingText());
					}
					updatePlayPauseButtons(true);
					stopTitleBlink();
					if (seekBar != null) {
						seekBar.setProgress(0);
					}
					setCurrentTimeText("0:00");
					break;
				case Paused:
					updatePlayPauseButtons(false);
					startTitleBlink();
					break;
				}
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
    			if (adapter != null) {
    				adapter.notifyDataSetChanged();
    			}
		    } else if ("com.mivorio.dev546104.app954432.broadcast.POSITION_CHANGED".equals(action)) {
		    	if (seekBar != null) {
			    	int position = intent.getIntExtra("com.mivorio.dev546104.app954432.extra.SEEK_POSITION", 0);
			    	seekBar.setProgress(position);
			    	setCurrentTimeText(TimeFormatter.format(position));
		    	}
			} else if ("com.mivorio.dev546104.app954432.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String text = intent.getStringExtra("com.mivorio.dev546104.app954432.extra.NOW_PLAYING_TEXT");
				// Empty text becomes "no track"; while stopped, a new text is blanked if a title
				// other than "no track" is already shown, matching the Stopped handling above.
				if (text == null || text.length() == 0) {
					text = getString(R.string.no_track);
				} else if ((audioService != null) 
						&& (audioService.getState() == PlaybackState.Stopped)
						&& (statusText != null && !statusText.equals(getString(R.string.no_track)))) {
					text = "";
				}
				setTrackTitle(text);
			} else if ("com.mivorio.dev546104.app954432.broadcast.TRACK_CHANGED".equals(action)) {
			} else if ("com.mivorio.dev546104.app954432.broadcast.ERROR".equals(action)) {
				// The error message replaces the track title; a missing message leaves the title
				// as it is.
				String errorMessage = intent.getStringExtra("com.mivorio.dev546104.app954432.extra.ERROR_MESSAGE");
				if (errorMessage != null) {
					setTrackTitle(errorMessage);
				}
			}
		}
	}
	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}
	/**
	 * Views cached on first lookup; onStop clears titleView, and playTrack clears it too, so later
	 * calls find the current view.
	 */
	private TextView titleView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	/**
	 * Display rotation recorded in onCreate.
	 */
	private int displayRotation;	
}
