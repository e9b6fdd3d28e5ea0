/*
 * Lets the user pick list items either once or several at a time. In single mode, a tap sends the
 * item to the JavaScript callback and closes the page. In multiple mode, a tap toggles the row's
 * checkbox and the item's place in listData's selection for its category. getJSONSelectedItems
 * packs those selections into one object keyed by category.
 */
package com.midavel.android.adapters;

import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.midavel.android.AppActivity;
import com.midavel.android.R;
import com.midavel.android.web.WebUtils;

import flexjson.JSONDeserializer;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ListMultipleAdapter extends ListAdapter
{
	
	public ListMultipleAdapter(AppActivity activity)
	{
		mActivity = activity;
		mInflater = mActivity.getLayoutInflater();
	}


	public void onItemSelected(View view, final Item item){
        if (!mSettings.isMultiple())
        {
            // getJsCallBack() must parse as an integer. The payload looks like {itemCategory: [item]}.
            WebUtils.executeBxCallback(callerWebView, "app", Integer.valueOf(mSettings.getJsCallBack()), new HashMap<String, Object>()
            {
                {
                    put(item.category, new LinkedList<Object>()
                    {
                        {
                            // item.data is turned into a plain Java map, so the callback payload
                            // holds ordinary values instead of a JSONObject.
                            add(new JSONDeserializer<LinkedHashMap<String, Object>>().deserialize(item.data.toString()));
                        }
                    });
                }
            });

            // A single pick closes the list page right after the callback.
            mActivity.getNavigator().removeTopPage();
        } else
        {
            CheckBox check = ((ViewHolder) view.getTag()).checkBox;

            if (check != null)
            {
                // fetch categoried items
                ItemList items = listData.getCategorySelectedData(item.category);

                if (check.isChecked())
                {
                    check.setChecked(false);

                    // When the category has no selection list yet, unchecking just clears the box.
                    if (items != null)
                        items.remove(item);
                } else
                {
                    check.setChecked(true);


                    // A new list is created for a category's first pick; the put below registers
                    // it in the selected data.
                    if (items == null)
                        items = new ItemList();

                    items.add(item);

                    // put it
                    listData.getSelectedData().put(item.category, items);
                }
            }


        }
    }

	public JSONObject getJSONSelectedItems()
	{
		JSONObject json = new JSONObject();

		// A null category list gives an empty object. Every category gets a key even with nothing
		// picked: categories a and b, with one item in a, give {"a":[{...}],"b":[]}.
		for (int i = 0; mCategories != null && i < mCategories.size(); ++i)
		{
			String category = mCategories.get(i);

			ItemList items = listData.getCategorySelectedData(category);
			JSONArray jsonArrayItem = new JSONArray();

			if (items != null)
			{
				for (Item item : items)
				{
					jsonArrayItem.put(item.data);
				}
			}

			try
			{
				json.put(category, jsonArrayItem);
			} catch (JSONException e)
			{
				e.printStackTrace();
			}
		}

		return json;
	}

	@Override
	public View getRowView()
	{
		View rowView = mInflater.inflate(R.layout.list_row_checkbox, null);

		// configure view holder
		ViewHolder viewHolder = new ViewHolder();
		viewHolder.detail = (TextView) rowView.findViewById(R.id.detail);
		viewHolder.title = (TextView) rowView.findViewById(R.id.title);
		viewHolder.imageView = (ImageView) rowView.findViewById(R.id.list_image);
		viewHolder.progress = (ProgressBar) rowView.findViewById(R.id.progressBar);
		viewHolder.section = (LinearLayout) rowView.findViewById(R.id.section);
		viewHolder.checkBox = (CheckBox) rowView.findViewById(R.id.isSelected);
		viewHolder.row = (ViewGroup) rowView.findViewById(R.id.row);
		viewHolder.type = ViewHolder.Type.ITEM;

		rowView.setTag(viewHolder);

		return rowView;
	}

	@Override
	public void itemPostInit(View vi, int i, ItemList workData)
	{
		CheckBox check = ((ViewHolder) vi.getTag()).checkBox;

		final Item item = workData.get(i);

		ItemList selectedCategoryItems = listData.getCategorySelectedData(item.category);

		// if in selected items then check
		if (selectedCategoryItems.size() > 0 && selectedCategoryItems.contains(item))
		{
			check.setChecked(true);
		} else
		{
			check.setChecked(false);
		}

		// pointer to this
		final ListMultipleAdapter adapter = this;

		// set action click row
		vi.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View view)
			{
				adapter.onItemSelected(view, item);
			}
		});

		// set action checkbox
		check.setOnClickListener(new View.OnClickListener()
		{
			// The CheckBox has already toggled its own state before this runs, so the handler only
			// updates the selection list.
			public void onClick(View view)
			{
				ItemList items = listData.getCategorySelectedData(item.category);

				if (items.contains(item))
				{
					items.remove(item);
				} else
				{
					items.add(item);
					// The list is stored back under its category so the selection keeps it.
					listData.getSelectedData().put(item.category, items);
				}

			}
		});

	}

}
