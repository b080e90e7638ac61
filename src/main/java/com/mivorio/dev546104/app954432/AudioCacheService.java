/*
 * Tracks audio downloads in per-file cache maps, relays download, save, load and update results as
 * local broadcasts, and keeps a foreground notification up while downloads run. Requests arrive
 * through onStartCommand actions or the binder interface. requestDownload marks an item queued,
 * starts FileDownloader, adds the URL to pendingUrls and raises activeDownloads. Four inner
 * receivers, registered in onCreate, take replies from FileDownloader, AudioCacheSaver,
 * AudioCacheLoader and AudioCacheUpdater, update item state and lower the counter; at zero they
 * save a changed cache and leave the foreground. A static map keyed by file name holds the maps
 * handed between saves and loads, and timestamps decide whether the active map is dirty.
 */
package com.mivorio.dev546104.app954432;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

// Uses notifications
public class AudioCacheService extends Service implements CacheServiceBinding
{
	/**
	 * Also names the SharedPreferences file that holds the not-found markers read by isNotFound
	 * and written by markNotFound.
	 */
	private static final String TAG = "AudioCacheService";

	/**
	 * Set in onCreate; every broadcast and receiver registration goes through it, so the status
	 * listener below only works once onCreate has run.
	 */
	LocalBroadcastManager localBroadcastManager;
	private FileDownloaderReceiver downloaderReceiver;
	private AudioCacheSaverReceiver saverReceiver;
	private AudioCacheLoaderReceiver loaderReceiver;
	private AudioCacheUpdaterReceiver updaterReceiver;
	/**
	 * URLs whose completion counts against activeDownloads. Kept null rather than empty: each
	 * removal resets it to null once empty, and addPending recreates it on demand.
	 */
	private Set<String> pendingUrls;
	/**
	 * Name of the cache file whose map is currentCache; empty until selectFile runs. It is sent
	 * with each download so replies can be matched to the file that was current when they were
	 * requested.
	 */
	private String currentFileName = "";
	/**
	 * A file to load once the running save ends; each saver reply (saved, cancelled or error)
	 * starts its load if it is non-empty.
	 */
	private String nextFileName = "";
	/**
	 * File whose save is in flight; saveCache refuses a second save of the same name, and the
	 * saver receiver only acts on replies carrying this name.
	 */
	private String savingFileName;
	/**
	 * File whose plain load is in flight; loadFile refuses a repeat, and loader replies are
	 * matched against it.
	 */
	private String loadingFileName;
	/**
	 * Raised once per foreground start in requestDownload and lowered once per tracked download
	 * that finishes, is cancelled or fails; clamped so it never stays below zero.
	 */
	private int activeDownloads;
	/**
	 * Stamped by every item status change and by each completed load; compared with lastSaveTime
	 * in isDirty.
	 */
	private long lastChangeTime;
	private long lastSaveTime;
	/**
	 * Taken when a save starts and copied into lastSaveTime only on success, so changes made while
	 * the save runs still count as unsaved. Example: save starts at 1000, a status changes at
	 * 1500, SAVED arrives at 2000; lastSaveTime becomes 1000, which is below 1500, so the map
	 * stays dirty.
	 */
	private long saveStartTime;

	/**
	 * Handed to every AudioCacheMap this service creates or adopts; it must be declared above
	 * currentCache because field initializers run in order and a later declaration would pass
	 * null. A true flag sends a DELETED broadcast; false sends an error carrying the
	 * unable_to_delete_file message for the path.
	 */
	private AudioCacheMap.DeleteListener mapListener = new AudioCacheMap.DeleteListener()
	{
		@Override
		public final void onDeleted(String pError, String pPath, boolean pFile)
		{
			if (pFile)
			{
				broadcastDeleted(pError, pPath);
			}
			else
			{
				broadcastErrorMessage(pError, getString(R.string.unable_to_delete_file, pPath));
			}
		}
	};

	/**
	 * Starts with the default size and mapListener but without a status listener; onCreate
	 * attaches one, and replaces the map if it is null or AudioCacheMap.EMPTY.
	 */
	private AudioCacheMap currentCache = new AudioCacheMap(getDefaultCacheSize(), mapListener);
	/**
	 * Runs for each item state change: marks the cache dirty by stamping lastChangeTime,
	 * broadcasts STATUS_CHANGE with the state name and URL, then forwards to statusListener when
	 * one is set.
	 */
	private CacheServiceBinding.CacheStatusListener cacheStatusListener = new CacheServiceBinding.CacheStatusListener()
	{
		@Override
		public final void onStatusChanged(String pFrom, CacheItem.CacheState pState)
		{
			lastChangeTime = System.currentTimeMillis();
			Intent intent = new Intent();
			intent.setAction("com.mivorio.dev546104.app954432.AudioCache.broadcast.STATUS_CHANGE");
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			intent.putExtra("com.mivorio.dev546104.app954432.extra.STATUS", pState.name());
			intent.putExtra("com.mivorio.dev546104.app954432.extra.FILE", pFrom);
			localBroadcastManager.sendBroadcast(intent);
			if (statusListener != null)
			{
				statusListener.onStatusChanged(pFrom, pState);
			}
		}
	};

	final void broadcastLoaded(String pFileName)
	{
		Intent intent = new Intent();
		intent.setAction("com.mivorio.dev546104.app954432.AudioCache.broadcast.LOADED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.mivorio.dev546104.app954432.extra.FILENAME", pFileName);
		localBroadcastManager.sendBroadcast(intent);
	}

	final void broadcastCancelled(String pFileName)
	{
		Intent intent = new Intent();
		intent.setAction("com.mivorio.dev546104.app954432.AudioCache.broadcast.CANCELLED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.mivorio.dev546104.app954432.extra.FILENAME", pFileName);
		localBroadcastManager.sendBroadcast(intent);
	}

	/**
	 * Publishes the outgoing map under the current name and starts saving it; selectFile calls
	 * this before switching so the old map stays reachable by name and is persisted.
	 */
	private void flushCurrent()
	{
		putCache(currentFileName, currentCache);
		saveFile(currentFileName);
	}

	/**
	 * Counts every call, even while already in the foreground; startForeground with the same id
	 * just replaces the shown notification. Each call must be balanced by one decrement in a
	 * receiver, or the service never leaves the foreground.
	 */
	private void startForegroundNotification(Notification pNotification)
	{
		activeDownloads++;
		startForeground(R.id.audio_download_notification, pNotification);
	}

	private NotificationCompat.Builder notificationBuilder;
	/**
	 * Built once and reused, so content text and progress set for one notification persist into
	 * the next unless overwritten; requestDownload clears the text for that reason. The channel id
	 * matches the one created in onCreate.
	 */
	private NotificationCompat.Builder getNotificationBuilder()
	{
		if (notificationBuilder == null)
		{
			notificationBuilder = new NotificationCompat.Builder(getApplicationContext(),
					"audio_cache")
					.setContentTitle(getString(R.string.status_downloading))
					.setCategory(Notification.CATEGORY_SERVICE)
					.setSmallIcon(android.R.drawable.stat_sys_download)
					.setTicker("")
					.setOnlyAlertOnce(true)
					.setOngoing(true)
					.setShowWhen(false);
		}
		return notificationBuilder;
	}

	/**
	 * Set in onCreate; used for progress updates under the same id as the foreground notification.
	 */
	private NotificationManager notificationManager;

	/**
	 * Handles the five FileDownloader broadcasts. A reply concerns this service when its cache
	 * file name equals currentFileName, or when the current map reports the URL as downloaded.
	 */
	public class FileDownloaderReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context pContext, Intent pIntent)
		{
			String action = pIntent.getAction();
			String cacheFileName = pIntent.getStringExtra("com.mivorio.dev546104.app954432.extra.AUDIO_CACHE_FILENAME");
			// A missing file name counts as not current. Example: a download requested while "a"
			// was current replies with "a"; if the user has since selected "b", the reply only
			// matches through the isDownloaded check.
			boolean isFileNameCurrent = (cacheFileName != null && cacheFileName.equals(currentFileName));
			// This branch has no return, but none of the later action tests can match the same
			// action.
			if ("com.mivorio.dev546104.app954432.FileDownloader.broadcast.DOWNLOADING".equals(action))
			{
				String from = pIntent.getStringExtra("com.mivorio.dev546104.app954432.extra.FROM_URI");

				if (from != null && from.length() > 0)
				{
					if (isFileNameCurrent || currentCache.isDownloaded(from))
					{
						String file = pIntent.getStringExtra("com.mivorio.dev546104.app954432.extra.TO_PATH");
						currentCache.setStatus(from, CacheItem.CacheState.DOWNLOADING);
						// Also records downloads that did not start through requestDownload, so
						// their completion counts as tracked; adding a URL already pending changes
						// nothing.
						addPending(from);
						broadcastDownloading(from, file);
					}
				}
			}

			if ("com.mivorio.dev546104.app954432.FileDownloader.broadcast.DOWNLOADED".equals(action))
			{
				String from = pIntent.getStringExtra("com.mivorio.dev546104.app954432.extra.FROM_URI");
				if (from != null && from.length() > 0)
				{
					if (isFileNameCurrent || currentCache.isDownloaded(from))
					{
						String file = pIntent.getStringExtra("com.mivorio.dev546104.app954432.extra.TO_PATH");
						// Pinning and the DOWNLOADED state are set before the broadcasts, and the
						// status change fires STATUS_CHANGE through the map's listener.
						currentCache.setPinned(from, true);
						currentCache.setStatus(from, CacheItem.CacheState.DOWNLOADED);
						boolean autoPlay = pIntent.getBooleanExtra("com.mivorio.dev546104.app954432.extra.AUTOPLAY", false);
						if (autoPlay)
						{
							PendingIntent autoplayIntent = pIntent.getParcelableExtra("com.mivorio.dev546104.app954432.extra.AUTOPLAY_INTENT");
							if (autoplayIntent != null)
							{
								// A cancelled PendingIntent is ignored; the download still
								// completes normally.
								try
								{
									autoplayIntent.send();
								}
								catch (PendingIntent.CanceledException e)
								{
									// Nothing to do - give up
								}
							}
						}

						// Must be read before the URL is removed below, since isPending would then
						// return false.
						boolean wasTracked = isFileNameCurrent || isPending(from);
						if (pendingUrls != null)
						{
							pendingUrls.remove(from);
							if (pendingUrls.isEmpty()) pendingUrls = null;
						}
						broadcastDownloaded(from, file);
						// Only tracked downloads lower the counter. At zero the counter is reset,
						// a changed map is saved and stopForeground(true) removes the notification
						// along with the foreground state.
						if (wasTracked)
						{
							activeDownloads--;
							if (activeDownloads <= 0)
							{
								activeDownloads = 0;
								saveIfChanged();
								stopForeground(true);
							}
						}
					}
					// A reply for another cache file is handed to AudioCacheUpdater so that file's
					// saved cache can record the result. This also runs when the branch above
					// already applied the result to the current map, and needs non-empty file
					// name, URL and path.
					if (!isFileNameCurrent)
					{
						String filePath = pIntent.getStringExtra("com.mivorio.dev546104.app954432.extra.TO_PATH");
						if (cacheFileName != null && !cacheFileName.isEmpty() &&
								from != null && !from.isEmpty() &&
								filePath != null && !filePath.isEmpty())
						{
							Intent updaterIntent = new Intent("com.mivorio.dev546104.app954432.AudioCacheUpdater.action.SET_DOWNLOADED", null,
									getApplicationContext(), AudioCacheUpdater.class);
							// Original extras are copied first, so the three explicit extras below
							// override any same-named ones.
							if (pIntent != null) updaterIntent.putExtras(pIntent.getExtras());
							updaterIntent.putExtra("com.mivorio.dev546104.app954432.extra.AUDIO_CACHE_FILENAME", cacheFileName);
							updaterIntent.putExtra("com.mivorio.dev546104.app954432.extra.KEY", from);
							updaterIntent.putExtra("com.mivorio.dev546104.app954432.extra.PATH", filePath);
							ContextCompat.startForegroundService(AudioCacheService.this, updaterIntent);
						}
					}
				}
				return;
			}

			if ("com.mivorio.dev546104.app954432.FileDownloader.broadcast.PROGRESS".equals(action))
			{
				String from = pIntent.getStringExtra("com.mivorio.dev546104.app954432.extra.FROM_URI");
				if (from != null && from.length() > 0)
				{
					if (isFileNameCurrent || currentCache.isDownloaded(from))
					{
						long progress = pIntent.getLongExtra("com.mivorio.dev546104.app954432.extra.PROGRESS_BYTES", 0);
						long total = pIntent.getLongExtra("com.mivorio.dev546104.app954432.extra.TOTAL_BYTES", 0);
						String filePath = pIntent.getStringExtra("com.mivorio.dev546104.app954432.extra.TO_PATH");

						// Shows only the last path segment. Example: "/x/y/track.mp3" gives
						// "track.mp3"; a path with no separator is used whole; a null path leaves
						// the text empty.
						String fileName = "";
						if (filePath != null)
						{
							int pos = filePath.lastIndexOf('/');
							if (pos < 0)
							{
								pos = filePath.lastIndexOf('\\');
							}
							if (pos >= 0)
							{
								fileName = filePath.substring(pos + 1);
							}
							else
							{
								fileName = filePath;
							}
						}

						// Byte counts are cast to int, so totals beyond Integer.MAX_VALUE wrap.
						// The shared builder keeps the title and flags set in
						// getNotificationBuilder.
						Notification notification = getNotificationBuilder()
								.setContentText(fileName)
								.setProgress((int) total, (int) progress, false)
								.build();
						// Uses the foreground notification's id, so it updates that notification
						// in place.
						notificationManager.notify(R.id.audio_download_notification, notification);
					}
				}
				return;
			}

			if ("com.mivorio.dev546104.app954432.FileDownloader.broadcast.CANCELLED".equals(action))
			{
				String from = pIntent.getStringExtra("com.mivorio.dev546104.app954432.extra.FROM_URI");
				if (from != null && from.length() > 0)
				{
					if (isFileNameCurrent || currentCache.isDownloaded(from))
					{
						// Releases the counter only for tracked downloads; untracked cancellations
						// just record the state.
						currentCache.setStatus(from, CacheItem.CacheState.CANCELLED);
						if (isFileNameCurrent || isPending(from))
						{
							if (pendingUrls != null)
							{
								pendingUrls.remove(from);
								if (pendingUrls.isEmpty()) pendingUrls = null;
							}
							activeDownloads--;
							if (activeDownloads <= 0)
							{
								activeDownloads = 0;
								saveIfChanged();
								stopForeground(true);
							}
						}
					}
				}
				return;
			}

			if ("com.mivorio.dev546104.app954432.FileDownloader.broadcast.ERROR".equals(action))
			{
				String from = pIntent.getStringExtra("com.mivorio.dev546104.app954432.extra.FROM_URI");
				if (from != null && from.length() > 0)
				{
					if (isFileNameCurrent || currentCache.isDownloaded(from))
					{
						// Sends the downloader's message when present, otherwise the generic error
						// with an empty FILE extra.
						currentCache.setStatus(from, CacheItem.CacheState.ERROR);
						String error = pIntent.getStringExtra("com.mivorio.dev546104.app954432.extra.ERROR_MESSAGE");
						if (error != null && error.length() > 0)
						{
							broadcastError(from, error);
						}
						else
						{
							broadcastError();
						}

						if (isFileNameCurrent || isPending(from))
						{
							if (pendingUrls != null)
							{
								pendingUrls.remove(from);
								if (pendingUrls.isEmpty()) pendingUrls = null;
							}
							activeDownloads--;
							if (activeDownloads <= 0)
							{
								activeDownloads = 0;
								saveIfChanged();
								stopForeground(true);
							}
						}
					}
				}
			}
		}
	}

	/**
	 * Handles two kinds of load. Plain loads from loadFile only count while the file is still
	 * current; merge-and-delete loads from queueLoad fold another file's stored cache into the
	 * current one, then delete that file and mark it not found.
	 */
	public class AudioCacheLoaderReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context pContext, Intent pIntent)
		{
			String action = pIntent.getAction();
			if ("com.mivorio.dev546104.app954432.AudioCacheLoader.broadcast.LOADED".equals(action))
			{
				String fileName = pIntent.getStringExtra("com.mivorio.dev546104.app954432.extra.FILENAME");
				if (fileName != null && fileName.length() > 0)
				{
					boolean mergeAndDelete = pIntent.getBooleanExtra("com.mivorio.dev546104.app954432.extra.MERGE_AND_DELETE", false);
					if (mergeAndDelete)
					{
						if (!fileName.equals(currentFileName))
						{
							// The loaded map is looked up by name in the static map; if none is
							// there, the reply is dropped with no broadcast and nothing deleted.
							AudioCacheMap loaded = getCache(fileName);
							if (loaded != null)
							{
								if (loaded != null)
								{
									// The adopted map takes over both listeners, has mergeFrom
									// called with the current map, replaces currentCache and is
									// re-published under currentFileName, not under the loaded
									// file's name.
									loaded.deleteListener = mapListener;
									loaded.statusListener = cacheStatusListener;
									if (loaded != currentCache && currentCache != null)
									{
										loaded.mergeFrom(currentCache);
									}
									currentCache = loaded;
									putCache(currentFileName, currentCache);
								}
								// getFileStreamPath resolves the name in the app's private files
								// directory; the delete outcome is ignored.
								File file = getFileStreamPath(fileName);
								String path = file.getAbsolutePath();
								if (file.exists())
								{
									FileDeleteTask task = new FileDeleteTask(
											new FileDeleteTask.FileDeleteListener()
											{
												@Override
												public void onFinished(boolean pSuccess)
												{
												}
											});
									task.execute(path);
								}
								// Persisted so queueLoad never requests this file again, and its
								// static entry is dropped since the data now lives under the
								// current name.
								markNotFound(AudioCacheService.this, fileName);
								if (fileName != null && fileName.length() > 0 && cacheMaps != null)
								{
									cacheMaps.remove(fileName);
								}
								lastChangeTime = System.currentTimeMillis();
								broadcastLoaded(fileName);
							}
						}
					}
					else
					{
						if (fileName.equals(currentFileName))
						{
							// Only honoured while the file is still current. switchToFile with
							// merging adopts the map now stored under the name; if it differs from
							// currentCache, such as the placeholder switchToFile registered before
							// starting the load, mergeFrom is called with currentCache first.
							switchToFile(fileName, true);
							if (fileName.equals(nextFileName)) nextFileName = "";
							lastChangeTime = System.currentTimeMillis();
							broadcastLoaded(fileName);
							loadingFileName = "";
						}
					}
				}
				return;
			}

			if ("com.mivorio.dev546104.app954432.AudioCacheLoader.broadcast.CANCELLED".equals(action))
			{
				String fileName = pIntent.getStringExtra("com.mivorio.dev546104.app954432.extra.FILENAME");
				// Only the load this service is waiting for is reported; other cancellations are
				// ignored.
				if (fileName != null && fileName.equals(loadingFileName))
				{
					broadcastCancelled(fileName);
					loadingFileName = "";
				}
				return;
			}

			// If not found, we abandon the operation
			if ("com.mivorio.dev546104.app954432.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action))
			{
				String fileName = pIntent.getStringExtra("com.mivorio.dev546104.app954432.extra.FILENAME");
				boolean mergeAndDelete = pIntent.getBooleanExtra("com.mivorio.dev546104.app954432.extra.MERGE_AND_DELETE", false);
				// A merge-and-delete request only records the missing file so it is skipped later;
				// a plain load reports a generic error and clears the pending load.
				if (mergeAndDelete)
				{
					markNotFound(AudioCacheService.this, fileName);
				}
				else
				{
					if (fileName != null && fileName.equals(loadingFileName))
					{
						broadcastError();
						loadingFileName = "";
					}
				}
				return;
			}

			// If error, we abandon the operation
			if ("com.mivorio.dev546104.app954432.AudioCacheLoader.broadcast.ERROR".equals(action))
			{
				boolean mergeAndDelete = pIntent.getBooleanExtra("com.mivorio.dev546104.app954432.extra.MERGE_AND_DELETE", false);
				// Errors from merge-and-delete loads are ignored entirely; plain ones are handled
				// like a missing file.
				if (!mergeAndDelete)
				{
					String fileName = pIntent.getStringExtra("com.mivorio.dev546104.app954432.extra.FILENAME");
					if (fileName != null && fileName.equals(loadingFileName))
					{
						broadcastError();
						loadingFileName = "";
					}
				}
			}
		}
	}

	/**
	 * Handles saver replies for the file in savingFileName. Each outcome clears it and then starts
	 * any waiting nextFileName load; only SAVED advances lastSaveTime.
	 */
	public class AudioCacheSaverReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context pContext, Intent pIntent)
		{
			String action = pIntent.getAction();
			if ("com.mivorio.dev546104.app954432.AudioCacheSaver.broadcast.SAVED".equals(action))
			{
				String fileName = pIntent.getStringExtra("com.mivorio.dev546104.app954432.extra.FILENAME");
				if (fileName != null && fileName.equals(savingFileName))
				{
					// Uses the save's start time rather than now, so changes made during the save
					// keep the map dirty.
					lastSaveTime = saveStartTime;
					broadcastSaved(fileName);
					savingFileName = "";
					if (nextFileName != null && nextFileName.length() > 0)
					{
						loadFile(nextFileName);
						nextFileName = "";
					}
				}
				return;
			}

			if ("com.mivorio.dev546104.app954432.AudioCacheSaver.broadcast.CANCELLED".equals(action))
			{
				String fileName = pIntent.getStringExtra("com.mivorio.dev546104.app954432.extra.FILENAME");
				if (fileName != null && fileName.equals(savingFileName))
				{
					// A cancelled save leaves lastSaveTime unchanged, so the map stays dirty for
					// the next saveIfChanged.
					broadcastCancelled(fileName);
					savingFileName = "";
					if (nextFileName != null && nextFileName.length() > 0)
					{
						loadFile(nextFileName);
						nextFileName = "";
					}
				}
				return;
			}

			// If error, we go ahead without loading the switched-to file
			if ("com.mivorio.dev546104.app954432.AudioCacheSaver.broadcast.ERROR".equals(action))
			{
				String fileName = pIntent.getStringExtra("com.mivorio.dev546104.app954432.extra.FILENAME");
				if (fileName != null && fileName.equals(savingFileName))
				{
					broadcastError();
					savingFileName = "";
					if (nextFileName != null && nextFileName.length() > 0)
					{
						loadFile(nextFileName);
						nextFileName = "";
					}
				}
			}
		}
	}

	/**
	 * Handles replies from AudioCacheUpdater, started for downloads that finished under another
	 * cache file. Replies are matched by URL key, not by file name.
	 */
	public class AudioCacheUpdaterReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context pContext, Intent pIntent)
		{
			String action = pIntent.getAction();
			if ("com.mivorio.dev546104.app954432.AudioCacheUpdater.broadcast.SAVED".equals(action))
			{
				String from = pIntent.getStringExtra("com.mivorio.dev546104.app954432.extra.KEY");
				if (from != null && from.length() > 0)
				{
					String file = pIntent.getStringExtra("com.mivorio.dev546104.app954432.extra.PATH");
					boolean autoPlay = pIntent.getBooleanExtra("com.mivorio.dev546104.app954432.extra.AUTOPLAY", false);
					if (autoPlay)
					{
						PendingIntent autoplayIntent = pIntent.getParcelableExtra("com.mivorio.dev546104.app954432.extra.AUTOPLAY_INTENT");
						if (autoplayIntent != null)
						{
							try
							{
								autoplayIntent.send();
							}
							catch (PendingIntent.CanceledException e)
							{
								// Nothing to do - give up
							}
						}
					}

					// Read before removal, like the downloader branch; the DOWNLOADED broadcast
					// goes out whether or not the URL was tracked.
					boolean wasTracked = isPending(from);
					if (wasTracked)
					{
						if (pendingUrls != null)
						{
							pendingUrls.remove(from);
							if (pendingUrls.isEmpty()) pendingUrls = null;
						}
						broadcastDownloaded(from, file);
						activeDownloads--;
						if (activeDownloads <= 0)
						{
							activeDownloads = 0;
							saveIfChanged();
							stopForeground(true);
						}
					}
					else
					{
						broadcastDownloaded(from, file);
					}
				}
				return;
			}

			if ("com.mivorio.dev546104.app954432.AudioCacheUpdater.broadcast.CANCELLED".equals(action))
			{
				String from = pIntent.getStringExtra("com.mivorio.dev546104.app954432.extra.KEY");

				if (from != null && from.length() > 0)
				{
					// Cancellations and errors send no broadcast; they only release the counter
					// for tracked URLs.
					if (isPending(from))
					{
						if (pendingUrls != null)
						{
							pendingUrls.remove(from);
							if (pendingUrls.isEmpty()) pendingUrls = null;
						}
						activeDownloads--;
						if (activeDownloads <= 0)
						{
							activeDownloads = 0;
							saveIfChanged();
							stopForeground(true);
						}
					}
				}
				return;
			}

			if ("com.mivorio.dev546104.app954432.AudioCacheUpdater.broadcast.ERROR".equals(action))
			{
				String from = pIntent.getStringExtra("com.mivorio.dev546104.app954432.extra.KEY");
				if (from != null && from.length() > 0)
				{
					if (isPending(from))
					{
						if (pendingUrls != null)
						{
							pendingUrls.remove(from);
							if (pendingUrls.isEmpty()) pendingUrls = null;
						}
						activeDownloads--;
						if (activeDownloads <= 0)
						{
							activeDownloads = 0;
							saveIfChanged();
							stopForeground(true);
						}
					}
				}
			}
		}
	}

	/**
	 * Each bind returns a new ServiceBinder wrapping this instance, through which clients reach
	 * the CacheServiceBinding methods.
	 */
	@Override
	public IBinder onBind(Intent intent)
	{
		return new ServiceBinder<AudioCacheService>(AudioCacheService.this);
	}

	@Override
	public boolean onUnbind(Intent pIntent)
	{
		// Ensure onRebind gets called
		return true;
	}

	/**
	 * Managers are obtained first because the status listener and notification code rely on them.
	 * On Android O and later the "audio_cache" channel must exist before startForeground posts to
	 * it. Each receiver is created and registered only if its field is null, so a repeated call
	 * does not register twice.
	 */
	@Override
	public void onCreate()
	{
		super.onCreate();

		localBroadcastManager = LocalBroadcastManager.getInstance(this);
		notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
		{
			// Channel importance Low shouldn't have sound or visual interruptions
			NotificationChannel channel = new NotificationChannel("audio_cache",
					getString(R.string.audio_manager_notification_channel),
					NotificationManager.IMPORTANCE_LOW);
			// Configure the notification channel.
			channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
			channel.setShowBadge(false);
			channel.enableLights(false);
			channel.enableVibration(false);
			notificationManager.createNotificationChannel(channel);
		}

		// Attaching the status listener here is what makes item changes stamp lastChangeTime and
		// broadcast STATUS_CHANGE.
		if (currentCache == null || currentCache == AudioCacheMap.EMPTY)
		{
			currentCache = new AudioCacheMap(getDefaultCacheSize(), mapListener);
		}
		currentCache.statusListener = cacheStatusListener;
		if (downloaderReceiver == null)
		{
			// Create a local broadcast receiver to listen to FileDownloader
			IntentFilter filter = new IntentFilter("com.mivorio.dev546104.app954432.FileDownloader.broadcast.DOWNLOADED");
			filter.addAction("com.mivorio.dev546104.app954432.FileDownloader.broadcast.DOWNLOADING");
			filter.addAction("com.mivorio.dev546104.app954432.FileDownloader.broadcast.PROGRESS");
			filter.addAction("com.mivorio.dev546104.app954432.FileDownloader.broadcast.CANCELLED");
			filter.addAction("com.mivorio.dev546104.app954432.FileDownloader.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			downloaderReceiver = new FileDownloaderReceiver();
			if (downloaderReceiver != null)
			{
				localBroadcastManager.registerReceiver(downloaderReceiver, filter);
			}
		}

		if (saverReceiver == null)
		{
			// Create a local broadcast receiver for cache saver operations
			IntentFilter filter = new IntentFilter("com.mivorio.dev546104.app954432.AudioCacheSaver.broadcast.SAVED");
			filter.addAction("com.mivorio.dev546104.app954432.AudioCacheSaver.broadcast.CANCELLED");
			filter.addAction("com.mivorio.dev546104.app954432.AudioCacheSaver.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			saverReceiver = new AudioCacheSaverReceiver();
			if (saverReceiver != null)
			{
				localBroadcastManager.registerReceiver(saverReceiver, filter);
				// The in-flight markers are reset only when their receiver is newly registered.
				savingFileName = "";
			}
		}

		if (loaderReceiver == null)
		{
			// Create a local broadcast receiver for cache loader operations
			IntentFilter filter = new IntentFilter("com.mivorio.dev546104.app954432.AudioCacheLoader.broadcast.LOADED");
			filter.addAction("com.mivorio.dev546104.app954432.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
			filter.addAction("com.mivorio.dev546104.app954432.AudioCacheLoader.broadcast.CANCELLED");
			filter.addAction("com.mivorio.dev546104.app954432.AudioCacheLoader.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			loaderReceiver = new AudioCacheLoaderReceiver();
			if (loaderReceiver != null)
			{
				localBroadcastManager.registerReceiver(loaderReceiver, filter);
				loadingFileName = "";
			}
		}

		if (updaterReceiver == null)
		{
			// Create a local broadcast receiver for cache updater operations
			IntentFilter filter = new IntentFilter("com.mivorio.dev546104.app954432.AudioCacheUpdater.broadcast.SAVED");
			filter.addAction("com.mivorio.dev546104.app954432.AudioCacheUpdater.broadcast.CANCELLED");
			filter.addAction("com.mivorio.dev546104.app954432.AudioCacheUpdater.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			updaterReceiver = new AudioCacheUpdaterReceiver();
			if (updaterReceiver != null)
			{
				localBroadcastManager.registerReceiver(updaterReceiver, filter);
			}
		}
	}

	/**
	 * Dispatches on the intent action. SAVE_CACHE and LOAD_CACHE fall back to currentFileName when
	 * no name is given; if both are empty, saveCache or loadFile returns without work. SAVE_CACHE
	 * with ONLY_IF_CHANGED saves only when isDirty holds. START_NOT_STICKY keeps the system from
	 * recreating the service after killing it unless more start requests are pending.
	 */
	@Override
	public int onStartCommand(Intent pIntent, int flags, int startId)
	{
		String action = pIntent.getAction();
		if (action.equals("com.mivorio.dev546104.app954432.AudioCache.action.START"))
		{
			// Nothing to do
		}
		else if ("com.mivorio.dev546104.app954432.AudioCache.action.DOWNLOAD".equals(action))
		{
			requestDownload(
					pIntent.getStringExtra("com.mivorio.dev546104.app954432.extra.FROM_URI"),
					pIntent.getBooleanExtra("com.mivorio.dev546104.app954432.extra.OVERWRITE", false),
					pIntent.getBooleanExtra("com.mivorio.dev546104.app954432.extra.AUTOPLAY", false),
					pIntent.getParcelableExtra("com.mivorio.dev546104.app954432.extra.AUTOPLAY_INTENT"));
		}
		else if ("com.mivorio.dev546104.app954432.AudioCache.action.SAVE_CACHE".equals(action))
		{
			String str = pIntent.getStringExtra("com.mivorio.dev546104.app954432.extra.FILENAME");
			if ((str == null || str.length() == 0) &&
					currentFileName != null && currentFileName.length() > 0)
			{
				str = currentFileName;
			}
			boolean onlyIfChanged = pIntent.getBooleanExtra("com.mivorio.dev546104.app954432.extra.ONLY_IF_CHANGED", false);
			if (!onlyIfChanged || isDirty())
			{
				saveFile(str);
			}
		}
		else if ("com.mivorio.dev546104.app954432.AudioCache.action.LOAD_CACHE".equals(action))
		{
			String str = pIntent.getStringExtra("com.mivorio.dev546104.app954432.extra.FILENAME");
			if ((str == null || str.length() == 0) &&
					currentFileName != null && currentFileName.length() > 0)
			{
				str = currentFileName;
			}
			loadFile(str);
		}
		else if ("com.mivorio.dev546104.app954432.AudioCache.action.DELETE".equals(action))
		{
			String fromUri = pIntent.getStringExtra("com.mivorio.dev546104.app954432.extra.FROM_URI");
			deleteItem(fromUri);
		}
		else if ("com.mivorio.dev546104.app954432.AudioCache.action.SET_ITEM".equals(action))
		{
			// Nothing to do
		}
		return START_NOT_STICKY;
	}

	@Override
	public void onTaskRemoved(Intent rootIntent)
	{
		super.onTaskRemoved(rootIntent);
	}

	/**
	 * Returns an empty string once onDestroy has cleared currentCache.
	 */
	public final String getCacheDirectory()
	{
		return currentCache != null ? currentCache.getDirectory() : "";
	}

	/**
	 * Three outcomes: an already pending URL returns true with no new work; a cached file that
	 * exists on disk, without overwrite, is marked READY and reported ALREADY_IN_CACHE; otherwise,
	 * if caching is available, a download is queued. False comes back for an empty URL, a null map
	 * or unavailable caching. A cached record whose file is gone falls through to a new download.
	 */
	@Override
	public final boolean requestDownload(String pUrl, boolean pOverwrite, boolean pAutoPlay,
								   PendingIntent pAutoPlayIntent)
	{
		boolean result = false;
		if (isPending(pUrl))
		{
			// Already in queue
			result = true;
		}
		else
		{
			if (currentCache != null && pUrl != null && pUrl.length() > 0)
			{
				if (!pOverwrite && currentCache.hasCachedFile(pUrl))
				{
					String path = currentCache.getFilePath(pUrl);
					File file = new File(path);
					if (file.exists())
					{
						currentCache.setStatus(pUrl, CacheItem.CacheState.READY);
						broadcastAlreadyInCache(pUrl, path);
						result = true;
					}
				}

				if (!result && CacheSettings.isCacheAvailable())
				{
					// One foreground start is counted into activeDownloads for each queued download.
					startForegroundNotification(getNotificationBuilder()
							.setContentText("")
							.build());
					currentCache.setStatus(pUrl, CacheItem.CacheState.QUEUED);

					// Ensure directory exists
					File dir = new File(currentCache.getDirectory());
					// The mkdirs result is ignored; an existing directory is fine.
					dir.mkdirs();

					// Generate the target path
					String path = currentCache.generateFilePath(pUrl);
					// The generated path is stored in the map and read back for the TO_PATH extra,
					// so the map and the downloader agree on it.
					currentCache.setFilePath(pUrl, path);

					Intent intent = new Intent(AudioCacheService.this, FileDownloader.class);
					intent.putExtra("com.mivorio.dev546104.app954432.extra.FROM_URI", pUrl);
					intent.putExtra("com.mivorio.dev546104.app954432.extra.TO_PATH", currentCache.getFilePath(pUrl));
					intent.putExtra("com.mivorio.dev546104.app954432.extra.ACCEPT_HEADER", "audio/*");
					intent.putExtra("com.mivorio.dev546104.app954432.extra.AUTOPLAY", pAutoPlay);
					// Lets the receiver tell whether a reply still belongs to the current file
					// after a later selectFile.
					intent.putExtra("com.mivorio.dev546104.app954432.extra.AUDIO_CACHE_FILENAME", currentFileName);
					intent.putExtra("com.mivorio.dev546104.app954432.extra.TIMESTAMP", System.currentTimeMillis());
					if (pAutoPlayIntent != null)
					{
						intent.putExtra("com.mivorio.dev546104.app954432.extra.AUTOPLAY_INTENT", pAutoPlayIntent);
					}
					intent.putExtra("com.mivorio.dev546104.app954432.extra.OVERWRITE", false);
					ArrayList<String> prohibitedMimeTypes = new ArrayList<String>();
					prohibitedMimeTypes.add("text/html");
					intent.putStringArrayListExtra("com.mivorio.dev546104.app954432.extra.UNACCEPTABLE_MIME_TYPES", prohibitedMimeTypes);
					startService(intent);

					addPending(pUrl);
					result = true;
				}
			}
		}
		return result;
	}

	/**
	 * Only queued or downloading items are cancelled. The counter is released later, when the
	 * downloader's CANCELLED broadcast arrives.
	 */
	public final void cancelDownload(String pUrl)
	{
		if (currentCache != null && pUrl != null && pUrl.length() > 0)
		{
			CacheItem.CacheState state = currentCache.getStatus(pUrl);
			if (state == CacheItem.CacheState.QUEUED || state == CacheItem.CacheState.DOWNLOADING)
			{
				Intent intent = new Intent("com.mivorio.dev546104.app954432.FileDownloader.action.CANCEL", null,
						getApplicationContext(), FileDownloader.class);
				intent.putExtra("com.mivorio.dev546104.app954432.extra.FROM_URI", pUrl);
				intent.putExtra("com.mivorio.dev546104.app954432.extra.TIMESTAMP", System.currentTimeMillis());
				intent.putExtra("com.mivorio.dev546104.app954432.extra.AUDIO_CACHE_FILENAME", currentFileName);
				startService(intent);
			}
		}
	}

	/**
	 * Returns true whenever the map has a cached file for the URL, even if the path is empty or
	 * the later delete fails. An existing file is deleted in the background and the outcome is
	 * reported then; a missing file is unpinned and set READY at once with no broadcast.
	 */
	public final boolean deleteItem(final String pUrl)
	{
		boolean result = false;
		if (currentCache != null && pUrl != null && pUrl.length() > 0 &&
				CacheSettings.isCacheAvailable())
		{
			if (currentCache.hasCachedFile(pUrl))
			{
				final String fromUri = pUrl;
				final String path = currentCache.getFilePath(pUrl);
				if (path != null && path.length() > 0)
				{
					File file = new File(path);
					if (file.exists())
					{
						FileDeleteTask task = new FileDeleteTask(
								new FileDeleteTask.FileDeleteListener()
								{
									@Override
									public void onFinished(boolean success)
									{
										if (success)
										{
											// Mark the file clear of the cache
											currentCache.setPinned(fromUri, false);
											currentCache.setStatus(fromUri, CacheItem.CacheState.READY);
											broadcastDeleted(fromUri, path);
										}
										else
										{
											// Broadcast error
											broadcastErrorMessage(fromUri,
													getString(R.string.unable_to_delete_file, path));
										}
									}
								});
						task.execute(path);
					}
					else
					{
						// Mark the file clear of the cache
						currentCache.setPinned(fromUri, false);
						currentCache.setStatus(fromUri, CacheItem.CacheState.READY);
					}
				}
				result = true;
			}
		}
		return result;
	}

	final void broadcastDeleted(String pUrl, String pPath)
	{
		Intent intent = new Intent();
		intent.setAction("com.mivorio.dev546104.app954432.AudioCache.broadcast.DELETED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.mivorio.dev546104.app954432.extra.FROM_URI", pUrl);
		intent.putExtra("com.mivorio.dev546104.app954432.extra.TO_PATH", pPath);
		localBroadcastManager.sendBroadcast(intent);
	}

	private void broadcastDownloading(String pUrl, String pFile)
	{
		Intent intent = new Intent();
		intent.setAction("com.mivorio.dev546104.app954432.AudioCache.broadcast.DOWNLOADING");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.mivorio.dev546104.app954432.extra.FROM_URI", pUrl);
		intent.putExtra("com.mivorio.dev546104.app954432.extra.TO_PATH", pFile);
		localBroadcastManager.sendBroadcast(intent);
	}

	final void broadcastDownloaded(String pUrl, String pFile)
	{
		Intent intent = new Intent();
		intent.setAction("com.mivorio.dev546104.app954432.AudioCache.broadcast.DOWNLOADED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.mivorio.dev546104.app954432.extra.FROM_URI", pUrl);
		intent.putExtra("com.mivorio.dev546104.app954432.extra.TO_PATH", pFile);
		localBroadcastManager.sendBroadcast(intent);
	}

	private void broadcastSaved(String pFileName)
	{
		Intent intent = new Intent();
		intent.setAction("com.mivorio.dev546104.app954432.AudioCache.broadcast.SAVED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.mivorio.dev546104.app954432.extra.FILENAME", pFileName);
		localBroadcastManager.sendBroadcast(intent);
	}

	private void broadcastAlreadyInCache(String pUrl, String pPath)
	{
		Intent intent = new Intent();
		intent.setAction("com.mivorio.dev546104.app954432.AudioCache.broadcast.ALREADY_IN_CACHE");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.mivorio.dev546104.app954432.extra.FROM_URI", pUrl);
		intent.putExtra("com.mivorio.dev546104.app954432.extra.TO_PATH", pPath);
		localBroadcastManager.sendBroadcast(intent);
	}

	/**
	 * The generic error carries an empty FILE and no message, so listeners cannot tell which item
	 * failed.
	 */
	final void broadcastError()
	{
		Intent intent = new Intent();
		intent.setAction("com.mivorio.dev546104.app954432.AudioCache.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.mivorio.dev546104.app954432.extra.FILE", "");
		localBroadcastManager.sendBroadcast(intent);
	}

	private void broadcastError(String pFileName, String pMessage)
	{
		Intent intent = new Intent();
		intent.setAction("com.mivorio.dev546104.app954432.AudioCache.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.mivorio.dev546104.app954432.extra.ERROR_MESSAGE", pMessage);
		intent.putExtra("com.mivorio.dev546104.app954432.extra.FILE", pFileName);
		localBroadcastManager.sendBroadcast(intent);
	}

	final void broadcastErrorMessage(String pFileName, String pMessage)
	{
		Intent intent = new Intent();
		intent.setAction("com.mivorio.dev546104.app954432.AudioCache.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.mivorio.dev546104.app954432.extra.ERROR_MESSAGE", pMessage);
		intent.putExtra("com.mivorio.dev546104.app954432.extra.FILE", pFileName);
		localBroadcastManager.sendBroadcast(intent);
	}

	/**
	 * Static, so it is shared by every instance and outlives onDestroy. It is created lazily as a
	 * ConcurrentHashMap, which rejects null keys and values; putCache therefore skips empty names
	 * and removes on a null map.
	 */
	private static Map<String, AudioCacheMap> cacheMaps;

	public static void putCache(String pFileName, AudioCacheMap pCache)
	{
		if (pFileName == null || pFileName.length() <= 0) return;
		if (cacheMaps == null) cacheMaps = new ConcurrentHashMap<>();
		if (cacheMaps == null) return;
		if (pCache != null)
		{
			cacheMaps.put(pFileName, pCache);
		}
		else
		{
			cacheMaps.remove(pFileName);
		}
	}

	/**
	 * Returns null for an empty name or when no map has been published yet.
	 */
	public static AudioCacheMap getCache(String pFileName)
	{
		AudioCacheMap cache = pFileName != null && pFileName.length() > 0 && cacheMaps != null ?
				cacheMaps.get(pFileName) : null;
		return cache;
	}

	/**
	 * Reads a flag under "notfound_" plus the file name. Example: "a.cache" uses key
	 * "notfound_a.cache". Nothing in this class clears the flag.
	 */
	private static boolean isNotFound(Context pContext, String pFileName)
	{
		boolean result = false;
		if (pFileName != null && pFileName.length() > 0)
		{
			SharedPreferences prefs = pContext.getSharedPreferences(TAG, Context.MODE_PRIVATE);
			if (prefs != null)
			{
				String key = "notfound_" + pFileName;
				result = prefs.getBoolean(key, false);
			}
		}
		return result;
	}

	/**
	 * apply writes to disk asynchronously, but isNotFound sees the new value at once through the
	 * same preferences object.
	 */
	private static void markNotFound(Context pContext, String pFileName)
	{
		if (pFileName != null && pFileName.length() > 0)
		{
			SharedPreferences prefs = pContext.getSharedPreferences(TAG, Context.MODE_PRIVATE);
			if (prefs != null)
			{
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null)
				{
					String key = "notfound_" + pFileName;
					editor.putBoolean(key, true);
					editor.apply();
				}
			}
		}
	}

	/**
	 * The intent carries only the file name, so the map is published under that name before the
	 * saver starts. A save of another name while one runs overwrites savingFileName, so the
	 * earlier save's reply is ignored.
	 */
	private void saveCache(String pFileName, AudioCacheMap pCache)
	{
		if (pFileName == null || pFileName.length() <= 0) return;
		if (pCache == null) return;
		if (pFileName.equals(savingFileName)) return;

		Intent intent = new Intent(AudioCacheService.this, AudioCacheSaver.class);
		putCache(pFileName, pCache);
		intent.putExtra("com.mivorio.dev546104.app954432.extra.FILENAME", pFileName);
		savingFileName = pFileName;
		saveStartTime = System.currentTimeMillis();
		ContextCompat.startForegroundService(AudioCacheService.this, intent);
	}

	/**
	 * Starts a plain load and records it in loadingFileName; a pending nextFileName equal to it is
	 * cleared since that load is now under way.
	 */
	final void loadFile(String pFileName)
	{
		if (pFileName == null || pFileName.length() <= 0) return;
		if (pFileName.equals(loadingFileName)) return;

		Intent intent = new Intent(AudioCacheService.this, AudioCacheLoader.class);
		intent.putExtra("com.mivorio.dev546104.app954432.extra.FILENAME", pFileName);
		loadingFileName = pFileName;
		startService(intent);

		if (pFileName.equals(nextFileName)) nextFileName = "";
	}

	private void saveFile(String pFileName)
	{
		saveCache(pFileName, currentCache);
	}

	/**
	 * Reuses a map already published under the name, giving it this service's listeners; with
	 * pLoad it calls mergeFrom with the outgoing map first. With no published map it installs an
	 * empty placeholder, publishes it and starts a load, whose LOADED reply is honoured only while
	 * currentFileName still equals this name.
	 */
	private void switchToFile(String pFileName, boolean pLoad)
	{
		AudioCacheMap cache = getCache(pFileName);
		if (cache != null)
		{
			cache.deleteListener = mapListener;
			cache.statusListener = cacheStatusListener;
			if (pLoad && currentCache != null && cache != currentCache)
			{
				cache.mergeFrom(currentCache);
			}
			currentCache = cache;
		}
		else
		{
			currentCache = new AudioCacheMap(getDefaultCacheSize(), mapListener);
			currentCache.statusListener = cacheStatusListener;
			putCache(pFileName, currentCache);
			loadFile(pFileName);
		}
		currentFileName = pFileName;
	}

	/**
	 * Starts a merge-and-delete load for a file that is neither current nor recorded as missing.
	 * It does not touch loadingFileName, so it can run beside a plain load.
	 */
	public final void queueLoad(String pFileName)
	{
		// Skip files already known to be missing
		if (pFileName.length() > 0 &&
				!isNotFound(this, pFileName) &&
				!pFileName.equals(currentFileName))
		{
			Intent loadIntent = new Intent(AudioCacheService.this, AudioCacheLoader.class);
			loadIntent.putExtra("com.mivorio.dev546104.app954432.extra.FILENAME", pFileName);
			loadIntent.putExtra("com.mivorio.dev546104.app954432.extra.MERGE_AND_DELETE", true);
			startService(loadIntent);
		}
	}

	/**
	 * Selecting the current file does nothing. On the first selection the switch merges, so
	 * entries gathered before any file was chosen are merged into a map already published under
	 * the name. Later selections flush the outgoing map and switch without merging. With no
	 * current map the switch also skips merging.
	 */
	public final void selectFile(String pFileName)
	{
		if (pFileName.length() > 0)
		{
			if (currentCache != null)
			{
				if (pFileName.equals(currentFileName))
				{
					return;
				}
				else
				{
					if (currentFileName == null || currentFileName.length() <= 0)
					{
						switchToFile(pFileName, true);
					}
					else
					{
						flushCurrent();
						switchToFile(pFileName, false);
					}
				}
			}
			else
			{
				switchToFile(pFileName, false);
			}
		}
	}

	/**
	 * Saves the current map under the current name only when changes are newer than the last
	 * successful save.
	 */
	private void saveIfChanged()
	{
		if (isDirty())
		{
			long now = System.currentTimeMillis();
			saveCache(currentFileName, currentCache);
		}
	}

	/**
	 * Example: lastChangeTime 1500 and lastSaveTime 1000 gives true; equal stamps give false.
	 */
	private boolean isDirty()
	{
		return lastChangeTime > lastSaveTime;
	}

	/**
	 * ArraySet ignores duplicates, so re-adding a pending URL has no effect.
	 */
	private void addPending(String pUrl)
	{
		if (pendingUrls == null) pendingUrls = new ArraySet<String>();
		pendingUrls.add(pUrl);
	}

	final boolean isPending(String pUrl)
	{
		return pendingUrls != null && pUrl != null && pendingUrls.contains(pUrl);
	}

	/**
	 * Receivers go first so no reply is handled during teardown. Clearing savingFileName first
	 * keeps saveCache from refusing the final save, but its reply reaches no receiver of this
	 * instance. Afterwards currentCache is null, so the binder methods below fall back to their
	 * defaults.
	 */
	@Override
	public void onDestroy()
	{
		if (downloaderReceiver != null)
		{
			localBroadcastManager.unregisterReceiver(downloaderReceiver);
			downloaderReceiver = null;
		}
		if (saverReceiver != null)
		{
			localBroadcastManager.unregisterReceiver(saverReceiver);
			saverReceiver = null;
			savingFileName = "";
		}
		if (loaderReceiver != null)
		{
			localBroadcastManager.unregisterReceiver(loaderReceiver);
			loaderReceiver = null;
			loadingFileName = "";
		}

		if (updaterReceiver != null)
		{
			localBroadcastManager.unregisterReceiver(updaterReceiver);
			updaterReceiver = null;
		}

		saveIfChanged();

		if (currentCache != null)
		{
			currentCache.statusListener = null;
			currentCache.deleteListener = null;
		}
		currentCache = null;
		super.onDestroy();
	}

	@Override
	public void onLowMemory()
	{
		super.onLowMemory();
	}

	/**
	 * Each item setter below does nothing once currentCache is null; changes reach the map, whose
	 * status listener marks the cache dirty on state changes.
	 */
	@Override
	public final void setItemSize(String pUrl, int pSize)
	{
		if (currentCache != null)
		{
			currentCache.setSize(pUrl, pSize);
		}
	}

	@Override
	public final void setItemSizeAndStatus(String pUrl, int pSize, CacheItem.CacheState pState)
	{
		if (currentCache != null)
		{
			currentCache.setSizeAndStatus(pUrl, pSize, pState);
		}
	}

	@Override
	public final void setItemStatus(String pUrl, CacheItem.CacheState pState)
	{
		if (currentCache != null)
		{
			currentCache.setStatus(pUrl, pState);
		}
	}

	/**
	 * Remembers where playback of the URL's track stands, in milliseconds.
	 */
	public final void setItemPosition(String pUrl, int pPosition)
	{
		if (currentCache != null)
		{
			currentCache.setPosition(pUrl, pPosition);
		}
	}

	@Override
	public final void setItemPinned(String pUrl, boolean pPin)
	{
		if (currentCache != null)
		{
			currentCache.setPinned(pUrl, pPin);
		}
	}

	/**
	 * Each getter below returns false, an empty string or CacheItem.empty() when there is no
	 * current map.
	 */
	@Override
	public final boolean isItemDownloaded(String pUrl)
	{
		boolean result = false;
		if (currentCache != null)
		{
			result = currentCache.isDownloaded(pUrl);
		}
		return result;
	}

	@Override
	public final boolean hasCachedFile(String pUrl)
	{
		boolean result = false;
		if (currentCache != null)
		{
			result = currentCache.hasCachedFile(pUrl);
		}
		return result;
	}

	@Override
	public final String getFilePath(String pUrl)
	{
		String result = "";
		if (currentCache != null)
		{
			result = currentCache.getFilePath(pUrl);
		}
		return result;
	}

	/**
	 * A plain request: no overwrite, no autoplay and no autoplay intent.
	 */
	@Override
	public final boolean download(String pUrl)
	{
		return requestDownload(pUrl, false, false, null);
	}

	@Override
	public final String getTempPath(String pUrl)
	{
		String result = "";
		if (currentCache != null)
		{
			result = currentCache.getTempPath(pUrl);
		}
		return result;
	}

	@Override
	public final CacheItem getItem(String pUrl)
	{
		CacheItem result;
		if (currentCache != null)
		{
			result = currentCache.getItem(pUrl);
		}
		else
		{
			result = CacheItem.empty();
		}
		return result;
	}

	/**
	 * Optional extra listener; cacheStatusListener forwards each state change to it when it is
	 * non-null.
	 */
	private CacheStatusListener statusListener;

	/**
	 * Every AudioCacheMap created in this class receives this value as its first constructor
	 * argument.
	 */
	static int getDefaultCacheSize()
	{
		return 1024;
	}
}
