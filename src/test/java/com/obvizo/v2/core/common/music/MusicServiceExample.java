/*
 * Builds the service and controller the way the tests do, queues two items and prints the
 * notification's title, text and buttons while playing, after Pause and after Next.
 */
package com.obvizo.v2.core.common.music;

import static com.obvizo.v2.core.common.music.MusicServiceTest.*;

import android.support.v4.media.session.MediaControllerCompat;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The README's example: plays two items and presses the notification's buttons. */
@RunWith(RobolectricTestRunner.class)
public class MusicServiceExample {

    @Test
    public void run() throws Exception {
        MusicService service = Robolectric.buildService(MusicService.class).create().get();
        MediaControllerCompat controller = new MediaControllerCompat(service, service.getSessionToken());
        addItem(service, controller, "2", "34", "First song", null);
        addItem(service, controller, "2", "35", "Second song", null);

        controller.getTransportControls().playFromMediaId("2", null);
        // Waits out the one-second preparation so the notification gets posted.
        idle(1);
        System.out.println("Playing: " + describe(shownNotification(service)));
        press(service, "Pause");
        System.out.println("Paused:  " + describe(shownNotification(service)));
        // Next prepares the second item afresh, so another second must pass before it plays.
        press(service, "Next");
        idle(1);
        System.out.println("Next:    " + describe(shownNotification(service)));
    }
}
