/*
 * Answers per-section settings from a JSON resource on the classpath, which is parsed on first use
 * and kept for the life of the process. Each getter finds its section through getSection; an
 * unknown section gives null for the type and false for the flags.
 */
package com.obvizo.v2.data;

import org.json.JSONObject;

import java.io.InputStream;
import java.util.Scanner;

/**
 * Per-section settings, read once from the gbsettings.json that ships with the app, under
 * gbsettings.sections.&lt;section id&gt;.
 */
public class Settings {

    private static JSONObject sSections;

    public static SettingsConstants.ModuleType getGbsettingsSectionsType(String sectionId) {
        JSONObject section = getSection(sectionId);
        String type = section == null ? null : section.optString("type", null);
        // A type that names no ModuleType constant makes valueOf throw IllegalArgumentException.
        return type == null ? null : SettingsConstants.ModuleType.valueOf(type);
    }

    public static boolean getGbsettingsSectionsDisablenotificationplayer(String sectionId) {
        JSONObject section = getSection(sectionId);
        return section != null && section.optBoolean("disableNotificationPlayer");
    }

    public static boolean getGbsettingsSectionsLivenobufferwhenstopped(String sectionId) {
        JSONObject section = getSection(sectionId);
        return section != null && section.optBoolean("liveNoBufferWhenStopped");
    }

    // An unknown section id, or null, gives null.
    private static synchronized JSONObject getSection(String sectionId) {
        // Because the method is synchronized, concurrent first calls read the file once; a failed
        // read leaves sSections null, so the next call tries again.
        if (sSections == null) {
            try (InputStream in = Settings.class.getResourceAsStream("/gbsettings.json")) {
                // The \A delimiter makes the whole stream a single token.
                String json = new Scanner(in, "UTF-8").useDelimiter("\\A").next();
                sSections = new JSONObject(json).getJSONObject("gbsettings").getJSONObject("sections");
            } catch (Exception e) {
                throw new IllegalStateException("gbsettings.json cannot be read", e);
            }
        }
        return sSections.optJSONObject(sectionId);
    }
}
