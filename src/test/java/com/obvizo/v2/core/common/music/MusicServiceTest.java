/*
 * Drives MusicService under Robolectric through a MediaControllerCompat on its session token and
 * through the notification's own action intents, then checks the posted notification and the
 * session's state. addItem registers each item's audio with ShadowMediaPlayer so that preparation
 * takes one second of looper time, and idle advances that clock. The tests rely on the sections
 * that SettingsTest checks: 1 is live and drops its buffer on stop, 2 is sound, 3 keeps its buffer
 * and 4 has no notification.
 */
package com.obvizo.v2.core.common.music;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.support.v4.media.MediaDescriptionCompat;
import android.support.v4.media.session.MediaControllerCompat;
import android.support.v4.media.session.PlaybackStateCompat;

import com.obvizo.redzoneclub.R;
import com.obvizo.v2.core.common.activities.SplashscreenActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class MusicServiceTest {

    private ServiceController<MusicService> mServiceController;
    private MusicService mService;
    private MediaControllerCompat mController;

    @Before
    public void setUp() {
        // create runs only onCreate; the service is neither started nor bound until skipTo starts
        // it.
        mServiceController = Robolectric.buildService(MusicService.class).create();
        mService = mServiceController.get();
        mController = new MediaControllerCompat(mService, mService.getSessionToken());
    }

    // Adds an item as the app's screens do; its audio takes a second to prepare.
    static void addItem(Context context, MediaControllerCompat controller, String section, String item,
                        String title, String thumbnail) {
        Uri audio = Uri.parse("file:///audio/" + item + ".mp3");
        // 60000 and 1000 are milliseconds: the player reports a one-minute duration and finishes
        // preparing one second of looper time after prepareAsync.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(context, audio),
                new ShadowMediaPlayer.MediaInfo(60000, 1000));
        Bundle extras = new Bundle();
        extras.putString("__SECTION_ID__", section);
        extras.putString("__PLAYLIST_ID__", "playlist");
        extras.putString("__UNFORMATTED_ID__", item);
        extras.putString("__LARGE_THUMBNAIL__", thumbnail);
        // The media id is the section, not the item, so items of one section share it;
        // playFromMediaId then picks the first of them or resumes the current one.
        controller.addQueueItem(new MediaDescriptionCompat.Builder().setMediaId(section).setTitle(title)
                .setSubtitle("Item " + item).setMediaUri(audio).setExtras(extras).build());
        // Runs the session callback posted to the main looper, so the item is queued before the
        // next call.
        idle(0);
    }

    static void idle(int seconds) {
        // idleFor advances the main looper's clock and runs whatever falls due, including
        // ShadowMediaPlayer's preparation.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }

    static String describe(Notification notification) {
        StringBuilder labels = new StringBuilder();
        for (Notification.Action action : notification.actions) {
            // Titles are joined with commas, so Pause then Next gives First / Item 34 /
            // Pause,Next.
            labels.append(labels.length() == 0 ? "" : ",").append(action.title);
        }
        return notification.extras.getCharSequence(Notification.EXTRA_TITLE) + " / "
                + notification.extras.getCharSequence(Notification.EXTRA_TEXT) + " / " + labels;
    }

    static Notification shownNotification(Context context) {
        // 103 is the id the notification is posted under; the result is null when nothing is shown
        // under it.
        return shadowOf(context.getSystemService(NotificationManager.class)).getNotification(103);
    }

    static void press(Context context, String label) throws PendingIntent.CanceledException {
        for (Notification.Action action : shownNotification(context).actions) {
            if (action.title.equals(label)) {
                // Every action with that title is sent, as pressing the button would; idle(0) then
                // runs what the press posted.
                action.actionIntent.send();
            }
        }
        idle(0);
    }

    private void play(String mediaId) {
        mController.getTransportControls().playFromMediaId(mediaId, null);
        // One second lets the preparation finish, so the item is playing when play returns.
        idle(1);
    }

    private int state() {
        return mController.getPlaybackState().getState();
    }

    @Test
    public void playingAnItemPostsItsNotification() {
        addItem(mService, mController, "2", "34", "First", null);
        addItem(mService, mController, "2", "35", "Second", null);
        play("2");

        Notification notification = shadowOf(mService).getLastForegroundNotification();
        // In sound section 2, the first of two items offers Pause and Next but no Previous.
        assertEquals("First / Item 34 / Pause,Next", describe(notification));
        assertEquals("media_channel", notification.getChannelId());
        assertTrue(notification.extras.getBoolean(Notification.EXTRA_SHOW_CHRONOMETER));
        assertEquals(48, notification.getLargeIcon().getBitmap().getWidth());
        Intent open = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(SplashscreenActivity.class.getName(), open.getComponent().getClassName());
        // The content intent opens the launcher activity with an internal link built from section
        // 2 and the item's unformatted id 34.
        assertEquals("redzoneclub://#!section=2&item=34", open.getDataString());
    }

    @Test
    public void liveSectionShowsStopWithoutChronometer() {
        addItem(mService, mController, "1", "7", "Radio", "file:///missing.png");
        play("1");

        Notification notification = shownNotification(mService);
        // Section 1 is live, so the first button shows the stop icon and no chronometer runs.
        assertEquals(R.drawable.ic_stop_white_24dp, notification.actions[0].getIcon().getResId());
        assertFalse(notification.extras.getBoolean(Notification.EXTRA_SHOW_CHRONOMETER));
        // Unreadable art keeps the placeholder.
        idle(1);
        assertEquals(24, shownNotification(mService).getLargeIcon().getBitmap().getWidth());
    }

    @Test
    public void disabledSectionGetsNoNotification() {
        addItem(mService, mController, "4", "8", "Quiet", null);
        play("4");

        assertEquals(PlaybackStateCompat.STATE_PLAYING, state());
        // Section 4 disables the notification player, so playing never moves the service into the
        // foreground.
        assertNull(shadowOf(mService).getLastForegroundNotification());
    }

    @Test
    public void notificationFollowsTheSession() {
        addItem(mService, mController, "2", "34", "First", null);
        addItem(mService, mController, "2", "35", "Second", null);
        play("2");

        mController.getTransportControls().pause();
        idle(0);
        Notification paused = shownNotification(mService);
        assertEquals("First / Item 34 / Play,Next", describe(paused));
        // A paused notification is not ongoing, so the user can dismiss it.
        assertEquals(0, paused.flags & Notification.FLAG_ONGOING_EVENT);

        mController.getTransportControls().skipToNext();
        idle(1);
        // The second of two items offers Previous but no Next.
        assertEquals("Second / Item 35 / Previous,Pause", describe(shownNotification(mService)));

        mController.getTransportControls().stop();
        idle(0);
        assertTrue(shadowOf(mService).isForegroundStopped());
        // Stop leaves the foreground without removing the notification, which stays shown.
        assertFalse(shadowOf(mService).getNotificationShouldRemoved());
        assertNotNull(shownNotification(mService));
    }

    @Test
    public void fetchedArtReplacesThePlaceholder() throws InterruptedException {
        String art = new File("src/main/res/drawable/icon.png").toURI().toString();
        addItem(mService, mController, "2", "34", "First", art);
        play("2");

        // The art is read on a real thread, so the loop sleeps and then runs the posted cache
        // update, trying up to 100 times at 20 ms each, about two seconds in all.
        for (int i = 0; i < 100 && shownNotification(mService).getLargeIcon().getBitmap().getWidth() != 48; i++) {
            Thread.sleep(20);
            idle(0);
        }
        assertEquals(48, shownNotification(mService).getLargeIcon().getBitmap().getWidth());
    }

    @Test
    public void buttonsDriveThePlayer() throws PendingIntent.CanceledException {
        addItem(mService, mController, "2", "34", "First", null);
        addItem(mService, mController, "2", "35", "Second", null);
        addItem(mService, mController, "2", "36", "Third", null);
        play("2");
        // Shown again for another playlist: each press still acts once.
        ReflectionHelpers.<MusicNotificationManager>getField(mService, "mNotificationManager").startNotification("2", "other");

        press(mService, "Pause");
        assertEquals(PlaybackStateCompat.STATE_PAUSED, state());
        press(mService, "Play");
        // Resumed: no new preparation.
        assertEquals(PlaybackStateCompat.STATE_PLAYING, state());
        // If a press acted twice, Next would run skipTo twice and land on Third instead of Second.
        press(mService, "Next");
        idle(1);
        assertEquals("Second", mController.getMetadata().getDescription().getTitle());
        press(mService, "Previous");
        idle(1);
        assertEquals("First", mController.getMetadata().getDescription().getTitle());
    }

    @Test
    public void stopResetsOrKeepsTheBufferBySetting() throws PendingIntent.CanceledException {
        addItem(mService, mController, "1", "7", "Reset", null);
        addItem(mService, mController, "3", "9", "Kept", null);

        // Section 1 drops its buffer on stop, so playing again must prepare and reports buffering;
        // section 3 keeps its buffer and resumes playing at once.
        assertEquals(PlaybackStateCompat.STATE_BUFFERING, stopAndPlayAgain("1"));
        assertEquals(PlaybackStateCompat.STATE_PLAYING, stopAndPlayAgain("3"));
    }

    // Presses stop on a live item, plays it again and gives the state at once.
    private int stopAndPlayAgain(String mediaId) throws PendingIntent.CanceledException {
        play(mediaId);
        // On a live item, the button titled Pause stops the player, so the expected state is
        // STOPPED rather than PAUSED.
        press(mService, "Pause");
        assertEquals(PlaybackStateCompat.STATE_STOPPED, state());
        mController.getTransportControls().playFromMediaId(mediaId, null);
        // Uses idle(0) rather than a second, so a fresh preparation is still buffering when the
        // state is read.
        idle(0);
        return state();
    }

    @Test
    public void destroyRemovesTheNotification() {
        addItem(mService, mController, "2", "34", "First", null);
        play("2");

        mServiceController.destroy();
        assertNull(shownNotification(mService));
        // Destroy removes both the notification and the foreground, and unregisters the
        // notification manager as a broadcast receiver.
        assertTrue(shadowOf(mService).getNotificationShouldRemoved());
        assertTrue(shadowOf(mService.getApplication()).getRegisteredReceivers().stream()
                .noneMatch(wrapper -> wrapper.broadcastReceiver instanceof MusicNotificationManager));
    }
}
