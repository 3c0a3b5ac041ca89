/*
 * Runs playlist work on an IntentService worker thread: LOAD reads a playlist file, EXPAND builds
 * a fuller playlist from four string-array resources, and SAVE writes the shared current playlist
 * to a private file. Results go out as local broadcasts. Each step also records a status in a
 * private SharedPreferences file, so other components can poll it through readStatus and the
 * is-helpers. The static currentPlaylist links the actions, so EXPAND and SAVE act on whatever the
 * last successful LOAD or EXPAND left there. CANCEL is caught in onStartCommand on the main
 * thread, which is why the fields it touches are volatile.
 */
package com.dorvavex.danladikm;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio457527_PlaylistManager extends IntentService {
	
	// Actions
	private static final String ACTION_PREFIX = 
			"com.dorvavex.danladikm.Audio457527.PlaylistManager.";
	private static final String ACTION_LOAD =
			ACTION_PREFIX + "action.LOAD";
	private static final String ACTION_EXPAND =
			ACTION_PREFIX + "action.EXPAND";
	private static final String ACTION_SAVE =
			ACTION_PREFIX + "action.SAVE";
	private static final String ACTION_CANCEL =
			ACTION_PREFIX + "action.CANCEL";
	// Broadcasts
	private static final String BROADCAST_ERROR =
			ACTION_PREFIX + "broadcast.ERROR";
	private static final String BROADCAST_PLAYLIST_LOADED =
			ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED =
			ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_EXPANDED =
			ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
	private static final String BROADCAST_PLAYLIST_SAVED =
			ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
	// Extras
	private static final String EXTRA_STATUS =
			"com.dorvavex.danladikm.PlaylistManager.extra.STATUS";
	private static final String EXTRA_FILENAME =
			"com.dorvavex.danladikm.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_FILES_RES_ID =
			"com.dorvavex.danladikm.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID =
			"com.dorvavex.danladikm.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID =
			"com.dorvavex.danladikm.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID =
			"com.dorvavex.danladikm.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_PLAYLIST_ID =
			"com.dorvavex.danladikm.PlaylistManager.extra.PLAYLIST_ID";
	private static final String EXTRA_MAX_AGE_MILLISECS =
			"com.dorvavex.danladikm.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_SAVE_AFTER_EXPANDING =
			"com.dorvavex.danladikm.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	private static final String PREFERENCES_FILENAME = 
			"com.example.audioapp.Audio457527.PlaylistManager";
	private static final String STATUS_KEY = "STATUS";
	
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context, 
				Audio457527_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		// A maximum age of 0 switches off the staleness test in loadPlaylist, so any readable file
		// is accepted.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}
	
	/**
	 * A playlist that is shared amongst all Services and 
	 * Activities that might need access to it.
	 */
	private static Playlist currentPlaylist = null;
	/**
	 * Sends every result and error broadcast. It is set in onCreate, so it exists before any
	 * intent is handled.
	 */
	private android.support.v4.content.LocalBroadcastManager broadcaster;
	/**
	 * Holds the last status given to setStatus; broadcasts copy its name into EXTRA_STATUS.
	 */
	private volatile PlaylistManagerStatus status = PlaylistManagerStatus.UNKNOWN;
	/**
	 * Holds the read or write in progress, so that onStartCommand and onDestroy on the main thread
	 * can mark it CANCELLED while the worker thread is using it.
	 */
	private volatile Playlist.PlaylistFile playlistFile;
	private volatile Playlist.PlaylistExpander playlistExpander;
	/**
	 * Set by a CANCEL intent and never reset in this class, so it stays true for the rest of this
	 * service instance.
	 */
	private volatile boolean cancelled;
	
	public Audio457527_PlaylistManager() {
		super("Audio457527_PlaylistManager");
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcaster = android.support.v4.content.LocalBroadcastManager.getInstance(this);
	}

	/**
	 * Runs when the queue drains or after stopSelf. It marks a read or write that is still running
	 * as cancelled, and cancels an expander that has not finished.
	 */
	@Override
	public void onDestroy() {
		// If the status is SAVING, then don't set the PlaylistFile status to CANCELLED.
		if (status != PlaylistManagerStatus.SAVING && null != playlistFile
				&& (playlistFile.state == Playlist.PlaylistFile.State.READING
				|| playlistFile.state == Playlist.PlaylistFile.State.WRITING)) {
			playlistFile.state = Playlist.PlaylistFile.State.CANCELLED;
		}
		if (null != playlistExpander
				&& (playlistExpander.state == Playlist.PlaylistExpander.State.NOT_STARTED
				|| playlistExpander.state == Playlist.PlaylistExpander.State.RUNNING)) {
			playlistExpander.cancel();
		}
		super.onDestroy();
	}
	
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				
				setStatus(PlaylistManagerStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Without the extra, the limit is 86,400,000 ms, which is 24 hours;
				// createLoadIntent always sends 0 instead.
				final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 
						86400000L);
				Playlist loadedPlaylist = null;
				// A null or empty filename gives ERROR_LOADING and an error broadcast, and no read
				// is attempted.
				if (filename != null && !"".equals(filename)) {
					loadedPlaylist = loadPlaylist(filename, maxAgeMillisecs);
				} else {
					setStatus(PlaylistManagerStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}
				// Cancellation outranks a result: even a loaded playlist is dropped and reported
				// as CANCELLED_LOADING.
				if (cancelled || (playlistFile != null && playlistFile.isCancelled()) ||
						(playlistExpander != null && playlistExpander.isCancelled())) {
					setStatus(PlaylistManagerStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
				} else if (loadedPlaylist != null) {
					Intent broadcast = new Intent();
					broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
					broadcast.addCategory(Intent.CATEGORY_DEFAULT);
					// The loaded playlist becomes the shared current playlist before the broadcast
					// is sent.
					setCurrentPlaylist(loadedPlaylist);
					broadcast.putExtra(EXTRA_FILENAME, filename);
					broadcast.putExtra(EXTRA_PLAYLIST_ID, loadedPlaylist.id);
					broadcaster.sendBroadcast(broadcast);
				} else {
					Intent broadcast = new Intent();
					broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
					broadcast.addCategory(Intent.CATEGORY_DEFAULT);
					// The status here is whatever loadPlaylist left, such as STALE, NOT_FOUND or
					// ERROR_LOADING, so receivers can tell why nothing loaded.
					broadcast.putExtra(EXTRA_STATUS, status.name());
					broadcast.putExtra(EXTRA_FILENAME, filename);
					broadcaster.sendBroadcast(broadcast);
					return;
				}

			} else if (ACTION_EXPAND.equals(action)) {
				
				setStatus(PlaylistManagerStatus.EXPANDING);
				// Expanding needs a current playlist from an earlier LOAD or EXPAND; without one,
				// the action fails at once.
				final Playlist playlist = currentPlaylist;
				if (null == playlist) {
					setStatus(PlaylistManagerStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
				String playlist_id = playlist.id;
				// All four array resource ids must be supplied, because each is passed straight to
				// getStringArray.
				int files_res_id = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				int titles_res_id = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				int descriptions_res_id = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				int track_types_res_id = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				boolean save_after_expanding = false;
				// Saving after the expand is considered for any filename other than the empty
				// string; savePlaylist later turns a null name into ERROR_SAVING.
				if (!"".equals(filename)) {
					save_after_expanding = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
				} 
				Playlist expandedPlaylist = null;
				if (cancelled) {
					setStatus(PlaylistManagerStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlist.id);
				} else if (playlist != null) {
					Resources resources = getResources();
					if (null != resources) {
						playlistExpander = new Playlist.PlaylistExpander(this, playlist.id, playlist.title);
						if (null != playlistExpander) {
							String[] files = resources.getStringArray(files_res_id);
							String[] titles = resources.getStringArray(titles_res_id);
							String[] descriptions = resources.getStringArray(descriptions_res_id);
							String[] trackTypes = resources.getStringArray(track_types_res_id);
							// Position, metadata, flags and extras are copied from the current
							// playlist so the expanded playlist keeps them.
							playlistExpander.position = playlist.position;
							playlistExpander.metadata = playlist.metadata;
							playlistExpander.flags = playlist.flags;
							playlistExpander.extras = playlist.extras;
							expandedPlaylist = playlistExpander.expand(files, titles, descriptions, trackTypes).build();
						}
					}
				}
				// A cancel that arrived during the expand wins over any result that was built.
				if (null != playlistExpander && playlistExpander.isCancelled()) {
					setStatus(PlaylistManagerStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlist_id);
					return;
				}
				if (null != expandedPlaylist) {

					setStatus(PlaylistManagerStatus.EXPANDED);

                    // AudioService is told first; then the shared playlist is replaced and the
                    // broadcast is sent.
                    AudioService.onPlaylistExpanded(expandedPlaylist);

					Intent broadcast = new Intent();
					broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
					broadcast.addCategory(Intent.CATEGORY_DEFAULT);
					setCurrentPlaylist(expandedPlaylist);
					broadcast.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
					broadcaster.sendBroadcast(broadcast);

					// Saving goes through savePlaylist, so its SAVED or ERROR_SAVING status
					// replaces EXPANDED.
					if (save_after_expanding) {
						savePlaylist(expandedPlaylist, filename);
					}

					return;
				} else {
					setStatus(PlaylistManagerStatus.ERROR_EXPANDING);
					broadcastError(null, playlist_id);
					return;
				}
			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistManagerStatus.SAVING);
				// SAVE writes whatever playlist is current; a null playlist or a missing filename
				// ends in ERROR_SAVING.
				final Playlist playlist = currentPlaylist;
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(playlist, filename);
			} else if (ACTION_CANCEL.equals(action)) {
				// The real ACTION_CANCEL is handled in onStartCommand
			}
		}
		
	}

	/**
	 * IntentService queues intents for a single worker thread, so a CANCEL would otherwise wait
	 * behind the running job. Handling it here, on the main thread, lets it reach the active file
	 * or expander at once.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		String action = null;
		if (null != intent) {
			action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (playlistFile != null) {
					playlistFile.state = Playlist.PlaylistFile.State.CANCELLED;
				}
				if (playlistExpander != null) {
					playlistExpander.cancel();
				}
				stopSelf();
			} 
		}
		// The CANCEL intent is still queued and later reaches onHandleIntent, where it does
		// nothing.
		return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * Returns a playlist only when the read succeeds, is not cancelled and passes the age test.
	 * Every other outcome returns null and leaves the reason in status.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
		Playlist playlist = null;
		playlistFile = new Playlist.PlaylistFile();
		if (playlistFile != null) {
			long now;
			try {
				now = System.currentTimeMillis();
				playlistFile.read(this, filename);
				if (!playlistFile.isCancelled() && 
						playlistFile.state != Playlist.PlaylistFile.State.FAILED) {
					// Example: with a maximum age of 86,400,000, a file written 90,000,000 ms ago
					// is over the limit and becomes STALE. A timestamp in the future gives a
					// negative age and is stale too. With a maximum age of 0, neither test
					// applies.
					long modificationAgeMillis = now - playlistFile.timestampMillis;
					if (maxAgeMillisecs > 0 && 
							(modificationAgeMillis < 0 || modificationAgeMillis > maxAgeMillisecs)) {
						// Stale
						setStatus(PlaylistManagerStatus.STALE);
                        playlist = null;
                    } else {
						playlist = new Playlist(playlistFile, this);
						setStatus(PlaylistManagerStatus.FRESH);
                        AudioService.onPlaylistLoaded(playlist);
					}
				} else if (playlistFile.state == Playlist.PlaylistFile.State.FAILED) {
					setStatus(PlaylistManagerStatus.ERROR_LOADING);
				}
			} catch (FileNotFoundException fnfe) {
				// A missing file is caught before the general IOException so that it gets its own
				// status.
				setStatus(PlaylistManagerStatus.NOT_FOUND);
			} catch (IOException ioe) {
				ioe.printStackTrace();
				setStatus(PlaylistManagerStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}

	/**
	 * Reads the persisted status, which reflects the last setStatus call of any instance; returns
	 * UNKNOWN when nothing has been stored.
	 */
	static PlaylistManagerStatus readStatus(ContextWrapper wrapper) {
		PlaylistManagerStatus status = PlaylistManagerStatus.UNKNOWN;
		SharedPreferences prefs = 
				wrapper.getSharedPreferences(PREFERENCES_FILENAME, Context.MODE_PRIVATE); 
		if (null != prefs) {
			if (prefs.contains(STATUS_KEY)) {
				String statusName = prefs.getString(STATUS_KEY, PlaylistManagerStatus.UNKNOWN.name());
				status = PlaylistManagerStatus.valueOf(statusName);
			}
		}
		return status;
	}

	/**
	 * Writes the playlist through a buffered data stream to an app-private file, moving the file
	 * state from WRITING to WRITTEN or FAILED. Success broadcasts PLAYLIST_SAVED and returns
	 * early. Invalid arguments or an IOException fall through to ERROR_SAVING and an error
	 * broadcast.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (null != playlist && null != filename && !"".equals(filename)) {
			setStatus(PlaylistManagerStatus.SAVING);
			playlistFile = new Playlist.PlaylistFile(playlist);
			if (null == playlistFile) {
				return;
			}
			try {
				// Sets status to WRITING
				playlistFile.state = Playlist.PlaylistFile.State.WRITING;
				DataOutputStream dos = null;
				try {
					dos = new DataOutputStream(new BufferedOutputStream(openFileOutput(filename, MODE_PRIVATE)));
					playlistFile.write(dos);
					// Sets status to WRITTEN
					playlistFile.state = Playlist.PlaylistFile.State.WRITTEN;
				} catch (IOException ioe) {
					// Sets status to FAILED
					playlistFile.state = Playlist.PlaylistFile.State.FAILED;
					// Rethrown so that the outer catch skips the SAVED status and broadcast.
					throw ioe;
				} finally {
					// The flush sits in its own try so that close still runs if flush throws.
					if (null != dos) {
						try {
							dos.flush();
						} finally {
							dos.close();
						}
					}
				}
				setStatus(PlaylistManagerStatus.SAVED);
				Intent broadcast = new Intent();
				broadcast.setAction(BROADCAST_PLAYLIST_SAVED);
				broadcast.addCategory(Intent.CATEGORY_DEFAULT);
				broadcast.putExtra(EXTRA_FILENAME, filename);
				broadcaster.sendBroadcast(broadcast);
				return;
			} catch (IOException ioe) {
				ioe.printStackTrace();
			}
		}
		setStatus(PlaylistManagerStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	/**
	 * Updates both the field and the shared preferences. Because commit writes synchronously, a
	 * readStatus call made after this returns sees the new value.
	 */
	private void setStatus(PlaylistManagerStatus status) {
		this.status = status;
		SharedPreferences prefs =
				getSharedPreferences(PREFERENCES_FILENAME, MODE_PRIVATE);
		if (null != prefs) {
			SharedPreferences.Editor prefsEditor = prefs.edit();
			if (null != prefsEditor) {
				prefsEditor.putString(STATUS_KEY, status.name());
				prefsEditor.commit();
			}
		}
	}

	/**
	 * The filename and playlist id are added only when non-null, so receivers must allow for their
	 * absence.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent broadcast = new Intent();
		broadcast.setAction(BROADCAST_ERROR);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra(EXTRA_STATUS, status.name());
		if (null != filename) {
			broadcast.putExtra(EXTRA_FILENAME, filename);
		}
		if (null != playlistId) {
			broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcaster.sendBroadcast(broadcast);
	}

	/**
	 * The field is static, so every component in the process shares the same playlist reference.
	 */
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static boolean isExpanding(ContextWrapper wrapper) {
		return readStatus(wrapper) == PlaylistManagerStatus.EXPANDING;
	}

	/**
	 * EXPANDING also counts as loading.
	 */
	static boolean isLoading(ContextWrapper wrapper) {
		PlaylistManagerStatus status = readStatus(wrapper);
		return status == PlaylistManagerStatus.LOADING || status == PlaylistManagerStatus.EXPANDING;
	}

	/**
	 * EXPANDING also counts as saving.
	 */
	static boolean isSaving(ContextWrapper wrapper) {
		PlaylistManagerStatus status = readStatus(wrapper);
		return status == PlaylistManagerStatus.SAVING || status == PlaylistManagerStatus.EXPANDING;
	}

	/**
	 * Gives the prefix shared by every action and broadcast name, for building matching intent
	 * filters.
	 */
	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}

}
