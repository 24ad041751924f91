// Stand-in for the host platform's resource manager (plain replacement, not the real API).
package kd.bos.dataentity.resource;

/**
 * Localised texts: the stand-in has one language, so the given text is the text.
 */
public class ResManager {

    public static String loadKDString(String text, String key, String project, Object... args) {
        return text;
    }
}
