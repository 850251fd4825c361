package com.velnenor.runtimeskinning.sonyselect.network;

import android.text.TextUtils;

import com.android.volley.NetworkResponse;
import com.android.volley.VolleyError;

import java.io.ByteArrayInputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.UnsupportedEncodingException;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Networking utilities.
 */
public final class HttpUtil {
    /**
     * Requires a ';' before "charset" and takes the run of characters other than spaces and ';'
     * that follows it.
     * Example: "text/html; charset=ISO-8859-1" yields "ISO-8859-1". Matching is case-sensitive,
     * and surrounding quotes are kept.
     */
    private final static Pattern CHARSET_PATTERN
            = Pattern.compile(".*;\\s*charset\\s*=\\s*([^;\\s]+).*");

    private HttpUtil() {
        // private to prevent instantiation
    }

    /**
     * Gets the character encoding from the specified HTTP headers. If no charset is specified,
     * the specified defaultCharset will be returned.
     *
     * @param httpHeaders The HTTP headers.
     * @param defaultCharset The default encoding to use if no charset is specified in the headers
     * @return the encoding from the HTTP headers.
     */
    public static String getCharsetFromHeaders(Map<String, String> httpHeaders, String defaultCharset) {
        String ret = null;
        // The key lookup is exact, so only a header stored as "Content-Type" is seen. httpHeaders
        // must not be null.
        String contentType = httpHeaders.get("Content-Type");
        if (!TextUtils.isEmpty(contentType)) {
            final Matcher matcher = CHARSET_PATTERN.matcher(contentType);
            if (matcher.matches()) {
                ret = matcher.group(1);
            }
        }
        // A missing header, a missing charset parameter or an empty match all fall back to
        // defaultCharset.
        if (TextUtils.isEmpty(ret)) {
            return defaultCharset;
        }
        return ret;
    }

    /**
     * Gets the reader from the given {@link com.android.volley.NetworkResponse}
     *
     * @return the reader reading the content of the response.
     */
    public static Reader readerFromResponse(NetworkResponse response) throws VolleyError {
        Reader reader = null;
        String encoding = HttpUtil.getCharsetFromHeaders(
                response.headers,
                Constants.DEFAULT_CHARSET);

        // The whole body is already in memory, so reading never touches the network.
        ByteArrayInputStream bais = new ByteArrayInputStream(response.data);

        try {
            // An unknown charset name becomes a VolleyError carrying the response, so callers see
            // an ordinary request failure.
            reader = new InputStreamReader(bais, encoding);
        } catch (UnsupportedEncodingException uee) {
            throw new VolleyError(response);
        }

        return reader;
    }
}
