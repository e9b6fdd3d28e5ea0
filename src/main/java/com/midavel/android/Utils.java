package com.midavel.android;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Paint;
import android.os.Looper;
import android.view.ViewGroup;

import com.midavel.android.auth.Authorization;
import com.midavel.android.log.Logger;

import java.net.MalformedURLException;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;

/**
 * Static helpers shared by the whole app: URLs, resources of the running AppActivity, assertions,
 * thread parking while the activity is in the background, and app restart.
 */
public final class Utils {
    /**
     * The site's mobile entry: app map, login and (with ?captcha_sid=) captcha images are all
     * served under this path of the portal.
     */
    private static final String CHECKOUT_URL_PATH = "/mobile/";

    /** Scheme used by makeValidUrl(String) when the text names none. */
    private static final String DEFAULT_SCHEME = "https";

    private static final Pattern SCHEME_PATTERN = Pattern.compile("^[a-zA-Z][a-zA-Z0-9+.\\-]*://.*", Pattern.DOTALL);

    /** Characters kept as they are by encodeURL: RFC 3986 unreserved and reserved ones. */
    private static final String URL_SAFE_CHARACTERS =
            "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789-._~:/?#[]@!$&'()*+,;=";

    private static final Charset UTF_8 = Charset.forName("UTF-8");

    private static final long BACKGROUND_RECHECK_MILLIS = 500;

    private static final AtomicInteger uniqueNameCounter = new AtomicInteger();

    private static final Logger logger = new Logger("Utils");

    private Utils() {
    }

    // ---- assertions

    /**
     * @throws NullPointerException naming the value when it is null
     */
    public static void assertNotNull(Object value, String name) {
        if (value == null)
            throw new NullPointerException(String.format("'%s' must not be null", name));
    }

    /**
     * @throws IllegalArgumentException naming the argument when it is null
     */
    public static void assertArgumentNotNull(Object argument, String name) {
        if (argument == null)
            throw new IllegalArgumentException(String.format("argument '%s' must not be null", name));
    }

    // ---- names

    /**
     * The simple class name of the object, or "null".
     */
    public static String className(Object object) {
        return object != null ? object.getClass().getSimpleName() : "null";
    }

    /**
     * prefix followed by a number that is new on every call in this process, e.g. "drawable_3".
     */
    public static String createUniqueName(String prefix) {
        return String.format(Locale.US, "%s_%d", prefix, uniqueNameCounter.incrementAndGet());
    }

    // ---- URLs

    /**
     * The fixed path of the site's mobile entry, appended to the server URL with appendUrlPath.
     */
    public static String getCheckoutUrlPath() {
        return CHECKOUT_URL_PATH;
    }

    /**
     * True when the text starts with a scheme followed by "://", e.g. "http://host".
     */
    public static boolean urlHasScheme(String url) {
        return url != null && SCHEME_PATTERN.matcher(url.trim()).matches();
    }

    /**
     * The text as a URL, with https:// put in front when it names no scheme; null when it is not
     * a valid URL with a host.
     */
    public static URL makeValidUrl(String url) {
        return makeValidUrl(url, DEFAULT_SCHEME);
    }

    /**
     * The text as a URL, with scheme:// put in front when it names no scheme; null when it is not
     * a valid URL with a host.
     */
    public static URL makeValidUrl(String url, String scheme) {
        if (url == null)
            return null;
        final String text = url.trim();
        if (text.isEmpty())
            return null;
        return validUrlOrNull(urlHasScheme(text) ? text : String.format("%s://%s", scheme, text));
    }

    /**
     * relative resolved against base (an absolute one is taken as it is); null when relative is
     * empty or the result is not a valid URL.
     */
    public static URL makeValidUrl(URL base, String relative) {
        if (base == null || relative == null || relative.trim().isEmpty())
            return null;
        final String text = relative.trim();
        if (urlHasScheme(text))
            return makeValidUrl(text);
        try {
            return validUrlOrNull(new URL(base, text).toString());
        } catch (MalformedURLException e) {
            return null;
        }
    }

    private static URL validUrlOrNull(String text) {
        try {
            final URL url = new URL(text);
            // toURI rejects what java.net.URL lets through, such as spaces.
            url.toURI();
            if (url.getHost() == null || url.getHost().isEmpty())
                return null;
            return url;
        } catch (MalformedURLException e) {
            return null;
        } catch (URISyntaxException e) {
            return null;
        }
    }

    /**
     * url with path appended to its own path, with exactly one slash between them; the query and
     * fragment of url are dropped. E.g. ("https://host/portal/", "/mobile/") gives
     * "https://host/portal/mobile/". Null when url is null (makeValidUrl's answer for text that
     * is no address).
     */
    public static URL appendUrlPath(URL url, String path) {
        if (url == null)
            return null;
        String basePath = StringUtils.stripEnd(url.getPath(), "/");
        String tail = path == null ? "" : path;
        if (!tail.isEmpty() && !tail.startsWith("/"))
            tail = "/" + tail;
        if (basePath.isEmpty() && tail.isEmpty())
            tail = "/";
        try {
            return new URL(url.getProtocol(), url.getHost(), url.getPort(), basePath + tail);
        } catch (MalformedURLException e) {
            throw new IllegalArgumentException(String.format("cannot append '%s' to '%s'", path, url), e);
        }
    }

    /**
     * Only the scheme, host and port of url, e.g. "https://host:8443/a/b?c" gives
     * "https://host:8443".
     */
    public static URL removeUrlPath(URL url) {
        if (url == null)
            return null;
        try {
            return new URL(url.getProtocol(), url.getHost(), url.getPort(), "");
        } catch (MalformedURLException e) {
            throw new IllegalArgumentException(String.format("cannot strip the path of '%s'", url), e);
        }
    }

    /**
     * url with another scheme; an explicit port is kept. Null when the scheme is not supported.
     */
    public static URL setUrlProtocol(URL url, String protocol) {
        try {
            return new URL(protocol, url.getHost(), url.getPort(), url.getFile() + (url.getRef() != null ? "#" + url.getRef() : ""));
        } catch (MalformedURLException e) {
            return null;
        }
    }

    /**
     * format filled with the port when url names one that is not its scheme's default; "" otherwise.
     * E.g. (http://host:8080, ":%s") gives ":8080", (http://host:80, ":%s") gives "".
     */
    public static String formatPortIfNotDefault(URL url, String format) {
        final int port = url.getPort();
        if (port == -1 || port == url.getDefaultPort())
            return "";
        return String.format(format, port);
    }

    /**
     * True when both are null, or both equal ignoring case.
     */
    public static boolean equalsIgnoreCaseUrls(String url1, String url2) {
        if (url1 == null || url2 == null)
            return url1 == url2;
        return url1.trim().equalsIgnoreCase(url2.trim());
    }

    /**
     * Percent-encodes (as UTF-8) every character that may not appear in a URL, such as spaces and
     * non-ASCII letters. Reserved characters and existing %XX escapes are kept, so an encoded URL
     * stays the same.
     */
    public static String encodeURL(String url) {
        final StringBuilder sb = new StringBuilder(url.length());
        for (int i = 0; i < url.length(); ) {
            final int codePoint = url.codePointAt(i);
            final int length = Character.charCount(codePoint);
            if (codePoint < 128 && URL_SAFE_CHARACTERS.indexOf(codePoint) >= 0) {
                sb.append((char) codePoint);
            } else if (codePoint == '%' && i + 2 < url.length() && isHexDigit(url.charAt(i + 1)) && isHexDigit(url.charAt(i + 2))) {
                sb.append('%');
            } else {
                for (byte b : url.substring(i, i + length).getBytes(UTF_8))
                    sb.append(String.format("%%%02X", b & 0xFF));
            }
            i += length;
        }
        return sb.toString();
    }

    private static boolean isHexDigit(char c) {
        return Character.digit(c, 16) >= 0;
    }

    // ---- resources and views of the running activity

    public static String getResourceString(int id) {
        return AppActivity.instance.getResources().getString(id);
    }

    public static int getResourceInteger(int id) {
        return AppActivity.instance.getResources().getInteger(id);
    }

    public static boolean getResourceBoolean(int id) {
        return AppActivity.instance.getResources().getBoolean(id);
    }

    /**
     * The drawable resource with this name, or 0 when there is none.
     */
    public static int getIconResource(String name) {
        final Context context = AppActivity.instance;
        return context.getResources().getIdentifier(name, "drawable", context.getPackageName());
    }

    /**
     * The activity's content frame (android.R.id.content): the topmost view group with an id,
     * drawn over the whole layout, so overlays and fragments can be added to it.
     */
    public static ViewGroup getAppTopMostViewGroup() {
        return (ViewGroup) AppActivity.instance.findViewById(android.R.id.content);
    }

    /**
     * The word for a Configuration.SCREENLAYOUT_SIZE_* value: "small", "normal", "large",
     * "xlarge", or "undefined".
     */
    public static String getCookieValueForScreenSizeConfiguration(int screenLayout) {
        switch (screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) {
            case Configuration.SCREENLAYOUT_SIZE_SMALL:
                return "small";
            case Configuration.SCREENLAYOUT_SIZE_NORMAL:
                return "normal";
            case Configuration.SCREENLAYOUT_SIZE_LARGE:
                return "large";
            case Configuration.SCREENLAYOUT_SIZE_XLARGE:
                return "xlarge";
            default:
                return "undefined";
        }
    }

    /**
     * A text size (in pixels) at which the text, drawn in bold, is 80% of width wide; never more
     * than width itself.
     */
    public static float getSizeFitText(String text, int width) {
        final float referenceSize = 100f;
        final Paint paint = new Paint();
        paint.setFakeBoldText(true);
        paint.setTextSize(referenceSize);
        final float measured = paint.measureText(text);
        if (width <= 0)
            return 0;
        if (measured <= 0)
            return width;
        return Math.min(width, referenceSize * 0.8f * width / measured);
    }

    /**
     * A comma-separated tag list tidied for display: "a,b ,, c" gives "a, b, c".
     */
    public static CharSequence parseTags(String tags) {
        if (tags == null)
            return "";
        final List<String> parts = new ArrayList<String>();
        for (String tag : tags.split(",")) {
            final String trimmed = tag.trim();
            if (!trimmed.isEmpty())
                parts.add(trimmed);
        }
        return StringUtils.join(parts, ", ");
    }

    /**
     * Makes the app's resources use this language (the language part of a locale, e.g. "ru")
     * when they use another one. Returns the language applied, lower case.
     */
    public static String detectLanguage(String locale) {
        String language = locale == null ? "" : locale.trim().toLowerCase(Locale.US);
        final int separator = StringUtils.indexOfAny(language, '_', '-');
        if (separator >= 0)
            language = language.substring(0, separator);
        if (language.isEmpty())
            return language;

        final Resources resources = AppActivity.instance.getResources();
        final Configuration configuration = resources.getConfiguration();
        if (configuration.locale == null || !language.equals(configuration.locale.getLanguage())) {
            final Configuration updated = new Configuration(configuration);
            updated.locale = new Locale(language);
            resources.updateConfiguration(updated, resources.getDisplayMetrics());
        }
        logger.log("language: %s", language);
        return language;
    }

    // ---- messages

    /**
     * The user-facing message for the response's state.
     */
    public static String getAuthorizationResponseMessage(Authorization.Response response) {
        final int messageId;
        switch (response.responseStatus) {
            case Success:
                messageId = R.string.success_auth_message;
                break;
            case NoConnection:
                messageId = R.string.noInternetConnection;
                break;
            case UriFormatNotSupported:
                messageId = R.string.errorInvalidUrlFormat;
                break;
            case NotExecutedRequest:
            case NotPortal:
            case WrongCordovaVersion:
                messageId = R.string.errorInvalidServer;
                break;
            case NotAuthData:
                messageId = R.string.errorInvalidDataFromServer;
                break;
            case StatusFail:
            case None:
            default:
                messageId = R.string.oops_authorization_is_failed;
                break;
        }
        return getResourceString(messageId);
    }

    // ---- threads and app lifecycle

    /**
     * Called off the UI thread while the activity is in the background, parks the calling thread
     * until the activity is back in front (AppActivity.onResume notifies it); otherwise returns at
     * once. Used before fragment transactions, which fail once the activity state is saved.
     */
    public static void freezeThreadWhenInBackgroundAndWakeUpOnResume() {
        final AppActivity activity = AppActivity.instance;
        if (activity == null || Looper.myLooper() == Looper.getMainLooper() || activity.isInFront())
            return;

        final Thread thread = Thread.currentThread();
        synchronized (thread) {
            AppActivity.wakeUpOnResume(thread);
            try {
                // The timed wait re-checks the flag, so a resume between the check above and the
                // registration is not missed.
                while (!activity.isInFront())
                    thread.wait(BACKGROUND_RECHECK_MILLIS);
            } catch (InterruptedException e) {
                thread.interrupt();
            }
        }
    }

    /**
     * Starts the app again in a new task (clearing the old one) with the activity it runs (the
     * launcher activity when context is no activity), finishes context when it is an activity, and
     * ends the process: the app's singletons and statics belong to its first activity, so the new
     * start needs a new process.
     */
    public static void restartTheApp(Context context) {
        Intent intent = context instanceof Activity ? new Intent(context, context.getClass())
                : context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        if (intent != null) {
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
        }
        if (context instanceof Activity)
            ((Activity) context).finish();
        android.os.Process.killProcess(android.os.Process.myPid());
    }

    /**
     * Meant to report a start to a statistics service, but the app is configured with no
     * statistics address, so it only logs that nothing was sent.
     */
    public static void asyncSendStatistic() {
        logger.log("statistics: no statistics address configured, nothing sent");
    }
}
