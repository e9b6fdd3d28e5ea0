/*
 * Drives a full-screen splash popup that covers the activity during loading and authorization,
 * plus a smaller loading overlay inside it with its own text. configure builds the popup and looks
 * up its views once; the other methods post their view work to the main thread, and hide waits 500
 * ms before dismissing. As an auth observer it shows progress and status text on start, success
 * and failure, detaching from the subject on success; as a first-start observer it shows the
 * splash when loading starts and hides it when loading finishes or fails. rebuild resizes it,
 * reloads the orientation-specific image after a configuration change and shows it again if it was
 * up.
 */
package com.midavel.android.controllers;

import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.FragmentActivity;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.midavel.android.R;
import com.midavel.android.classes.IFirstStartObserver;
import com.midavel.android.classes.IFirstStartSubject;
import com.midavel.android.functional.Fn;
import com.midavel.android.web.IAuthObserver;
import com.midavel.android.web.IAuthSubject;
import com.google.inject.Inject;
import com.google.inject.Singleton;

@Singleton
public class SplashScreenController extends Controller implements IAuthObserver, IFirstStartObserver {
    /**
     * Created in configure; every other method dereferences it, so configure must run first.
     */
    private PopupWindow mWindow;
    private ImageView mImage;
    private ProgressBar mProgress;
    private ProgressBar splashProgress;
    private TextView mText;
    private ViewGroup mPopupProgressContainer;
    private ViewGroup mPopupProgressShape;
    private ViewGroup mPopupProgressBack;
    private TextView mPopupProgressText;

    @Inject
    public DisplayController mDisplayController;

    @Override
    public void configure() {
        mWindow = new PopupWindow(getActivity());
        mWindow.setBackgroundDrawable(new BitmapDrawable());
        // The first size uses the full display dimensions, while rebuild later applies getWidth
        // and getHeight.
        mWindow.setWidth(mDisplayController.getFullWidth());
        mWindow.setHeight(mDisplayController.getFullHeight());

        View l = getActivity().getLayoutInflater().inflate(R.layout.splash, null);

        mWindow.setAnimationStyle(R.style.SplashScreen);
        mWindow.setContentView(l);

        // Picks the splash image for the current orientation; rebuild repeats this choice so the
        // image matches after a rotation.
        int idImage;
        if (getActivity().getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            idImage = R.drawable.default_landscape_2x;
        } else {
            idImage = R.drawable.default_portrait_2x;
        }

        mImage = (ImageView) l.findViewById(R.id.splash);
        mProgress = (ProgressBar) l.findViewById(R.id.splashProgress);
        splashProgress = (ProgressBar) l.findViewById(R.id.progressBarSplash);
        mText = (TextView) l.findViewById(R.id.splashText);

        Bitmap bitmap = BitmapFactory.decodeResource(getActivity().getResources(), idImage);
        mImage.setImageBitmap(bitmap);

        final int progressBarColor = getActivity().getResources().getColor(R.color.progress_bar_ring_color);

        // Tints both indeterminate spinners with the ring color; SRC_ATOP keeps each drawable's
        // shape and alpha and replaces its color.
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mProgress.getIndeterminateDrawable().setColorFilter(progressBarColor, android.graphics.PorterDuff.Mode.SRC_ATOP);
                splashProgress.getIndeterminateDrawable().setColorFilter(progressBarColor, android.graphics.PorterDuff.Mode.SRC_ATOP);
            }
        });

        mPopupProgressShape = (ViewGroup) l.findViewById(R.id.popupShape);
        mPopupProgressBack = (ViewGroup) l.findViewById(R.id.popupBack);
        mPopupProgressText = (TextView) l.findViewById(R.id.loadingText);

        mPopupProgressContainer = (ViewGroup) l.findViewById(R.id.popupProgressContainer);
        // The listener returns false, so it never consumes a touch and the container's own touch
        // handling still runs.
        if (mPopupProgressContainer != null) {
            mPopupProgressContainer.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View view, MotionEvent motionEvent) {
                    return false;
                }
            });
        }
    }

    public void showPopupLoader(String text) {
        // Null or empty text falls back to the loading_webview string, e.g. showPopupLoader("")
        // shows that string.
        final String _text = (text == null || text.length() == 0) ? getActivity().getString(R.string.loading_webview) : text;

        // Visibility is checked on the calling thread before posting, and text is set only when
        // the container is GONE; a visible or INVISIBLE container keeps its current text, which
        // setPopupLoaderText changes.
        if (mPopupProgressContainer.getVisibility() == View.GONE) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (mPopupProgressContainer != null) {
                        mPopupProgressContainer.setVisibility(View.VISIBLE);
                        mPopupProgressText.setText(_text);
                    }
                }
            });
        }
    }

    public boolean isPopupLoaderShowing() {
        return (mPopupProgressContainer.getVisibility() == View.VISIBLE);
    }

    public void setPopupLoaderText(final String text) {
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (mPopupProgressContainer != null) {
                    mPopupProgressText.setText(text);
                }
            }
        });
    }

    /**
     * Posts only when the overlay is visible now; the activity and container are checked again
     * inside the task because it runs later.
     */
    public void hidePopupLoader() {
        if ((mPopupProgressContainer != null) && (mPopupProgressContainer.getVisibility() == View.VISIBLE)) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    FragmentActivity activity = (FragmentActivity) getActivity();

                    if (activity != null && mPopupProgressContainer != null) {
                        mPopupProgressContainer.setVisibility(View.GONE);
                    }
                }
            });
        }

    }

    public void show() {
        show(null);
    }

    /**
     * Returns at once if the popup is already up. The status text and small spinner are hidden
     * before showing, and appear only after onStartAuth; the callback runs 500 ms after
     * showAtLocation, on the same view's queue.
     */
    public void show(final Fn.VoidProcedure callback) {
        if (!mWindow.isShowing()) {
            // The root view anchors the popup at the top and queues both the show and the delayed
            // callback.
            final View main = getActivity().findViewById(R.id.main).getRootView();
            main.post(new Runnable() {
                @Override
                public void run() {
                    mText.setVisibility(View.INVISIBLE);
                    mProgress.setVisibility(View.INVISIBLE);

                    mWindow.showAtLocation(main, Gravity.TOP, 0, 0);

                    main.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            if (callback != null) {
                                callback.call();
                            }
                        }
                    }, 500);
                }
            });
        }
    }

    /**
     * Shows without checking isShowing; rebuild calls it only after dismissing the popup.
     */
    public void reShow() {
        final View main = getActivity().findViewById(R.id.main).getRootView();
        main.post(new Runnable() {
            @Override
            public void run() {
                mWindow.showAtLocation(main, Gravity.TOP, 0, 0);
            }
        });
    }

    /**
     * Dismisses 500 ms later on the main looper, so it can be called from any thread; since show
     * returns early while the popup is still up, a show issued inside that delay does not stop the
     * dismissal.
     */
    public void hide() {
        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
            @Override
            public void run() {
                mWindow.dismiss();
            }
        }, 500);
    }

    public void rebuild() {
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Captured before dismissing so the popup can be shown again after it is resized.
                boolean wasShowing = isShow();

                mWindow.dismiss();
                mWindow.setWidth(mDisplayController.getWidth());
                mWindow.setHeight(mDisplayController.getHeight());

                int idImage;
                if (getActivity().getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
                    idImage = R.drawable.default_landscape_2x;
                } else {
                    idImage = R.drawable.default_portrait_2x;
                }

                Rect displayRectangle = new Rect();
                Window window = getActivity().getWindow();
                window.getDecorView().getWindowVisibleDisplayFrame(displayRectangle);

                mWindow.setAnimationStyle(R.style.SplashScreen);

                // The old bitmap is detached before the new orientation's image is decoded and
                // set.
                mImage.setImageBitmap(null);
                Bitmap bitmap = BitmapFactory.decodeResource(getActivity().getResources(), idImage);
                mImage.setImageBitmap(bitmap);

                if (wasShowing) {
                    reShow();
                }
            }
        });

    }

    public boolean isShow() {
        return mWindow.isShowing();
    }

    /**
     * Fades in the failure message, then hides the splash after 500 ms; unlike the success
     * callback, it stays registered with the subject.
     */
    @Override
    public void throwFailCallback(IAuthSubject subject, String authResult) {
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mText.setText("");

                Animation in = AnimationUtils.loadAnimation(getActivity(), R.anim.fadein_slow);
                mText.startAnimation(in);

                mText.setText(getActivity().getString(R.string.oops_authorization_is_failed));
            }
        });

        hide();
    }

    /**
     * Makes visible the text and spinner that show hid, then fades in the authorizing message.
     */
    @Override
    public void onStartAuth() {
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mText.setVisibility(View.VISIBLE);
                mProgress.setVisibility(View.VISIBLE);

                Animation in = AnimationUtils.loadAnimation(getActivity(), R.anim.fadein_slow);
                mText.startAnimation(in);

                mText.setText(getActivity().getString(R.string.try_to_authorize));
            }
        });
    }

    @Override
    public void onFinishAuth(IAuthSubject subject) {

    }

    /**
     * Unregisters first, so later auth events from this subject no longer arrive; it does not hide
     * the splash, which waits for onFinishLoad, onFailLoad or a failure.
     */
    @Override
    public void throwSuccessAuthCallback(IAuthSubject subject, String authResult) {
        subject.removeAuthObserver(this);
        mText.post(new Runnable() {
            @Override
            public void run() {
                mText.setText("");

                Animation in = AnimationUtils.loadAnimation(getActivity(), R.anim.fadein_slow);
                mText.startAnimation(in);
                mText.setText(getActivity().getString(R.string.success_auth_message));
            }
        });
    }

    /**
     * Skips showing when the popup is already up; show checks this again on its own.
     */
    @Override
    public void onStartLoad() {
        if (!isShow()) {
            show();
        }
    }

    @Override
    public void onFinishLoad() {
        hide();
    }

    @Override
    public void onFailLoad() {
        hide();
    }

    /**
     * Only detaches from the first-start subject; the splash itself is not changed.
     */
    @Override
    public void throwSuccessAuthCallback(IFirstStartSubject subject) {
        subject.removeFirstStartObserver(this);
    }

    /**
     * Exposes the status text view that the auth callbacks also write to.
     */
    public TextView getText() {
        return mText;
    }
}
