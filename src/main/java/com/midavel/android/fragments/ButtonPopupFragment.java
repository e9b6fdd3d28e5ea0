/*
 * Turns a web-view fragment into a chat or notification header button. The fragment's web content
 * is placed inside a popup window. Clicking the button either shows that popup below the action
 * bar or, in modern style, opens the right drawer (chat) or a modal page (notification).
 * onCreateView must run first: it reads the arguments, builds the popup and finds the button,
 * image and badge views in the container. The click handlers, the dismiss listener, the
 * EventHidePopup observer, isShowing, dismiss and setBadge all then work on that popup and those
 * views.
 */
package com.midavel.android.fragments;

import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.midavel.android.AppActivity;
import com.midavel.android.R;
import com.midavel.android.classes.ButtonSetting;
import com.midavel.android.classes.CustomButtonFactory;
import com.midavel.android.events.EventHidePopup;
import com.midavel.android.plugin.BitrixMobile;
import com.midavel.android.web.WebViewFragment;
import com.midavel.android.widgets.PopupAngle;

import org.json.JSONException;

import roboguice.event.Observes;

/**
 * Кнопки мессейджера и оповещений
 */
public class ButtonPopupFragment extends WebViewFragment {

	/**
	 * Builds the close button for the modal notification page; both constructors create it from an
	 * activity.
	 */
	private final CustomButtonFactory buttonFactory;

	/**
	 * Button, image and badge views are looked up in the container by type and stay null until
	 * onCreateView runs, so setBadge does nothing before then.
	 */
	RelativeLayout button;
	TextView buttonBadge;
	ImageView buttonImage;
	View mPopupView;
	PopupWindow mPopupWindow;
	/**
	 * Drawable resource IDs from the badge_on and badge_empty arguments; setBadge shows badgeOn
	 * for a positive count and badgeEmpty otherwise.
	 */
	int badgeOn;
	int badgeEmpty;
	
	public ButtonPopupFragment() {
		buttonFactory = new CustomButtonFactory(AppActivity.instance);
	}

	public ButtonPopupFragment(AppActivity activity) {
		super("", activity);
		buttonFactory = new CustomButtonFactory(activity);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		// The type, badge_on and badge_empty arguments are all required: a missing bundle, a
		// non-positive resource ID or an empty type throws NullPointerException before any view is
		// built.
		final Bundle args = this.getArguments();

        if(args == null){
            throw new NullPointerException("getArguments()");
        }

		String type = args.getString("type");

		this.badgeOn = args.getInt("badge_on");
		this.badgeEmpty = args.getInt("badge_empty");

		if (this.badgeEmpty <= 0)
			throw new NullPointerException("badgeEmpty");
		if (this.badgeOn <= 0)
			throw new NullPointerException("badgeOn");

		if (type==null || type.isEmpty())
			throw new NullPointerException("String type for informer button");
		// The web view built by the superclass becomes the popup content, not this fragment's own
		// view.
		final View webFragmentView = super.onCreateView(inflater, container, savedInstanceState);

		final View popupView = inflater.inflate(R.layout.popup_window, null);

		ViewGroup rootView = (ViewGroup)popupView.findViewById(R.id.web_layout);

		float density = AppActivity.instance.mDisplayController.getScaleFactor();

		if (rootView != null) {
			rootView.addView(webFragmentView);
			LinearLayout.LayoutParams webParams = new LinearLayout.LayoutParams(
					500,
					500
			);
			webParams.setMargins((int)(10 * density),-10,(int)(10 * density),(int)(10 * density));
		}
		mPopupView = popupView;
		mPopupWindow = new PopupWindow(AppActivity.instance);
		mPopupWindow.setBackgroundDrawable(new BitmapDrawable());
		mPopupWindow.setOutsideTouchable(true);
		mPopupWindow.setTouchable(true);
		mPopupWindow.setContentView(mPopupView);

		// The returned view is an empty centered layout 53 scaled units wide and full height; for
		// a scale factor of 2 it is 106 px wide.
		RelativeLayout layout = new RelativeLayout(getActivity());
		layout.setGravity( Gravity.CENTER ) ;
		RelativeLayout.LayoutParams button_lp = new RelativeLayout.LayoutParams(
				(int)(53 * AppActivity.instance.mDisplayController.getScaleFactor()),
				ViewGroup.LayoutParams.MATCH_PARENT);

		// Any type other than chat, compared ignoring case, takes the notification button, image
		// and badge views.
		if(type.equalsIgnoreCase("chat"))
		{
			button = (RelativeLayout) container.findViewById(R.id.btnIm);
			buttonImage = (ImageView) container.findViewById(R.id.chatImage);
			buttonBadge = (TextView) container.findViewById(R.id.chatBadge);
		}
		else
		{
			button = (RelativeLayout) container.findViewById(R.id.btnInfo);
			buttonImage = (ImageView) container.findViewById(R.id.notificationsImage);
			buttonBadge = (TextView) container.findViewById(R.id.notificationsBadge);
		}
		//отрисовка кнопки и события по клику
		if(type.equalsIgnoreCase( "chat" ))
		{
			button.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(final View v) {
					// In modern style the chat button opens the right drawer instead of the popup.
					if(AppActivity.instance.mPref.getModernStyleFlag())
					{
						AppActivity.instance.drawerController.openRight();
					}
					else
					{
						if(mPopupWindow.isShowing())
						{
							mPopupWindow.dismiss();
						}
						else
						{
							// The button is disabled while the popup opens; the dismiss listener
							// re-enables it after the popup closes.
							button.setClickable(false);
						}
						if(BitrixMobile.instance != null)
						{
							try
							{
								BitrixMobile.instance.convertToBXEvent(true, "onMessagesOpen");
							}
							catch (JSONException e)
							{
								e.printStackTrace();
							}
						}
						mPopupWindow.setOutsideTouchable(true);
						// Outside touches close the popup and are consumed; other touches pass
						// through to the popup content.
						mPopupWindow.setTouchInterceptor(new View.OnTouchListener() {
							@Override
							public boolean onTouch(View v, MotionEvent event) {
								if(event.getAction() == MotionEvent.ACTION_OUTSIDE) {
									mPopupWindow.dismiss();
									return true;
								}
								return false;
							}
						});
						LinearLayout angleLayout = (LinearLayout) mPopupView.findViewById(R.id.angle);
						angleLayout.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View view) {
								mPopupWindow.dismiss();
							}
						});
						// The angle view is drawn from the clicked button view with position left;
						// the notification branch uses right.
						PopupAngle drawView = new PopupAngle(AppActivity.instance, v);
						drawView.position = "left";
						angleLayout.addView(drawView);
						mPopupWindow.showAtLocation(mPopupWindow.getContentView(), Gravity.TOP, 0, 0);
						// The vertical offset is the action bar height divided by 1.6 plus the
						// system rect top, truncated: a 96 px bar and a 48 px top give 60 + 48 =
						// 108.
						mPopupWindow.update(0, (int) (((AppActivity.instance.getSupportActionBar().getHeight()/1.6)) + AppActivity.instance.mDisplayController.getAndroidSystemRect().top), AppActivity.instance.mDisplayController.getPopupWidth(), AppActivity.instance.mDisplayController.getPopupHeight());
					}

				}
			});
		}
		else if(type.equalsIgnoreCase("notification"))
		{

			// Only the chat and notification types get a click listener; any other type leaves the
			// button without one.
			button_lp.addRule( RelativeLayout.ALIGN_RIGHT, RelativeLayout.TRUE ) ;
			button.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(final View v) {
					// Unlike chat, the notification open event is sent in both styles.
					if(BitrixMobile.instance != null)
					{
						try
						{
							BitrixMobile.instance.convertToBXEvent(true, "onNotificationsOpen");
						}
						catch (JSONException e)
						{
							e.printStackTrace();
						}
					}
					if(AppActivity.instance.mPref.getModernStyleFlag())
					{
						// The modal page URL comes from the page argument; the page is marked
						// modal and closable on a new page, with a centered title.
						final WebViewFragment modalFragment = new WebViewFragment(args.getString("page"), AppActivity.instance);
						boolean isBx24ModernStyle = AppActivity.instance.mPref.getSiteMap(AppActivity.instance.mPref.getServer()).isModernB24Style();
						modalFragment.setBx24ModernStyleFlag(isBx24ModernStyle);

						modalFragment.setIsModal(true);
						modalFragment.setClosableOnNewPage(true);
						modalFragment.setTitleBarGravity("center");

						ButtonSetting buttonSettings = new ButtonSetting();
						buttonSettings.icon = BitmapFactory.decodeResource(AppActivity.instance.getResources(), R.drawable.close_page);
						// The close button gets the close_page icon; the listener set below
						// replaces any click listener the factory set, and removes the current
						// page and every page after it from the navigator.
						Button closePageButton = buttonFactory.createJsCallbackButton(buttonSettings, modalFragment);

						modalFragment.getButtons().setRight(closePageButton);

						closePageButton.setOnClickListener(new View.OnClickListener(){
							@Override
							public void onClick(View v) {

								AppActivity.instance.getNavigator().removeCurrentAndSubsequentPages();

							}
						});

						AppActivity.instance.getNavigator().addPage(modalFragment);
					}
					else
					{
						if(mPopupWindow.isShowing())
						{
							mPopupWindow.dismiss();
						}
						else
						{
							button.setClickable(false);
						}
						mPopupWindow.setOutsideTouchable(true);
						mPopupWindow.setTouchInterceptor(new View.OnTouchListener() {
							@Override
							public boolean onTouch(View v, MotionEvent event) {
								if(event.getAction() == MotionEvent.ACTION_OUTSIDE) {
									mPopupWindow.dismiss();
									return true;
								}
								return false;
							}
						});
						LinearLayout angleLayout = (LinearLayout) mPopupView.findViewById(R.id.angle);
						angleLayout.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View view) {
								mPopupWindow.dismiss();
							}
						});
						PopupAngle drawView = new PopupAngle(AppActivity.instance, v);
						drawView.position = "right";
						angleLayout.addView(drawView);
						mPopupWindow.showAtLocation(mPopupWindow.getContentView(), Gravity.TOP, 0, 0);
						mPopupWindow.update(0, (int) (((AppActivity.instance.getSupportActionBar().getHeight()/1.6)) + AppActivity.instance.mDisplayController.getAndroidSystemRect().top), AppActivity.instance.mDisplayController.getPopupWidth(), AppActivity.instance.mDisplayController.getPopupHeight());

					}
				}
			});
		}
		// Re-enables the button 200 ms after each dismissal, posted on the main looper.
		mPopupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
			@Override
			public void onDismiss() {
				new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
					@Override
					public void run() {
						button.setClickable(true);
					}
				}, 200);
			}
		});
		layout.setLayoutParams(button_lp);

		return layout;
	}

	/**
	 * Observes EventHidePopup through RoboGuice and closes the popup if it is open; onCreateView
	 * must have built the popup first.
	 */
	private void handleStartApp(@Observes EventHidePopup event) {
		if(mPopupWindow.isShowing())
		{
			mPopupWindow.dismiss();
		}
	}


	/**
	 * Does nothing until the badge view is found, and the update runs on the UI thread. Zero or a
	 * negative value hides the badge and shows the empty icon.
	 */
	public void setBadge(final int value)
	{
		if(buttonBadge != null)
			AppActivity.instance.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					if(value < 1)
					{
						buttonBadge.setVisibility(View.INVISIBLE);
						buttonImage.setImageResource( badgeEmpty );

					}
					else if ( value > 0 ) {
						RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) buttonBadge.getLayoutParams();
						// Density is truncated to an int, so 1.5 gives 1; at density 2 a value of
						// 7 sets an 8 * 2 = 16 px right margin.
						int dens=(int)getActivity().getResources().getDisplayMetrics().density;

						// One digit gets an 8-unit margin, 10 to 49 a 4-unit margin, and 50 or
						// more shows the text 50+ with no margin.
						if (value < 10 ) {
							params.rightMargin = 8 * dens;
							buttonBadge.setLayoutParams(params);

							buttonBadge.setText(String.format("%s", value));
						} else if (value >= 10 && value < 50) {
							params.rightMargin = 4 * dens;
							buttonBadge.setLayoutParams(params);

							buttonBadge.setText(String.format("%s", value));
						} else if (value >= 50) {
							params.rightMargin = 0 * dens;
							buttonBadge.setLayoutParams(params);

							buttonBadge.setText(String.format("%s", "50+"));
						}

						buttonImage.setImageResource(badgeOn);
						buttonBadge.setVisibility(View.VISIBLE);
					}
				}
			});
	}

	/**
	 * Окно с инфой открыто
	 * @return true - окно открыто, иначе false
	 */
	public boolean isShowing() {
		// Returns false when onCreateView has not yet built the popup.
		return mPopupWindow != null && mPopupWindow.isShowing();
	}

	/**
	 * Закрывает окно
	 */
	public void dismiss() {
		// Does nothing when the popup has not been built yet.
		if (mPopupWindow != null) {
			mPopupWindow.dismiss();
		}
	}

}
