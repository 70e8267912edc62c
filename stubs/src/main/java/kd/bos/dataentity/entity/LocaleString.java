/*
 * Stand-in for the host platform (kd.bos): a text in several languages, keyed by locale.
 */
package kd.bos.dataentity.entity;

import java.util.HashMap;
import java.util.Map;

public class LocaleString extends HashMap<String, String> {
    private static final long serialVersionUID = 1L;

    public static LocaleString fromMap(Map<String, String> values) {
        LocaleString text = new LocaleString();
        text.putAll(values);
        return text;
    }
}
