package com.obvizo.v2.core.common.music;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.RemoteException;
import android.support.v4.media.MediaDescriptionCompat;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.MediaControllerCompat;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.text.TextUtils;
import android.view.KeyEvent;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import com.obvizo.redzoneclub.R;
import com.obvizo.v2.CommonConstants;
import com.obvizo.v2.core.common.activities.SplashscreenActivity;
import com.obvizo.v2.core.common.music.utils.AlbumArtCache;
import com.obvizo.v2.data.Settings;
import com.obvizo.v2.data.SettingsConstants;

/**
 * Keeps track of a notification and updates it automatically for a given MediaSession. Doesn't
 * do anything if no notification is shown. Extends BroadcastReceiver to receive updates
 * to the player state.
 */
public class MusicNotificationManager extends BroadcastReceiver {

    // Notification ID
    private static final int NOTIFICATION_ID = 103;

    /**
     * All five button PendingIntents share this request code. They differ only by Intent action,
     * which PendingIntent compares, so they stay separate and FLAG_CANCEL_CURRENT on one does not
     * replace another.
     */
    private static final int MUSIC_SERVICE_REQUEST_CODE = 100;

    /**
     * Actions broadcast by the notification buttons. They are limited to this app's package and
     * handled in onReceive, but only the actions added to the IntentFilter in startNotification
     * are delivered.
     */
    private static final String ACTION_PAUSE = "com.obvizo.redzoneclub.pause";
    private static final String ACTION_PLAY = "com.obvizo.redzoneclub.play";
    private static final String ACTION_STOP = "com.obvizo.redzoneclub.stop";
    private static final String ACTION_PREV = "com.obvizo.redzoneclub.prev";
    private static final String ACTION_NEXT = "com.obvizo.redzoneclub.next";
    /**
     * Custom session action sent in place of stop when the section's setting asks for no buffering
     * after stopping; unlike the others it has package access.
     */
    static final String ACTION_RESET = "ACTION_RESET";
    
    // Contains controls for the media session
    private MediaControllerCompat.TransportControls mTransportControls;
    /**
     * Both are set only in updateSessionToken, and only when the service returns a non-null token.
     * The other methods use them without null checks, so they assume a token existed at
     * construction.
     */
    private MediaControllerCompat mController;
    
    // Current data for updating the notification 
    private PlaybackStateCompat mPlaybackState;
    /**
     * createNotification builds nothing while either of these is null; mMetadata also supplies the
     * media ID used by the play button and the IDs read into mSectionId and mPlaylistId.
     */
    private MediaMetadataCompat mMetadata;
    
    // Used for sending an intent to the service
    private final PendingIntent mPauseIntent;
    private final PendingIntent mPlayIntent;
    private final PendingIntent mStopIntent;
    private final PendingIntent mPreviousIntent;
    private final PendingIntent mNextIntent;

    private final int mNotificationColor;

    private NotificationManagerCompat mNotificationManager;

    private MusicService mMusicService;

    private boolean mIsLiveStream;
    /**
     * Gates callback registration in updateSessionToken, re-registration in startNotification and
     * teardown in stopNotification; setStarted changes it without touching any registration.
     */
    private boolean mNotificationDisplayed;
    private String mSectionId;
    private String mPlaylistId;
    private MediaSessionCompat.Token mSessionToken;

    public MusicNotificationManager(MusicService service) throws RemoteException {
        mMusicService = service;
        // Must run before startNotification so that mController and mTransportControls exist; a
        // RemoteException from creating the controller reaches the caller.
        updateSessionToken();

        mNotificationColor = Color.DKGRAY;
        mNotificationManager = NotificationManagerCompat.from(service);

        String pkg = mMusicService.getPackageName();
        mPauseIntent = PendingIntent.getBroadcast(mMusicService, MUSIC_SERVICE_REQUEST_CODE,
                new Intent(ACTION_PAUSE).setPackage(pkg), PendingIntent.FLAG_CANCEL_CURRENT);
        mPlayIntent = PendingIntent.getBroadcast(mMusicService, MUSIC_SERVICE_REQUEST_CODE,
                new Intent(ACTION_PLAY).setPackage(pkg), PendingIntent.FLAG_CANCEL_CURRENT);
        mStopIntent = PendingIntent.getBroadcast(mMusicService, MUSIC_SERVICE_REQUEST_CODE,
                new Intent(ACTION_STOP).setPackage(pkg), PendingIntent.FLAG_CANCEL_CURRENT);
        mPreviousIntent = PendingIntent.getBroadcast(mMusicService, MUSIC_SERVICE_REQUEST_CODE,
                new Intent(ACTION_PREV).setPackage(pkg), PendingIntent.FLAG_CANCEL_CURRENT);
        mNextIntent = PendingIntent.getBroadcast(mMusicService, MUSIC_SERVICE_REQUEST_CODE,
                new Intent(ACTION_NEXT).setPackage(pkg), PendingIntent.FLAG_CANCEL_CURRENT);

        // Removes every notification this app has posted, so the first one posted by this manager
        // starts alone.
        mNotificationManager.cancelAll();
    }

    /**
     * Posts the notification and starts tracking the session to keep it
     * updated.
     */
    public void startNotification(String section_id, String playlist_id) {

        // A section with the notification player disabled posts and registers nothing, and
        // mNotificationDisplayed keeps its previous value.
        if(Settings.getGbsettingsSectionsDisablenotificationplayer(section_id))
            return;

        // Reads state straight from the controller so the first notification does not wait for a
        // callback.
        mMetadata = mController.getMetadata();
        mPlaybackState = mController.getPlaybackState();

        // Building also rereads mPlaylistId and mIsLiveStream from the metadata. The comparison
        // below therefore checks the argument against the current metadata's playlist, and the
        // filter uses the fresh live flag; a null notification leaves both fields unchanged.
        Notification notification = createNotification();

        // The callback and receiver are registered only on first display or when the playlist
        // changes, then in place of the earlier ones; playlist_id must not be null here.
        if (!mNotificationDisplayed || !playlist_id.equals(mPlaylistId)){
            if (notification != null) {
                // Dropping the old callback and receiver first keeps either from being registered
                // twice.
                if (mNotificationDisplayed) {
                    mController.unregisterCallback(mCb);
                    mMusicService.unregisterReceiver(this);
                }

                mController.registerCallback(mCb);
                IntentFilter filter = new IntentFilter();
                filter.addAction(ACTION_NEXT);

                // The filter mirrors the play button: while playing, a live stream's button sends
                // stop and anything else sends pause, so only one of the two is received.
                if(mIsLiveStream){
                    filter.addAction(ACTION_STOP);
                }
                else {
                    filter.addAction(ACTION_PAUSE);
                }

                filter.addAction(ACTION_PLAY);
                filter.addAction(ACTION_PREV);

                mMusicService.registerReceiver(this, filter);
            }
        }

        if (notification != null) {
            mNotificationDisplayed = true;
            // Later updates from the callback use notify with the same NOTIFICATION_ID, which
            // replaces this notification instead of adding another.
            mMusicService.startForegroundForMusicService(NOTIFICATION_ID, notification);
        }
    }

    /**
     * Removes the notification and stops tracking the session. Does nothing
     * if the notification isn't displayed.
     */
    public void stopNotification() {
        // The flag is cleared first. The catch covers unregisterReceiver when no receiver was
        // registered, for example after setStarted(true) without startNotification.
        if (mNotificationDisplayed) { 
            mNotificationDisplayed = false;
            mController.unregisterCallback(mCb);
            mMusicService.stopForegroundForMusicService(true);
            try {
                mNotificationManager.cancel(NOTIFICATION_ID);
                mMusicService.unregisterReceiver(this);
            } catch (IllegalArgumentException ex) {
                // ignore if the receiver is not registered.
            }
        }
    }

    public void setStarted(boolean started) {
        mNotificationDisplayed = started;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        final String action = intent.getAction();
        if(action == null) {
            return;
        }

        switch (action) {
            case ACTION_PAUSE:
                mTransportControls.pause();
                break;
            case ACTION_PLAY:
                // Play restarts by media ID from the last stored metadata instead of a plain
                // play(), so it relies on mMetadata being set.
                mTransportControls.playFromMediaId(mMetadata.getDescription().getMediaId(), null);
                break;
            case ACTION_NEXT:
                mTransportControls.skipToNext();
                break;
            case ACTION_PREV:
                mTransportControls.skipToPrevious();
                break;
            case ACTION_STOP:
                // Stop only comes from a live stream's button; the setting is read for mSectionId
                // as taken from the last built notification.
                if (Settings.getGbsettingsSectionsLivenobufferwhenstopped(mSectionId)) {
                    mTransportControls.sendCustomAction(ACTION_RESET, null);
                } else {
                    mTransportControls.stop();
                }
                break;
            default:
        }
    }

    /**
     * Update the state based on a change on the session token. Called either when
     * we are running for the first time or when the media session owner has destroyed the session
     * (see {@link android.media.session.MediaController.Callback#onSessionDestroyed()})
     */
    private void updateSessionToken() throws RemoteException {
        MediaSessionCompat.Token freshToken = mMusicService.getSessionToken();
        // Acts only when a token appears or changes. For example, null to T creates a controller;
        // T to T does nothing; T to null unregisters the callback and clears the token but keeps
        // the old controller.
        if (mSessionToken == null && freshToken != null ||
                mSessionToken != null && !mSessionToken.equals(freshToken)) {

            if (mController != null) {
                    mController.unregisterCallback(mCb);
            }

            mSessionToken = freshToken;
            
            if (mSessionToken != null) {
                mController = new MediaControllerCompat(mMusicService, mSessionToken);
                mTransportControls = mController.getTransportControls();
                // The callback is reattached only while shown, matching what startNotification
                // registers.
                if (mNotificationDisplayed) {
                    mController.registerCallback(mCb);
                }
            }
        }
    }

    private final MediaControllerCompat.Callback mCb = new MediaControllerCompat.Callback() {
        @Override
        public void onPlaybackStateChanged(PlaybackStateCompat state) {
            // The state is stored even when nothing is built. For none or stopped, the
            // notification is not rebuilt here, so it keeps its last content.
            mPlaybackState = state;
            
            // Leave the foreground instead of building a notification when
            // playback has no state or is stopped.
            if (state.getState() == PlaybackStateCompat.STATE_NONE ||
                    state.getState() == PlaybackStateCompat.STATE_STOPPED) {
                mMusicService.stopForegroundForMusicService(false);
            } else {
                Notification notification = createNotification();
                if (notification != null) {
                    mNotificationManager.notify(NOTIFICATION_ID, notification);
                }
            }
        }

        @Override
        public void onMetadataChanged(MediaMetadataCompat metadata) {
            // A null metadata makes createNotification return null, so nothing is posted.
            mMetadata = metadata;
            Notification notification = createNotification();
            if (notification != null) {
                mNotificationManager.notify(NOTIFICATION_ID, notification);
            }
        }

        /**
         * Called when the session token has been destroyed. Call
         * {@link #updateSessionToken()} to get the new session token and tie the
         * controller again.
         */
        @Override
        public void onSessionDestroyed() {
            super.onSessionDestroyed();
            // A RemoteException from building the new controller is dropped, leaving the previous
            // controller fields in place.
            try {
                updateSessionToken();
            } catch (RemoteException ignored) {

            }
        }
    };

    /**
     * Tapping the notification opens the splash activity with the deep link as its data;
     * SINGLE_TOP reuses that activity when it is already on top.
     */
    private PendingIntent createContentIntent(MediaDescriptionCompat description) {
        Intent openUI = new Intent(mMusicService, SplashscreenActivity.class);
        openUI.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        openUI.setData(Uri.parse(createInternalLink(description)));

        return PendingIntent.getActivity(mMusicService, MUSIC_SERVICE_REQUEST_CODE, openUI,
                PendingIntent.FLAG_CANCEL_CURRENT);
    }

    private String createInternalLink(MediaDescriptionCompat description){
        // The section part comes from the media ID, not from the __SECTION_ID__ metadata. For
        // example, ID "12" and unformatted ID "34" give the custom scheme followed by
        // "#!section=12&item=34"; if either is null or empty the link is "".
        String sectionId = description.getMediaId();
        String itemId = mMetadata.getString("__UNFORMATTED_ID__");
        if(!TextUtils.isEmpty(sectionId) && !TextUtils.isEmpty(itemId))
            return String.format(CommonConstants.DEEP_LINKING_CUSTOM_SCHEME + "#!section=%s&item=%s", sectionId, itemId);
        else
            return "";
    }

    private Notification createNotification() {

        if (mMetadata == null || mPlaybackState == null) {
            return null;
        }

        // Recomputed on every build, so these fields always reflect the last metadata that
        // produced a notification.
        mSectionId = mMetadata.getString("__SECTION_ID__");
        mPlaylistId = mMetadata.getString("__PLAYLIST_ID__");

        // String.valueOf turns a null section ID into the text "null" rather than passing null.
        mIsLiveStream = Settings.getGbsettingsSectionsType(String.valueOf(mSectionId)) == SettingsConstants.ModuleType.LIVE;

        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(mMusicService, "media_channel");

        // Index of the play or pause button among the actions: 0 when no previous button is added,
        // 1 when previous comes first. The compact view shows only this index.
        int playPauseButtonPosition = 0;

        final MediaDescriptionCompat description = mMetadata.getDescription();

        Bitmap art = null;
        // Art choice: the cached large thumbnail, else a track icon while the cache has no image,
        // or the app icon when there is no thumbnail URL at all.
        String iconUrl = mMetadata.getString("__LARGE_THUMBNAIL__");
        if (iconUrl != null && !iconUrl.isEmpty()) {

            // use the cached art, or a placeholder if it isn't available
            art = AlbumArtCache.getInstance().getBigImage(iconUrl);

            if (art == null) {
                art = BitmapFactory.decodeResource(mMusicService.getResources(),
                        R.drawable.ic_audiotrack_white_24dp);
            }
        } else {
            // no thumbnail: use the app icon
            art = BitmapFactory.decodeResource(mMusicService.getResources(),
                    R.drawable.icon);
        }

        // If skip to previous action is enabled
        if ((mPlaybackState.getActions() & PlaybackStateCompat.ACTION_SKIP_TO_PREVIOUS) != 0) {
            notificationBuilder.addAction(R.drawable.ic_skip_previous_white_24dp,
                    mMusicService.getString(R.string.label_previous), mPreviousIntent);
            playPauseButtonPosition = 1;
        }
        addPlayPauseAction(notificationBuilder);
        // If skip to next action is enabled
        if ((mPlaybackState.getActions() & PlaybackStateCompat.ACTION_SKIP_TO_NEXT) != 0) {
            notificationBuilder.addAction(R.drawable.ic_skip_next_white_24dp,
                    mMusicService.getString(R.string.label_next), mNextIntent);
        }

        notificationBuilder.setColorized(true);

        androidx.media.app.NotificationCompat.MediaStyle style = new androidx.media.app.NotificationCompat.MediaStyle();
        style.setShowActionsInCompactView(playPauseButtonPosition);
        style.setMediaSession(mSessionToken);
        style.setShowCancelButton(true);
        // The cancel button sends a media-button broadcast carrying a stop key event, not one of
        // the action broadcasts above.
        style.setCancelButtonIntent(createActionIntent());

        notificationBuilder.setStyle(style);

        notificationBuilder.setColor(mNotificationColor);

        notificationBuilder.setSmallIcon(R.drawable.ic_audiotrack_white_24dp);

        // Make the transport controls visible on the lockscreen
        notificationBuilder.setVisibility(NotificationCompat.VISIBILITY_PUBLIC);

        notificationBuilder
                .setContentIntent(createContentIntent(description))
                .setContentTitle(description.getTitle())
                .setContentText(description.getSubtitle())
                .setLargeIcon(art);

        // The chronometer set here can be switched off again by setNotificationPlaybackState when
        // the player is not playing.
        if(!mIsLiveStream)
            notificationBuilder.setUsesChronometer(true);

        setNotificationPlaybackState(notificationBuilder);

        return notificationBuilder.build();
    }

    private PendingIntent createActionIntent(){
        // Carries only a key-down stop event, with request code 0 and no flags, addressed to this
        // app's package.
        Intent intent = new Intent(Intent.ACTION_MEDIA_BUTTON);
        intent.setPackage(mMusicService.getPackageName());
        intent.putExtra(Intent.EXTRA_KEY_EVENT, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MEDIA_STOP));
        return PendingIntent.getBroadcast(mMusicService, 0, intent, 0);
    }

    private void addPlayPauseAction(NotificationCompat.Builder builder) {
        String label;
        int icon;
        PendingIntent intent;
        // Only STATE_PLAYING shows pause, or stop for a live stream; paused, buffering and every
        // other state show play.
        if (mPlaybackState.getState() == PlaybackStateCompat.STATE_PLAYING) {
            label = mMusicService.getString(R.string.label_pause);
            icon = mIsLiveStream ? R.drawable.ic_stop_white_24dp : R.drawable.ic_pause_white_24dp;
            intent = mIsLiveStream ? mStopIntent : mPauseIntent;
        } else {
            label = mMusicService.getString(R.string.label_play);
            icon = R.drawable.ic_play_arrow_white_24dp;
            intent = mPlayIntent;
        }
        builder.addAction(new NotificationCompat.Action(icon, label, intent));
    }

    private void setNotificationPlaybackState(NotificationCompat.Builder builder) {
        // Without a state the foreground state is left and the builder keeps its defaults.
        if (mPlaybackState == null) {
            mMusicService.stopForegroundForMusicService(false);
            return;
        }

        // A negative position counts as not playing for the time display.
        if (mPlaybackState.getState() == PlaybackStateCompat.STATE_PLAYING
                && mPlaybackState.getPosition() >= 0) {
            // Setting when to now minus the position makes the chronometer count from the playback
            // position. For example, at 90000 ms it starts at 1:30.
            builder
                    .setWhen(System.currentTimeMillis() - mPlaybackState.getPosition())
                    .setShowWhen(true);

            if(!mIsLiveStream)
                builder.setUsesChronometer(true);
        } else {
                // Outside playback, the time and chronometer are hidden and when is reset to 0.
                builder
                        .setWhen(0)
                        .setShowWhen(false)
                        .setUsesChronometer(false);
        }

        // Make sure that the notification can be dismissed by the user when we are not playing:
        builder.setOngoing(mPlaybackState.getState() == PlaybackStateCompat.STATE_PLAYING);
    }

}
