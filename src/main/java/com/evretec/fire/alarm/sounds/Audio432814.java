/*
 * Shows a list of bundled sound tracks, plays them through a bound audio service and lets the user
 * set a track as ringtone, notification or alarm sound. The playlist comes from one of two places.
 * A fixed one is built straight from resource arrays. An expandable one comes from a playlist
 * manager service that loads, expands and saves it and answers by local broadcast, which
 * PlaylistManagerReceiver copies into the shared playlist field. onStart binds the audio service
 * and registers the receivers, and onStop saves, unbinds and unregisters. The connection callback
 * reconciles this activity's playlist with the service's and runs any pending auto-play. Setting a
 * sound passes through write-settings and storage permission prompts, carrying the chosen action
 * and track in pendingGroup and pendingItemIndex until SetRingtoneService is started.
 */
package com.evretec.fire.alarm.sounds;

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
import android.content.res.AssetFileDescriptor;
import android.content.res.Resources;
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
import android.view.WindowManager;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * Acts in three listener roles: clicks on the transport buttons, plus track selection and
 * per-track context menus from TrackListAdapter. For that reason the adapter is constructed with
 * this activity in each listener slot.
 */
public class Audio432814 extends AndromoActivity implements View.OnClickListener,
		TrackListAdapter.TrackClickListener,
		TrackListAdapter.TrackMenuListener {
	private static boolean logEnabled = true;

	/**
	 * Ids for the managed dialogs built in onCreateDialog and filled in onPrepareDialog.
	 * DIALOG_GETTING_INFO shows progress while metadata is read, and DIALOG_TRACK_INFO shows the
	 * result.
	 */
	private static final int DIALOG_TRACK_INFO = 2;
	private static final int DIALOG_GETTING_INFO = 3;

	/**
	 * Context-menu group ids. The group picks the action in onContextItemSelected, while the item
	 * id carries the track index. The first three also serve as permission request codes, so
	 * onRequestPermissionsResult can tell which sound type was asked for.
	 */
	private static final int menu_group_set_ringtone = 1;
	private static final int menu_group_set_notification_sound = 2;
	private static final int menu_group_set_alarm_sound = 3;
	private static final int menu_group_share = 4;
	private static final int menu_group_info = 6;
	private static final int menu_group_download = 11;
	private static final int menu_group_download_queue = 12;
	private static final int menu_group_download_cancel = 13;
	private static final int menu_group_play_item = 14;
	private static final int menu_group_select = 15;
	private static final int menu_group_pause = 16;
	private static final int menu_group_stop = 17;
	private static final int menu_group_clear_cache = 18;
	private static final int menu_group_delete = 19;

	/**
	 * Shared across instances; isParentReachable asks it whether the parent screen can be reached.
	 */
	private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

	/**
	 * Position of this class in the activity_000_classes array, found in onCreate. It stays -1
	 * until then or when no entry matches. It names the activity in share texts.
	 */
	int activityIndex = -1;
	/**
	 * Action and track waiting on a permission prompt or on the write-settings screen; -1 in both
	 * means nothing is pending. Each path that finishes or abandons the request resets them.
	 */
	private int pendingGroup = -1;
	private int pendingItemIndex = -1;
	/**
	 * Playlist shown in the list. When the service already holds the same playlist, this field is
	 * replaced by the service's instance, so the list and the service share one object.
	 */
	private Playlist playlist;
	private OngoingDialog ongoingDialog;
	/**
	 * Refreshed from PodcastPreferences in each onStart.
	 */
	private PlayerType playerType = PlayerType.STREAM;
	private SeekBar seekBar;
	private Toast toast = null;
	private int ringtoneFlags = 0xDFFFFFFF;
	private int notificationFlags = 0xDFFFFFFF;
	private boolean serviceBound = false;
	private boolean serviceStarting = false;
	/**
	 * Gate the context-menu actions: populateTrackMenu adds an entry only when its flag is set,
	 * and onContextItemSelected checks the flag again before acting.
	 */
	private boolean ringtoneAllowed = true;
	private boolean notificationAllowed = true;
	private boolean alarmAllowed = true;
	private boolean shareAllowed = false;
	/**
	 * Decides in onCreateOptionsMenu whether the toolbar keeps the share action.
	 */
	private boolean shareAvailable = false;
	private String statusText;
	private TextView titleView;
	private TextView currentTimeView;
	private View trackInfoView;
	private boolean titleBlinkOn = false;
	/**
	 * Main-thread handler; metadata task callbacks post their dialog changes through it.
	 */
	private final Handler handler = new Handler();
	private int initialRotation = -1; // Display.ROTATION_*
	/**
	 * Track index from the launching intent's AutoPlayTrack extra; -1 means none. It is consumed
	 * once, by the service connection or by refreshPlaylistView, whichever first has both a
	 * playlist and a service.
	 */
	private int autoPlayTrack = -1;
	/**
	 * Scroll offset of the track-info dialog. It is saved in onSaveInstanceState and applied after
	 * layout in onPrepareDialog.
	 */
	int trackInfoScrollY;

	/**
	 * Texts for the track-info dialog. They are set before showDialog and saved with the instance
	 * state, so the dialog can be rebuilt with the same content after recreation.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	AudioItem pendingTrackItem;
	MetadataTask currentTask;
	/**
	 * Compared by hasNewErrorHtml before a stream's status is fetched, and restored from instance
	 * state. Declared volatile so a write on one thread is seen by reads on others.
	 */
	volatile String lastErrorHtml;
	private int toolbarColor;

	/**
	 * True when the playlist comes from the playlist manager rather than fixed resource arrays. It
	 * decides whether onStop saves the playlist and whether onRestart reloads it.
	 */
	private boolean playlistExpandable;
	/**
	 * Set when track 0 should start once both the playlist and the service are ready. It is
	 * cleared as soon as it is acted on.
	 */
	private boolean autoPlayPending;
	/**
	 * Set by onRetainCustomNonConfigurationInstance during a configuration change and cleared in
	 * onPause. While it is set, onDestroy and onUserLeaveHint leave playback running.
	 */
	private boolean retainingInstance;
	protected LinearLayoutManager layoutManager;

	/**
	 * Refresh action in the options menu. It is null until onCreateOptionsMenu runs, and also when
	 * that method removes the action.
	 */
	private MenuItem refreshMenuItem;
	/**
	 * Remembers a refresh animation requested before the menu existed, so onCreateOptionsMenu can
	 * start it.
	 */
	private boolean progressWhenReady;
	/**
	 * Keeps the refresh action in the menu; set when the playlist can be reloaded or expanded by
	 * the manager.
	 */
	private boolean needsRefresh;
	protected RecyclerView recyclerView;
	/**
	 * True while the track-info dialog is shown, or should be shown again. It is saved with the
	 * instance state and changes the max age onCreate passes to loadPlaylist.
	 */
	boolean showingTrackInfo;
	private AudioService audioService;
	private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver setRingtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;
	private LocalBroadcastManager localBroadcastManager;
	private CacheSyncTask cacheSyncTask;

	/**
	 * Receives the bound audio service. Whether this activity's playlist is handed over or
	 * replaced depends on what the service already holds.
	 */
	private ServiceConnection audioServiceConnection = new ServiceConnection() {
		@Override public final void onServiceConnected(ComponentName className, IBinder service) {
			// The binder carries a reference to the service, and get() is cast back to
			// AudioService.
			audioService = (AudioService) ((AudioBinder) service).serviceReference.get();
			serviceBound = true;

			if (playlist != null && audioService != null) {
				Playlist p = audioService.getPlaylist();

				// A service with no playlist, or an empty one, takes this activity's playlist.
				if (p == null || p.size() == 0) {
					audioService.setPlaylist(playlist);
					audioService.playbackMode = 1; // PlaybackMode.PODCAST;
					audioService.setAutoPlay(isAutoPlayEnabled());
				} else {
					// If the service already holds the same playlist, its instance wins, so the
					// list shows the service's current index and state. A different playlist in
					// the service is left alone.
					if (playlist.isSamePlaylist(p)) {
						playlist = p;
						audioService.playbackMode = 1; // PlaybackMode.PODCAST;
						audioService.setAutoPlay(isAutoPlayEnabled());
						TrackListAdapter adapter = (TrackListAdapter) recyclerView.getAdapter();

						if (adapter != null) {
							adapter.setPlaylist(p);
						}
					}
				}

				// Auto-play runs here only after binding, because playTrack needs the service. An
				// explicit track wins over the pending start of track 0. Both flags are cleared so
				// the auto-play runs once.
				if (autoPlayTrack >= 0) {
					playTrack(autoPlayTrack);
					autoPlayTrack = -1;
					autoPlayPending = false;
				} else if (autoPlayPending) {
					playTrack(0);
					autoPlayPending = false;
				}
			}
		}

		// Only the flag is reset; audioService keeps its last reference until onDestroy clears it.
		@Override public final void onServiceDisconnected(ComponentName className) {
			serviceBound = false;
		}
	};

	private AudioCacheService audioCacheService;
	private boolean cacheBound;
	/**
	 * Points the cache service at the shared cache file, then starts a one-time merge of this
	 * activity's built-in cache file.
	 */
	private ServiceConnection audioCacheConnection = new ServiceConnection() {
		@Override public final void onServiceConnected(ComponentName className, IBinder service) {
			audioCacheService = (AudioCacheService) ((AudioBinder) service).serviceReference.get();
			cacheBound = true;

			AudioCacheService cacheService = audioCacheService;
			String cacheFile = "audio_cache.dat";

			if (cacheFile.length() > 0) {
				if (cacheService.cache != null) {
					// Switches only when a different file is open. With no file open, the switch
					// passes true. With another file open, that file is saved and closed first and
					// the switch passes false.
					if (!cacheFile.equals(cacheService.currentFile)) {
						if (cacheService.currentFile == null || cacheService.currentFile.length() <= 0) {
							cacheService.switchCurrentFile(cacheFile, true);
						} else {
							// Save the current file before switching to the shared one
							cacheService.saveFile(cacheService.currentFile);
							cacheService.closeFile(cacheService.currentFile);
							cacheService.switchCurrentFile(cacheFile, false);
						}
					}
				} else {
					// No cache is loaded yet, so the service switches straight to the shared file.
					cacheService.switchCurrentFile(cacheFile, false);
				}
			}

			String builtinFile = "Audio432814_cache.dat";

			// The built-in cache file is merged only once. It is skipped when isNotFoundMarked
			// reports it done or when it is the file already open. The loader is asked to merge
			// and then delete it.
			if (builtinFile.length() > 0 && !AudioCacheService.isNotFoundMarked(cacheService, builtinFile)
					&& !builtinFile.equals(cacheService.currentFile)) {
				Intent intent = new Intent(cacheService, AudioCacheLoader.class);
				intent.putExtra("com.evretec.fire.alarm.sounds.extra.FILENAME", builtinFile);
				intent.putExtra("com.evretec.fire.alarm.sounds.extra.MERGE_AND_DELETE", true);
				cacheService.startService(intent);
			}
		}

		// Also drops the ongoing dialog reference when the cache service goes away.
		@Override public final void onServiceDisconnected(ComponentName className) {
			cacheBound = false;
			ongoingDialog = null;
		}
	};

	// Always false in this build.
	private static boolean isAutoPlayEnabled() {
		return false;
	}

	/**
	 * Delegates to TimeFormat; the result feeds the current-time label.
	 */
	private static String formatTime(int position) {
		return TimeFormat.format(position);
	}

	/**
	 * True only when the cache service is bound, the path is non-empty and a file exists at the
	 * cache path for it. CacheSyncTask calls it on its background thread.
	 */
	private boolean isFileCached(String path) {
		return audioCacheService != null && path != null && path.length() > 0
				&& new File(audioCacheService.getCachePath(path)).exists();
	}

	/**
	 * Looks the time label up on first use and keeps it. A layout without that view is ignored.
	 */
	private void showCurrentTime(String timeText) {
		if (currentTimeView == null) {
			currentTimeView = findViewById(R.id.time_current);
		}

		if (currentTimeView != null) {
			currentTimeView.setText(timeText);
		}
	}

	/**
	 * Hands p to the service while keeping the service's playback position. If the service holds a
	 * different playlist, nothing changes. When the service's current item can't be found at its
	 * stored index, p is searched first by item equality and then by URI, ignoring case. For
	 * example, a playing URI "alarm.MP3" matches a track "alarm.mp3" at position 2, so p's current
	 * index becomes 2.
	 */
	private void adoptPlaylist(Playlist p) {
		if (audioService != null && p != null) {
			Playlist current = audioService.getPlaylist();

			if (current != null) {
				Playlist.prepare();
				// The same instance, or equality of every listed field, counts as unchanged and
				// skips index reconciliation.
				boolean eq = playlist == current;

				if (!eq && playlist instanceof Playlist) {
					eq = Equality.equal(current.origin, playlist.origin);
					eq = eq && Equality.equal(current.id, playlist.id);
					eq = eq && Equality.equal(current.initialRepeatMode, playlist.initialRepeatMode);
					eq = eq && Equality.equal(current.folder, playlist.folder);
					eq = eq && Equality.equal(current.order, playlist.order);
					eq = eq && Equality.equal(current.sourceKey, playlist.sourceKey);
					eq = eq && Equality.equal(current.repeatMode, playlist.repeatMode);
					eq = eq && Equality.equal(current.sourceVersion, playlist.sourceVersion);
					eq = eq && Equality.equal(current.tracks, playlist.tracks);
					eq = eq && Equality.equal(current.className, playlist.className);
				}

				if (!eq) {
					// This early return leaves a foreign playlist in the service untouched.
					if (!current.isSamePlaylist(p)) {
						return; // don't change service playlist to another
					}

					int index = current.currentIndex();

					// The stored index is trusted only if the track there is the one the service
					// is playing.
					if (index == -1 || !AudioItem.isSameTrack(current.getTrack(index), audioService.getCurrentItem())) {
						AudioItem ai = audioService.getCurrentItem();

						if (ai != null) {
							index = -1;

							if (p.tracks != null) {
								for (int position = 0, size = p.tracks.size(); position < size; position++) {
									if (ai.equals(p.tracks.get(position))) {
										index = position;
										break;
									}
								}
							}

							// Second pass by URI, ignoring case, for items that are not equal as
							// objects.
							if (index == -1) {
								String uri = ai.uri;

								if (p.tracks != null && uri != null) {
									for (int position = 0, size = p.tracks.size(); position < size; position++) {
										if (uri.equalsIgnoreCase(p.tracks.get(position).uri)) {
											index = position;
											break;
										}
									}
								}
							}
						} else {
							index = -1;
						}
					}

					// An index of -1, or one out of range, leaves p's current index as it was.
					if (p.isValidIndex(index)) {
						p.setCurrentIndex(index);
					}
				}

				// Copies the service's playing index into p before the service receives it.
				p.serviceIndex = audioService.getPlayingIndex();
			}

			audioService.setPlaylist(p);
			audioService.playbackMode = 1; //PlaybackMode.PODCAST;

			// This does not trigger playback.
		}
	}

	/**
	 * Flips the time label between visible and invisible on each run, so repeated runs make it
	 * blink. BlinkRunner decides how often it runs.
	 */
	private BlinkRunner titleBlinker = new BlinkRunner(new Runnable() {
		@Override public void run() {
			if (currentTimeView != null) {
				if (titleBlinkOn) {
					currentTimeView.setVisibility(View.VISIBLE);
				} else {
					currentTimeView.setVisibility(View.INVISIBLE);
				}

				titleBlinkOn = !titleBlinkOn;
			}
		}
	});

	/**
	 * Copies the service position into the seek bar and time label, then reposts itself after 1000
	 * ms while playback continues. It stops rescheduling once isPlaying is false, and does nothing
	 * without a service or a seek bar.
	 */
	private Runnable seekUpdater = new Runnable() {
		@Override public final void run() {
			if (audioService != null) {
				if (seekBar != null) {
					int position = audioService.getCurrentPosition();

					// A position of -1 shows 0:00 instead of a formatted time.
					if (position != -1) {
						seekBar.setProgress(position);
						showCurrentTime(formatTime(position));
					} else {
						seekBar.setProgress(position);
						showCurrentTime("0:00");
					}

					if (audioService.isPlaying()) {
						seekBar.postDelayed(seekUpdater, 1000L);
					}

					return;
				}
			}
		}
	};

	/**
	 * Also stores the text in statusText, which is saved with the instance state and reapplied in
	 * onCreate.
	 */
	private void setTrackTitle(String titleText) {
		statusText = titleText;

		if (titleView == null) {
			titleView = findViewById(R.id.track_title);
		}

		if (titleView != null) {
			titleView.setText(titleText);
		}
	}

	/**
	 * Builds the "listening to" text for sharing. With a title, whichever of artist, album and
	 * year are present follow in parentheses: title Siren, artist A, no album and year Y give
	 * "Siren (A, Y)". Without a title, the URI stands in, or an empty string if there is none. The
	 * result is passed through the listening_to format string.
	 */
	private String describeTrack(AudioItem audioItem) {
		String title = "";

		if (audioItem != null) {
			title = audioItem.title;

			if (title != null && title.length() > 0) {
				String artist = audioItem.artist;
				String album = audioItem.album;
				String year = audioItem.year;
				boolean hasArtist = artist != null && artist.length() > 0;
				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasYear = year != null && year.length() > 0;

				if (hasArtist || hasAlbum || hasYear) {
					title += " (";

					if (hasArtist) {
						title += artist;

						if (hasAlbum) {
							title += ", " + album;
						}

						if (hasYear) {
							title += ", " + year;
						}
					} else if (hasAlbum) {
						title += album;

						if (hasYear) {
							title += ", " + year;
						}
					} else if (hasYear) {
						title += year;
					}

					title += ")";
				}

				// If the AudioItem has a URI to show, add it
				if (audioItem.shouldShowUri()) {
					if (title.length() > 0) {
						title += " ";
					}

					title += audioItem.uri;
				}
			} else {
				String uri = audioItem.uri;

				if (uri != null && uri.length() > 0) {
					title = uri;
				} else {
					title = "";
				}
			}
		}

		return getString(R.string.listening_to, title);
	}

	/**
	 * True when a non-null string differs from lastErrorHtml; null input gives false.
	 */
	private boolean hasNewErrorHtml(String rawHtml) {
		return rawHtml != null && !rawHtml.equals(lastErrorHtml);
	}

	/**
	 * Maps a RingtoneManager type to its label. Any other value throws IllegalArgumentException,
	 * so callers must pass one of the three types.
	 */
	private String soundTypeLabel(int soundType) {
		String result;

		switch (soundType) {
			case RingtoneManager.TYPE_RINGTONE: {
				result = getString(R.string.ringtone);

				break;
			}

			case RingtoneManager.TYPE_NOTIFICATION: {
				result = getString(R.string.notification_sound);

				break;
			}

			case RingtoneManager.TYPE_ALARM: {
				result = getString(R.string.alarm_sound);

				break;
			}

			default: {
				throw new IllegalArgumentException("Invalid type: " + soundType);
			}
		}

		return result;
	}

	/**
	 * Runs the pending set-sound action once storage write permission is granted. Without the
	 * permission, it either explains first with a dialog whose OK button makes the request, or
	 * requests at once. requestCode doubles as the menu group, so onRequestPermissionsResult can
	 * finish the job.
	 */
	private void ensureStorageAndSet(int requestCode, int trackIndex) {
		// Stored before the permission check so the dialog and permission callbacks can read them
		// later.
		pendingGroup = requestCode;
		pendingItemIndex = trackIndex;

		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
			PackageManager.PERMISSION_GRANTED) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				showConfirmDialog(getString(R.string.file_save_permission_request),
					new DialogInterface.OnClickListener() {
						@Override
						public final void onClick(DialogInterface dialog, int onClickID) {
							// showConfirmDialog wires this listener to both buttons, so any button
							// other than OK falls into default and abandons the request.
							switch (onClickID) {
								case DialogInterface.BUTTON_POSITIVE:
									ActivityCompat.requestPermissions(Audio432814.this,
										new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
										pendingGroup);

									break;

								default:
									pendingGroup = -1;
									pendingItemIndex = -1;

									break;
							}
						}
					},
					new DialogInterface.OnCancelListener() {
						@Override
						public final void onCancel(DialogInterface dialog) {
							pendingGroup = -1;
							pendingItemIndex = -1;
						}
					});
			} else {
				ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
					requestCode);
			}

			// The action resumes later in onRequestPermissionsResult.
			return;
		}

		// The permission is already held, so the action runs now.
		switch (pendingGroup) {
			case menu_group_set_ringtone: {
				setAsSound(pendingItemIndex, RingtoneManager.TYPE_RINGTONE);

				break;
			}

			case menu_group_set_notification_sound: {
				setAsSound(pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);

				break;
			}

			case menu_group_set_alarm_sound: {
				setAsSound(pendingItemIndex, RingtoneManager.TYPE_ALARM);

				break;
			}
		}

		// Cleared whether or not the group matched one of the three sound types.
		pendingGroup = -1;
		pendingItemIndex = -1;
	}

	/**
	 * Below API 23 (M), writing system settings needs no runtime grant, so the answer is true.
	 */
	private boolean canWriteSettings() {
		boolean result;

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			result = Settings.System.canWrite(this);
		} else { // Settings can be written
			result = true;
		}

		return result;
	}

	/**
	 * After a confirmation, sends the user to the system write-settings screen for this package.
	 * The screen is started with request code 50, which onActivityResult checks before continuing
	 * with ensureStorageAndSet.
	 */
	private void requestWriteSettings(int requestCode, int trackIndex) {
		pendingGroup = requestCode;
		pendingItemIndex = trackIndex;
		showConfirmDialog(getString(R.string.write_settings_permission_request),
			new DialogInterface.OnClickListener() {
				@Override
				public final void onClick(DialogInterface dialog, int onClickID) {
					switch (onClickID) {
						case DialogInterface.BUTTON_POSITIVE:
							Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
							intent.setData(Uri.parse("package:com.evretec.fire.alarm.sounds"));
							startActivityForResult(intent, 50);

							break;

						default:
							pendingGroup = -1;
							pendingItemIndex = -1;

							break;
					}
				}
			},
			new DialogInterface.OnCancelListener() {
				@Override
				public final void onCancel(DialogInterface dialog) {
					pendingGroup = -1;
					pendingItemIndex = -1;
				}
			});
	}

	/**
	 * A device with no telephony service is treated as a phone. Otherwise, a phone type of NONE
	 * marks a device without a phone radio, which hides the ringtone entry and blocks setting a
	 * ringtone.
	 */
	private boolean isPhoneDevice() {
		boolean result;
		TelephonyManager tmanager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);

		if (tmanager != null) {
			result = tmanager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
		} else {
			result = true;
		}

		return result;
	}

	/**
	 * True when the service exists and holds the same playlist as this activity.
	 * AudioServiceReceiver ignores broadcasts otherwise, and prev and next use it to choose
	 * service or local navigation.
	 */
	private boolean isPlaylistActive() {
		return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
	}

	/**
	 * Only MEDIA_MOUNTED counts; a read-only mount does not.
	 */
	private static boolean isExternalStorageMounted() {
		String mediaStorageState = Environment.getExternalStorageState();
		return Environment.MEDIA_MOUNTED.equals(mediaStorageState);
	}

	/**
	 * Asks the playlist manager to load the saved JSON playlist, passing maxMillisecsRead as the
	 * maximum age. The answer comes back as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast.
	 */
	private void loadPlaylist(long maxMillisecsRead) {
		Intent intent = new Intent("com.evretec.fire.alarm.sounds.Audio432814.PlaylistManager.action.LOAD",
			null, this, Audio432814_PlaylistManager.class);
		intent.putExtra("com.evretec.fire.alarm.sounds.PlaylistManager.extra.FILENAME", "Audio432814_playlist.json");
		intent.putExtra("com.evretec.fire.alarm.sounds.PlaylistManager.extra.MAX_AGE_MILLISECS", maxMillisecsRead);
		startService(intent);
	}

	/**
	 * Publishes the current playlist through the manager's static slot before starting the save,
	 * since the intent carries only the file name.
	 */
	private void savePlaylist() {
		Intent intent = new Intent("com.evretec.fire.alarm.sounds.Audio432814.PlaylistManager.action.SAVE", null, this,
				Audio432814_PlaylistManager.class);
		intent.putExtra("com.evretec.fire.alarm.sounds.PlaylistManager.extra.FILENAME", "Audio432814_playlist.json");
		Audio432814_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	/**
	 * Builds a fresh playlist shell with this activity's id, order, repeat mode and class name and
	 * publishes it to the manager. The manager is asked to fill the tracks from the four resource
	 * arrays and save the result. PLAYLIST_EXPANDED delivers it later, and the refresh animation
	 * runs until then or until an ERROR_EXPANDING status.
	 */
	private void expandPlaylist() {
		Intent intent = new Intent("com.evretec.fire.alarm.sounds.Audio432814.PlaylistManager.action.EXPAND", null,
			getApplicationContext(), Audio432814_PlaylistManager.class);
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.playlistId = "Audio432814/playlist_0";
		expander.origin = Playlist.Origin.MANUAL;
		expander.order = currentShuffleMode();
		expander.repeatMode = currentRepeatMode();
		expander.className = getClass().getName();
		// This local shadows the field; the field is replaced only when the broadcast arrives.
		Playlist playlist = expander.build();
		Audio432814_PlaylistManager.setCurrentPlaylist(playlist);
		intent.putExtra("com.evretec.fire.alarm.sounds.PlaylistManager.extra.FILES_RES_ID", R.array.Audio432814_track_files);
		intent.putExtra("com.evretec.fire.alarm.sounds.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio432814_track_titles);
		intent.putExtra("com.evretec.fire.alarm.sounds.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio432814_track_descriptions);
		intent.putExtra("com.evretec.fire.alarm.sounds.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio432814_track_types);
		intent.putExtra("com.evretec.fire.alarm.sounds.PlaylistManager.extra.FILENAME", "Audio432814_playlist.json");
		intent.putExtra("com.evretec.fire.alarm.sounds.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);
		startRefreshAnimation();
	}

	/**
	 * Creates the adapter on the first call and afterwards swaps in the current playlist, then
	 * restores the saved scroll position. Pending auto-play runs only when the service is active,
	 * or paused on another playlist. The flags are cleared either way, so it is not retried.
	 */
	private void refreshPlaylistView() {
		if (recyclerView == null) {
			return;
		}

		if (recyclerView.getAdapter() == null) {
			TrackListAdapter adapter =
				new TrackListAdapter(this, this, this, playlist);
			recyclerView.setAdapter(adapter);
		} else {
			TrackListAdapter adapter = (TrackListAdapter) recyclerView.getAdapter();

			if (adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}

		restoreListPosition();

		if (playlist != null && audioService != null) {
			if (autoPlayTrack >= 0) {
				boolean isSame = playlist.isSamePlaylist(audioService.getPlaylist());

				if (audioService.isActive() || (audioService.isPaused() && !isSame)) {
					playTrack(autoPlayTrack);
				}

				autoPlayTrack = -1;
				autoPlayPending = false;
			} else if (autoPlayPending) {
				boolean isSame = playlist.isSamePlaylist(audioService.getPlaylist());

				if (audioService.isActive() || (audioService.isPaused() && !isSame)) {
					playTrack(0);
				}

				autoPlayPending = false;
			}
		}
	}

	/**
	 * Scrolls to the row saved by saveListPosition, defaulting to row 0.
	 */
	private void restoreListPosition() {
		SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);

		if (preferences != null) {
			int position = preferences.getInt("listIndex", 0);

			if (layoutManager != null) {
				layoutManager.scrollToPosition(position);
			}
		}
	}

	/**
	 * Stores the first fully visible row in this activity's private preferences, or 0 when no row
	 * is fully visible.
	 */
	private void saveListPosition() {
		if (layoutManager != null) {
			int position = layoutManager.findFirstCompletelyVisibleItemPosition();

			if (position == -1) {
				position = 0;
			}

			SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);

			if (preferences != null) {
				SharedPreferences.Editor editor = preferences.edit();

				if (editor != null) {
					editor.putInt("listIndex", position);
					// commit writes synchronously, so the value is stored before the activity can
					// go away.
					editor.commit();
				}
			}
		}
	}

	/**
	 * Applies a repeat mode to the service and the playlist, and saves its name under REPEAT_MODE
	 * for loadRepeatMode. A non-empty message is shown in one reused Toast, so quick repeated
	 * changes replace the text instead of queueing toasts.
	 */
	private void setRepeatMode(Playlist.RepeatMode mode, String message) {
		if (audioService != null) {
			audioService.setRepeatMode(mode);
		}

		if (playlist != null) {
			playlist.repeatMode = mode;
		}

		SharedPreferences prefs = getSharedPreferences("com.evretec.fire.alarm.sounds.SoundBoardActivity",
				Context.MODE_PRIVATE);

		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();

			if (editor != null) {
				editor.putString("REPEAT_MODE", mode.name());
				editor.commit();
			}
		}

		if (message != null && message.length() > 0) {
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}

			if (toast != null) {
				toast.setText(message);
				toast.show();
			}
		}
	}

	/**
	 * If the menu item does not exist yet, the request is remembered in progressWhenReady and
	 * replayed by onCreateOptionsMenu.
	 */
	private void startRefreshAnimation() {
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
			progressWhenReady = false;
		} else {
			progressWhenReady = true;
		}
	}

	private void stopRefreshAnimation() {
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
		}

		progressWhenReady = false;
	}

	/**
	 * Reads the saved repeat mode, defaulting to OFF. A stored name that is not a RepeatMode
	 * constant makes valueOf throw IllegalArgumentException. It returns null only when no
	 * preferences object is returned.
	 */
	private Playlist.RepeatMode loadRepeatMode() {
		Playlist.RepeatMode result;
		SharedPreferences prefs = getSharedPreferences("com.evretec.fire.alarm.sounds.SoundBoardActivity",
				Context.MODE_PRIVATE);

		if (prefs != null) {
			String modeName = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
			result = Playlist.RepeatMode.valueOf(modeName);
		} else {
			result = null;
		}

		return result;
	}

	/**
	 * Fallback order: the saved preference, then the playlist, then the service, then OFF.
	 */
	private Playlist.RepeatMode currentRepeatMode() {
		Playlist.RepeatMode result = loadRepeatMode(); // May return null

		if (result == null) {
			if (playlist != null) {
				result = playlist.repeatMode;
			} else {
				if (audioService != null) {
					result = audioService.getRepeatMode();
				} else {
					result = Playlist.RepeatMode.OFF;
				}
			}
		}

		return result;
	}

	/**
	 * Supplies the order used when building and reloading playlists and when toggling shuffle.
	 */
	private Playlist.Order currentShuffleMode() {
		Playlist.Order result = Playlist.Order.SEQUENTIAL;

		if (result == null) {
			if (playlist != null) {
				result = playlist.order;
			} else {
				if (audioService != null) {
					result = audioService.getOrder();
				} else {
					result = Playlist.Order.SEQUENTIAL;
				}
			}
		}

		return result;
	}

	/**
	 * Selects the track locally, then starts it through the service's play action with the index
	 * as an extra. recyclerView must already exist, since its adapter supplies the item. With no
	 * item or no service, nothing is sent. If the service is not bound yet, binding starts as
	 * well.
	 */
	private void playTrack(final int trackIndex) {
		if (playlist != null) {
			playlist.setCurrentIndex(trackIndex);
		}

		TrackListAdapter adapter = (TrackListAdapter) recyclerView.getAdapter();
		AudioItem audioItem = null;

		if (adapter != null) {
			audioItem = (AudioItem) adapter.getItem(trackIndex);
		}

		if (audioItem != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.playbackMode = 1; //PlaybackMode.PODCAST;
			audioService.setAutoPlay(false);
			Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			intent.putExtra("com.evretec.fire.alarm.sounds.extra.TRACK_INDEX", trackIndex);
			startService(intent);
			// Dropping the cached title view makes setTrackTitle look it up again.
			titleView = null;

			if (!serviceBound) {
				serviceStarting = true;
				bindService(intent, audioServiceConnection, BIND_AUTO_CREATE);
			}
		}
	}

	/**
	 * Both buttons get the same click listener, which tells them apart by button id. Dismissing
	 * the dialog with back calls onCancelListener instead.
	 */
	private void showConfirmDialog(String messageText,
			DialogInterface.OnClickListener onClickListener,
			DialogInterface.OnCancelListener onCancelListener) {
		new android.support.v7.app.AlertDialog.Builder(this)
				.setMessage(messageText).setPositiveButton(android.R.string.ok, onClickListener).setNegativeButton(android.R.string.cancel, onClickListener)
				.setOnCancelListener(onCancelListener).create().show();
	}

	/**
	 * Sets trackInfoTitle as a side effect and returns the stream status block. A non-empty status
	 * gives five lines: online or offline, current and unique listeners, peak, maximum and
	 * bitrate. The song title is added to the title after a blank line. A null or empty status
	 * returns an empty block, which hides that dialog section.
	 */
	private String formatTrackInfo(final AudioItem audioItem, final ShoutcastStatus shoutcastStatus) {
		String result;
		String newline = System.getProperty("line.separator");

		if (shoutcastStatus != null && shoutcastStatus != ShoutcastStatus.empty()) {
			trackInfoTitle = audioItem.title;

			if (shoutcastStatus.getSongTitle().length() > 0) {
				trackInfoTitle += newline + newline + shoutcastStatus.getSongTitle();
			}

			String statusString;

			if (shoutcastStatus.online != 0) {
				statusString = getString(R.string.metadata_status_online);
			} else {
				statusString = getString(R.string.metadata_status_offline);
			}

			result = statusString + newline +
					getString(R.string.metadata_current_listeners,
							shoutcastStatus.currentListeners,
							shoutcastStatus.uniqueListeners) + newline +
					getString(R.string.metadata_peak_listeners,
							shoutcastStatus.peakListeners) + newline +
					getString(R.string.metadata_max_listeners,
							shoutcastStatus.maxListeners) + newline +
					getString(R.string.metadata_bitrate,
							shoutcastStatus.bitrate);
		} else {
			trackInfoTitle = audioItem.title;
			result = "";
		}

		return result;
	}

	/**
	 * Called from a metadata task's callback, so the dialog work is posted to the main handler.
	 * Clearing currentTask and pendingTrackItem first keeps the progress dialog's cancel handler
	 * and onSaveInstanceState from acting on the finished request.
	 */
	private void showTrackInfo(final AudioItem audioItem, final ShoutcastStatus shoutcastStatus) {
		currentTask = null;
		pendingTrackItem = null;

		if (handler != null) {
			handler.post(new Runnable() {
				@Override public final void run() {
					// removeDialog also drops the progress dialog from the managed-dialog state,
					// so it is not restored after recreation.
					removeDialog(DIALOG_GETTING_INFO);
					trackInfoShoutcast = formatTrackInfo(audioItem, shoutcastStatus);
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = audioItem.description;
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(DIALOG_TRACK_INFO);
				}
			});
		}
	}

	/**
	 * Checks in turn for mounted storage, a playlist, a valid index and a suitable track, then
	 * hands the item, playlist folder and sound type to SetRingtoneService. Each failed check
	 * shows its own toast instead. Live streams can't be set, and a ringtone is refused on a
	 * device without a phone radio.
	 */
	private void setAsSound(final int trackIndex, final int soundType) {
		boolean valid = false;
		AudioItem audioItem = null;

		if (isExternalStorageMounted()) {
			valid = true;
		}

		if (valid) {
			if (playlist != null) {
				if (playlist.isValidIndex(trackIndex)) {
					audioItem = playlist.getTrack(trackIndex);
				}

				if (audioItem != null) {
					String errorMessage = null;

					if (audioItem.trackType.isStream()) {
						errorMessage = getString(R.string.unable_to_set_live_stream,
								soundTypeLabel(soundType));
					} else if (!isPhoneDevice() && soundType == RingtoneManager.TYPE_RINGTONE) {
						errorMessage = getString(R.string.unable_to_set_ringtone_on_wifi);
					}

					if (errorMessage != null) {
						Toast.makeText(this, errorMessage, Toast.LENGTH_LONG).show();
					} else {
						Intent intent = new Intent(this, SetRingtoneService.class);
						intent.putExtra("com.evretec.fire.alarm.sounds.SetRingtoneService.AUDIO_ITEM", audioItem);
						intent.putExtra("com.evretec.fire.alarm.sounds.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
						intent.putExtra("com.evretec.fire.alarm.sounds.SetRingtoneService.RINGTONE_TYPE", soundType);
						startService(intent);
					}
				} else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else {
			String errorMessage = getString(R.string.unable_to_set_no_external_storage,
					soundTypeLabel(soundType));
			Toast.makeText(this, errorMessage, Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Negative positions are ignored.
	 */
	@Override public final void onTrackSelected(int itemPosition) {
		if (itemPosition >= 0) {
			playTrack(itemPosition);
		}
	}

	/**
	 * Adds one entry per allowed action, with the track position as item id so
	 * onContextItemSelected knows the track. The ringtone entry also requires a phone device.
	 */
	@Override public final void populateTrackMenu(ContextMenu menu, int itemPosition) {
		if (playlist != null && playlist.isValidIndex(itemPosition)) {
			AudioItem audioItem = playlist.getTrack(itemPosition);

			if (audioItem != null) {
				menu.setHeaderTitle(audioItem.title);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}

			if (ringtoneAllowed) {
				if (isPhoneDevice()) {
					menu.add(menu_group_set_ringtone, itemPosition, 0, R.string.audio_context_menu_ringtone);
				}
			}

			if (notificationAllowed) {
				menu.add(menu_group_set_notification_sound, itemPosition, 0, R.string.audio_context_menu_notification_sound);
			}

			if (alarmAllowed) {
				menu.add(menu_group_set_alarm_sound, itemPosition, 0, R.string.audio_context_menu_alarm_sound);
			}

			if (shareAllowed) {
				menu.add(menu_group_share, itemPosition, 0, R.string.audio_context_menu_share);
			}
		}
	}

	@Override protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio432814_activity_title);
	}

	@Override protected String getActivityTypeForAnalytics() {
		return "Soundboard";
	}

	@Override protected boolean getHandleCustomWindowColor() {
		return false;
	}

	/**
	 * Read from the same array onCreate searches to set activityIndex.
	 */
	@Override public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override protected boolean isDetailActivity() {
		return false;
	}

	@Override protected boolean isParentReachable() {
		return parentChecker.isReachable(this, "material");
	}

	@Override protected boolean isToolbarEnabled() {
		return true;
	}

	/**
	 * Handles the return from the write-settings screen (request 50). If the grant was given, the
	 * pending action continues into the storage check; if not, it is dropped. Every result is also
	 * passed to the superclass.
	 */
	@Override public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == 50) {
			if (canWriteSettings()) {
				if (pendingGroup != -1 && pendingItemIndex != -1) {
					ensureStorageAndSet(pendingGroup, pendingItemIndex);
				}
			} else {
				pendingGroup = -1;
				pendingItemIndex = -1;
			}
		}

		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override public void onBackPressed() {
		super.onBackPressed();
	}

	/**
	 * Handles the transport buttons and mode indicators. Play sends the playlist's current index,
	 * or 0 without a playlist, with player type 1.
	 */
	@Override public void onClick(View view) {
		if (view != null) {
			int id = view.getId();

			if (id == R.id.play) {
				if (audioService != null) {
					audioService.setPlaylist(playlist);
					audioService.playbackMode = 1; // PlaybackMode.PODCAST;
					Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					int index = playlist != null ? playlist.currentIndex() : 0;
					intent.putExtra("com.evretec.fire.alarm.sounds.extra.TRACK_INDEX", index);
					intent.putExtra("com.evretec.fire.alarm.sounds.extra.PLAYER_TYPE", 1);
					startService(intent);
				}
			} else if (id == R.id.pause) {
				if (audioService != null) {
					startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
				}
			} else if (id == R.id.stop) {
				if (audioService != null) {
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
				}
			} else if (id == R.id.prev) {
				// When the service plays this playlist, previous and next go through the service.
				// Otherwise only the local selection moves and the list redraws.
				if (isPlaylistActive()) {
					startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
				} else {
					if (playlist != null) {
						playlist.previous();

						RecyclerView.Adapter adapter = recyclerView.getAdapter();

						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				}
			} else if (id == R.id.next) {
				if (isPlaylistActive()) {
					startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
				} else {
					if (playlist != null) {
						playlist.advance(Playlist.Advance.MANUAL);

						RecyclerView.Adapter adapter = recyclerView.getAdapter();

						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				}
			} else if (id == R.id.indicator_shuffle) {
				String shuffleModeString;
				Playlist.Order shuffleMode = currentShuffleMode();

				if (shuffleMode == Playlist.Order.SEQUENTIAL) {
					shuffleMode = Playlist.Order.SHUFFLE;
					shuffleModeString = getString(R.string.audio_shuffle_is_on);
				} else {
					shuffleMode = Playlist.Order.SEQUENTIAL;
					shuffleModeString = getString(R.string.audio_shuffle_is_off);
				}
			} else if (id == R.id.indicator_repeat) {
				// Cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, announcing each change with a
				// toast.
				Playlist.RepeatMode repeatMode = currentRepeatMode();

				switch (repeatMode) {
					case ONE_TRACK: {
						setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
								getString(R.string.repeating_all_songs));

						break;
					}

					case OFF: {
						setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
								getString(R.string.repeating_current_song));

						break;
					}

					case ALL_TRACKS: {
						setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));

						break;
					}
				}
			}
		}
	}

	/**
	 * The item id is the track index and the group id is the action. An id of -1 and any unknown
	 * group go to the superclass; every other item is consumed.
	 */
	@Override public boolean onContextItemSelected(MenuItem menuItem) {
		int trackIndex = menuItem.getItemId();

		if (trackIndex == -1) {
			return super.onContextItemSelected(menuItem);
		}

		int group = menuItem.getGroupId();

		switch (group) {
			// Stores the track and shows the progress dialog; onPrepareDialog then starts the
			// metadata fetch for pendingTrackItem.
			case menu_group_info: {
				if (playlist != null) {
					AudioItem audioItem = playlist.getTrack(trackIndex);

					if (audioItem != null) {
						pendingTrackItem = audioItem;
						showDialog(DIALOG_GETTING_INFO);
					}
				}

				break;
			}

			// Without the write-settings grant, the user goes to the system screen first, and
			// ensureStorageAndSet continues from onActivityResult.
			case menu_group_set_ringtone: {
				if (ringtoneAllowed) {
					if (canWriteSettings()) {
						ensureStorageAndSet(menu_group_set_ringtone, trackIndex);
					} else {
						requestWriteSettings(menu_group_set_ringtone, trackIndex);
					}
				}

				break;
			}

			case menu_group_set_notification_sound: {
				if (notificationAllowed) {
					if (canWriteSettings()) {
						ensureStorageAndSet(menu_group_set_notification_sound, trackIndex);
					} else {
						requestWriteSettings(menu_group_set_notification_sound, trackIndex);
					}
				}

				break;
			}

			case menu_group_set_alarm_sound: {
				if (alarmAllowed) {
					if (canWriteSettings()) {
						ensureStorageAndSet(menu_group_set_alarm_sound, trackIndex);
					} else {
						requestWriteSettings(menu_group_set_alarm_sound, trackIndex);
					}
				}

				break;
			}

			case menu_group_share: {
				if (shareAllowed) {
					AudioItem audioItem = null;
					Intent intent = null;

					if (playlist != null) {
						audioItem = playlist.getTrack(trackIndex);

						if (audioItem != null) {
							// Falls back to a text naming this activity when the description is
							// empty.
							String message = describeTrack(audioItem);

							if (message.length() == 0) {
								message = getString(R.string.listening_to,
										ActivityNames.getName(this, activityIndex));
							}

							intent = new Intent(Intent.ACTION_SEND);
							intent.setType("text/plain");
							intent.putExtra(Intent.EXTRA_TEXT, message);
						} else {
							Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}

					if (intent != null) {
						startActivity(intent);
					}
				}

				break;
			}

			// Starts a download that plays the track once it finishes. Only tracks that are
			// downloadable and not streams qualify.
			case menu_group_download: {
				if (playlist != null) {
					AudioItem audioItem = playlist.getTrack(trackIndex);

					if (audioItem != null && audioItem.isDownloadable() && !audioItem.trackType.isStream()) {
						// A fresh request code for each PendingIntent keeps it from matching an
						// earlier one, because PendingIntent matching ignores extras such as the
						// track index.
						int requestCode = IdGenerator.next();
						Playlist currentPlaylist = playlist;
						String title = audioItem.title;
						Intent playIntent = new Intent("com.evretec.fire.alarm.sounds.audio.action.PLAY",
							null, this, AudioService.class);
						playIntent.putExtra("com.evretec.fire.alarm.sounds.extra.TRACK_INDEX", trackIndex);
						playIntent.putExtra("com.evretec.fire.alarm.sounds.extra.PLAYER_TYPE", 1);

						if (currentPlaylist != null) {
							playIntent.putExtra("com.evretec.fire.alarm.sounds.extra.PLAYLIST_ID", currentPlaylist.id);
						}

						playIntent.putExtra("com.evretec.fire.alarm.sounds.extra.PLAYLIST_MANAGER_PREFIX",
							Audio432814_PlaylistManager.getPackagePrefix());

						if (title != null && !title.isEmpty()) {
							playIntent.putExtra("com.evretec.fire.alarm.sounds.extra.TITLE", title);
						}

						// The nested pending intent lets the service reload this playlist from its
						// JSON file before playing.
						Intent loadIntent = Audio432814_PlaylistManager.createLoadIntent(this, "Audio432814_playlist.json");
						playIntent.putExtra("com.evretec.fire.alarm.sounds.extra.PLAYLIST_LOAD_INTENT",
							PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
						PendingIntent autoplayIntent = PendingIntent.getService(this, requestCode, playIntent, 0);

						if (autoplayIntent != null) {
							if (audioCacheService != null) {
								audioCacheService.downloadFile(audioItem.uri, false, true, autoplayIntent);
							} else {
								Intent intent = new Intent("com.evretec.fire.alarm.sounds.AudioCache.action.DOWNLOAD", null,
									getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.evretec.fire.alarm.sounds.extra.FROM_URI", audioItem.uri);
								intent.putExtra("com.evretec.fire.alarm.sounds.extra.AUTOPLAY", true);
								intent.putExtra("com.evretec.fire.alarm.sounds.extra.AUTOPLAY_INTENT", autoplayIntent);
								startService(intent);
							}
						} else {
							Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
						}
					}
				}

				break;
			}

			// Queues a download without auto-play, under the same track checks.
			case menu_group_download_queue: {
				if (playlist != null) {
					AudioItem audioItem = playlist.getTrack(trackIndex);

					if (audioItem != null && audioItem.isDownloadable() && !audioItem.trackType.isStream()) {
						Intent intent;

						if (audioCacheService != null) {
							audioCacheService.downloadIfNeeded(audioItem.uri);
						} else {
							intent = new Intent("com.evretec.fire.alarm.sounds.AudioCache.action.DOWNLOAD", null,
								getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.evretec.fire.alarm.sounds.extra.FROM_URI", audioItem.uri);
							intent.putExtra("com.evretec.fire.alarm.sounds.extra.AUTOPLAY", false);
							startService(intent);
						}
					}
				}

				break;
			}

			// A cancel is sent only while the item is queued or downloading. It carries the URI,
			// the current time and the current cache file name.
			case menu_group_download_cancel: {
				if (playlist != null && audioCacheService != null) {
					AudioItem audioItem = playlist.getTrack(trackIndex);

					if (audioItem != null) {
						AudioCacheService cacheService = audioCacheService;
						String uri = audioItem.uri;

						if (cacheService.cache != null && uri != null && uri.length() > 0) {
							CacheItem.CacheStatus cacheStatus = cacheService.cache.getStatus(uri);

							if (cacheStatus == CacheItem.CacheStatus.QUEUED
									|| cacheStatus == CacheItem.CacheStatus.DOWNLOADING) {
								Intent cancelIntent = new Intent("com.evretec.fire.alarm.sounds.FileDownloader.action.CANCEL",
									null, cacheService.getApplicationContext(), FileDownloader.class);
								cancelIntent.putExtra("com.evretec.fire.alarm.sounds.extra.FROM_URI", uri);
								cancelIntent.putExtra("com.evretec.fire.alarm.sounds.extra.TIMESTAMP",
									System.currentTimeMillis());
								cancelIntent.putExtra("com.evretec.fire.alarm.sounds.extra.AUDIO_CACHE_FILENAME",
									cacheService.currentFile);
								cacheService.startService(cancelIntent);
							}
						}
					}
				}

				break;
			}

			case menu_group_play_item:
			case menu_group_select: {
				playTrack(trackIndex);

				break;
			}

			// Pause and stop act only when the service holds this playlist and the playlist allows
			// control of that track.
			case menu_group_pause: {
				if (audioService != null && playlist != null) {
					if (playlist.isSamePlaylist(audioService.getPlaylist())) {
						if (playlist.canControl(trackIndex)) {
							audioService.playbackMode = 1; // PlaybackMode.PODCAST;
							audioService.setAutoPlay(false);
							startService(new Intent(audioService.getPauseAction(), null,
								this, audioService.getClass()));
						}
					}
				}

				break;
			}

			case menu_group_stop: {
				if (audioService != null && playlist != null) {
					if (playlist.isSamePlaylist(audioService.getPlaylist())) {
						if (playlist.canControl(trackIndex)) {
							audioService.playbackMode = 1; // PlaybackMode.PODCAST;
							audioService.setAutoPlay(false);
							startService(new Intent(audioService.getStopAction(), null, this,
								audioService.getClass()));
						}
					}
				}

				break;
			}

			// Resets the cached size of the track to 0. When the service plays this playlist and
			// the track is controllable, the service queue is cleared too. The list redraws only
			// if something was cleared.
			case menu_group_clear_cache: {
				boolean cleared = false;

				if (audioService != null && playlist != null) {
					if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.canControl(trackIndex)) {
						audioService.playbackMode = 1; // PlaybackMode.PODCAST;
						audioService.setAutoPlay(false);
						audioService.clearQueue();

						if (audioCacheService != null) {
							audioCacheService.setItemSize(playlist.uriAt(trackIndex), 0);
						}

						cleared = true;
					} else if (audioCacheService != null) {
						audioCacheService.setItemSize(playlist.uriAt(trackIndex), 0);
						cleared = true;
					}

					if (cleared) {
						RecyclerView.Adapter adapter = recyclerView.getAdapter();

						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
				}

				break;
			}

			// Deletes the cached file, directly through the bound cache service or through a
			// DELETE intent.
			case menu_group_delete: {
				AudioItem audioItem;

				if (playlist != null) {
					audioItem = playlist.getTrack(trackIndex);

					if (audioItem != null) {
						if (audioCacheService != null) {
							audioCacheService.deleteFile(audioItem.uri);
						} else {
							Intent intent = new Intent("com.evretec.fire.alarm.sounds.AudioCache.action.DELETE", null,
								getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.evretec.fire.alarm.sounds.extra.FROM_URI", audioItem.uri);
							startService(intent);
						}
					}
				}

				break;
			}

			default: {
				return super.onContextItemSelected(menuItem);
			}
		}

		return true;
	}

	/**
	 * Sets up the list and restores saved dialog and status state, then gets the playlist. If the
	 * manager is idle, an expandable playlist is loaded from JSON and a fixed one is built from
	 * resource arrays. If the manager is busy, its result arrives later by broadcast.
	 */
	@Override public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		localBroadcastManager = LocalBroadcastManager.getInstance(this);
		setToolbarTitle(R.string.Audio432814_activity_title);
		recyclerView = findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		// Finds this activity's position in the class-name array. For example, entry "Audio432814"
		// matches "com.evretec.fire.alarm.sounds.Audio432814". If no entry matches, the index is
		// -1.
		if (activityIndex == -1) {
			String[] classNames = getResources().getStringArray(R.array.activity_000_classes);
			String className = getClass().getName();
			String packagePrefix = getPackageName() + ".";
			int index = -1;

			for (int position = 0; position < classNames.length; position++) {
				if (className.equals(packagePrefix + classNames[position])) {
					index = position;
					break;
				}
			}

			activityIndex = index;
		}

		// Set when the track-info dialog or a metadata fetch has to come back after recreation.
		boolean needMetadata = false;

		if (savedInstanceState != null) {
			needMetadata = savedInstanceState.getBoolean("ShowingTrackInfo");
			showingTrackInfo = needMetadata;
			lastErrorHtml = savedInstanceState.getString("LastBad7Html");
			pendingTrackItem = savedInstanceState.getParcelable("GettingTrackInfo");

			if (pendingTrackItem != null) {
				needMetadata = true;
			}

			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");

			if (statusText != null) {
				setTrackTitle(statusText);
			}

			progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needsRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		Intent intent = getIntent();

		if (intent != null) {
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
		}

		// Auto-play of track 0 starts off; here only the intent's track index can request
		// auto-play.
		autoPlayPending = false;

		if (!Audio432814_PlaylistManager.isLoadingOrExpanding(this)) {
			playlistExpandable = Playlist.isExpandable(this);

			if (playlistExpandable) {
				needsRefresh = true;
				// When track info has to be restored, the max age passed is 0 instead.
				loadPlaylist(!showingTrackInfo && !needMetadata ? 86400000L // 24 hours
					: 0L);
			} else {
				// Fixed playlist: built complete from the four resource arrays and marked DONE, so
				// no expansion follows.
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				expander.playlistId = "Audio432814/playlist_0";
				expander.state = Playlist.PlaylistExpander.ExpanderState.DONE;
				Resources resources = getResources();
				String[] trackFiles = resources.getStringArray(R.array.Audio432814_track_files);
				String[] trackTitles = resources.getStringArray(R.array.Audio432814_track_titles);
				String[] trackDescriptions = resources.getStringArray(R.array.Audio432814_track_descriptions);
				String[] trackTypes = resources.getStringArray(R.array.Audio432814_track_types);
				expander.setTracks(trackFiles, trackTitles, trackDescriptions, trackTypes);
				expander.origin = Playlist.Origin.MANUAL;
				expander.order = currentShuffleMode();
				expander.repeatMode = currentRepeatMode();
				expander.className = getClass().getName();
				playlist = expander.build();
				refreshPlaylistView();
			}
		} else {
			// While the manager works, a fresh start still needs to know whether the refresh
			// action belongs in the menu. After recreation, the saved flags are kept.
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(this);
				needsRefresh = playlistExpandable;
			}

			if (Audio432814_PlaylistManager.isExpanding(this)) {
				startRefreshAnimation();
			}
		}

		// Hardware volume keys adjust the music stream while this screen is shown.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		AdManager.attach(this, findViewById(R.id.contentAdLayout));
		// The starting rotation lets onPause tell a rotation apart from leaving the screen.
		Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();

		if (display != null) {
			initialRotation = display.getRotation();
		}
	}

	/**
	 * Builds the two managed dialogs. Cancelling the progress dialog stops a running metadata
	 * task. The info dialog's view is kept in trackInfoView, which onPrepareDialog fills and
	 * onSaveInstanceState reads the scroll from. Closing it by OK or by cancel clears
	 * showingTrackInfo.
	 */
	@Override protected Dialog onCreateDialog(final int id) {
		Dialog dialog;

		if (id != DIALOG_TRACK_INFO) {
			if (id != DIALOG_GETTING_INFO) {
				dialog = super.onCreateDialog(id);
			} else {
				ProgressDialog progressDialog = new ProgressDialog(this);
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override public final void onCancel(DialogInterface dialog) {
						// Only a running task is cancelled and removed; with no task, the dialog
						// just closes.
						if (currentTask != null) {
							currentTask.cancel(true);
							currentTask = null;
							pendingTrackItem = null;
							removeDialog(DIALOG_GETTING_INFO);
						}
					}
				});
				dialog = progressDialog;
			}
		} else {
			LayoutInflater inflater = LayoutInflater.from(this);
			trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
			dialog = new android.support.v7.app.AlertDialog.Builder(this)
					.setTitle(R.string.track_info_dialog_title).setView(trackInfoView)
					.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
						@Override public final void onClick(DialogInterface dialog, int whichButton) {
							showingTrackInfo = false;
						}
					}).setOnCancelListener(new DialogInterface.OnCancelListener() {
						@Override public final void onCancel(DialogInterface dialog) {
							showingTrackInfo = false;
						}
					}).create();
		}

		return dialog;
	}

	/**
	 * The share action is kept only when shareAvailable, and the refresh action only when
	 * needsRefresh. A deferred refresh animation starts here once the item exists.
	 */
	@Override public boolean onCreateOptionsMenu(final Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.soundboard_list_options_menu, menu);

		if (shareAvailable) {
			MenuItem shareMenuItem = menu.findItem(R.id.share);

			if (shareMenuItem != null) {
				shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
			}
		} else {
			menu.removeItem(R.id.share);
		}

		if (needsRefresh) {
			refreshMenuItem = menu.findItem(R.id.refresh);

			if (progressWhenReady) {
				startRefreshAnimation();
			}
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	@Override public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		AdManager.attach(this, findViewById(R.id.contentAdLayout));
	}

	/**
	 * Stops playback when the activity is really finishing, not when it is recreated with a
	 * retained instance. Any metadata fetch is cancelled.
	 */
	@Override public void onDestroy() {
		if (audioService != null && !retainingInstance) {
			if (audioService.isPlaying()) {
				startService(new Intent(audioService.getStopAction(), null,
					this, audioService.getClass()));
			}
		}

		if (currentTask != null) {
			currentTask.cancel(true);
			currentTask = null;
		}

		pendingTrackItem = null;
		audioService = null;
		super.onDestroy();
	}

	/**
	 * Handles options by id. The repeat entries need a playlist. Share builds its text from the
	 * service's track, else from the playlist's current track, else from the activity name.
	 * Refresh saves the scroll position and expands the playlist. Unhandled ids go to the
	 * superclass.
	 */
	@Override public boolean onOptionsItemSelected(final MenuItem item) {
		boolean result = false;
		int itemId = item.getItemId();

		if (itemId != R.id.goto_current_track) {
			if (itemId != R.id.refresh) {
				if (itemId != R.id.repeat_mode_all) {
					if (itemId != R.id.repeat_mode_off) {
						if (itemId != R.id.repeat_mode_single) {
							if (itemId != R.id.share) {
								if (itemId != R.id.shuffle_mode_off) {
									if (itemId != R.id.shuffle_mode_on) {
										if (itemId == R.id.stop) {
											if (audioService != null) {
												startService(new Intent(audioService.getStopAction(),
													null, this, audioService.getClass()));
											}

											result = true;
										}
									} else {
										Playlist.Order shuffleMode = Playlist.Order.SHUFFLE;
									}
								} else {
									Playlist.Order shuffleMode = Playlist.Order.SEQUENTIAL;
								}
							} else {
								String audioStreamInfo = "";

								if (audioService != null && audioService.hasTrack()) {
									String trackTitle = audioService.getTrackTitle();

									if (trackTitle != null && trackTitle.length() > 0 &&
										!trackTitle.equals(getString(R.string.no_track))) {
										audioStreamInfo = getString(R.string.listening_to, trackTitle);
									}

									AudioItem ai = audioService.getCurrentItem();

									if (ai != null && ai.shouldShowUri()) {
										if (audioStreamInfo.length() > 0) {
											audioStreamInfo += " ";
										}

										audioStreamInfo += ai.uri;
									}
								} else if (playlist != null && playlist.currentIndex() != -1) {
									AudioItem audioItem = playlist.currentTrack();
									audioStreamInfo = describeTrack(audioItem);
								}

								if (audioStreamInfo.length() == 0) {
									audioStreamInfo = getString(R.string.listening_to,
											ActivityNames.getName(this, activityIndex));
								}

								Intent sharingIntent = new Intent(Intent.ACTION_SEND);
								sharingIntent.setType("text/plain");
								sharingIntent.putExtra(Intent.EXTRA_TEXT, audioStreamInfo);
								startActivity(sharingIntent);
								result = true;
							}
						} else if (playlist != null) {
							setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
							result = true;
						}
					} else if (playlist != null) {
						setRepeatMode(Playlist.RepeatMode.OFF, null);
						result = true;
					}
				} else if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					result = true;
				}
			} else {
				saveListPosition();
				expandPlaylist();
				result = true;
			}
		} else {
			// The go-to-current-track entry only shows a no-current-track toast.
			Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
			result = true;
		}

		boolean success;

		if (!result) {
			success = super.onOptionsItemSelected(item);
		} else {
			success = true;
		}

		return success;
	}

	/**
	 * Stops playback when the screen is left at the same rotation as at creation. After a
	 * rotation, for example from ROTATION_0 to ROTATION_90, the values differ and playback goes
	 * on. The list position is saved, and retainingInstance is reset so a later onDestroy can stop
	 * playback.
	 */
	@Override public void onPause() {
		super.onPause();

		if (audioService != null) {
			if (audioService.isPlaying()) {
				Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();

				if (display != null) {
					if (initialRotation == display.getRotation()) {
						startService(new Intent(audioService.getStopAction(), null,
							this, audioService.getClass()));
					}
				}
			}
		}

		saveListPosition();
		retainingInstance = false;
	}

	/**
	 * For DIALOG_GETTING_INFO, starts the metadata fetch for pendingTrackItem. For
	 * DIALOG_TRACK_INFO, fills the view from the trackInfo fields.
	 */
	@Override protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);

		if (id != DIALOG_TRACK_INFO) {
			if (id == DIALOG_GETTING_INFO) {
				if (pendingTrackItem != null) {
					final AudioItem audioItem = pendingTrackItem;

					// Streams ask the server for status through ShoutcastMetadataTask when
					// hasNewErrorHtml passes for the URI. A result that is not a status shows an
					// empty status instead.
					if (audioItem.trackType.isStream()) {
						if (hasNewErrorHtml(audioItem.uri)) {
							pendingTrackItem = audioItem;
							AndromoListener httpResponseListener = new AndromoListener() {
								@Override
								public final void onComplete(Object result) {
									if (result instanceof ShoutcastStatus) {
										showTrackInfo(audioItem, (ShoutcastStatus) result);
									} else {
										showTrackInfo(audioItem, ShoutcastStatus.empty());
									}
								}
							};
							ShoutcastMetadataTask shoutcastMetadataTask = new ShoutcastMetadataTask(httpResponseListener);
							currentTask = shoutcastMetadataTask;
							shoutcastMetadataTask.execute(audioItem.uri);
						} else {
							showTrackInfo(audioItem, ShoutcastStatus.empty());
						}
					} else {
						// Files and assets have their tags read. The callback copies title, album,
						// artist and year and opens the info dialog. A result that is not a Bundle
						// only closes the progress dialog.
						pendingTrackItem = audioItem;
						HttpResponseListener httpResponseListener = new HttpResponseListener() {
							@Override
							public final void onComplete(Object result) {
								pendingTrackItem = null;
								currentTask = null;
								removeDialog(DIALOG_GETTING_INFO);

								if (result instanceof Bundle) {
									Bundle metadata = (Bundle) result;
									trackInfoTitle = metadata.getString("title");
									trackInfoAlbum = metadata.getString("album");
									trackInfoArtist = metadata.getString("artist");
									trackInfoYear = metadata.getString("year");
									trackInfoShoutcast = "";
									trackInfoDescription = audioItem.description;
									trackInfoScrollY = 0;
									showingTrackInfo = true;
									showDialog(DIALOG_TRACK_INFO);
								}
							}
						};

						// The asset path is the URI, prefixed by the playlist folder and a slash
						// when a folder is set: folder sounds and URI bell.mp3 give
						// sounds/bell.mp3.
						if (audioItem.isAsset()) {
							AssetMetadataTask assetMetadataTask =
									new AssetMetadataTask(httpResponseListener);
							currentTask = assetMetadataTask;
							String uri = audioItem.uri;
							String audioFolder = playlist.folder;
							String path;

							if (audioFolder == null || "".equals(audioFolder)) {
								path = uri;
							} else {
								path = audioFolder + "/" + uri;
							}

							try {
								AssetFileDescriptor assetFile = getAssets().openFd(path);
								assetMetadataTask.execute(assetFile);
							} catch (IOException exception) {
								exception.printStackTrace();
								currentTask = null;
								pendingTrackItem = null;

								if (handler != null) {
									handler.post(new Runnable() {
										@Override public final void run() {
											removeDialog(DIALOG_GETTING_INFO);
											Toast.makeText(Audio432814.this, R.string.error_could_not_get_selected_item,
												Toast.LENGTH_LONG).show();
										}
									});
								}
							}
						} else {
							FileMetadataTask fileMetadataTask = new FileMetadataTask(httpResponseListener);
							currentTask = fileMetadataTask;
							fileMetadataTask.execute(audioItem.uri);
						}
					}
				} else {
					// No pending item is present, so the progress dialog closes and a no-track
					// toast is shown.
					if (handler != null) {
						handler.post(new Runnable() {
							@Override public final void run() {
								removeDialog(DIALOG_GETTING_INFO);
								Toast.makeText(Audio432814.this, R.string.no_track,
									Toast.LENGTH_LONG).show();
							}
						});
					}
				}
			}
		} else if (showingTrackInfo && trackInfoView != null) {
			// Each section (title, artist, album, year, stream status, description) is shown only
			// when its text is non-empty. A section's heading, divider line and text toggle
			// together.
			TextView titleTextView = trackInfoView.findViewById(R.id.title_text);

			if (titleTextView != null) {
				// An empty title falls back to the track_has_no_title string.
				String title = trackInfoTitle != null && trackInfoTitle.length() > 0 ?
						trackInfoTitle : getString(R.string.track_has_no_title);
				titleTextView.setText(title);
			}

			View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
			View artistLine = trackInfoView.findViewById(R.id.artist_line);
			TextView artistTextView = trackInfoView.findViewById(R.id.artist_text);

			if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
				if (artistHeading != null) {
					artistHeading.setVisibility(View.VISIBLE);
				}

				if (artistLine != null) {
					artistLine.setVisibility(View.VISIBLE);
				}

				if (artistTextView != null) {
					artistTextView.setText(trackInfoArtist);
					artistTextView.setVisibility(View.VISIBLE);
				}
			} else {
				if (artistHeading != null) {
					artistHeading.setVisibility(View.GONE);
				}

				if (artistLine != null) {
					artistLine.setVisibility(View.GONE);
				}

				if (artistTextView != null) {
					artistTextView.setVisibility(View.GONE);
				}
			}

			View albumHeading = trackInfoView.findViewById(R.id.album_heading);
			View albumLine = trackInfoView.findViewById(R.id.album_line);
			TextView albumTextView = trackInfoView.findViewById(R.id.album_text);

			if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
				if (albumHeading != null) {
					albumHeading.setVisibility(View.VISIBLE);
				}

				if (albumLine != null) {
					albumLine.setVisibility(View.VISIBLE);
				}

				if (albumTextView != null) {
					albumTextView.setText(trackInfoAlbum);
					albumTextView.setVisibility(View.VISIBLE);
				}
			} else {
				if (albumHeading != null) {
					albumHeading.setVisibility(View.GONE);
				}

				if (albumLine != null) {
					albumLine.setVisibility(View.GONE);
				}

				if (albumTextView != null) {
					albumTextView.setVisibility(View.GONE);
				}
			}

			View yearHeading = trackInfoView.findViewById(R.id.year_heading);
			View yearLine = trackInfoView.findViewById(R.id.year_line);
			TextView yearTextView = trackInfoView.findViewById(R.id.year_text);

			if (trackInfoYear != null && trackInfoYear.length() > 0) {
				if (yearHeading != null) {
					yearHeading.setVisibility(View.VISIBLE);
				}

				if (yearLine != null) {
					yearLine.setVisibility(View.VISIBLE);
				}

				if (yearTextView != null) {
					yearTextView.setText(trackInfoYear);
					yearTextView.setVisibility(View.VISIBLE);
				}
			} else {
				if (yearHeading != null) {
					yearHeading.setVisibility(View.GONE);
				}

				if (yearLine != null) {
					yearLine.setVisibility(View.GONE);
				}

				if (yearTextView != null) {
					yearTextView.setVisibility(View.GONE);
				}
			}

			View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
			View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
			TextView shoutcastTextView = trackInfoView.findViewById(R.id.shoutcast_text);

			if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
				if (shoutcastHeading != null) {
					shoutcastHeading.setVisibility(View.VISIBLE);
				}

				if (shoutcastLine != null) {
					shoutcastLine.setVisibility(View.VISIBLE);
				}

				if (shoutcastTextView != null) {
					shoutcastTextView.setText(trackInfoShoutcast);
					shoutcastTextView.setVisibility(View.VISIBLE);
				}
			} else {
				if (shoutcastHeading != null) {
					shoutcastHeading.setVisibility(View.GONE);
				}

				if (shoutcastLine != null) {
					shoutcastLine.setVisibility(View.GONE);
				}

				if (shoutcastTextView != null) {
					shoutcastTextView.setVisibility(View.GONE);
				}
			}

			View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
			View descriptionLine = trackInfoView.findViewById(R.id.description_line);
			TextView descriptionTextView = trackInfoView.findViewById(R.id.description_text);

			if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
				if (descriptionHeading != null) {
					descriptionHeading.setVisibility(View.VISIBLE);
				}

				if (descriptionLine != null) {
					descriptionLine.setVisibility(View.VISIBLE);
				}

				if (descriptionTextView != null) {
					descriptionTextView.setText(trackInfoDescription);
					descriptionTextView.setVisibility(View.VISIBLE);
				} else {
					return;
				}
			} else {
				if (descriptionHeading != null) {
					descriptionHeading.setVisibility(View.GONE);
				}

				if (descriptionLine != null) {
					descriptionLine.setVisibility(View.GONE);
				}

				if (descriptionTextView != null) {
					descriptionTextView.setVisibility(View.GONE);
				}

				return;
			}

			// Reached only when a description is shown. The scroll is posted so it runs after the
			// dialog lays out its content.
			final ScrollView scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (null != scrollView) {
				scrollView.post(new Runnable() {
					@Override public void run() {
						scrollView.scrollTo(0, trackInfoScrollY);
					}
				});
			}
		}
	}

	/**
	 * Ticks the repeat submenu entry that matches currentRepeatMode.
	 */
	@Override public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem repeatMenuItem = menu.findItem(R.id.repeat_mode);

		if (repeatMenuItem != null) {
			MenuItem repeatModeMenuItem;
			int checkedId = R.id.repeat_mode_off;
			SubMenu repeatSubmenu = repeatMenuItem.getSubMenu();

			if (repeatSubmenu != null) {
				Playlist.RepeatMode repeatMode = currentRepeatMode();

				switch (repeatMode) {
					case OFF: {
						checkedId = R.id.repeat_mode_off;

						break;
					}

					case ONE_TRACK: {
						checkedId = R.id.repeat_mode_single;

						break;
					}

					case ALL_TRACKS: {
						checkedId = R.id.repeat_mode_all;

						break;
					}
				}

				repeatModeMenuItem = repeatSubmenu.findItem(checkedId);
				if (repeatModeMenuItem != null) {
					repeatModeMenuItem.setChecked(true);
				}
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Request codes 1 to 3 are the menu groups passed by ensureStorageAndSet. A grant runs
	 * setAsSound for pendingItemIndex, and a denial does nothing more. The pending state is
	 * cleared in every case.
	 */
	@Override public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		switch (requestCode) {
			case menu_group_set_ringtone: {
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsSound(pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
				}

				break;
			}

			case menu_group_set_notification_sound: {
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsSound(pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
				}

				break;
			}

			case menu_group_set_alarm_sound: {
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsSound(pendingItemIndex, RingtoneManager.TYPE_ALARM);
				}

				break;
			}

			default: {
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);

				break;
			}
		}

		pendingGroup = -1;
		pendingItemIndex = -1;
	}

	/**
	 * For a manager-backed playlist, resumes ads and acts on the last manager status: an expanded
	 * playlist is expanded again, and a saved one is reloaded with a 24-hour max age.
	 */
	@Override protected void onRestart() {
		super.onRestart();

		if (playlistExpandable) {
			AdManager.resume();
			PlaylistStatus status = Audio432814_PlaylistManager.readStatus(this);

			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (status == PlaylistStatus.SAVED) {
				loadPlaylist(86400000L); // 24 hours
			}
		}
	}

	@Override protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override public void onResume() {
		super.onResume();
	}

	/**
	 * Marks the coming destroy as a configuration change, so playback is kept.
	 */
	@Override public Object onRetainCustomNonConfigurationInstance() {
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * Saves the state onCreate reads back, under the same keys. The dialog's scroll offset is read
	 * from the live view while the dialog is showing.
	 */
	@Override public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		if (pendingTrackItem != null) {
			outState.putParcelable("GettingTrackInfo", pendingTrackItem);
		}

		outState.putString("LastBad7Html", lastErrorHtml);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

		if (showingTrackInfo && trackInfoView != null) {
			View scrollView = trackInfoView.findViewById(R.id.scrollview);

			if (scrollView != null) {
				trackInfoScrollY = scrollView.getScrollY();
				outState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}

		outState.putString("TrackInfoTitle", trackInfoTitle);
		outState.putString("TrackInfoAlbum", trackInfoAlbum);
		outState.putString("TrackInfoArtist", trackInfoArtist);
		outState.putString("TrackInfoYear", trackInfoYear);
		outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		outState.putString("TrackInfoDescription", trackInfoDescription);
		outState.putBoolean("StartProgressWhenActionReady", progressWhenReady);
		outState.putBoolean("NeedRefreshAction", needsRefresh);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}

	/**
	 * Binds to SoundboardService unless already bound or binding, and registers each of the three
	 * local receivers once. onStop undoes both, so these steps must stay paired.
	 */
	@Override public void onStart() {
		super.onStart();
		playerType = PodcastPreferences.getPlayerType(this);

		if (!serviceBound && !serviceStarting) {
			serviceStarting = true;
			Intent intent = new Intent("com.evretec.fire.alarm.sounds.soundboard.action.START", null, this,
				SoundboardService.class);
			intent.putExtra("com.evretec.fire.alarm.sounds.extra.PLAYER_TYPE", 1);
			bindService(intent, audioServiceConnection, BIND_AUTO_CREATE);
		}

		if (audioServiceReceiver == null) {
			IntentFilter audioServiceReceiverIntentFilter = new IntentFilter("com.evretec.fire.alarm.sounds.broadcast.STATE_CHANGED");
			audioServiceReceiverIntentFilter.addAction("com.evretec.fire.alarm.sounds.broadcast.NOW_PLAYING_TEXT_CHANGED");
			audioServiceReceiverIntentFilter.addAction("com.evretec.fire.alarm.sounds.broadcast.POSITION_CHANGED");
			audioServiceReceiverIntentFilter.addAction("com.evretec.fire.alarm.sounds.broadcast.TRACK_CHANGED");
			audioServiceReceiverIntentFilter.addAction("com.evretec.fire.alarm.sounds.broadcast.ERROR");
			audioServiceReceiverIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();

			if (audioServiceReceiver != null) {
				localBroadcastManager.registerReceiver(audioServiceReceiver, audioServiceReceiverIntentFilter);
			}
		}

		if (setRingtoneReceiver == null) {
			IntentFilter setRingtoneReceiverIntentFilter = new IntentFilter("com.evretec.fire.alarm.sounds.SetRingtoneService.RINGTONE_SET");
			setRingtoneReceiverIntentFilter.addAction("com.evretec.fire.alarm.sounds.SetRingtoneService.ERROR");
			setRingtoneReceiverIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			setRingtoneReceiver = new SetRingtoneReceiver();

			if (setRingtoneReceiver != null) {
				localBroadcastManager.registerReceiver(setRingtoneReceiver, setRingtoneReceiverIntentFilter);
			}
		}

		if (playlistManagerReceiver == null) {
			IntentFilter playlistManagerReceiverIntentFilter = new IntentFilter(
					"com.evretec.fire.alarm.sounds.Audio432814.PlaylistManager.broadcast.PLAYLIST_LOADED");
			playlistManagerReceiverIntentFilter.addAction("com.evretec.fire.alarm.sounds.Audio432814.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			playlistManagerReceiverIntentFilter.addAction("com.evretec.fire.alarm.sounds.Audio432814.PlaylistManager.broadcast.PLAYLIST_SAVED");
			playlistManagerReceiverIntentFilter.addAction("com.evretec.fire.alarm.sounds.Audio432814.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			playlistManagerReceiverIntentFilter.addAction("com.evretec.fire.alarm.sounds.Audio432814.PlaylistManager.broadcast.ERROR");
			playlistManagerReceiverIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();

			if (playlistManagerReceiver != null) {
				localBroadcastManager.registerReceiver(playlistManagerReceiver, playlistManagerReceiverIntentFilter);
			}
		}
	}

	/**
	 * Saves a manager-backed playlist unless the manager is already saving or expanding. It then
	 * cancels the sync task, unbinds if bound or binding, unregisters the receivers and drops the
	 * cached views.
	 */
	@Override public void onStop() {
		super.onStop();

		if (playlistExpandable) {
			if (!Audio432814_PlaylistManager.isSavingOrExpanding(this)) {
				savePlaylist();
			}
		}

		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}

		if (serviceBound || serviceStarting) {
			unbindService(audioServiceConnection);
			serviceBound = false;
			serviceStarting = false;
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
		stopRefreshAnimation();
	}

	/**
	 * A value of -1 is treated as no colour and keeps the previous one.
	 */
	@Override protected void onToolbarSwatchReady(final int vibrantColor, final int textTitleColor) {
		if (vibrantColor != -1) {
			toolbarColor = vibrantColor;
		}
	}

	/**
	 * Stops playback when the user leaves by choice, for example with the home button, unless a
	 * configuration change is under way.
	 */
	@Override protected void onUserLeaveHint() {
		if (audioService != null && !retainingInstance) {
			if (audioService.isPlaying()) {
				startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
			}
		}
	}

	@Override protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override public void onReceive(Context context, Intent intent) {
		}
	}

	/**
	 * Applies playlist manager results. For a loaded or expanded playlist, the manager's playlist
	 * replaces the field, keeps the current repeat mode and order, and is pushed to the service
	 * and the list; a loaded one is also saved. A NOT_LOADED result starts an expansion.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if ("com.evretec.fire.alarm.sounds.Audio432814.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Computed before the field is replaced, so it compares the service against the
				// old playlist.
				boolean serviceMatches = audioService != null &&
					(audioService.getPlaylist() == null ||
					 audioService.getPlaylist().isSamePlaylist(playlist));
				Playlist.RepeatMode repeatMode = currentRepeatMode();
				Playlist.Order order = currentShuffleMode();
				Playlist p = Audio432814_PlaylistManager.getCurrentPlaylist();

				if (p != null) {
					playlist = p;
					playlist.repeatMode = repeatMode;
					playlist.order = order;
					adoptPlaylist(playlist);
					refreshPlaylistView();
					savePlaylist();

					if (serviceMatches) {
						audioService.setPlaylist(playlist);
						audioService.playbackMode = 1; // PlaybackMode.PODCAST;
					}
				}
			} else if ("com.evretec.fire.alarm.sounds.Audio432814.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				expandPlaylist();
			} else if ("com.evretec.fire.alarm.sounds.Audio432814.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				boolean serviceMatches = audioService != null &&
					(audioService.getPlaylist() == null ||
					 audioService.getPlaylist().isSamePlaylist(playlist));
				Playlist.RepeatMode repeatMode = currentRepeatMode();
				Playlist.Order order = currentShuffleMode();
				Playlist p = Audio432814_PlaylistManager.getCurrentPlaylist();

				if (p != null) {
					playlist = p;
					playlist.repeatMode = repeatMode;
					playlist.order = order;
					adoptPlaylist(playlist);
					refreshPlaylistView();

					if (serviceMatches) {
						audioService.setPlaylist(playlist);
						audioService.playbackMode = 1; // PlaybackMode.PODCAST;
					}
				}

				stopRefreshAnimation();
			} else if (!"com.evretec.fire.alarm.sounds.Audio432814.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
					&& "com.evretec.fire.alarm.sounds.Audio432814.PlaylistManager.broadcast.ERROR".equals(action)) {
				// Only ERROR_EXPANDING acts, by stopping the refresh animation.
				String status = intent.getStringExtra("com.evretec.fire.alarm.sounds.PlaylistManager.extra.STATUS");

				if (status != null) {
					// valueOf throws IllegalArgumentException for a status string that is not a
					// PlaylistStatus name.
					PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);

					switch (playlistStatus) {
						case ERROR_EXPANDING: {
							stopRefreshAnimation();
							break;
						}
					}
				}
			}
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override public void onReceive(Context context, Intent intent) {
		}
	}

	/**
	 * Reacts to playback broadcasts only while the service plays this activity's playlist.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			boolean isPlaylistActive = isPlaylistActive();

			if (!isPlaylistActive) {
				return;
			}

			if ("com.evretec.fire.alarm.sounds.broadcast.STATE_CHANGED".equals(action)) {
				RecyclerView.Adapter adapter = recyclerView.getAdapter();

				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else if ("com.evretec.fire.alarm.sounds.broadcast.POSITION_CHANGED".equals(action)) {
				if (seekBar != null) {
					int seekPosition = intent.getIntExtra("com.evretec.fire.alarm.sounds.extra.SEEK_POSITION", 0);
					seekBar.setProgress(seekPosition);
					showCurrentTime(formatTime(seekPosition));
				}
			} else if (!"com.evretec.fire.alarm.sounds.broadcast.TRACK_CHANGED".equals(action)
					&& "com.evretec.fire.alarm.sounds.broadcast.ERROR".equals(action)) {
				// A non-null error message replaces the track title.
				String message = intent.getStringExtra("com.evretec.fire.alarm.sounds.extra.ERROR_MESSAGE");

				if (message != null) {
					setTrackTitle(message);
				}
			}
		}
	}

	/**
	 * Reconciles the cache record of each playlist track with the files on disk and with the
	 * service's playback state, off the main thread. onPostExecute redraws the list when anything
	 * changed. owner supplies the playlist, services and list.
	 */
	final class CacheSyncTask extends AsyncTask {
		Audio432814 owner;

		@Override
		protected final void onCancelled() {
		}

		@Override
		protected final void onPostExecute(Object result) {
			Boolean dataChanged = (Boolean) result;

			// A cancelled task leaves the list alone.
			if (!isCancelled()) {
				if (dataChanged) {
					if (owner.recyclerView != null) {
						RecyclerView.Adapter adapter = owner.recyclerView.getAdapter();

						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
				}
			}
		}

		// Runs on background thread
		@Override
		protected final Object doInBackground(Object[] params) {
			boolean result = false; // data not changed
			Playlist playlist = owner.playlist;

			if (playlist != null && owner.audioCacheService != null) {
				String externalStorageState = Environment.getExternalStorageState();
				// A read-only mount still counts as mounted, since cached files can be read from
				// it.
				boolean externalStorageMounted = true;

				if (!Environment.MEDIA_MOUNTED.equals(externalStorageState)) {
					if (!Environment.MEDIA_MOUNTED_READ_ONLY.equals(externalStorageState)) {
						externalStorageMounted = false;
					}
				}

				boolean allowDownload = ConnectivityChecker.isNetworkAllowed();

				if (owner.audioService != null) {
					// Play state is applied only to tracks of the playlist the service holds.
					// Otherwise a placeholder item stands in that matches no track.
					boolean servicePlaylistIsSame = owner.playlist.isSamePlaylist(owner.audioService.getPlaylist());
					AudioItem currentItem;

					if (servicePlaylistIsSame) {
						currentItem = owner.audioService.getCurrentItem();
					} else {
						currentItem = AudioItem.none();
					}

					// do cache synchronization

					for (int index = 0, size = owner.playlist.size(); index < size && !isCancelled(); ++index) {
						AudioItem item = owner.playlist.getTrack(index);

						if (item != null) {
							String url = item.uri;
							boolean currentTrack = false;

							// URIs are normalised and compared ignoring case.
							if (currentItem != null && item.uri != null && currentItem.uri != null) {
								String itemUri = AudioItem.normalizeUri(item.uri);
								String mediaUri = AudioItem.normalizeUri(currentItem.uri);
								currentTrack = itemUri.equalsIgnoreCase(mediaUri);
							}

							if (owner.audioCacheService.hasItem(url)) {
								CacheItem cacheItem = owner.audioCacheService.getItemInfo(url);

								// A pinned item whose file is missing loses its flag.
								if (cacheItem.pinned) {
									boolean fileFound = false;

									if (externalStorageMounted && owner.isFileCached(cacheItem.path)) {
										fileFound = true;
									}

									if (!fileFound) {
										owner.audioCacheService.setItemFlag(url, false);
										result = true;
									}
								} else {
									// A downloaded, unpinned item gets the flag when its file
									// exists; otherwise its status drops to NONE.
									if (cacheItem.status == CacheItem.CacheStatus.DOWNLOADED) {
										boolean fileFound = false;

										if (externalStorageMounted && owner.isFileCached(cacheItem.path)) {
											fileFound = true;
										}

										if (fileFound) {
											owner.audioCacheService.setItemFlag(url, true);
										} else {
											owner.audioCacheService.setItemStatus(url, CacheItem.CacheStatus.NONE);
										}

										result = true;
									}
								}

								CacheItem.CacheStatus cacheStatus = cacheItem.status;

								// Queued items resume downloading when the network is allowed.
								if (allowDownload && cacheStatus == CacheItem.CacheStatus.QUEUED) {
									if (item.isDownloadable() && !item.trackType.isStream()) {
										owner.audioCacheService.downloadIfNeeded(item.uri);
									}
								} else {
									// A track marked playing or streaming that is no longer the
									// service's current one becomes STOPPED.
									if (cacheStatus == CacheItem.CacheStatus.PLAYING ||
											cacheStatus == CacheItem.CacheStatus.STREAMING) {
										if (!servicePlaylistIsSame || !currentTrack) {
											owner.audioCacheService.setItemStatus(url, CacheItem.CacheStatus.STOPPED);
											result = true;
										}
									}
								}
							}

							// The current track's status follows the service: STREAMING or PLAYING
							// while playing, PAUSED when paused.
							if (servicePlaylistIsSame) {
								if (currentTrack) {
									if (owner.audioService.isPlaying()) {
										if (owner.audioService.isStreaming()) {
											owner.audioCacheService.setItemStatus(url, CacheItem.CacheStatus.STREAMING);
											result = true;
										} else {
											owner.audioCacheService.setItemStatus(url, CacheItem.CacheStatus.PLAYING);
											result = true;
										}
									} else if (owner.audioService.isPaused()) {
										owner.audioCacheService.setItemStatus(url, CacheItem.CacheStatus.PAUSED);
										result = true;
									}
								}
							}
						}
					}
				} else {
					// Without a service, only the file checks run and play states are left alone.
					for (int index = 0, size = owner.playlist.size(); index < size && !isCancelled(); ++index) {
						AudioItem item = owner.playlist.getTrack(index);

						if (item != null) {
							String url = item.uri;

							if (owner.audioCacheService.hasItem(url)) {
								CacheItem cacheItem = owner.audioCacheService.getItemInfo(url);

								if (cacheItem.pinned) {
									boolean fileFound = false;

									if (externalStorageMounted && owner.isFileCached(cacheItem.path)) {
										fileFound = true;
									}

									if (!fileFound) {
										owner.audioCacheService.setItemFlag(url, false);
										result = true;
									}
								} else {
									if (cacheItem.status == CacheItem.CacheStatus.DOWNLOADED) {
										boolean fileFound = false;

										if (externalStorageMounted && owner.isFileCached(cacheItem.path)) {
											fileFound = true;
										}

										if (fileFound) {
											owner.audioCacheService.setItemFlag(url, true);
										} else {
											owner.audioCacheService.setItemStatus(url, CacheItem.CacheStatus.NONE);
										}

										result = true;
									}
								}
							}
						}
					}
				}
			}

			// True means at least one cache record was changed.
			return result;
		}
	}
}
