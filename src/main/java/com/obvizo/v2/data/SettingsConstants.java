/*
 * Holds ModuleType, the section kinds that Settings parses from each section's type.
 */
package com.obvizo.v2.data;

public class SettingsConstants {

    // Kind of a section: a live stream, or on-demand sound tracks
    public enum ModuleType {
        LIVE,
        SOUND
    }
}
