package org.a.a.a;

import org.apache.commons.lang3.StringEscapeUtils;

/**
 * Stand-in for an obfuscated library class: a string helper of Apache Commons Lang applied to
 * app labels, here StringEscapeUtils.unescapeHtml4.
 */
public final class b {
    public static String a(String text) {
        return StringEscapeUtils.unescapeHtml4(text);
    }
}
