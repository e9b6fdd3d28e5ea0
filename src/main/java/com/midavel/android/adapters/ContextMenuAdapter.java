/*
 * Shows a context menu from a JSONArray of entries passed to setData. getView reuses a row through
 * its ViewHolder tag, fills in the title, icon or image, and arrow, and attaches a click handler.
 * On the UI thread, that handler either runs a JavaScript callback named by the entry's action, or
 * opens its url as an in-app page or an external view. It then closes the fragment's context menu
 * window.
 */
package com.midavel.android.adapters;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.midavel.android.AppActivity;
import com.midavel.android.R;
import com.midavel.android.Utils;
import com.midavel.android.classes.ImageUpdater;
import com.midavel.android.helpers.UrlRecognizer;
import com.midavel.android.web.WebViewFragment;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ContextMenuAdapter extends BaseAdapter
{

	/**
	 * Shared by every adapter instance and loaded from the assets only once, by the first
	 * constructor call.
	 */
	public static Typeface titleTypeface = null;
	public JSONArray mData = null;
	public AppActivity mActivity;
	public WebViewFragment mFragment;
	private final ImageUpdater imageUpdater;
	

	public ContextMenuAdapter(AppActivity a ,WebViewFragment f)
	{
		mActivity = a;
		if (titleTypeface == null)
			titleTypeface = Typeface.createFromAsset(mActivity.getAssets(), "fonts/arial.ttf");
		mFragment = f;
		imageUpdater = new ImageUpdater();
	}

	@Override
	public boolean areAllItemsEnabled()
	{
		return true;
	}

	@Override
	public int getCount()
	{
		// setData must be called before the list asks for rows, because mData starts as null.
		return mData.length();
	}

	@Override
	public Object getItem(int position)
	{
		return null;
	}

	@Override
	public long getItemId(int position)
	{
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{
		View v = convertView;
		// A recycled view that has no ViewHolder tag is replaced, so the cast below always gets a
		// holder.
		if (convertView == null || convertView.getTag() == null)
		{
			v = getItemRow();
		}

		ViewHolder holder = (ViewHolder) v.getTag();

		try
		{
			final JSONObject json = mData.getJSONObject(position);
			v.setBackgroundColor(Color.TRANSPARENT);

			// An entry without a name leaves the row as it was, with no new text, image or click
			// handler.
			if (json.has("name"))
			{
				holder.title.setText(json.getString("name"));

				// A row without an image forgets the icon or image of the row it showed before.
				if (!json.has("image"))
				{
					holder.imageUrl = null;
					holder.thumbImage.setImageDrawable(null);
				}

				// The icon is set after the clearing above, and before any image load that targets
				// the same view.
				if (json.has("icon"))
				{
					holder.thumbImage.setImageResource(Utils.getIconResource(json.getString("icon")));
				}

				if (json.has("image"))
				{
					String imageUrl = json.optString("image");
					// holder.imageUrl remembers what this row last loaded. A recycled row that
					// already shows the same URL, compared ignoring case, skips a second download.
					if (holder.imageUrl == null || !imageUrl.equalsIgnoreCase(holder.imageUrl))
					{
						imageUpdater.update(json.getString("image"), holder.thumbImage, holder.progressBar, null);
						holder.imageUrl = imageUrl;
					}
				}
				
				// The arrow appears only on entries that navigate by url.
				holder.arrow.setVisibility(json.has("url") ? View.VISIBLE : View.GONE);
				
				v.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View view) {
						mActivity
								.runOnUiThread(new Runnable() {
									
									public void run() {
										  try {
                                        // "action" wins over "url". Its value is placed into the
                                        // script unquoted: action 7 becomes
                                        // window.app.CallBackExecute(7,{});
                                        if (json.has("action"))
                                        {
											String callJS = String.format("window.app.CallBackExecute(%s,%s);", json.getString("action"), "{}");
											mFragment.getWeb().sendJavascript(callJS);
                                        } else if (json.has("url"))
                                        {
                                            UrlRecognizer recognizedUrl = UrlRecognizer.get(json.getString("url"));

                                            // URLs for the app's own host open as a new
                                            // WebViewFragment on the navigator. Any other URL is
                                            // handed to whichever activity handles ACTION_VIEW.
                                            if (recognizedUrl.isAppHost()) {

                                                mActivity.getNavigator().addPage(new WebViewFragment(recognizedUrl.getFinalUrl(), mActivity));

											} else {
												Uri uri = Uri.parse(recognizedUrl.getFinalUrl());
												Intent openlink = new Intent(Intent.ACTION_VIEW, uri);
												AppActivity.instance.startActivity(openlink);
											}
                                        }
                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                    }
                                    // The menu is dismissed in every case, including after a
                                    // JSONException or when the entry has neither action nor url.
                                    mFragment.getContextMenu().getMenuWindow().dismiss();
								}
									
								});
		
					}
				});

			}

		} catch (JSONException e)
		{
			e.printStackTrace();
		}

		return v;
	}

	public void setData(JSONArray data)
	{
		mData = data;
	}

	public JSONArray getData()
	{
		return mData;
	}

	static class ViewHolder
	{
		public ImageView arrow;
		public ImageView thumbImage;
		public ProgressBar progressBar;
		public TextView title;
		public String imageUrl = null;
	}

	public View getItemRow()
	{
		View rowView = mActivity.getLayoutInflater().inflate(R.layout.context_menu_item, null);

		// configure view holder
		ViewHolder viewHolder = new ViewHolder();
		viewHolder.title = (TextView) rowView.findViewById(R.id.title);
		viewHolder.arrow = (ImageView) rowView.findViewById(R.id.arrow);
		viewHolder.thumbImage = (ImageView) rowView.findViewById(R.id.icon);
		viewHolder.progressBar = (ProgressBar) rowView.findViewById(R.id.progressBar);

		viewHolder.title.setTypeface(titleTypeface);

		rowView.setTag(viewHolder);
		return rowView;
	}

}
