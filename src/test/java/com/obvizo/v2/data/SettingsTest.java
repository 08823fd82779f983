/*
 * Checks Settings against the gbsettings.json on the test classpath: section 1 is live and drops
 * its buffer, 2 is sound and keeps its notification, 3 keeps its buffer and 4 has its notification
 * disabled.
 */
package com.obvizo.v2.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Robolectric's runner supplies working org.json classes for Settings to parse with.
 */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    @Test
    public void sectionSettingsComeFromTheShippedFile() {
        assertEquals(SettingsConstants.ModuleType.LIVE, Settings.getGbsettingsSectionsType("1"));
        assertEquals(SettingsConstants.ModuleType.SOUND, Settings.getGbsettingsSectionsType("2"));
        assertTrue(Settings.getGbsettingsSectionsLivenobufferwhenstopped("1"));
        assertFalse(Settings.getGbsettingsSectionsLivenobufferwhenstopped("3"));
        assertTrue(Settings.getGbsettingsSectionsDisablenotificationplayer("4"));
        assertFalse(Settings.getGbsettingsSectionsDisablenotificationplayer("2"));
        // The string null, an unknown id and a null id all miss, giving null for the type and
        // false for both flags.
        for (String unknown : new String[] {"null", "99", null}) {
            assertNull(Settings.getGbsettingsSectionsType(unknown));
            assertFalse(Settings.getGbsettingsSectionsDisablenotificationplayer(unknown));
            assertFalse(Settings.getGbsettingsSectionsLivenobufferwhenstopped(unknown));
        }
    }
}
