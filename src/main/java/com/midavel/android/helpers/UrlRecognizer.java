/*
 * Classifies a URL string and turns it into a final form. Scheme-style strings (file, gap, about,
 * skype, tel, mailto) keep their text minus the click-detect marker and are flagged as local or
 * service URLs. Anything else is made absolute against a server URL, encoded, parsed into URL and
 * URI, and compared by host with that server. get(url) resolves against the server from mPref and
 * caches one result per input string, so init must run first; get(url, server) builds a fresh
 * result on every call.
 */
package com.midavel.android.helpers;

import android.net.Uri;

import com.midavel.android.BeggarsProfiler;
import com.midavel.android.Pref;
import com.midavel.android.Utils;
import com.midavel.android.cache.storage.MemoryStorage;

import java.io.File;
import java.net.URI;
import java.net.URL;

public class UrlRecognizer
{
	public static Pref mPref = null;
	/**
	 * This must run before get(url) or getFinalURL(url), because the one-argument constructor
	 * calls mPref.getServer().
	 */
	public static void init(Pref pref)
	{
		mPref = pref;
	}

	/**
	 * The cache is keyed by the raw input string and shared by all callers, so results resolved
	 * against one server stay until clearCache runs.
	 */
	private final static MemoryStorage urlRecognizerCache = new MemoryStorage();
	private static BeggarsProfiler profiler = new BeggarsProfiler("UrlRecognizer");

	private boolean mIsLocal = false;
	private boolean isValid = true;
	private boolean isAppHost = false; // Our host or not
	private boolean isAppDir = false;
	
	private boolean isServiceUrl = false;
	private boolean isClick = false;
	
	public boolean IS_VALID_URL = false;

	private URL objUrl;

	private String finalUrl = "";
	private String domain = "";

	private UrlRecognizer(String url, URL server)
	{
		// This flag is set only for these prefixes written with "://". For example, "tel:123"
		// leaves it false, yet the next block still handles that string as a service URL.
		if (url.startsWith("file://")
				|| url.startsWith("gap://")
				|| url.startsWith("about://")
				|| url.startsWith("skype://")
				|| url.startsWith("tel://")
				|| url.startsWith("mailto://")
				|| url.startsWith("http://")
				|| url.startsWith("https://")
		)
			IS_VALID_URL = true;

		if (
				url.startsWith("file://")
				|| url.startsWith("gap://")
				|| url.startsWith("about:")
				|| url.startsWith("skype:")
				|| url.startsWith("tel:")
				|| url.startsWith("mailto:")
		)
		{
			finalUrl = trimAndroidClickDetector(url);
			if (url.contains("__bx_android_click_detect__"))
			{
				isClick = true;
			}

			// skype, tel and mailto count as service URLs and file as local, while gap and about
			// set neither flag.
			if (!url.startsWith("file://") && !url.startsWith("gap://") && !url.startsWith("about:"))
			{
				isServiceUrl = true;
			}
			else
			{
				if (url.startsWith("file://"))
				{
					mIsLocal = true;
				}
			}

		}
		else
		{
			// Absolute http(s) urls are kept, anything else is resolved against the server
			if(url.regionMatches(true, 0, "http", 0, 4))
				finalUrl = Uri.parse(url).toString();
			else
			{
				finalUrl = server.getProtocol()+"://"+server.getHost();
				if (server.getPort() != -1 && server.getPort() != server.getDefaultPort())
				{
					finalUrl+=":"+Integer.toString(server.getPort());
				}

			finalUrl = Uri.parse(finalUrl+(url.startsWith("/") ? "" : "/")+url).toString();
			}
			// The marker is looked for after resolution, so it is stripped from absolute and
			// relative URLs alike.
			if (finalUrl.contains("__bx_android_click_detect__"))
			{
				finalUrl = trimAndroidClickDetector(finalUrl);
				isClick = true;
			}

			try
			{
				// If encoding throws, the stack trace is printed and the unencoded finalUrl is
				// kept.
				finalUrl = Utils.encodeURL(finalUrl);
			}
			catch (Exception ex)
			{
				ex.printStackTrace();
			}

			try
			{
				// Any parse failure here sets isValid to false and leaves whichever of objUrl,
				// domain and objUri had not yet been set at their previous values. The host
				// comparison ignores scheme and port.
				objUrl = new URL(finalUrl);
				domain = objUrl.getAuthority();
				objUri = new URI(finalUrl);

				if (objUrl.getHost().equals(server.getHost()))
					isAppHost = true;
			}
			catch (Exception ex)
			{
				isValid = false;
			}
		}
	}

	private UrlRecognizer(String url) {
		this(url, mPref.getServer());
	}

	/**
	 * Null or empty input throws. Otherwise the cached instance is returned when present, so
	 * callers share mutable state such as setIsLocal and the memoised file name.
	 */
	public static UrlRecognizer get(String url)
	{
		if(url == null || url.isEmpty())
			throw new RuntimeException("url");
		profiler.start();

		UrlRecognizer result = urlRecognizerCache.get(url, UrlRecognizer.class);

		if (result == null)
		{
			result = new UrlRecognizer(url);
			urlRecognizerCache.put(url, result);
		}
		profiler.logCumulativePeriod("get");
		profiler.dumpLog();
		return result;
	}

	public static UrlRecognizer get(String url, URL server)
	{
		if(url == null || url.isEmpty())
			throw new RuntimeException("url");

		profiler.start();
		UrlRecognizer result = new UrlRecognizer(url, server);

		profiler.logCumulativePeriod("get");
		profiler.dumpLog();
		return result;
	}

	public static String getFinalURL(String url)
	{
		if(url == null || url.isEmpty())
			throw new RuntimeException("url");

		return get(url).getFinalUrl();
	}

	public static String getFinalURL(String url, URL server)
	{
		if(url == null || url.isEmpty())
			throw new RuntimeException("url");

		return get(url, server).getFinalUrl();
	}


	/**
	 * The "#"-prefixed form is removed first so that no stray "#" is left behind.
	 */
	public String trimAndroidClickDetector(String url)
	{
		String finalURL = url;

		finalURL = finalURL.replace("#__bx_android_click_detect__", "");
		finalURL = finalURL.replace("__bx_android_click_detect__", "");

		return finalURL;
	}

	public boolean isValid()
	{
		return this.isValid;
	}

	public boolean isAppHost()
	{
		return this.isAppHost;
	}

	public boolean isAppDir()
	{
		return this.isAppDir;
	}

	public boolean isServiceUrl() {
		return isServiceUrl;
	}

	public URL getObjUrl() {
		return objUrl;
	}

	public String getFinalUrl()
	{
		return finalUrl;
	}

	public String getDomain()
	{
		return domain;
	}

	public boolean isClick() {
		return isClick;
	}

	private URI objUri;
	public URI getObjUri() { return objUri; }

	public boolean isLocal() {	return mIsLocal; }

	public void setIsLocal(boolean isLocal) { this.mIsLocal = isLocal; }

	private String fileName = "";
	public String getFileName(String defaultName)
	{
		if (fileName.length() == 0)
		{
			Uri fileUri = Uri.parse(finalUrl);
			File f = new File(""+fileUri);
			if (f.getName() != null && f.getName().length() > 0)
			{
				this.fileName = f.getName();
			}
			else if (defaultName != null)
			{
				this.fileName = defaultName;
			}
			
		}
		return this.fileName;
		

	}
	/**
	 * Clears only the cache used by get(url); instances already handed out are unaffected.
	 */
	public static void clearCache() {
		urlRecognizerCache.clear();
	}
}
