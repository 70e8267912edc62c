/*
 * Stand-in for the host platform (kd.bos): localized texts; there is one language here, so a text is returned as given.
 */
package kd.bos.dataentity.resource;

public final class ResManager {
    private ResManager() {
    }

    public static String loadKDString(String text, String key, String app, Object... args) {
        return text;
    }

    public static String LoadKDString(String text, String key) {
        return text;
    }
}
