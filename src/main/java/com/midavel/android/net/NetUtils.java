/*
 * Builds the process-wide TLS trust setup and HTTP clients from key stores, lets callers collect a
 * server's certificates and add them to the trusted set, and fetches a JSON app map after writing
 * device cookies. All of it lives in static fields shared by every caller, so init must run before
 * the trust, client or connection methods are used. When validation is enabled, the trust manager
 * is built from a bundled key store, a key store file in app storage and an in-memory key store.
 * Adding certificates rebuilds the trust manager, socket factories and HTTP client, so later
 * connections see the new trust.
 */
package com.midavel.android.net;

import android.content.Context;
import android.os.Build;
import android.util.Log;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;

import com.midavel.android.AppActivity;
import com.midavel.android.R;
import com.midavel.android.Utils;
import com.midavel.android.cache.stream.JsonStreamIO;
import com.midavel.android.http.HttpRetriever;
import com.midavel.android.log.Logger;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.UnrecoverableEntryException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

import org.apache.commons.lang3.ArrayUtils;
import org.apache.http.HttpVersion;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.HttpClient;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.conn.ssl.X509HostnameVerifier;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;
import org.json.JSONObject;

public class NetUtils {
	
	private static final Logger logger = new Logger("Security"); 
			
	/**
	 * Set only at the end of init, after the trust manager and clients have been built.
	 */
	private	static boolean initialized = false;
	private static File appKeyStoreBaseDirectory = null;
	private static File appKeyStorePath = null;
	private static Context androidContext = null;
	/**
	 * Read-only store loaded from a raw resource; it is never written back.
	 */
	private static KeyStore builtinKeyStore = null;
	/**
	 * Persisted to appKeyStorePath by addCertificatesPermanently; an empty store is used when no
	 * file exists yet.
	 */
	private static KeyStore appKeyStore = null;
	/**
	 * Held only in memory, so certificates added here are trusted only until the process ends.
	 */
	private static KeyStore runtimeTempKeyStore = null;
	private static X509TrustManager trustManager = null; 
	private static DefaultHttpClient httpClient = null;
	/**
	 * Only stored and returned here; nothing in this class reads it.
	 */
	private static UsernamePasswordCredentials credentials = null;
	/**
	 * A null value means no choice has been made yet, so init falls back to the resource value;
	 * setValidateServerCertificates called before init therefore overrides the resource.
	 */
	private static Boolean validateServerCertificates = null;
	/**
	 * Set to the same Apache factory that the HTTP client uses, and replaced each time the trust
	 * setup is rebuilt.
	 */
	public static SSLSocketFactory sslSocketFactory = null;

	public static synchronized boolean isInitialized() {
		return initialized;
	}
	
	/**
	 * Calling init again keeps any earlier validation choice but reloads the key stores from
	 * resource and file and replaces the in-memory store with an empty one.
	 */
	public static synchronized void init(Context context) {
		androidContext = context;
		if (validateServerCertificates == null) {
			validateServerCertificates = androidContext.getResources()
					.getBoolean(R.bool.validateServerCertificates);
		}
		if (validateServerCertificates) {
			appKeyStoreBaseDirectory = new File(context.getFilesDir().toURI());
			appKeyStorePath = new File(appKeyStoreBaseDirectory, "keystore.bks");
		
			if (serverCertificatesValidationEnabled()) {
				builtinKeyStore = loadBuiltinKeyStore();
				appKeyStore = loadAppKeyStore();
				if (appKeyStore == null)
					appKeyStore = createEmptyKeyStore();
			}
	
			runtimeTempKeyStore = createEmptyKeyStore();
		}
		// Runs even when validation is off, so a trust manager and HTTP client always exist after
		// init.
		initWithKeyStoresProvided();
		initialized = true;
	}
	
	public static synchronized UsernamePasswordCredentials getCredentials() {
		return credentials;
	}
	
	public static synchronized void setCredentials(UsernamePasswordCredentials credentials) {
		NetUtils.credentials = credentials;
	}

	/**
	 * Connects with a trust manager that accepts every chain and with any hostname, so the chain
	 * can be captured even when the normal trust setup would reject it. Any failure is printed and
	 * the certificates gathered so far are returned, which may be an empty array.
	 */
	public static synchronized X509Certificate [] getServerCertificates(URL checkoutUrl) {
		
		X509Certificate [] serverCertificates = new X509Certificate [0];
		HttpsURLConnection connection = null;

		logger.log(">> Collecting server certificates for '%s'", checkoutUrl);
		
		try {
			connection = (HttpsURLConnection) checkoutUrl.openConnection();
			
			connection.setSSLSocketFactory(createJavaxSslSocketFactory(createSslContext(new StubTrustManager())));
			connection.setHostnameVerifier(SSLSocketFactory.ALLOW_ALL_HOSTNAME_VERIFIER);
			
			setDefaultTimeout(connection);
			
			connection.connect();
			
			// Only X509 entries are kept, in the order the connection reports them.
			for (Certificate certificate : connection.getServerCertificates()) {
				if (certificate instanceof X509Certificate) 
					serverCertificates = ArrayUtils.add(serverCertificates, (X509Certificate) certificate); 
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		if (connection != null) {
			try {
				connection.disconnect();
			} catch (Exception e) {
				// close quietly
				e.printStackTrace();
			}
		}
		
		// An empty result is logged as untrusted without consulting the trust manager.
		logger.log("got %s certificates (%s)", serverCertificates.length, (serverCertificates.length > 0 && areCertificatesTrusted(serverCertificates) ? "trusted" : "untrusted"));

		for (X509Certificate cert : serverCertificates) {
			logger.log("%s -> %s", cert.getIssuerDN(), cert.getSubjectDN());
		}
			
		return serverCertificates;
	}
	
	/**
	 * Takes a fresh SSL context from the current trust manager on every call, so certificates
	 * added earlier are honoured. Hostnames are checked strictly unless validation was explicitly
	 * set to false; a null flag also gives strict checking.
	 */
	public static synchronized HttpURLConnection setupUrlConnection(URL url) 
		throws IOException {
		
		HttpURLConnection connection = 
			(HttpURLConnection) url.openConnection();
		
		connection.setRequestMethod("GET");
		connection.setInstanceFollowRedirects(true);
		// The Host header is set by hand to the URL's host, without a port.
		connection.setRequestProperty("Host", url.getHost());
		
		setDefaultTimeout(connection);
		
		if (connection instanceof HttpsURLConnection) {
			HttpsURLConnection secureConnection = (HttpsURLConnection) connection;
			
			secureConnection.setSSLSocketFactory(createJavaxSslSocketFactory(createSslContext(trustManager)));
			secureConnection.setHostnameVerifier(Boolean.FALSE.equals(validateServerCertificates) ?
					SSLSocketFactory.ALLOW_ALL_HOSTNAME_VERIFIER :
					SSLSocketFactory.STRICT_HOSTNAME_VERIFIER);
		}
			
		return connection;
	}
	
	public static synchronized HttpClient getHttpClient() {
		return httpClient;
	}

	/**
	 * Checks the chain against the current trust manager with auth type RSA; any
	 * CertificateException counts as untrusted.
	 */
	public static synchronized boolean areCertificatesTrusted(X509Certificate [] certificates) {
		boolean result = true;
		try {
			trustManager.checkServerTrusted(certificates, "RSA");
		} catch (CertificateException e) {
			e.printStackTrace();
			result = false;
		}
		return result;
	}
	
	/**
	 * Keeps, in their original order, only the certificates that are valid at this moment. For
	 * example, a chain [current, expired] becomes [current]. Expired and not-yet-valid
	 * certificates are both dropped, since both exceptions extend CertificateException.
	 */
	public static synchronized X509Certificate [] getValidCertificates(X509Certificate [] certificates) {
		
		X509Certificate [] filteredCertificates = new X509Certificate [0];
		
		for (X509Certificate certificate : certificates) {
			try {
				certificate.checkValidity();
				filteredCertificates = ArrayUtils.add(filteredCertificates, certificate);	
			} catch (CertificateException e) {
				e.printStackTrace();
				logger.log("Certificate expired: %s", certificate.toString());
			}
		}
		
		return filteredCertificates;
	}
	
	public static synchronized void addCertificatesTemporarily(X509Certificate [] certificates) {
		addCertificates(certificates, runtimeTempKeyStore);
	}
	
	/**
	 * The store is written to disk after the entries are added and after the trust setup has been
	 * rebuilt.
	 */
	public static synchronized void addCertificatesPermanently(X509Certificate [] certificates) {
		addCertificates(certificates, appKeyStore);
		writeAppKeyStore();
	}

	public static synchronized boolean serverCertificatesValidationEnabled() {
		return validateServerCertificates;
	}
	
	public static synchronized void setValidateServerCertificates(boolean isEnabled) {
		validateServerCertificates = isEnabled;
	}
	
	/**
	 * The configured total is split evenly between connecting and reading. For example, 30 seconds
	 * gives 30000 ms, which is 15000 ms each.
	 */
	public static void setDefaultTimeout(HttpURLConnection connection) {
		int timeoutMillis = Utils.getResourceInteger(R.integer.httpConnectionTimeoutSeconds) * 1000;
		connection.setConnectTimeout(timeoutMillis/2);
		connection.setReadTimeout(timeoutMillis/2);
	}
	
	/**
	 * Builds one SSL context and uses it for both the javax factory and the Apache factory, so the
	 * HTTP client and HttpsURLConnection share the same trust. Setting the HttpsURLConnection
	 * defaults also covers connections that never pass through setupUrlConnection.
	 */
	private static void initWithKeyStoresProvided() {
		trustManager = serverCertificatesValidationEnabled() ? new AdditionalKeyStoresTrustManager(getKeyStores()) : new StubTrustManager();
		X509HostnameVerifier hostnameVerifier = serverCertificatesValidationEnabled() ?
				SSLSocketFactory.STRICT_HOSTNAME_VERIFIER : 
				SSLSocketFactory.ALLOW_ALL_HOSTNAME_VERIFIER;
				
		SSLContext sslContext = createSslContext(trustManager); 
		final javax.net.ssl.SSLSocketFactory javaxSslSocketFactory = createJavaxSslSocketFactory(sslContext); 
		final SSLSocketFactory apacheSslSocketFactory = createApacheSslSocketFactory(sslContext);
		
		apacheSslSocketFactory.setHostnameVerifier(hostnameVerifier);

		// A new client instance replaces the old one, so a caller that kept an earlier
		// getHttpClient result still uses the old trust.
		httpClient = createHttpClient(apacheSslSocketFactory);
		sslSocketFactory = apacheSslSocketFactory;

		HttpsURLConnection.setDefaultSSLSocketFactory(javaxSslSocketFactory);
		HttpsURLConnection.setDefaultHostnameVerifier(hostnameVerifier);
	}
	
	/**
	 * Order is builtin, then app, then in-memory; null stores are skipped, so the array holds
	 * between zero and three entries.
	 */
	private static KeyStore [] getKeyStores() {
		KeyStore [] keyStores = new KeyStore [0]; 
		
		if (builtinKeyStore != null)
			keyStores = ArrayUtils.add(keyStores, builtinKeyStore);
		
		if (appKeyStore != null)
			keyStores = ArrayUtils.add(keyStores, appKeyStore);
		
		if (runtimeTempKeyStore != null)
			keyStores = ArrayUtils.add(keyStores, runtimeTempKeyStore);
		
		return keyStores;
	}
	
	private static KeyStore loadBuiltinKeyStore() {
		InputStream inputStream = androidContext.getResources().openRawResource(R.raw.builtin_keystore);
		return createKeyStoreFromStream(inputStream, keystorePassword().toCharArray());
	}

	/**
	 * Returns null when the file is absent or cannot be opened, and init then substitutes an empty
	 * store.
	 */
	private static KeyStore loadAppKeyStore() {
		if (!appKeyStorePath.exists())
			return null;
		try {
			return createKeyStoreFromStream(new FileInputStream(appKeyStorePath), keystorePassword().toCharArray());
		} catch (FileNotFoundException e) {
			e.printStackTrace();
			return null;
		}
	}
	
	/**
	 * Loading a KeyStore from a null stream initialises it as an empty store.
	 */
	private static KeyStore createEmptyKeyStore() {
		return createKeyStoreFromStream(null, null);
	}
	
	/**
	 * Every store here is of type BKS. On any exception the trace is printed and the method
	 * returns whatever was assigned, which is null when the BKS type cannot be obtained.
	 */
	private static KeyStore createKeyStoreFromStream(InputStream inputStream, char [] password) {
		KeyStore keyStore = null;
		Exception exception = null;
		
		try {
			keyStore = KeyStore.getInstance("BKS");
			keyStore.load(inputStream, password);
		} catch (KeyStoreException e) {
			exception = e;
		} catch (IOException e) {
			exception = e;
		} catch (NoSuchAlgorithmException e) {
			exception = e;
		} catch (CertificateException e) {
			exception = e;
		} catch (Exception e) {
			exception = e;
		}
		if (exception != null)
			exception.printStackTrace();
		
		return keyStore;
	}
	
	/**
	 * No key managers are passed, so no client certificate is offered; the single given trust
	 * manager decides every server chain. Returns null if the context cannot be created.
	 */
	private static SSLContext createSslContext(TrustManager trustManager) {
		
		SSLContext sslContext = null;
		Exception exception = null;
		
		try {
			sslContext = SSLContext.getInstance("TLS");
			sslContext.init(null, new TrustManager [] { trustManager }, new SecureRandom());
		} catch (NoSuchAlgorithmException e) {
			exception = e;
		} catch (KeyManagementException e) {
			exception = e;
		}
		if (exception != null)
			exception.printStackTrace();
		
		return sslContext;
	}
	
	private static javax.net.ssl.SSLSocketFactory createJavaxSslSocketFactory(SSLContext sslContext) {
		return sslContext.getSocketFactory();
	}
	
	private static SSLSocketFactory createApacheSslSocketFactory(SSLContext sslContext) {
		SSLSocketFactory factory = null;
		Exception exception = null;
		
		try {
			factory = new ApacheSSLSocketFactory(sslContext);
		} catch (NoSuchAlgorithmException e) {
			exception = e;
		} catch (KeyManagementException e) {
			exception = e;
		} catch (KeyStoreException e) {
			exception = e;
		} catch (UnrecoverableEntryException e) {
			exception = e;
		}
		if (exception != null)
			exception.printStackTrace();
		
		return factory;
	}
	
	/**
	 * Plain HTTP goes to port 80 and HTTPS to port 443 through the given factory. The thread-safe
	 * connection manager lets the one shared client serve concurrent requests.
	 */
	public static DefaultHttpClient createHttpClient(SSLSocketFactory sslSocketFactory) {
		
		HttpParams params = new BasicHttpParams();
		HttpProtocolParams.setVersion(params, HttpVersion.HTTP_1_1);
		HttpProtocolParams.setContentCharset(params, "UTF-8");

		SchemeRegistry schemeRegistry = new SchemeRegistry();
		schemeRegistry.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
		schemeRegistry.register(new Scheme("https", sslSocketFactory, 443));
		
		ClientConnectionManager connectionManager = new ThreadSafeClientConnManager(params, schemeRegistry);
		
		return new DefaultHttpClient(connectionManager, params);
	}
	
	/**
	 * Each certificate's toString is used as its alias, so adding the same certificate twice
	 * replaces its entry rather than duplicating it. A certificate that fails to store is skipped,
	 * and the trust setup is still rebuilt afterwards.
	 */
	private static synchronized void addCertificates(X509Certificate [] certificates, KeyStore keyStore) {
		for (X509Certificate cert : certificates) {
			try {
				keyStore.setCertificateEntry(cert.toString(), cert);
			} catch (KeyStoreException e) {
				e.printStackTrace();
			}
		}

		initWithKeyStoresProvided();
	}
	
	private static void writeAppKeyStore()
	{
		// The directory is created first, because the file cannot be created inside a missing
		// directory.
		appKeyStoreBaseDirectory.mkdirs();
		
		FileOutputStream outputStream = null;
		Exception exception = null;
		
		try {
			if (!appKeyStorePath.exists())
				appKeyStorePath.createNewFile();
			outputStream = new FileOutputStream(appKeyStorePath);
			// Saved with the same resource password that loadAppKeyStore uses, so the file can be
			// read back on the next init.
			appKeyStore.store(outputStream, keystorePassword().toCharArray());
		} catch (IOException e) {
			exception = e;
		} catch (KeyStoreException e) {
			exception = e;
		} catch (NoSuchAlgorithmException e) {
			exception = e;
		} catch (CertificateException e) {
			exception = e;
		}
		if (exception != null)
			exception.printStackTrace();
		
		if (outputStream != null) {
			try {
				outputStream.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}
	
	private static String keystorePassword() {
		return androidContext.getResources().getString(R.string.keystorePassword);
	}

	/**
	 * Runs the work on a one-thread executor and blocks the caller until it finishes. shutdown
	 * right after submit lets that thread end once the task is done. Returns null when the wait is
	 * interrupted, when the task throws, or when no input stream comes back.
	 */
	public static JSONObject getAppMapJson(final URL serverUrl) {
		final URL checkoutUrl = Utils.appendUrlPath(serverUrl, Utils.getCheckoutUrlPath());
		ExecutorService executorService = Executors.newSingleThreadExecutor();
		
		Future<JSONObject> appMapTask = executorService.submit(new Callable<JSONObject>() {
			public JSONObject call() throws Exception {
				
				// The cookies are written before the checkout request is made.
				setPlatformInformationCookies(serverUrl);
				
				HttpRetriever.Data data = HttpRetriever.getData(checkoutUrl.toString());
				return (data.inputStream != null ? (JSONObject)JsonStreamIO.INSTANCE.read(data.inputStream) : null);
			}
		});
		executorService.shutdown();
		
		try {
			return appMapTask.get();
		} catch (InterruptedException e) {
			e.printStackTrace();
		} catch (ExecutionException e) {
			e.printStackTrace();
		}
		
		return null;
	}
	
	/**
	 * Needs AppActivity.instance and its display controller to be present, since several values
	 * are read from them. Each cookie is set for the URL's host with a matching domain attribute,
	 * and the final sync flushes them.
	 */
	public static void setPlatformInformationCookies(final URL url) {
			Log.d("AuthRequest", "Trying to write additional cookies...");
			
			CookieSetter cookieSetter = new CookieSetter(CookieManager.getInstance(), url);
			
			cookieSetter.set("Bitrix-Platform", "android");
			cookieSetter.set("Bitrix-Platform-Version", Integer.toString(Build.VERSION.SDK_INT));
			cookieSetter.set("MOBILE_DEVICE", "Android");
			cookieSetter.set("MOBILE_SYSTEM_VERSION", Integer.toString(Build.VERSION.SDK_INT));
			cookieSetter.set("MOBILE_API_VERSION", "11");
			cookieSetter.set("MOBILE_SCALE", Float.toString(AppActivity.instance.mDisplayController.getScaleFactor()));
			cookieSetter.set("MOBILE_RESOLUTION_WIDTH", 
					Integer.toString(AppActivity.instance.mDisplayController.getWidth()));
			cookieSetter.set("MOBILE_RESOLUTION_HEIGHT", 
					Integer.toString(AppActivity.instance.mDisplayController.getHeight()));
			cookieSetter.set("PG_VERSION", "3.6.3");
			
			int configuration = AppActivity.instance.mDisplayController.getScreenSizeConfiguration();
			// The numeric screen size configuration is turned into a cookie value by Utils.
			String screenSize = Utils.getCookieValueForScreenSizeConfiguration(configuration);
			
			cookieSetter.set("MOBILE_SCREEN_CATEGORY", screenSize);
			cookieSetter.set("IS_WEBRTC_SUPPORTED", "Y");
			cookieSetter.set("IS_BXSCRIPT_SUPPORTED", "Y");

			Log.d("AuthRequest", "The additional cookies has been written!");
			CookieSyncManager.getInstance().sync();
	}
	
	/**
	 * For example, ("example.com", "A", "1") gives "A=1; domain=example.com".
	 */
	private static String makeDomainCookie(String domain, String name, String value) {
		return String.format("%s=%s; domain=%s", name, value, domain);
	}
	
	/**
	 * Binds one cookie manager and URL so that each set call only needs a name and a value.
	 */
	private static class CookieSetter {
		public CookieSetter(CookieManager cookieManager, URL url) {
			this.cookieManager = cookieManager;
			this.url = url;
		}
		
		public void set(String name, String value) {
			cookieManager.setCookie(url.getHost(), makeDomainCookie(url.getHost(), name, value));
		}
		
		private final CookieManager cookieManager;
		private final URL url;
	}
	
	/**
	 * Accepts every client and server chain without checking it and reports no accepted issuers.
	 * It is used when validation is off and when collecting server certificates.
	 */
	private static class StubTrustManager implements X509TrustManager
	{
		public void checkClientTrusted(X509Certificate[] chain, String authType)
				throws CertificateException {}

		public void checkServerTrusted(X509Certificate[] chain, String authType)
				throws CertificateException {}

		public X509Certificate[] getAcceptedIssuers()
		{
			return new X509Certificate[0];
		}	
	}
}
