/*
 * Sends an authorization request for a login and password to a checkout URL and turns the server's
 * JSON reply into a Response carrying a RequestState. Before any request, an HTTPS server's
 * certificate chain is checked, and the user may be asked whether to trust it. asyncRequest does
 * this off the calling thread and reports through a callback, while request does it synchronously
 * and returns the result. The Cookie choice selects one of two transports. Static captcha and OTP
 * fields add data to the next such request and are then reset. Other helpers save or clear the
 * resulting account data in preferences and read fields from a reply.
 */
package com.midavel.android.auth;

import android.util.Base64;
import android.util.Log;

import com.midavel.android.AppActivity;
import com.midavel.android.Pref;
import com.midavel.android.R;
import com.midavel.android.Utils;
import com.midavel.android.accounts.AccountStorage;
import com.midavel.android.accounts.UserAccount;
import com.midavel.android.cache.stream.StringStreamIO;
import com.midavel.android.dialogs.CertificateDialogFragment;
import com.midavel.android.functional.Fn;
import com.midavel.android.net.NetUtils;
import com.midavel.android.plugin.RequestState;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLEncoder;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import org.apache.http.Header;
import org.apache.http.HttpHost;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.auth.BasicScheme;
import org.apache.http.params.HttpParams;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Авторизация
 */
public class Authorization {

    /**
     * Captcha values and flags are read only on the Cookie.IGNORE path and reset there after one
     * use, so set them just before the request that should carry them.
     */
    public static String captchaSid = "";
    public static String captchaWord = "";
    public static boolean isCaptchaEnabled = false;
    public static boolean isOtpEnabled = false;
    /**
     * IGNORE sends an Apache HttpPost with redirects disabled; USE goes through the
     * HttpURLConnection set up by NetUtils.
     */
    public enum Cookie {
        USE,
        IGNORE
    }

    /**
     * Defaults leave every field non-null, so a failure response built from a state alone can
     * still be read safely.
     */
    public static class Response {

        public RequestState responseStatus = RequestState.None;
        public String responseBody = "";
        public JSONObject responseJson = new JSONObject();
    }

    /**
     * Nothing is sent until the certificate check reports trust to certificateDialogCallback.
     * Distrust gives a None response. URISyntax and JSON errors give StatusFail, I/O errors give
     * NotExecutedRequest, and IllegalStateException gives UriFormatNotSupported.
     */
    public static void asyncRequest(final URL checkoutUrl,
            final String login, final String password,
            final Cookie cookieUsage, final Fn.VoidUnary<Response> callback) {
        Utils.assertNotNull(checkoutUrl, "checkoutUrl");
        Utils.assertNotNull(login, "login");
        Utils.assertNotNull(password, "password");
        Utils.assertNotNull(callback, "callback");

        final Fn.VoidUnary<Boolean> certificateDialogCallback = new Fn.VoidUnary<Boolean>() {
            @Override
            public void apply(Boolean trust) {
                if (trust) {
                    try {
                        requestCoreImpl(checkoutUrl, login, password, cookieUsage, callback);
                    } catch (URISyntaxException e) {
                        callback.apply(newFailAuthorizationResponse(RequestState.StatusFail));
                    } catch (IOException e) {
                        callback.apply(newFailAuthorizationResponse(RequestState.NotExecutedRequest));
                    } catch (JSONException e) {
                        callback.apply(newFailAuthorizationResponse(RequestState.StatusFail));
                    } catch (IllegalStateException ex) {
                        callback.apply(newFailAuthorizationResponse(RequestState.UriFormatNotSupported));
                    }
                } else {
                    callback.apply(newFailAuthorizationResponse(RequestState.None));
                }
            }
        };
        // The certificate check runs on a new thread, so the caller returns at once and learns the
        // outcome only through callback.
        Thread t = new Thread(new Runnable() {
            @Override
            public void run() {
                checkCertificates(checkoutUrl, certificateDialogCallback);
            }
        });
        t.start();
    }

    /**
     * Uses the stored account with Cookie.USE, building the checkout URL from the saved server URL
     * and the checkout path.
     */
    public static void requestUsingPreferences(Fn.VoidUnary<Response> callback) {
        final UserAccount account = AccountStorage.fromPreferences();
        final URL checkoutUrl = Utils.appendUrlPath(account.serverUrl, Utils.getCheckoutUrlPath());
        asyncRequest(checkoutUrl, account.login, account.password, Cookie.USE, callback);
    }

    /**
     * Synchronous variant. Each failure maps to StatusFail except URISyntaxException, which gives
     * UriFormatNotSupported. MalformedURLException must be caught before IOException because it is
     * a subclass.
     */
    public static Response request(URL checkoutUrl,
                                  String login, String password,
                                  Cookie cookieUsage) {
        RequestState requestStatus = RequestState.StatusFail;
        Exception e = null;
        try {
            return requestImpl(checkoutUrl, login, password, cookieUsage);
        } catch (MalformedURLException e1) {
            e = e1;
        } catch (URISyntaxException e1) {
            e = e1;
            requestStatus = RequestState.UriFormatNotSupported;
        } catch (IOException e1) {
            e = e1;
            Log.e("AuthRequest/Error", "Error in http connection: " + e.toString());
        } catch (JSONException e1) {
            e = e1;
            Log.e("AuthRequest/Error", "JSON parse error: " + e.toString());
        } catch (CertificateException e1) {
            e = e1;
            Log.e("AuthRequest/Error", "Certificate validation failed: " + e.toString());
        }
        // e is set here on every path, since each catch assigns it and a successful try returns.
        e.printStackTrace();

        return newFailAuthorizationResponse(requestStatus);
    }

    /**
     * Passes a null callback so the trust decision comes back as the return value; a refusal
     * becomes a CertificateException that request turns into StatusFail.
     */
    private static Response requestImpl(URL checkoutUrl,
                                       String login, String password,
                                       Cookie cookieUsage)
            throws URISyntaxException, IOException, JSONException, CertificateException {
        // Проверяем сертификаты на доверенность.
        if (!checkCertificates(checkoutUrl, null)) {
            throw new CertificateException("The user does not trust " + checkoutUrl.getHost());
        }
        return requestCoreImpl(checkoutUrl, login, password, cookieUsage, null);
    }

    /**
     * Every outcome passes through responseHandler, built around a callback that is null on the
     * synchronous path, and the handler's result is what this method returns.
     */
    private static Response requestCoreImpl(URL checkoutUrl,
            String login, String password, Cookie cookieUsage,
            Fn.VoidUnary<Response> callback)
            throws URISyntaxException, IOException, JSONException {
        final Fn.ProcessingProxy<Response> responseHandler = new Fn.ProcessingProxy<Response>(callback);
        Response response = null;
        // With no network the server is never contacted and the result is NoConnection.
        if (!AppActivity.instance.isNetworkAvailable()) {
            response = responseHandler.apply(newFailAuthorizationResponse(RequestState.NoConnection));
        } else {
            NetUtils.setPlatformInformationCookies(checkoutUrl);
            int responseCode;
            InputStream responseStream;
            if (cookieUsage == Cookie.IGNORE) {
                HttpPost request = new HttpPost(checkoutUrl.toString());
                HttpParams params = request.getParams();
                // Redirects are not followed, so a 301 reply keeps its status code and is reported
                // as NotPortal below.
                params.setParameter("http.protocol.handle-redirects", false);
                request.setParams(params);

                // Если использются аккаунты приложения, добавляем заголовок с логином и паролем.
                if (Utils.getResourceBoolean(R.bool.usingAppAccounts)) {
                    UsernamePasswordCredentials c = new UsernamePasswordCredentials(login, password);
                    // Builds a Basic Authorization header from the credentials in UTF-8; false
                    // marks it as a server header, not a proxy header.
                    Header auth = BasicScheme.authenticate(c, "UTF-8", false);
                    request.addHeader(auth);
                }
                // The OTP header goes on one request only, because the flag is cleared right after
                // it is added.
                if (isOtpEnabled) {
                    request.addHeader("BX-APP-PASS", "mobile");
                    isOtpEnabled = false;
                }
                if (isCaptchaEnabled) {
                    request.addHeader("Content-Type", "application/x-www-form-urlencoded");
                    // Form body such as "captcha_sid=12&captcha_word=a+b", with both values
                    // URL-encoded; the captcha state is cleared afterwards.
                    StringBuilder body = new StringBuilder();
                    body.append("captcha_sid").append("=").append(URLEncoder.encode(String.valueOf(captchaSid), "UTF-8"));
                    body.append("&");
                    body.append("captcha_word").append("=").append(URLEncoder.encode(String.valueOf(captchaWord), "UTF-8"));
                    StringEntity requestEntity = new StringEntity(body.toString());
                    request.setEntity(requestEntity);
                    isCaptchaEnabled = false;
                    captchaSid = "";
                    captchaWord = "";
                }
                
                int port;
                // getPort returns -1 when the URL names no port, so the scheme default is used,
                // e.g. 443 for https.
                if(checkoutUrl.getPort() != -1) {
                    port = checkoutUrl.getPort();
                } else {
                    port = checkoutUrl.getDefaultPort();
                }
                HttpHost httpHost = new HttpHost(checkoutUrl.getHost(), port, checkoutUrl.getProtocol());

                try{
                    // Создаем клиента с SSL-фабрикой сокетов из NetUtils.
                    HttpClient client = NetUtils.createHttpClient(NetUtils.sslSocketFactory);
                    HttpResponse resp = client.execute(httpHost, request);

                    Header[] cordovaVersionHeaders = resp.getHeaders("BX-Cordova-Version");
                    boolean isCompatible = false;

                    // A missing header leaves isCompatible false, and so does a value that fails
                    // to parse, so the server must send BX-Cordova-Version for the request to
                    // succeed. For example, a server value of "3.7.0" gives 370, which is at least
                    // the client's 363.
                    if (cordovaVersionHeaders.length > 0) {
                        try {
                            int serverCordovaVersion = parseCordovaVersion(cordovaVersionHeaders[0].getValue());
                            int clientCordovaVersion = parseCordovaVersion("3.6.3");

                            isCompatible = clientCordovaVersion <= serverCordovaVersion;
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }

                    // This returns before the status code or body is read.
                    if (!isCompatible) {
                        return responseHandler.apply(newFailAuthorizationResponse(RequestState.WrongCordovaVersion));
                    }

                    responseCode = resp.getStatusLine().getStatusCode();
                    responseStream = resp.getEntity().getContent();
                }
                catch(IllegalStateException ex) {
                    return responseHandler.apply(newFailAuthorizationResponse(RequestState.UriFormatNotSupported));
                }
                catch(IOException e) {
                    return responseHandler.apply(newFailAuthorizationResponse(RequestState.NotExecutedRequest));
                }
                catch(Exception e){
                    e.printStackTrace();
                    return responseHandler.apply(newFailAuthorizationResponse(RequestState.UriFormatNotSupported));
                }
            } else {
                // Создаем подключение к адресу.
                HttpURLConnection conn = NetUtils.setupUrlConnection(checkoutUrl);

                // Если используются аккаунты приложения, добавляем заголовок с логином и паролем.
                if (Utils.getResourceBoolean(R.bool.usingAppAccounts)) {
                    UsernamePasswordCredentials c = new UsernamePasswordCredentials(login, password);
                    String auth = String.format("%s:%s", c.getUserName(), c.getPassword());
                    // NO_WRAP keeps the encoded credentials on one header line; getBytes uses the
                    // platform's default charset.
                    String encoding = Base64.encodeToString(auth.getBytes(), Base64.NO_WRAP);
                    conn.setRequestProperty("Authorization", "Basic " + encoding);
                }

                conn.connect();

                responseCode = conn.getResponseCode();
                // HttpURLConnection.getInputStream throws IOException for error statuses, so such
                // replies leave through this method's throws clause.
                responseStream = conn.getInputStream();
            }

            // The body of a 301 is not read, so the stream is closed here, and the reply counts as
            // NotPortal.
            if (responseCode == HttpStatus.SC_MOVED_PERMANENTLY) {
                responseStream.close();
                response = responseHandler.apply(newFailAuthorizationResponse(RequestState.NotPortal));
            } else {
                String responseBody = (String) StringStreamIO.INSTANCE.read(responseStream);
                response = parseResponse(responseBody);
                if (response.responseStatus == RequestState.StatusFail) {
                    Log.e("AuthRequest", "Status Fail");
                } else if (response.responseStatus == RequestState.Success) {
                    Log.d("AuthRequest", "Status Success");
                }
                response = responseHandler.apply(response);
            }
        }
        return response;
    }

    /**
     * Drops the dots and parses what remains, e.g. "3.6.3" becomes 363; anything left that is not
     * a number throws NumberFormatException.
     */
    private static int parseCordovaVersion(String source) {
        String sourceVersion = source.replaceAll("\\.", "");
        return Integer.parseInt(sourceVersion);
    }

    /**
     * Проверяет сертификаты на доверенность; при согласии пользователя
     * добавляет недоверенные сертификаты в хранилище.
     */
    private static boolean checkCertificates(final URL serverUrl, Fn.VoidUnary<Boolean> callback) {
        boolean result = true;

        // Если соединение по https и включена проверка на
        // доверенность сертификатов, то проверяем сертификаты.
        if (serverUrl.getProtocol().equals("https") && NetUtils.serverCertificatesValidationEnabled()) {
            X509Certificate[] chain = NetUtils.getServerCertificates(serverUrl);

            // Анализируем доверенность серитификатов.
            if (chain.length > 0 && !NetUtils.areCertificatesTrusted(chain)) {
                // Там где не доверяем просим пользователя выбрать, будем ему доверять или нет. 
                result = CertificateDialogFragment.ask(serverUrl.getHost(), callback);
                // Если пользователь сказал "Да, доверяю", запоминаем наш выбор и
                // помещаем сертификаты в локальное хранилище.
                if (result) {
                    NetUtils.addCertificatesPermanently(chain);
                }
            }
        }

        return new Fn.ProcessingProxy<Boolean>(callback).apply(result);
    }

    /**
     * Every argument must be non-null. useModernStyle reads as false when the reply lacks it.
     */
    public static void saveData(UserAccount account, String checkoutUrlPath, Response authResponse) {
        Utils.assertNotNull(account, "account");
        Utils.assertNotNull(checkoutUrlPath, "checkoutUrlPath");
        Utils.assertNotNull(authResponse, "authResponse");
        final Pref pref = AppActivity.instance.mPref;

        pref.setServer(account.serverUrl);
        pref.setAccount(account);
        pref.setPushNotificationId(account.pushNotificationId);
        pref.setLastMenuPageUrl(account.lastMenuPageUrl);
        pref.setLastContentPageUrl(account.lastContentPageUrl);
        pref.setCheckUrl(checkoutUrlPath);
        pref.setLastResponse(authResponse.responseJson.toString());
        pref.setModernStyleFlag(authResponse.responseJson.optBoolean("useModernStyle"));
    }

    /**
     * Resets the server, credentials, check URL and last response only; the push id, last page
     * URLs and style flag keep their values.
     */
    public static void clearData() {
        final Pref pref = AppActivity.instance.mPref;
        pref.setServer(null);
        pref.setUserName("");
        pref.setPassword("");
        pref.setCheckUrl("");
        pref.setLastResponse("");
    }

    /**
     * A missing photoUrl reads as an empty string. If makeValidUrl returns null, the value is
     * resolved against serverUrl, and the result is null when that also fails.
     */
    public static URL getAvatarUrl(URL serverUrl, Response authResponse) {
        final String photoUrlAuth = authResponse.responseJson.optString("photoUrl");
        URL avatarUrl = Utils.makeValidUrl(serverUrl, photoUrlAuth);
        if (avatarUrl == null) {
            try {
                avatarUrl = new URL(serverUrl, photoUrlAuth);
            } catch (MalformedURLException e) {
                e.printStackTrace();
            }
        }
        return avatarUrl;
    }

    public static String getPushNotificationID(Response authResponse) {
        // Returns null, not an empty string, when the reply has no "target".
        return authResponse.responseJson.optString("target", null);
    }

    /**
     * Blank bodies give None and non-JSON gives NotAuthData. Otherwise "failed" and "success", in
     * any case, give StatusFail and Success, and any other or missing status gives NotPortal; e.g.
     * {"status":"SUCCESS"} gives Success.
     */
    public static Response parseResponse(String body) {
        final Response response = new Response();
        response.responseBody = body;
        if (body.trim().isEmpty()) {
            response.responseStatus = RequestState.None;
        } else {
            try {
                response.responseJson = new JSONObject(response.responseBody);
                String status = response.responseJson.optString("status");
                response.responseStatus = status.equalsIgnoreCase("failed") ? RequestState.StatusFail :
                        status.equalsIgnoreCase("success") ?
                                RequestState.Success : RequestState.NotPortal;
            } catch (JSONException e) {
                response.responseStatus = RequestState.NotAuthData;
            }
        }
        return response;
    }

    public static Response newFakeSuccessAuthorizationResponse() throws JSONException {
        final Response authResponse = new Response();
        authResponse.responseStatus = RequestState.Success;
        // org.json's parser accepts the unquoted key and single quotes in this body.
        authResponse.responseBody = "{ status: 'success' }";
        authResponse.responseJson = new JSONObject(authResponse.responseBody);
        return authResponse;
    }

    /**
     * Only the state is set; body and JSON keep their empty defaults.
     */
    private static Response newFailAuthorizationResponse(RequestState requestState) {
        Utils.assertNotNull(requestState, "requestState");
        final Response response = new Response();
        response.responseStatus = requestState;
        return response;
    }
}
