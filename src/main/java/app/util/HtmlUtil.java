/*
 * Converts an HTML fragment to plain text through Android's Html parser, in one static helper on a
 * class that cannot be instantiated.
 */
package app.util;

import android.text.Html;

/**
 * HTML fragments as plain text.
 */
public final class HtmlUtil {

    private HtmlUtil() {
    }

    /**
     * The text of an HTML fragment: tags removed, entities decoded, line breaks kept as "\n" and
     * the ends trimmed; images leave nothing. Null gives null.
     */
    @SuppressWarnings("deprecation") // the one-argument form also runs below API 24
    public static String stripHtml(String html) {
        if (html == null) {
            return null;
        }
        // toString drops the styling spans, and trim removes whitespace and line breaks that the
        // conversion leaves at either end.
        return Html.fromHtml(html).toString().replace("\uFFFC", "").trim();
    }
}
