/*
 * Part of the media session service's stand-in: replaces Robolectric's own shadow, so that
 * MediaController's real code talks to ShadowMediaSessionManager's session.
 */
package com.obvizo.v2.stubs;

import android.media.session.MediaController;

import org.robolectric.annotation.Implements;

@Implements(MediaController.class)
public class ShadowMediaController {
}
