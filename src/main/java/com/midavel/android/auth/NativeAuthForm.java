/*
 * Runs the native login form: server, login and password fields, plus OTP and captcha fields that
 * appear only after the server asks for them. All state is static: views inflated at class load,
 * the last text read from the fields, the account being edited and two Back-key interceptors. A
 * save click goes through checkDataBeforeExecutingRequest to submitAuthFormData, which normalises
 * the URL and calls Authorization.asyncRequest. Depending on the response, the handler stores the
 * account and closes the form, reveals the captcha or OTP field, or resubmits with http when the
 * user typed no scheme. While a request runs, disableButtonHandler swallows Back, and the response
 * handlers unregister it.
 */
package com.midavel.android.auth;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import com.midavel.android.AppActivity;
import com.midavel.android.R;
import com.midavel.android.Utils;
import com.midavel.android.accounts.AccountListFragment;
import com.midavel.android.accounts.AccountStorage;
import com.midavel.android.accounts.UserAccount;
import com.midavel.android.app.SiteMap;
import com.midavel.android.dialogs.MessageBoxFragment;
import com.midavel.android.functional.Fn;
import com.midavel.android.net.NetUtils;
import com.midavel.android.plugin.RequestState;
import com.midavel.android.utils.AndroidCompatibility;
import com.midavel.android.view.ViewUtils;

import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.util.regex.Pattern;

public class NativeAuthForm
{
    /**
     * These four values record which security fields are visible; they are produced by
     * getStatusFieldSecurity and compared only in checkDataBeforeExecutingRequest.
     */
    private static final String NONE_VISIBLE = "none";
    private static final String OTP_VISIBLE = "otp";
    private static final String CAPTCHA_VISIBLE = "captcha";
    private static final String CAPTCHA_OTP_VISIBLE = "captcha_otp";

    private static final String AUTH_FORM_STATUSBAR_COLOR = "#72d5fc";

    private static final String CONTENT_STATUSBAR_COLOR = "#556574";

    /**
     * One shared drawable is recoloured and set as the root container's background, in the form
     * colour by showForm and in the content colour by hideForm.
     */
    private static final Drawable statusBarBackground = new ColorDrawable();

    private static final View rootContainer = Utils.getAppTopMostViewGroup();

    /**
     * Holds the account being edited, or null when a new one is added; on a successful login it is
     * removed from storage before the new account is added.
     */
    private static UserAccount account = null;

    static AppActivity appActivity = AppActivity.instance;
    static LayoutInflater layoutInflater = (LayoutInflater) appActivity.getSystemService(appActivity.LAYOUT_INFLATER_SERVICE);
    static View view = layoutInflater.inflate(R.layout.auth_form, null);
    static EditText edTxtServer = (EditText) view.findViewById(R.id.server);
    static EditText edTxtLogin = (EditText) view.findViewById(R.id.login);
    static EditText edTxtPassword = (EditText) view.findViewById(R.id.pass);
    static Button btnSave = (Button) view.findViewById(R.id.buttonSave);
    static RelativeLayout authProgress = (RelativeLayout) appActivity.findViewById(R.id.authProgress);
    static EditText edTxtOtpForm = (EditText) view.findViewById(R.id.otpForm);

    static LinearLayout captchaForm = (LinearLayout) view.findViewById(R.id.captchaForm);
    static ImageView captchaImage = (ImageView) view.findViewById(R.id.captchaImage);
    static EditText captchaKey = (EditText) view.findViewById(R.id.captchaKey);

    /**
     * These strings are filled from the fields just before a submit, so the request uses the
     * values read at that click and not whatever the fields show later.
     */
    static String serverString = "";
    static String loginString = "";
    static String passString = "";
    static String otpKeyString = "";

    static String captchaKeyString = "";
    /**
     * Set from the server's captchaCode on a failed login and sent with the next submit when the
     * captcha field is visible.
     */
    static String captchaSidString = "";

    /**
     * Replaced on each show call; resetAllFieldsBecauseSuccess unregisters whichever instance is
     * current.
     */
    static AppActivity.KeyInterceptor hideFormOnBack = null;

    /**
     * Returns true for a Back key-up without doing anything, the same value hideFormOnBack returns
     * after handling Back, so Back is taken while a request is in flight.
     */
    static AppActivity.KeyInterceptor disableButtonHandler = new AppActivity.KeyInterceptor()
    {
        public boolean interceptKey(int keyCode, KeyEvent event)
        {
            return event.getAction() == KeyEvent.ACTION_UP && keyCode == KeyEvent.KEYCODE_BACK;
        }
    };

    public static UserAccount getAccount()
    {
        return account;
    }

    public static void addNewUser()
    {
        show(null);
    }

    /**
     * No Back interceptor is registered here, so Back does not close the form when there is no
     * account yet.
     */
    public static void addFirstUser()
    {
        showWithoutKeyInterceptor(null);
    }

    public static void editUser(UserAccount account)
    {
        show(account);
    }

    /**
     * The form is attached before the fields are filled, and the edited account's server, login
     * and password are copied in for changing.
     */
    private static void show(UserAccount account)
    {
        showForm();

        NativeAuthForm.account = account;

        if (account != null)
        {
            edTxtServer.setText(String.valueOf(account.serverUrl));
            edTxtLogin.setText(account.login);
            edTxtPassword.setText(account.password);
        }

        // On Back this interceptor clears the fields, hides the form and removes itself, so it
        // fires once per show.
        hideFormOnBack = new AppActivity.KeyInterceptor()
        {
            public boolean interceptKey(int keyCode, KeyEvent event)
            {
                if (event.getAction() == KeyEvent.ACTION_UP && keyCode == KeyEvent.KEYCODE_BACK)
                {
                    eraseInputFields();
                    hideForm();
                    appActivity.unregisterKeyEventInterceptor(this);
                    return true;
                }

                else return false;
            }
        };
        appActivity.registerKeyEventInterceptor(hideFormOnBack);

        btnSave.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View v)
            {
                checkDataBeforeExecutingRequest();
            }
        });
    }

    /**
     * Unlike show, this leaves the fields as they are even when an account is passed.
     */
    private static void showWithoutKeyInterceptor(UserAccount account)
    {
        showForm();

        NativeAuthForm.account = account;

        btnSave.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View v)
            {
                checkDataBeforeExecutingRequest();
            }
        });
    }

    /**
     * Server and login are trimmed but the password is not, so spaces count as part of it; a
     * password of a single space passes the empty check.
     */
    private static boolean isDataValid()
    {
        serverString = edTxtServer.getText().toString().trim();
        loginString = edTxtLogin.getText().toString().trim();
        passString = edTxtPassword.getText().toString();

        return !(serverString.isEmpty() || loginString.isEmpty() || passString.isEmpty());
    }

    /**
     * For example, a visible captcha form with a hidden OTP field gives CAPTCHA_VISIBLE, and both
     * hidden gives NONE_VISIBLE.
     */
    private static String getStatusFieldSecurity()
    {
        return
            captchaForm.getVisibility() == View.VISIBLE
            ? (edTxtOtpForm.getVisibility() == View.VISIBLE
                ? CAPTCHA_OTP_VISIBLE
                : CAPTCHA_VISIBLE)
            : (edTxtOtpForm.getVisibility() == View.VISIBLE
                ? OTP_VISIBLE
                : NONE_VISIBLE);

    }

    /**
     * The two flags say whether the captcha and OTP values read at the click should be sent; the
     * same arguments are reused when the request is retried over http.
     */
    private static void submitAuthFormData(final String originalServerUrlString, final String originalLogin, final String originalPassword, final boolean isCaptchaSidExist, final boolean isOtpKeyExist)
    {
        // Registered before anything else so Back is swallowed for the whole request, including
        // the URL check below.
        appActivity.registerKeyEventInterceptor(disableButtonHandler);
        final ProgressBar progressBar = (ProgressBar) appActivity.findViewById(R.id.progress);
        appActivity.runOnUiThread(new Runnable()
        {
            public void run()
            {
                progressBar.getIndeterminateDrawable().setColorFilter(appActivity.getResources().getColor(R.color.progress_bar_ring_color), PorterDuff.Mode.SRC_ATOP);

                authProgress.setVisibility(View.VISIBLE);

                // The OTP and captcha texts were already copied into otpKeyString and
                // captchaKeyString, so hiding and erasing the fields here does not lose the values
                // being sent.
                edTxtOtpForm.setVisibility(View.GONE);
                captchaForm.setVisibility(View.GONE);
                captchaImage.setImageDrawable(null);
                eraseCaptchaKey();
                eraseOtpKey();
            }
        });

        // Matches hosts that end in bitrix24 plus one word-character suffix; for example, a host
        // of portal.bitrix24.de with http is switched to https, and other hosts keep their
        // protocol.
        Pattern bitrix24ServiceDomainPattern = Pattern.compile("bitrix24\\.\\w+$");

        URL serverUrlToBeFixed = Utils.makeValidUrl(originalServerUrlString);

        if (
            serverUrlToBeFixed != null
            && bitrix24ServiceDomainPattern.matcher(serverUrlToBeFixed.getHost()).find()
            && serverUrlToBeFixed.getProtocol().equals("http")
        )
        {
            serverUrlToBeFixed = Utils.setUrlProtocol(serverUrlToBeFixed, "https");
        }

        final URL serverUrl = serverUrlToBeFixed;
        final String messageBoxTitle = Utils.getResourceString(R.string.accountDataMessageBoxTitle);

        // Spaces and backslashes are checked in the raw input, because the URL built from it may
        // have already accepted or altered them.
        if (serverUrl == null || originalServerUrlString.contains(" ") || originalServerUrlString.contains("\\"))
        {
            appActivity.runOnUiThread(new Runnable()
            {
                public void run()
                {
                    authProgress.setVisibility(View.GONE);
                }
            });

            MessageBoxFragment.show(messageBoxTitle, Utils.getResourceString(R.string.errorInvalidUrlFormat));
        }

        else
        {
            final UserAccount currentAccount = AccountStorage.fromPreferences();
            String newPassword = originalPassword;

            // The OTP is sent appended to the password; for example, a password secret with code
            // 123456 is sent as secret123456.
            if (isOtpKeyExist)
            {
                Authorization.isOtpEnabled = true;
                newPassword += otpKeyString;
            }
            // The captcha id and word go through static fields on Authorization rather than
            // through the request arguments.
            if (isCaptchaSidExist)
            {
                Authorization.isCaptchaEnabled = true;
                Authorization.captchaSid  = captchaSidString;
                Authorization.captchaWord = captchaKeyString;
            }
            final UserAccount newAccount = new UserAccount(serverUrl, originalLogin, newPassword);
            // The password is compared explicitly in addition to equals, so changing only the
            // password does not count as the same account.
            final boolean isSameAccount = currentAccount != null && newAccount.equals(currentAccount) && newAccount.password.equals(currentAccount.password);
            // Read before the request, because the success handler adds the new account to storage
            // and would make this false.
            final boolean thereWereNoAccountsBeforeEditing = AccountStorage.isEmpty();
            final URL checkoutUrl = Utils.appendUrlPath(serverUrl, Utils.getCheckoutUrlPath());

            // Taken from the raw input, so a request that could not be executed is retried over
            // http only when the user typed no scheme.
            final boolean protocolWasSpecified = Utils.urlHasScheme(originalServerUrlString);

            Authorization.asyncRequest(
                checkoutUrl,
                newAccount.login,
                newAccount.password,
                Authorization.Cookie.IGNORE,
                new Fn.VoidUnary<Authorization.Response>()
                {
                    public void apply(Authorization.Response authResponse)
                    {
                        if (authResponse.responseStatus == RequestState.Success)
                        {
                            if (getAccount() != null)
                            {
                                // The edited account is removed first so that a changed server or
                                // login replaces the old entry instead of adding a second one.
                                AccountStorage.removeWithoutClearingPrefs(getAccount());
                            }
                            // When the server returns an application password it replaces the
                            // typed one (including any appended OTP) before the account is stored.
                            if (authResponse.responseJson.has("appPassword"))
                            {
                                newAccount.password = authResponse.responseJson.optString("appPassword");
                            }
                            newAccount.storeAuthorization(authResponse);
                            AccountStorage.addOrUpdate(newAccount);

                            // Authorization data is saved only when re-entering the current
                            // account or when the app is not yet marked as authorised, so adding a
                            // second account does not switch the active one.
                            if (isSameAccount || !appActivity.mPref.getAuthStatus())
                            {
                                Authorization.saveData(newAccount, Utils.getCheckoutUrlPath(), authResponse);
                            }

                            if (isSameAccount)
                            {
                                AccountStorage.resetCurrentAccountDeletionStatus();
                            }

                            // For the first account the app start runs first, and the form is
                            // reset only from its completion callback; otherwise the form is reset
                            // at once.
                            if (thereWereNoAccountsBeforeEditing)
                            {
                                appActivity.mAppStarter.execute(
                                    newAccount.serverUrl, authResponse.responseJson,
                                    new Fn.VoidUnary<SiteMap.Status>()
                                    {
                                        public void apply(SiteMap.Status status)
                                        {
                                            resetAllFieldsBecauseSuccess();
                                        }
                                    }
                                );
                            }
                            else
                            {
                                resetAllFieldsBecauseSuccess();
                            }

                            appActivity.notifyAuthAllSuccess(authResponse.responseBody);

                            appActivity.runOnUiThread(new Runnable() {
                                public void run() {
                                    AccountListFragment.showOrNotDummy();
                                }
                            });
                        }

                        else if (authResponse.responseStatus == RequestState.WrongCordovaVersion)
                        {
                            resetAllFieldsBecauseFail();

                            MessageBoxFragment.show(messageBoxTitle, Utils.getAuthorizationResponseMessage(authResponse));
                        }

                        else if (authResponse.responseStatus == RequestState.StatusFail)
                        {
                            // The default message comes from the response and is replaced below
                            // when an OTP is required.
                            String message = Utils.getAuthorizationResponseMessage(authResponse);

                            resetAllFieldsBecauseFail();

                            appActivity.notifyAuthAllFail(authResponse.responseBody);

                            if (authResponse.responseJson.has("captchaCode"))
                            {
                                // The captcha id is kept for the next submit, and its image is
                                // downloaded by getCaptcha from the server's mobile captcha
                                // address before the UI update is posted.
                                String captchaSid = authResponse.responseJson.optString("captchaCode");
                                captchaSidString = captchaSid;

                                String captchaUrl = serverUrl.toString() + "/mobile/?captcha_sid=" + captchaSid;

                                final Bitmap image = getCaptcha(captchaUrl);

                                appActivity.runOnUiThread(new Runnable()
                                {
                                    public void run()
                                    {
                                        authProgress.setVisibility(View.GONE);

                                        captchaForm.setVisibility(View.VISIBLE);

                                        eraseCaptchaKey();

                                        // A failed download leaves the image view empty, as it was
                                        // cleared before the request, but the captcha form is
                                        // still shown.
                                        if (image != null)
                                        {
                                            captchaImage.setImageBitmap(image);
                                        }
                                    }
                                });
                            }

                            // optString turns a JSON boolean true into the text true as well, so
                            // both a boolean and a string value of true show the OTP field.
                            if (authResponse.responseJson.has("needOtp") && authResponse.responseJson.optString("needOtp").equals("true"))
                            {
                                message = Utils.getResourceString(R.string.auth_form_need_otp);

                                appActivity.runOnUiThread(new Runnable()
                                {

                                    public void run()
                                    {
                                        authProgress.setVisibility(View.GONE);

                                        edTxtOtpForm.setVisibility(View.VISIBLE);

                                        eraseOtpKey();

                                        edTxtOtpForm.requestFocus();

                                        ((InputMethodManager)appActivity.getSystemService(Context.INPUT_METHOD_SERVICE)).showSoftInput(edTxtOtpForm, InputMethodManager.SHOW_IMPLICIT);
                                    }
                                });
                            }

                            MessageBoxFragment.show(messageBoxTitle, message);
                        }

                        else if (authResponse.responseStatus == RequestState.NotExecutedRequest)
                        {
                            // With a scheme given, the failure is final and is reported like the
                            // other errors.
                            if (protocolWasSpecified)
                            {
                                appActivity.runOnUiThread(new Runnable()
                                {
                                    @Override
                                    public void run()
                                    {
                                        authProgress.setVisibility(View.GONE);
                                        appActivity.unregisterKeyEventInterceptor(disableButtonHandler);
                                    }
                                });

                                appActivity.notifyAuthAllFail(authResponse.responseBody);

                                MessageBoxFragment.show(messageBoxTitle, Utils.getAuthorizationResponseMessage(authResponse));
                            }

                            else if (!protocolWasSpecified)
                            {
                                // The retry passes the URL's full text, which includes its
                                // protocol, together with the original login, password and flags;
                                // it registers the Back interceptor again and repeats the whole
                                // submission.
                                submitAuthFormData(Utils.makeValidUrl(originalServerUrlString, "http").toString(), originalLogin, originalPassword, isCaptchaSidExist, isOtpKeyExist);
                            }
                        }

                        else
                        {
                            // The server answered, or the user declined its certificate: the
                            // credentials are not sent again over http.
                            appActivity.runOnUiThread(new Runnable()
                            {
                                @Override
                                public void run()
                                {
                                    authProgress.setVisibility(View.GONE);
                                    appActivity.unregisterKeyEventInterceptor(disableButtonHandler);
                                }
                            });

                            appActivity.notifyAuthAllFail(authResponse.responseBody);

                            MessageBoxFragment.show(messageBoxTitle, Utils.getAuthorizationResponseMessage(authResponse));
                        }
                    }
                }
            );
        }
    }

    /**
     * Returns null when the address is malformed, the download fails or the data is not a
     * decodable image.
     */
    private static Bitmap getCaptcha(String stringUrl)
    {
        try
        {
            URL url = new URL(stringUrl);
            URLConnection connection = NetUtils.setupUrlConnection(url);
            InputStream inputStream = connection.getInputStream();

            Bitmap img = BitmapFactory.decodeStream(inputStream);
            inputStream.close();
            if (img == null)
            {
                return null;
            }
            // Crop the one-pixel border around the captcha image
            return Bitmap.createBitmap(img, 1, 1, img.getWidth() - 2, img.getHeight() - 2);
        }
        catch (MalformedURLException e)
        {
            e.printStackTrace();
        }
        catch (IOException e)
        {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Attaches the form to the top-most view group, applies the form's status bar colour and locks
     * the drawers so they cannot open over the form.
     */
    private static void showForm()
    {
        ViewUtils.show(view, (ViewGroup) rootContainer);

        appActivity.runOnUiThread(new Runnable()
        {
            public void run()
            {
                ((ColorDrawable) statusBarBackground).setColor(Color.parseColor(AUTH_FORM_STATUSBAR_COLOR));

                AndroidCompatibility.setViewBackground(rootContainer, statusBarBackground);
            }
        });

        appActivity.drawerController.lockDrawers();
    }

    /**
     * Detaches the form and restores the content status bar colour, using the same shared drawable
     * as showForm.
     */
    private static void hideForm()
    {
        ViewUtils.hide(view);

        appActivity.runOnUiThread(new Runnable()
        {
            public void run()
            {
                ((ColorDrawable) statusBarBackground).setColor(Color.parseColor(CONTENT_STATUSBAR_COLOR));

                AndroidCompatibility.setViewBackground(rootContainer, statusBarBackground);
            }
        });
    }

    private static void checkDataBeforeExecutingRequest()
    {
        hideSoftKeyboard();
        String messageBoxTitle = Utils.getResourceString(R.string.accountDataMessageBoxTitle);

        if (isDataValid())
        {
            // The OTP and captcha texts are read even when their fields are hidden; the status
            // chosen below decides whether they are used.
            otpKeyString = edTxtOtpForm.getText().toString().trim();
            captchaKeyString = captchaKey.getText().toString().trim();
            String status = getStatusFieldSecurity();
            // The four branches pass whether the captcha form is visible and whether the OTP field
            // is visible as the two flags.
            if (status.equals(CAPTCHA_OTP_VISIBLE))
                submitAuthFormData(serverString, loginString, passString, true, true);
            else if (status.equals(CAPTCHA_VISIBLE))
                submitAuthFormData(serverString, loginString, passString, true, false);
            else if (status.equals(OTP_VISIBLE))
                submitAuthFormData(serverString, loginString, passString, false, true);
            else
                submitAuthFormData(serverString, loginString, passString, false, false);
        }

        else MessageBoxFragment.show(messageBoxTitle, Utils.getResourceString(R.string.errorAllFieldsMustBeFilled));
    }

    /**
     * Posted to the UI thread because it may be called from the response callback or from the
     * app-start callback; it clears every field, removes both interceptors and closes the form.
     */
    private static void resetAllFieldsBecauseSuccess()
    {
        appActivity.runOnUiThread(new Runnable()
        {
            public void run()
            {
                edTxtOtpForm.setVisibility(View.GONE);
                captchaForm.setVisibility(View.GONE);
                authProgress.setVisibility(View.GONE);
                appActivity.unregisterKeyEventInterceptor(disableButtonHandler);
                appActivity.unregisterKeyEventInterceptor(hideFormOnBack);
                eraseCaptchaKey();
                eraseOtpKey();
                eraseInputFields();
                hideForm();
            }
        });
    }

    /**
     * Server, login and password are kept so the user can correct and resubmit; whether the
     * captcha and OTP fields are shown is decided by the caller after this reset.
     */
    private static void resetAllFieldsBecauseFail()
    {
        appActivity.runOnUiThread(new Runnable()
        {
            public void run()
            {
                authProgress.setVisibility(View.GONE);
                appActivity.unregisterKeyEventInterceptor(disableButtonHandler);
                eraseCaptchaKey();
                eraseOtpKey();
            }
        });
    }

    private static void hideSoftKeyboard()
    {
        InputMethodManager imm = (InputMethodManager)appActivity.getSystemService(Activity.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    /**
     * The same static field views are reused for every show, so they must be cleared here or an
     * edited account's password would reappear.
     */
    private static void eraseInputFields()
    {
        edTxtServer.setText(null);
        edTxtLogin.setText(null);
        edTxtPassword.setText(null);
    }

    private static void eraseOtpKey()
    {
        edTxtOtpForm.setText(null);
    }

    private static void eraseCaptchaKey()
    {
        captchaKey.setText(null);
    }
}
