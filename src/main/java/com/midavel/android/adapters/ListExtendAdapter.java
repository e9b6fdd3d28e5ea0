/*
 * Customises the chevron at the end of each list row. Rows whose data has TABLE_URL show the arrow
 * image. Other rows show the next image, and tapping it opens the ACCESSORY_URL entry's URL as a
 * new page.
 */
package com.midavel.android.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.midavel.android.AppActivity;
import com.midavel.android.R;
import com.midavel.android.web.WebViewFragment;

import org.json.JSONException;
import org.json.JSONObject;

public class ListExtendAdapter extends ListAdapter
{
	public ListExtendAdapter(AppActivity activity)
	{
		mActivity = activity;
		mInflater = (LayoutInflater) mActivity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	private void onItemSelectedDetail(Item item)
	{
		// A tap on an item without ACCESSORY_URL does nothing. If ACCESSORY_URL is there but not
		// an object, or lacks URL, the error is only logged.
		if (item.data.has("ACCESSORY_URL"))
		{
			try
			{
				JSONObject accessoryData = item.data.getJSONObject("ACCESSORY_URL");
				mActivity.getNavigator().addPage(new WebViewFragment(accessoryData.getString("URL"), mActivity));
			} catch (JSONException e)
			{
				e.printStackTrace();
			}
		}
	}

	@Override
	public void itemPostInit(View vi, int i, ItemList workData)
	{
		final Item item = workData.get(i);
		ImageView nextDetail = ((ViewHolder) vi.getTag()).angle;

		if (item.data.has("TABLE_URL"))
		{
			nextDetail.setImageResource(R.drawable.arrow);
		} else
		{
			nextDetail.setImageResource(R.drawable.andr_next);

			// pointer to this
			final ListExtendAdapter adapter = this;
			// set action click chevron
			nextDetail.setOnClickListener(new View.OnClickListener()
			{
				public void onClick(View view)
				{
					adapter.onItemSelectedDetail(item);
				}
			});
		}

		// On large displays the chevron gets a 15-pixel right margin; setMargins takes raw pixels,
		// not dp.
		if (mActivity.mDisplayController.isLarge())
		{
			RelativeLayout.LayoutParams arrowParams = (RelativeLayout.LayoutParams) nextDetail.getLayoutParams();
			arrowParams.setMargins(0, 0, 15, 0);
			nextDetail.setLayoutParams(arrowParams);
		}
	}

}
