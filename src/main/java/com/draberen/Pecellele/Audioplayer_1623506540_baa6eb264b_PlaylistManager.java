/*
 * Runs playlist load, expand and save requests one intent at a time on the IntentService worker
 * thread, and reports each outcome as a local broadcast. onHandleIntent dispatches on the action.
 * Load reads a header through a PlaylistLoader, checks its age and then reads the playlist. Expand
 * builds a PlaylistExpander from the static current playlist and four string-array resources, and
 * can save the result. Every status change goes through setStatus, which keeps the volatile field
 * and a SharedPreferences entry in step so the static readers can see progress without the service
 * instance. Cancel intents are acted on in onStartCommand, on the main thread, which flags the
 * running loader or expander that the worker checks afterwards.
 */
package com.draberen.Pecellele;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

//=====================================================================================================
// PlaylistManager: an IntentService for loading, expanding, and saving playlists.
//=====================================================================================================
public class Audioplayer_1623506540_baa6eb264b_PlaylistManager extends IntentService {
    //---------------------------------------------------------------------
    // Constants
    //---------------------------------------------------------------------
    // Intent actions we process
    //
    private static final String ACTION_PREFIX
            = "com.draberen.Pecellele.Audioplayer_1623506540_baa6eb264b.PlaylistManager.";

    /**
     * Actions dispatched by onHandleIntent; ACTION_CANCEL is also checked in onStartCommand before
     * the intent is queued.
     */
    private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
    private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
    private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";

    // Intent extra keys
    /// ----------------

    /// extras use a shorter prefix than the actions
    private static final String EXTRA_PREFIX = "com.draberen.Pecellele.PlaylistManager.";

    /**
     * Holds the PlaylistStatus name(), sent in the not-loaded and error broadcasts.
     */
    private static final String EXTRA_STATUS = EXTRA_PREFIX + "extra.STATUS";

    private static final String EXTRA_FILENAME = EXTRA_PREFIX + "extra.FILENAME";

    /**
     * Resource ids of the string arrays read during an expand request; a missing extra reads as 0.
     */
    private static final String EXTRA_FILES_RES_ID =
            EXTRA_PREFIX + "extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID =
            EXTRA_PREFIX + "extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID =
            EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID =
            EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";

    /**
     * Largest accepted header age for a load; 0 or below turns the staleness check off.
     */
    private static final String EXTRA_MAX_AGE_MILLISECS =
            EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";

    private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "extra.PLAYLIST_ID";

    /**
     * Only honoured when the filename extra is not empty.
     */
    private static final String EXTRA_SAVE_AFTER_EXPANDING =
            EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";

    // Broadcast actions
    /// ----------------

    private static final String BROADCAST_PREFIX = ACTION_PREFIX + "broadcast.";
    /**
     * Broadcast actions start with ACTION_PREFIX, so receivers can match them using
     * getActionPrefix; each carries CATEGORY_DEFAULT.
     */
    private static final String BROADCAST_PLAYLIST_LOADED =
            BROADCAST_PREFIX + "PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED =
            BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED =
            BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED =
            BROADCAST_PREFIX + "PLAYLIST_SAVED";
    private static final String BROADCAST_ERROR =
            BROADCAST_PREFIX + "ERROR";

    //---------------------------------------------------------------------
    // Fields
    //---------------------------------------------------------------------
    //
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Written on the main thread by onStartCommand and read on the worker thread, hence volatile.
     */
    private volatile boolean cancelled;
    /**
     * Static so it outlives a single service instance; load and expand set it through their
     * broadcasts, and expand and save read it.
     */
    private static Playlist currentPlaylist;
    private LocalBroadcastManager localBroadcaster;
    /**
     * Used for both reading and writing, and replaced by each load and each save so a cancel
     * reaches the one in use.
     */
    private volatile Playlist.PlaylistLoader playlistStore;
    private volatile Playlist.PlaylistExpander playlistExpander;


    //---------------------------------------------------------------------
    // Constructor and Lifecycle
    //---------------------------------------------------------------------
    //
    public Audioplayer_1623506540_baa6eb264b_PlaylistManager() {
        // IntentService uses this name for its worker thread.
        super("Audioplayer_1623506540_baa6eb264b_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Set before any intent is handled, so every send helper can rely on it.
        localBroadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // We don't want to cancel if we are in the middle of saving.
        //
        if ((status != PlaylistStatus.SAVING)
                && (playlistStore != null)
                && (playlistStore.isReading() || playlistStore.isWriting())) {
            // Cancels by assigning the loader's state directly.
            playlistStore.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }

        // A pending expander is cancelled too, not only a running one.
        if (playlistExpander != null && (playlistExpander.isPending() || playlistExpander.isRunning())) {
            playlistExpander.cancel();
        }

        super.onDestroy();
    }


    @Override
    protected void onHandleIntent(Intent intent) {
        // A null intent is dropped with no status change and no broadcast.
        if (intent == null) {
            return;
        }

        final String action = intent.getAction();

        /// handle load request
        /// -------------------
        if (ACTION_LOAD.equals(action)) {

            // Written before the filename is checked, so isLoadingOrExpanding reports true from
            // this point.
            setStatus(PlaylistStatus.LOADING);

            final String filename = intent.getStringExtra(EXTRA_FILENAME);
            // The default of 24 * 60 * 60 * 1000 = 86,400,000 ms is one day; createLoadIntent
            // always passes 0, which disables the age check.
            final long maxAgeMS = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24 * 60 * 60 * 1000);

            // The error broadcast carries ERROR_LOADING; a null filename is left out of it.
            if (filename == null || "".equals(filename)) {
                setStatus(PlaylistStatus.ERROR_LOADING);
                sendError(filename, null);
                return;
            }

            // loadPlaylist sets FRESH, STALE, NOT_FOUND or ERROR_LOADING itself, and returns a
            // playlist only on the FRESH path.
            final Playlist result = loadPlaylist(filename, maxAgeMS);

            // all done, unless we were cancelled
            //
            if (cancelled
                    || (playlistStore != null && playlistStore.isCancelled())
                    || (playlistExpander != null && playlistExpander.isCancelled())) {
                // Cancellation wins even when a playlist was read, so the current playlist stays
                // unchanged, though loadPlaylist may already have passed it to AudioService.
                setStatus(PlaylistStatus.CANCELLED_LOADING);
                sendError(filename, null);
                return;
            } else {
                // broadcast the result if any
                //
                if (result != null) {
                    // Makes the result the current playlist, so later expand and save intents act
                    // on it.
                    sendPlaylistLoaded(result, filename);
                } else {
                    // Carries the status loadPlaylist left, such as STALE or NOT_FOUND, so
                    // receivers can tell why nothing loaded.
                    sendPlaylistNotLoaded(filename);
                }
            }
        }

        /// handle expand request
        /// ---------------------
        else if (ACTION_EXPAND.equals(action)) {

            setStatus(PlaylistStatus.EXPANDING);

            // The intent does not carry a playlist; expansion always works on whatever an earlier
            // load or expand made current.
            final Playlist playlistToExpand = currentPlaylist;

            if (playlistToExpand == null) {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                sendError(null, null);
                return;
            }

            // Captured now so the error broadcasts after expansion can still name the playlist.
            final String playlistId = playlistToExpand.id;

            // All four ids must name string-array resources; getStringArray throws
            // Resources.NotFoundException for an id with no such resource, including the default
            // 0.
            final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
            final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
            final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
            final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
            final String filename = intent.getStringExtra(EXTRA_FILENAME);
            // True only when the flag is set and the filename is not the empty string; a null
            // filename passes here and savePlaylist then reports ERROR_SAVING.
            final boolean saveAfterExpanding =
                    !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

            Playlist result = null;

            // Checking the flag before an expander exists lets an early cancel skip reading the
            // resources.
            if (cancelled) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                sendError(null, playlistToExpand.id);
                return;
            }

            else if (playlistToExpand != null) {
                final Resources resources = getResources();

                if (resources != null) {
                    // Kept in the field while expand runs so onStartCommand and onDestroy can
                    // cancel it.
                    playlistExpander = new Playlist.PlaylistExpander(
                            playlistToExpand.id,
                            playlistToExpand.title
                    );
                    String[] filenames = resources.getStringArray(filesResId);
                    String[] titles = resources.getStringArray(titlesResId);
                    String[] descriptions = resources.getStringArray(descriptionsResId);
                    String[] trackTypesAsStrings = resources.getStringArray(trackTypesResId);
                    // Playback settings of the current playlist are copied onto the expander
                    // before it builds the new one.
                    playlistExpander.sortOrder = playlistToExpand.sortOrder;
                    playlistExpander.repeatMode = playlistToExpand.repeatMode;
                    playlistExpander.shuffleMode = playlistToExpand.shuffleMode;
                    playlistExpander.autoPlay = playlistToExpand.autoPlay;
                    // toPlaylist turns the filled expander into the Playlist that is broadcast and
                    // saved.
                    result = playlistExpander.expand(
                            filenames,
                            titles,
                            descriptions,
                            trackTypesAsStrings
                    )
                            .toPlaylist();
                }
            }

            /// The expander may have been cancelled during expand(); from the perspective of this
            /// code we are then cancelled as well.
            ///-----
            if ((playlistExpander != null && playlistExpander.isCancelled())) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                sendError(null, playlistId);
                return;
            }

            if (result != null) {
                // EXPANDED is stored before anyone is notified; a following save then moves the
                // status on to SAVING and SAVED or ERROR_SAVING.
                setStatus(PlaylistStatus.EXPANDED);
                // AudioService receives the expanded result, which the broadcast also makes
                // current.
                AudioService.onPlaylistExpanded(result);
                sendPlaylistExpanded(result);

                if (saveAfterExpanding) {
                    // Saves the expanded result, which sendPlaylistExpanded has just made current.
                    savePlaylist(result, filename);
                }
            } else {
                // Reached when getResources returned null, leaving no result.
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                sendError(null, playlistId);
            }
        }

        /// handle save request
        /// -------------------
        else if (ACTION_SAVE.equals(action)) {

            // Set before savePlaylist checks its arguments, so SAVING shows even for a request
            // that then fails.
            setStatus(PlaylistStatus.SAVING);

            // A null current playlist or a null or empty filename ends in ERROR_SAVING and an
            // error broadcast.
            savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
        }

        /// handle cancel request.  The cancelling itself is done in onStartCommand.
        /// ----------------------
        else if (ACTION_CANCEL.equals(action)) {
        }
    }

    // NOTE: we could make this broader if needed
    //
    static Playlist getCurrentPlaylist() { return currentPlaylist; }

    /**
     * Replaces the playlist shared by every instance and by later requests.
     */
    static void setCurrentPlaylist(Playlist value) { currentPlaylist = value; }

    /**
     * Broadcast actions share this prefix as well as the request actions.
     */
    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

    /**
     * Reads the entry setStatus writes, from the same preference file and the "STATUS" key, so any
     * component can query status; UNKNOWN until something has been written.
     */
    static PlaylistStatus readStatus(final ContextWrapper cw) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;

        final SharedPreferences preferences =
                cw.getSharedPreferences(
                        "com.draberen.Pecellele.Audioplayer_1623506540_baa6eb264b.PlaylistManager",
                        Context.MODE_PRIVATE);
        if (preferences != null && preferences.contains("STATUS")) {
            // Parses the enum name() that writeStatus stored.
            result = PlaylistStatus.valueOf(
                    preferences.getString("STATUS", PlaylistStatus.UNKNOWN.name())
            );
        }

        return result;
    }

    /**
     * EXPANDING counts with loading here and also with saving in isSavingOrExpanding, since an
     * expand request can end in a save.
     */
    static boolean isLoadingOrExpanding(final ContextWrapper cw) {
        final PlaylistStatus status = readStatus(cw);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * Counts EXPANDING because an expand request may finish with a save.
     */
    static boolean isSavingOrExpanding(final ContextWrapper cw) {
        final PlaylistStatus status = readStatus(cw);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isExpanding(final ContextWrapper cw) {
        final PlaylistStatus status = readStatus(cw);
        return status == PlaylistStatus.EXPANDING;
    }

    /**
     * A max age of 0 skips the staleness check, so the stored playlist loads however old its
     * header is.
     */
    static Intent createLoadIntent(final Context context, final String filename) {
        final long noMaxAge = 0L;

        // Explicit intent, so only this service receives it.
        final Intent result = new Intent(ACTION_LOAD, null, context,
                Audioplayer_1623506540_baa6eb264b_PlaylistManager.class);

        result.putExtra(EXTRA_FILENAME, filename);
        result.putExtra(EXTRA_MAX_AGE_MILLISECS, noMaxAge);

        return result;
    }

    @Override
    public int onStartCommand(
            final Intent intent,
            final int flags,
            final int startId
    ) {
        // Runs on the main thread before IntentService queues the intent, so a cancel takes effect
        // while the worker is busy; the cancel intent still reaches onHandleIntent later, where
        // nothing is done.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            cancelled = true;
            if (playlistStore != null) {
                playlistStore.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            if (playlistExpander != null) {
                playlistExpander.cancel();
            }
            stopSelf(); // This will trigger onDestroy
        }

        // IntentService queues every intent here, cancel ones included, for the worker thread.
        return super.onStartCommand(intent, flags, startId);
    }

    //---------------------------------------------------------------------
    // Helpers
    //---------------------------------------------------------------------
    //

    private Playlist loadPlaylist(final String filename, final long maxAgeMS) {
        Playlist result = null;

        // Stored in the field before reading starts so a cancel can reach this loader.
        playlistStore = new Playlist.PlaylistLoader();

        try {
            // The clock is read before the header, so the header read time does not count toward
            // the age.
            final long now = System.currentTimeMillis();

            playlistStore.readHeader(this, filename);

            // Status stays LOADING and the result stays null.
            if (playlistStore.isCancelled() || playlistStore.hasFailed()) {
                // cancelled or stopped; the status is left unchanged
                ;
            } else {
                final long playlistAgeMS = now - playlistStore.timestamp;

                // With maxAgeMS 86,400,000 and a timestamp 90,000,000 ms before now, the age
                // exceeds the maximum and the status becomes STALE with no playlist read; a
                // timestamp later than now, giving a negative age, is also STALE.
                if (maxAgeMS > 0L && (playlistAgeMS < 0L || playlistAgeMS > maxAgeMS)) {
                    setStatus(PlaylistStatus.STALE);
                } else {
                    result = playlistStore.readPlaylist(this);
                    // Set only after readPlaylist returns; an IOException from it ends in
                    // ERROR_LOADING instead.
                    setStatus(PlaylistStatus.FRESH);

                    // AudioService hears of the playlist here, before the cancellation check and
                    // the loaded broadcast in onHandleIntent.
                    AudioService.onPlaylistLoaded(result);
                }
            }
        } catch (FileNotFoundException e) {
            // Must come before the IOException handler, since FileNotFoundException is a subclass
            // of it.
            setStatus(PlaylistStatus.NOT_FOUND);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }

        return result;
    }

    /**
     * The playlist becomes current before the broadcast, so receivers calling getCurrentPlaylist
     * already see it.
     */
    private void sendPlaylistLoaded(final Playlist playlist, final String filename) {
        setCurrentPlaylist(playlist);

        final Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_LOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
        localBroadcaster.sendBroadcast(intent);
    }

    private void sendPlaylistNotLoaded(final String filename) {
        final Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        intent.putExtra(EXTRA_FILENAME, filename);
        localBroadcaster.sendBroadcast(intent);
    }

    private void sendPlaylistExpanded(final Playlist playlist) {
        final Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_EXPANDED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Made current before sending, as in sendPlaylistLoaded.
        setCurrentPlaylist(playlist);
        intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
        localBroadcaster.sendBroadcast(intent);
    }

    private void sendPlaylistSaved(final String filename) {
        final Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        localBroadcaster.sendBroadcast(intent);
    }

    /**
     * Always carries the status name; a null filename or id is left out instead of being sent as
     * null.
     */
    private void sendError(final String filename, final String playlistId) {
        final Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        localBroadcaster.sendBroadcast(intent);
    }

    /**
     * Saves the given playlist to the specified file
     */
    private void savePlaylist(final Playlist playlist, final String filename) {
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            sendError(filename, null);
            return;
        }

        setStatus(PlaylistStatus.SAVING);

        // Wraps the playlist for writing; onDestroy leaves this loader alone while the status is
        // SAVING.
        playlistStore = new Playlist.PlaylistLoader(playlist);

        try {
            playlistStore.write(this, filename);

            // SAVED is stored before the broadcast, so receivers that read the status see the
            // outcome.
            setStatus(PlaylistStatus.SAVED);
            sendPlaylistSaved(filename);

        } catch (IOException e) {
            e.printStackTrace();

            setStatus(PlaylistStatus.ERROR_SAVING);
            sendError(filename, null);
        }
    }

    /**
     * The field feeds the outgoing broadcasts, and the preference serves readStatus.
     */
    private void setStatus(final PlaylistStatus newStatus) {
        status = newStatus;
        writeStatus("STATUS", newStatus);
    }

    private void writeStatus(final String key, final PlaylistStatus value) {
        final SharedPreferences preferences =
                this.getSharedPreferences(
                        "com.draberen.Pecellele.Audioplayer_1623506540_baa6eb264b.PlaylistManager",
                        Context.MODE_PRIVATE);

        if (preferences != null) {
            final SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString(key, value.name());
                // commit writes at once, so the status is stored before the next step or
                // broadcast.
                editor.commit();
            }
        }

    }
}
