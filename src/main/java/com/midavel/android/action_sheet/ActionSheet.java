package com.midavel.android.action_sheet;

import android.app.Activity;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.midavel.android.R;
import com.midavel.android.Utils;
import com.midavel.android.utils.AndroidCompatibility;
import com.midavel.android.view.ViewUtils;
import com.midavel.android.web.WebUtils;

import java.util.ArrayList;
import java.util.HashMap;

import javax.annotation.Nullable;

import org.apache.cordova.CordovaWebView;

/**
 * A full-screen sheet with a title, a button per addButton call and a Cancel button. Each button
 * reports its click to the web view through a callback.
 */
public class ActionSheet
{
	private final Activity activity;
	private final CordovaWebView webView;
	private final String id;
	private final View sheetView;
	private final ViewGroup buttonArea;
	private final ArrayList<ButtonDescriptor> buttonDescriptors = new ArrayList<ButtonDescriptor>();

	/**
	 * Construct a new action sheet but keep it hidden
	 *  @param activity        Host activity (to query resource strings, etc.)
	 * @param webView         To callback about button clicks
	 * @param id              ActionSheet ID
	 * @param title           Sheet title
	 */
	public ActionSheet(Activity activity, CordovaWebView webView, String id, String title)
	{
		this.activity = activity;
		this.webView = webView;
		this.id = id;

		// Set up the prototype
		sheetView = activity.getLayoutInflater().inflate(R.layout.action_sheet, null);
		buttonArea = (ViewGroup) sheetView.findViewById(R.id.actionSheetButtonArea);

		// Set up invisible control to allow hiding the sheet on any non-control zone click
		sheetView.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				hide();
			}
		});
		// Fills the parent so that any tap outside the content area reaches the hiding listener
		// above.
		sheetView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT));

		// Set up the actionSheetContent element
		final ViewGroup content = (ViewGroup) sheetView.findViewById(R.id.actionSheetContent);
		// This is to disable the main container's listener
		content.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// Do nothing!
			}
		});

		// Set up the title
		TextView titleView = (TextView) content.findViewById(R.id.actionSheetTitle);
		// A null or empty title removes the title view from the layout instead of leaving a blank
		// line.
		if (title != null && !title.isEmpty())
		{
			titleView.setText(title);
		}
		else
		{
			titleView.setVisibility(View.GONE);
		}

		// Now set up the Cancel button
		Button cancelButton = (Button) content.findViewById(R.id.actionSheetCancelButton);
		cancelButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View view)
			{
				hide();
			}
		});
	}

	/**
	 * Disposes the ActionSheet, regardless if it's visible
	 */
	public void dispose()
	{
		// The views are only touched on the UI thread, so dispose() may be called from any thread.
		activity.runOnUiThread(new Runnable()
		{
			@Override
			public void run()
			{
				hide();
				buttonArea.removeAllViews();
			}
		});
	}

	public String getId()
	{
		return id;
	}

	/**
	 * The id is optional and is echoed to the callback only when non-null. Every button, the first
	 * included, is preceded by a separator.
	 */
	public void addButton(@Nullable String id, String title, int callbackId)
	{
		// Insert the separator
		View separator = new View(activity);
		separator.setBackgroundColor(activity.getResources().getColor(R.color.actionSheetSeparatorColor));
		// The product is truncated after the max. Density 1.0 gives 0.5 → 1px, 3.0 gives 1.5 →
		// 1px, and 4.0 gives 2px.
		int separatorHeight = (int) Math.max(1, 0.5 * activity.getResources().getDisplayMetrics().density); // 0.5dp, at least 1px
		separator.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, separatorHeight));
		buttonArea.addView(separator);

		// Insert the button
		ButtonDescriptor descriptor = new ButtonDescriptor(buttonDescriptors.size(), id, title, callbackId);
		buttonDescriptors.add(descriptor);
		buttonArea.addView(descriptor.view);
	}

	public void show()
	{
		ViewUtils.show(sheetView, Utils.getAppTopMostViewGroup());
	}

	public void hide()
	{
		ViewUtils.hide(sheetView);
	}

	private class ButtonDescriptor
	{
		final int index;
		final String id;
		final int callbackId;
		final Button view;

		public ButtonDescriptor(int index, @Nullable String id, String title, int callbackId)
		{
			this.index = index;
			this.id = id;
			this.callbackId = callbackId;

			this.view = new Button(activity);
			int buttonHeight = (int) activity.getResources().getDimension(R.dimen.actionSheetButtonHeight);
			view.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, buttonHeight));
			view.setText(title);
			view.setTextColor(activity.getResources().getColor(R.color.actionSheetButtonTextColor));
			Drawable btnDrawable = activity.getResources().getDrawable(R.drawable.action_sheet_button_background);
			AndroidCompatibility.setViewBackground(view, btnDrawable);

			view.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					// The sheet closes before the callback fires, whatever the callback then does.
					hide();

					// Invoke callback
					WebUtils.executeBxCallback(webView, "app", callbackId, new HashMap()
					{
						{
							// The payload always carries the index. For example, {index: 1} for a
							// button added second without an id.
							put("index", index);

							if (id != null)
								put("id", id);
						}
					});
				}
			});
		}
	}
}
