/*
 * Keeps one MediaPlayer, the session's metadata and its playback state in step with the item
 * chosen from the queue. Controller commands arrive in SessionCallback. skipTo publishes an item's
 * metadata and prepares it asynchronously; onPrepared then starts it, publishes the playing state
 * and asks the notification manager to show the item's section and playlist. mCurrentIndex,
 * mPrepared and mState are shared by all these paths, and every fresh play, skip and completion
 * goes through skipTo.
 */
package com.obvizo.v2.core.common.music;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Bundle;
import android.os.RemoteException;
import android.support.v4.media.MediaBrowserCompat;
import android.support.v4.media.MediaDescriptionCompat;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.text.TextUtils;

import androidx.media.MediaBrowserServiceCompat;

import com.obvizo.redzoneclub.R;
import com.obvizo.v2.core.common.music.utils.AlbumArtCache;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Plays the session's queue, which the app's screens fill through a MediaControllerCompat, and
 * shows the media notification while it plays.
 */
public class MusicService extends MediaBrowserServiceCompat
        implements MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener {

    /**
     * The notification channel is created in onCreate with low importance, so the notification
     * makes no sound.
     */
    private static final String CHANNEL_ID = "media_channel";

    private MediaSessionCompat mSession;
    private MusicNotificationManager mNotificationManager;
    private MediaPlayer mPlayer;

    // The playlist, as the screens added it to the session
    private final List<MediaSessionCompat.QueueItem> mQueue = new ArrayList<>();
    /**
     * Index into mQueue of the item last chosen by skipTo; it is -1 until the first play and never
     * returns to -1.
     */
    private int mCurrentIndex = -1;
    /**
     * Stays STATE_NONE until the first play, so onAddQueueItem publishes no state before anything
     * has played.
     */
    private int mState = PlaybackStateCompat.STATE_NONE;
    // True while the player holds the current item, prepared; a reset drops it.
    private boolean mPrepared;

    @Override
    public void onCreate() {
        super.onCreate();
        // NotificationChannel exists only from API 26; older versions need no channel.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            getSystemService(NotificationManager.class).createNotificationChannel(new NotificationChannel(
                    CHANNEL_ID, getString(R.string.app_name), NotificationManager.IMPORTANCE_LOW));
        }

        mSession = new MediaSessionCompat(this, "MusicService");
        // Without this flag, MediaControllerCompat.addQueueItem throws instead of reaching
        // onAddQueueItem.
        mSession.setFlags(MediaSessionCompat.FLAG_HANDLES_QUEUE_COMMANDS);
        mSession.setCallback(new SessionCallback());
        setSessionToken(mSession.getSessionToken());

        mPlayer = new MediaPlayer();
        mPlayer.setOnPreparedListener(this);
        mPlayer.setOnCompletionListener(this);

        try {
            // A RemoteException from the constructor makes the service fail to create rather than
            // run without a notification manager.
            mNotificationManager = new MusicNotificationManager(this);
        } catch (RemoteException e) {
            throw new IllegalStateException("Could not create the notification manager", e);
        }
    }

    @Override
    public void onDestroy() {
        // After release, neither the player nor the session may be used again, so the notification
        // is stopped first.
        mNotificationManager.stopNotification();
        mPlayer.release();
        mSession.release();
        super.onDestroy();
    }

    @Override
    public BrowserRoot onGetRoot(String clientPackageName, int clientUid, Bundle rootHints) {
        // Every client is accepted, whatever its package or uid, and gets the same root.
        return new BrowserRoot("root", null);
    }

    @Override
    public void onLoadChildren(String parentId, Result<List<MediaBrowserCompat.MediaItem>> result) {
        // The parent id is ignored: any parent lists the whole queue, in queue order, with every
        // item playable.
        List<MediaBrowserCompat.MediaItem> items = new ArrayList<>();
        for (MediaSessionCompat.QueueItem item : mQueue) {
            items.add(new MediaBrowserCompat.MediaItem(item.getDescription(), MediaBrowserCompat.MediaItem.FLAG_PLAYABLE));
        }
        result.sendResult(items);
    }

    public void startForegroundForMusicService(int id, Notification notification) {
        startForeground(id, notification);
    }

    public void stopForegroundForMusicService(boolean removeNotification) {
        stopForeground(removeNotification);
    }

    @Override
    public void onPrepared(MediaPlayer player) {
        // Set before start, so the position that onPlaying publishes is read from the player.
        mPrepared = true;
        player.start();
        onPlaying();
    }

    @Override
    public void onCompletion(MediaPlayer player) {
        // Past the last item skipTo does nothing, so the queue simply ends there.
        skipTo(mCurrentIndex + 1);
    }

    private void onPlaying() {
        setState(PlaybackStateCompat.STATE_PLAYING);
        // Relies on mCurrentIndex naming a queue item; that holds here because mPrepared only
        // becomes true after skipTo chose one.
        Bundle extras = mQueue.get(mCurrentIndex).getDescription().getExtras();
        mNotificationManager.startNotification(extras.getString("__SECTION_ID__"), extras.getString("__PLAYLIST_ID__"));
    }

    // Plays the queue item at index, when there is one.
    private void skipTo(int index) {
        // An index out of range, such as 2 in a queue of two or -1 from skipping back on the first
        // item, leaves everything as it was.
        if (index < 0 || index >= mQueue.size()) {
            return;
        }
        mCurrentIndex = index;
        MediaDescriptionCompat description = mQueue.get(index).getDescription();
        Bundle extras = description.getExtras();
        MediaMetadataCompat.Builder builder = new MediaMetadataCompat.Builder()
                .putString(MediaMetadataCompat.METADATA_KEY_MEDIA_ID, description.getMediaId())
                .putText(MediaMetadataCompat.METADATA_KEY_DISPLAY_TITLE, description.getTitle())
                .putText(MediaMetadataCompat.METADATA_KEY_DISPLAY_SUBTITLE, description.getSubtitle());
        // Every extra is copied under its own key, so item 34 also carries __UNFORMATTED_ID__ = 34
        // in the metadata; an extra that is not a string reads as null.
        for (String key : extras.keySet()) {
            builder.putString(key, extras.getString(key));
        }
        final MediaMetadataCompat metadata = builder.build();
        // Published at once, so controllers show the new item while it is still buffering.
        mSession.setMetadata(metadata);

        // Once the art is fetched, the same metadata is set again so the notification shows it.
        String artUrl = extras.getString("__LARGE_THUMBNAIL__");
        if (!TextUtils.isEmpty(artUrl) && AlbumArtCache.getInstance().getBigImage(artUrl) == null) {
            AlbumArtCache.getInstance().fetch(artUrl, () -> {
                // index is the one this call chose, so a fetch that finishes after another skip
                // doesn't put the old item's metadata back.
                if (mCurrentIndex == index) {
                    mSession.setMetadata(metadata);
                }
            });
        }

        // Started as well as bound, so playback outlives the screens.
        startService(new Intent(this, MusicService.class));
        mSession.setActive(true);
        // Cleared before the reset, so setState reports an unknown position while buffering or on
        // error instead of asking a player that holds nothing.
        mPrepared = false;
        // reset returns the player to idle, the state that setDataSource needs, whatever it was
        // doing with the previous item.
        mPlayer.reset();
        try {
            mPlayer.setDataSource(this, description.getMediaUri());
            // Returns at once; onPrepared runs when the data is ready.
            mPlayer.prepareAsync();
            setState(PlaybackStateCompat.STATE_BUFFERING);
        } catch (IOException e) {
            // mPrepared stays false, so a later play of this item goes through skipTo again.
            setState(PlaybackStateCompat.STATE_ERROR);
        }
    }

    private void setState(int state) {
        mState = state;
        long actions = PlaybackStateCompat.ACTION_PLAY | PlaybackStateCompat.ACTION_PAUSE
                | PlaybackStateCompat.ACTION_STOP | PlaybackStateCompat.ACTION_PLAY_FROM_MEDIA_ID;
        // Skip actions follow the index: in a queue of three, index 0 offers next only, 1 offers
        // both and 2 offers previous only.
        if (mCurrentIndex > 0) {
            actions |= PlaybackStateCompat.ACTION_SKIP_TO_PREVIOUS;
        }
        if (mCurrentIndex + 1 < mQueue.size()) {
            actions |= PlaybackStateCompat.ACTION_SKIP_TO_NEXT;
        }
        long position = mPrepared ? mPlayer.getCurrentPosition() : PlaybackStateCompat.PLAYBACK_POSITION_UNKNOWN;
        mSession.setPlaybackState(new PlaybackStateCompat.Builder()
                .setActions(actions).setState(state, position, 1f).build());
    }

    private class SessionCallback extends MediaSessionCompat.Callback {

        @Override
        public void onAddQueueItem(MediaDescriptionCompat description) {
            // The id is the queue size before adding, so ids run 0, 1, 2 and match positions,
            // since nothing is removed.
            mQueue.add(new MediaSessionCompat.QueueItem(description, mQueue.size()));
            mSession.setQueue(mQueue);
            // A new neighbour may allow skipping to next.
            if (mState != PlaybackStateCompat.STATE_NONE) {
                setState(mState);
            }
        }

        @Override
        public void onPlayFromMediaId(String mediaId, Bundle extras) {
            // A prepared player that holds the same media id resumes without preparing again;
            // otherwise the first item with that id is prepared. Ids need not be unique: with two
            // items both given id 2 and the second playing, playing 2 resumes the second. Before
            // the first play, mPrepared being false keeps mQueue.get(-1) from running, and an
            // unknown id does nothing.
            if (mPrepared && mediaId.equals(mQueue.get(mCurrentIndex).getDescription().getMediaId())) {
                mPlayer.start();
                onPlaying();
                return;
            }
            for (int i = 0; i < mQueue.size(); i++) {
                if (mediaId.equals(mQueue.get(i).getDescription().getMediaId())) {
                    skipTo(i);
                    return;
                }
            }
        }

        @Override
        public void onPause() {
            pausePlayer();
            setState(PlaybackStateCompat.STATE_PAUSED);
        }

        // The player keeps its buffer, so play resumes at once.
        @Override
        public void onStop() {
            pausePlayer();
            setState(PlaybackStateCompat.STATE_STOPPED);
        }

        // Drops the buffer, so play prepares the item afresh.
        @Override
        public void onCustomAction(String action, Bundle extras) {
            // Any other custom action is ignored.
            if (MusicNotificationManager.ACTION_RESET.equals(action)) {
                mPlayer.reset();
                mPrepared = false;
                setState(PlaybackStateCompat.STATE_STOPPED);
            }
        }

        @Override
        public void onSkipToNext() {
            skipTo(mCurrentIndex + 1);
        }

        @Override
        public void onSkipToPrevious() {
            skipTo(mCurrentIndex - 1);
        }

        private void pausePlayer() {
            // pause is not valid on an idle or preparing player, so such a player is left alone
            // and only the state changes.
            if (mPrepared && mPlayer.isPlaying()) {
                mPlayer.pause();
            }
        }
    }
}
