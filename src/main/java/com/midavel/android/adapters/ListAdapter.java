/*
 * Turns parsed JSON list data into ListView rows, grouped by category, with section or alphabet
 * headers, row images and a search filter. onDataReceived parses the response into listData,
 * caches the JSON, picks the first category and then, on the UI thread, either shows a single "no
 * data" row or runs the filter with an empty term and builds category radio buttons. The Filter
 * produces mWorkData, which getCount, getView and getPositionForSection all read; a shared
 * sentinel item marks where the footer row goes. The request callbacks toggle the progress
 * indicator, and the scroll state decides whether row images are fetched or only read from cache.
 * Row clicks open a download dialog, a plugin call, an in-app web page or an ACTION_VIEW intent,
 * depending on the table type and the item's fields.
 */
package com.midavel.android.adapters;

import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.net.Uri;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.SectionIndexer;
import android.widget.TextView;

import com.midavel.android.AppActivity;
import com.midavel.android.R;
import com.midavel.android.Utils;
import com.midavel.android.app_config.AppConfig;
import com.midavel.android.cache.CacheManager;
import com.midavel.android.classes.ImageUpdater;
import com.midavel.android.classes.ListDataRecognizer;
import com.midavel.android.controllers.DisplayController;
import com.midavel.android.helpers.UrlRecognizer;
import com.midavel.android.lists.TableSettings;
import com.midavel.android.utils.AndroidCompatibility;
import com.midavel.android.web.WebViewFragment;
import com.midavel.android.widgets.DownloadFileDialog;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.builder.HashCodeBuilder;
import org.apache.cordova.CordovaWebView;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ListAdapter extends BaseAdapter implements SectionIndexer, LoadDataListener, AbsListView.OnScrollListener, Filterable {

    /**
     * Called after each filter result is published; onFiltering gets true when the published
     * constraint is non-empty and false for the unfiltered list.
     */
    public interface WorkdataUpdateListener {
        public void onFiltering(boolean full);
    }

    /**
     * List item: JSON data with the key of its category
     */
    public static class Item {
        public final JSONObject data;
        public final String category;

        public Item(JSONObject data, String category) {
            this.data = data;
            this.category = category;
        }

        /**
         * Combines the same two fields that equals compares, so equal items hash alike in the list
         * and map lookups used by this adapter.
         */
        @Override
        public int hashCode() {
            return new HashCodeBuilder().append(category).append(data).toHashCode();
        }

        /**
         * The footer sentinel is found by remove, indexOf and contains through this comparison of
         * category and data.
         */
        @Override
        public boolean equals(Object object) {
            boolean result = false;
            if (object instanceof Item) {
                Item other = (Item) object;
                result = other.category.equals(category)
                        && other.data.equals(data);
            }
            return result;
        }
    }

    /**
     * List of items shown by the adapter
     */
    public static class ItemList extends ArrayList<Item> {
    }

    protected AppActivity mActivity;
    /**
     * Term of the last published filter; an empty string means the list is unfiltered, which is
     * what isFiltering tests.
     */
    private String mDataFilter = "";

    /**
     * Rows currently shown. Filter results replace it as a whole, and the footer code appends the
     * sentinel to it.
     */
    private ItemList mWorkData = new ItemList();

    /**
     * Maps a category key to the first item of that category that matched a search; initItem draws
     * a category header above exactly these items while filtering.
     */
    private ConcurrentHashMap<String, Item> firstFilteredInSection = new ConcurrentHashMap<String, Item>();

    /**
     * Must be set through setIndicator before any loading callback, because setLoadingState posts
     * to it unconditionally.
     */
    private ProgressBar mIndicator = null;
    protected CordovaWebView callerWebView;

    /**
     * Parsed data source: categories, items per category, sections, footer text and index letters.
     */
    public ListDataRecognizer listData = new ListDataRecognizer();

    /**
     * True from the start of a request until it finishes or fails; while true and nothing is
     * parsed, getView shows a single loading row.
     */
    private boolean mIsLoading = false;

    /**
     * Current category key
     */
    protected String mCurrentCategory;

    /**
     * List of categories
     */
    protected ArrayList<String> mCategories;

    protected LayoutInflater mInflater = null;
    protected TableSettings mSettings = new TableSettings(null);
    protected final ImageUpdater imageUpdater;

    private WorkdataUpdateListener mWorkdataUpdateListener = null;

    /**
     * Shared sentinel whose position in mWorkData is where getView draws the footer instead of an
     * item row.
     */
    private static final Item dummyFooterItem = new Item(new JSONObject(), "");

    /**
     * Updated by onScrollStateChanged; while true, initItem only reads images from the cache.
     */
    private boolean isScrolling = false;

    /**
     * Assigned only in setBottomView for tables with multiple categories; otherwise these stay
     * null and no category buttons are built.
     */
    private RadioGroup categorySwitcherRadioGroup;
    private ViewGroup mBottomLayout;

    public ListAdapter(AppActivity activity) {
        mActivity = activity;
        mInflater = mActivity.getLayoutInflater();
        imageUpdater = new ImageUpdater(true);
    }

    /**
     * Relies on the static AppActivity.instance having been set first.
     */
    public ListAdapter() {
        this(AppActivity.instance);
    }

    @Override
    public int getCount() {
        return mWorkData.size();
    }

    @Override
    public Object getItem(int i) {
        // Returns the position itself, not the Item; row data is read from mWorkData inside
        // getView.
        return i;
    }

    @Override
    public long getItemId(int i) {
        return i;
    }

    /**
     * Each call builds a new Filter. Android runs performFiltering on a worker thread and
     * publishResults on the UI thread.
     */
    public Filter getFilter() {
        return new Filter() {
            @Override
            protected FilterResults performFiltering(CharSequence constraint) {
                // A null constraint would throw here; updateWorkData always passes "".
                String term = constraint.toString();
                ItemList filteredData;
                ItemList categoryItems = listData.getCategoryItems(mCurrentCategory);
                // An empty term shows only the current category, cloned so that adding the footer
                // does not change listData's own list. A term searches every category in
                // mCategories order. Example: term "an" with category A holding Anna and Bob and
                // category B holding Dan gives Anna, Dan, and records A→Anna and B→Dan as first
                // matches.
                if (term.isEmpty()) {
                    filteredData = (ItemList) categoryItems.clone();
                } else {
                    filteredData = new ItemList();
                    if (mCategories != null) {
                        for (String categoryKey : mCategories) {
                            ItemList itemsOfOneCategory = categoryKey.equals(mCurrentCategory) ? categoryItems :
                                    listData.getCategoryItems(categoryKey);
                            ItemList itemsOfOneCategoryFiltered = filterItems(term, itemsOfOneCategory);
                            if (!itemsOfOneCategoryFiltered.isEmpty()) {
                                firstFilteredInSection.put(categoryKey, itemsOfOneCategoryFiltered.iterator().next());
                                filteredData.addAll(itemsOfOneCategoryFiltered);
                            }
                        }
                    }
                }
                // The footer is added only for an unfiltered list whose footer text is non-empty.
                // Removing it first keeps a single copy, always in last place.
                if (!listData.getFooter().isEmpty() && term.isEmpty()) {
                    filteredData.remove(dummyFooterItem);
                    filteredData.add(dummyFooterItem);
                }
                FilterResults result = new FilterResults();
                result.values = filteredData;
                result.count = filteredData.size();

                return result;
            }

            @Override
            protected void publishResults(CharSequence constraint, FilterResults results) {
                // Swapping the list and notifying both happen here on the UI thread, so the
                // ListView never sees a half-built list.
                mWorkData = (ItemList) results.values;
                mDataFilter = constraint.toString();
                notifyDataSetChanged();
                notifyWorkdataUpdated(constraint.length() > 0);
            }
        };
    }

    /**
     * The checks run in a fixed order: the loading placeholder, then the footer sentinel, then
     * item rows when a category is chosen, and otherwise the empty-data row. The placeholder row
     * from setFooterNoData falls into the last branch because no category is set then.
     */
    public View getView(int position, View convertView, ViewGroup parent) {
        View vi = null;
        if (mIsLoading && listData.getItems().size() == 0) {
            vi = mInflater.inflate(R.layout.loading_row, null);
        } else if (position == mWorkData.indexOf(dummyFooterItem)) {
            vi = getFooterView(convertView);
        } else if (mCurrentCategory != null) {
            ViewHolder holder = null;
            // A recycled view is reused only if getRowView built it; footer, loading and empty
            // rows carry another holder type or no tag.
            if (convertView != null) {
                holder = (ViewHolder) convertView.getTag();
            }

            if (holder != null && holder.type == ViewHolder.Type.ITEM) {
                vi = convertView;
            } else {
                vi = getRowView();
            }

            try {
                initItem(vi, position, mWorkData);
                itemPostInit(vi, position, mWorkData);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        } else {
            vi = mInflater.inflate(R.layout.empty_data_row, null);
        }
        return vi;
    }

    /**
     * Called after initItem for every item row; it is empty here and can be overridden to set up
     * extra controls.
     */
    public void itemPostInit(View vi, int position, ItemList workData) {
        //for custom controls
    }

    /**
     * Recycled rows keep the text, image and header of the row they showed before, so every field
     * is reset or set again before the item's own data is applied.
     */
    private void initItem(View vi, final int position, ItemList workData) throws JSONException {
        final Item item = workData.get(position);
        ViewHolder holder = (ViewHolder) vi.getTag();
        AppConfig.Table tableConfig = AppActivity.instance.getAppConfig().table;

        if (holder.row != null) {
            Drawable bg;
            // A cell colour of 0 means no colour is configured, so the configured image is used
            // instead.
            if (tableConfig.cellBackground.color != 0) {
                bg = new ColorDrawable(tableConfig.cellBackground.color);
            } else {
                bg = new BitmapDrawable(tableConfig.cellBackground.image);
            }
            AndroidCompatibility.setViewBackground(holder.row, bg);

            LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) holder.row.getLayoutParams();
            if (layoutParams != null) {
                DisplayController displayController = AppActivity.instance.mDisplayController;
                float rowHeight = displayController.isLarge() ? tableConfig.rowHeightLarge : tableConfig.rowHeight;
                // Example: a row height of 44 at scale factor 2.0 gives 88 pixels.
                layoutParams.height = (int) (rowHeight * displayController.getScaleFactor());
                holder.row.setLayoutParams(layoutParams);
            }
        }

        holder.title.setText("");
        holder.detail.setText("");
        holder.title.setTextColor(tableConfig.cellTextColor);
        holder.detail.setTextColor(tableConfig.cellDetailTextColor);
        // Placeholder icon for the table type, shown until a real image loads or when the item has
        // none.
        holder.imageView.setImageResource(mSettings.getTableType().equals("files") ?
                R.drawable.unknown_file :
                R.drawable.avatar);

        // A section header appears only on the first row of a run: position 0, or a SECTION_ID
        // that differs, ignoring case, from the previous row. Example: ids 1, 1, 2 put headers at
        // rows 0 and 2.
        if (mSettings.isUseSections() && listData.getCategorySections(mCurrentCategory).size() > 0) {
            String secID = item.data.optString("SECTION_ID");
            String secName = getSectionByID(secID, listData.getCategorySections(mCurrentCategory));
            if (position == 0) {
                setSection(holder.section, secName);
            } else {
                JSONObject preData = workData.get(position - 1).data;
                String preSecId = preData.optString("SECTION_ID");
                if (!preSecId.equalsIgnoreCase(secID)) {
                    setSection(holder.section, secName);
                } else {
                    holder.section.setVisibility(View.GONE);
                }
            }
        } else if (mSettings.isUseAlphabet() && !item.data.has("OUTSECTION")) {
            // Alphabet mode uses the upper-cased first character of NAME as the header, so it
            // needs a non-empty NAME on this row and on the previous one.
            char curLetter = item.data.getString("NAME").toUpperCase().charAt(0);
            if (position == 0) {
                setSection(holder.section, String.valueOf(curLetter));
            } else {
                JSONObject preData = workData.get(position - 1).data;
                char preLetter = preData.getString("NAME").toUpperCase().charAt(0);
                if (curLetter != preLetter) {
                    setSection(holder.section, String.valueOf(curLetter));
                } else {
                    holder.section.setVisibility(View.GONE);
                }
            }
        } else {
            holder.section.setVisibility(View.GONE);
        }

        // While searching, this overrides the headers above: only the first match of each category
        // shows a header, labelled with the category name, and only when there is more than one
        // category.
        if (isFiltering()) {
            boolean isFirst = firstFilteredInSection.containsValue(item);
            if (isFirst) {
                setSection(holder.section, listData.getCategoryName(item.category));
            }
            holder.section.setVisibility(isFirst && mCategories.size() > 1 ? View.VISIBLE : View.GONE);
        }

        if (mActivity.mDisplayController.isLarge()) {
            LinearLayout.LayoutParams imgViewlParams = (LinearLayout.LayoutParams) holder.imageView.getLayoutParams();
            // Example: at scale factor 1.5 the image becomes 90 by 90 pixels.
            imgViewlParams.height = (int) (mActivity.mDisplayController.getScaleFactor() * 60);
            imgViewlParams.width = (int) (mActivity.mDisplayController.getScaleFactor() * 60);
            holder.imageView.setLayoutParams(imgViewlParams);

            holder.title.setTextSize(20);
            holder.title.setShadowLayer(2, 2, 1, Color.LTGRAY);
            holder.detail.setTextSize(18);
        }

        if (item.data.has("TAGS") && item.data.getString("TAGS") != null) {
            holder.detail.setText(Utils.parseTags((String) item.data.get("TAGS")));
        }

        holder.title.setText(item.data.getString("NAME"));
        final RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) holder.title.getLayoutParams();
        // With no detail text the title is centred vertically; otherwise the rule is cleared with
        // 0, because a recycled row may still carry it.
        if (holder.detail.getText().length() <= 0) {
            params.addRule(RelativeLayout.CENTER_IN_PARENT);
        } else {
            params.addRule(RelativeLayout.CENTER_IN_PARENT, 0);
        }
        holder.title.setLayoutParams(params);

        if (item.data.has("IMAGE") && item.data.getString("IMAGE").length() > 0) {
            try {
                final String url = UrlRecognizer.getFinalURL(item.data.getString("IMAGE"));
                // The URL is written under the default tag and the imageUpdaterUrlTag key before
                // the image load starts.
                holder.imageView.setTag(url);
                holder.imageView.setTag(R.id.imageUpdaterUrlTag, url);
                // During a fling only cached images are shown. Once scrolling stops,
                // onScrollStateChanged rebinds the rows and the full update runs.
                if (this.isScrolling) {
                    imageUpdater.updateFromCacheSilently(url, holder.imageView);
                } else {
                    imageUpdater.updateSilently(url, holder.imageView, ImageUpdater.TagChecking.ENABLE);
                }

            }catch (Exception e) {
                e.printStackTrace();
            }
        }

        final ListAdapter adapter = this;
        // The listener is set on every bind and captures this binding's item, so a recycled row
        // opens the item it currently shows.
        vi.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                adapter.onItemSelected(item);
            }
        });

    }

    /**
     * Each call replaces the header contents with a single new label; removeAllViews keeps labels
     * from piling up on recycled rows. The left padding is 5 scaled by the display factor.
     */
    public void setSection(LinearLayout section, String text) {
        AppConfig appConfig = mActivity.getAppConfig();
        AppConfig.Table tableConfig = appConfig.table;
        DisplayController displayController = AppActivity.instance.mDisplayController;

        TextView tText = new TextView(mActivity);
        section.setVisibility(View.VISIBLE);
        section.setBackgroundColor(tableConfig.sectionsBackgroundColor);
        tText.setTextColor(tableConfig.sectionsTextColor);
        tText.setText(text);
        tText.setTextSize(16);
        tText.setPadding((int) (5 * displayController.getScaleFactor()), 0, 0, 0);
        tText.setGravity(Gravity.CENTER_VERTICAL);
        section.removeAllViews();
        section.addView(tText);
    }

    public void onItemSelected(Item item) {
        String url;
        // "files" is matched exactly, but "tree" ignores case. In this branch the download dialog
        // and the TABLE_URL plugin call are separate checks, so an item with both fields triggers
        // both.
        if (mSettings.getTableType().equals("files") || mSettings.getTableType().equalsIgnoreCase("tree")) {
            JSONObject temp = item.data.optJSONObject("URL");
            url = null;
            if (temp != null) {
                url = temp.optString("URL", null);
            }
            if (url != null) {
                UrlRecognizer recUrl = UrlRecognizer.get(url);
                try {
                    // An unparsable final URL is only logged, and then no dialog is shown.
                    new DownloadFileDialog(AppActivity.instance, new URI(recUrl.getFinalUrl()), item.data.optString("NAME"));
                } catch (URISyntaxException e) {
                    e.printStackTrace();
                }
            }
            if (item != null && item.data.has("TABLE_URL")) {
                try {
                    JSONArray args = new JSONArray();
                    // The item's whole JSON object is passed as the first element of the argument
                    // array.
                    args.put(0, item.data);
                    AppActivity.instance.mCordovaPlugins.getBitrixMobile().openBXTableImpl(args, mActivity);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        } else {
            url = item.data.optString("URL", null);
            if (url != null) {
                UrlRecognizer intentUrl = UrlRecognizer.get(url);
                // App-host URLs open as a web page inside the app's navigator; any other URL goes
                // to an ACTION_VIEW intent.
                if (intentUrl.isAppHost()) {
                    mActivity.getNavigator().addPage(new WebViewFragment(intentUrl.getFinalUrl(), mActivity));
                } else {
                    mActivity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(intentUrl.getFinalUrl())));
                }
            }
        }
    }

    public void removeCache() {
        // Drops the JSON that onDataReceived stored under the same settings URL.
        CacheManager.getMemDiskStorage().remove(mSettings.getUrl());
    }

    /**
     * View changes are posted to the views' message queues instead of being made directly.
     * Starting a load shows the spinner and clears the category buttons and bottom bar, which
     * onDataReceived rebuilds; finishing hides the spinner.
     */
    public void setLoadingState(Boolean value) {
        mIsLoading = value;
        if (mIsLoading) {
            mIndicator.post(new Runnable() {
                @Override
                public void run() {
                    mIndicator.setVisibility(View.VISIBLE);
                }
            });
            if (categorySwitcherRadioGroup != null) {
                categorySwitcherRadioGroup.post(new Runnable() {
                    @Override
                    public void run() {
                        categorySwitcherRadioGroup.removeAllViews();
                        mBottomLayout.setVisibility(View.GONE);
                    }
                });
            }
        } else {
            mIndicator.post(new Runnable() {
                @Override
                public void run() {
                    mIndicator.setVisibility(View.GONE);
                }
            });
            // With no network, the sentinel is appended so the footer row can show the
            // no-connection message. The rows change and are notified on the UI thread, hence
            // runOnUiThread.
            if (!AppActivity.instance.isNetworkAvailable()) {
                AppActivity.instance.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // The contains check stops repeated calls from adding a second sentinel.
                        if (!mWorkData.contains(dummyFooterItem)) {
                            mWorkData.add(dummyFooterItem);
                            notifyDataSetChanged();
                        }
                    }
                });
            }
        }
    }

    private void setFooterNoData() {
        // One row that is not the footer: with no current category getView draws it as "No data".
        mWorkData = new ItemList();
        mWorkData.add(new Item(new JSONObject(), ""));
        notifyDataSetChanged();
    }

    /**
     * Linear search with IDs compared ignoring case; a matched section without NAME gives
     * "Unknown", and no match gives "", so the header shows empty text.
     */
    public String getSectionByID(String secID, ArrayList<JSONObject> sections) throws JSONException {
        for (int i = 0; i < sections.size(); i++) {
            if (sections.get(i).optString("ID", "").equalsIgnoreCase(secID))
                return sections.get(i).optString("NAME", "Unknown");
        }
        return "";
    }

    public AppActivity getActivity() {
        return mActivity;
    }

    /**
     * Reapplies an empty filter asynchronously: the current category is shown unfiltered, and
     * publishing clears mDataFilter.
     */
    public void updateWorkData() {
        getFilter().filter("");
    }

    /**
     * An item matches if NAME contains the term ignoring case, or, when tag search is enabled, if
     * any comma-separated piece of TAGS does. Pieces are not trimmed. Example: term "red" with
     * TAGS "blue,Red" matches the second piece. Input order is kept, and an empty term gives an
     * empty list.
     */
    private ItemList filterItems(String term, ItemList data) {
        ItemList result = new ItemList();
        if (!term.isEmpty()) {
            for (Item item : data) {
                String itemName = item.data.optString("NAME", "");
                String itemTags = item.data.optString("TAGS", "");
                boolean tag_search = false;
                boolean name_search = StringUtils.containsIgnoreCase(itemName, term);
                if (!name_search && getSettings().useTagsInSearch()) {
                    for (String itemTag : itemTags.split(",")) {
                        tag_search = StringUtils.containsIgnoreCase(itemTag, term);
                        if (tag_search) {
                            break;
                        }
                    }
                }
                if (name_search || tag_search) {
                    result.add(item);
                }
            }
        }
        return result;
    }

    /**
     * Sets the term that isFiltering reads without running the filter; the next published result
     * overwrites it.
     */
    public void setDataFilter(String mDataFilter) {
        this.mDataFilter = mDataFilter;
    }

    @Override
    public Object[] getSections() {
        // No section array is given to the ListView; of the three SectionIndexer methods, only
        // getPositionForSection does real work.
        return null;
    }

    @Override
    public int getSectionForPosition(int arg0) {
        return 0;
    }

    /**
     * @param sectionLetter - value of ListView.SectionIndexer section
     * @return item index by first section letter
     */
    @Override
    public int getPositionForSection(int sectionLetter) {
        // '#' maps to the top of the list. Any other character code maps to the first row whose
        // upper-cased NAME starts with it, or -1 if none does. Rows without NAME, such as the
        // footer sentinel, are skipped through the caught exception. Example: 'B' over Anna, bob
        // gives 1.
        if (sectionLetter == '#') {
            return 0;
        }

        for (int i = 0; i < mWorkData.size(); i++) {
            try {
                String curNamePar = mWorkData.get(i).data.getString("NAME");
                char curLetter = curNamePar.toUpperCase().charAt(0);
                if (curLetter == sectionLetter) {
                    return i;
                }
            } catch (JSONException e) {
            }

        }
        return -1;
    }

    private View getFooterView(View convertView) {
        View vi;
        ViewHolder holder = null;
        TextView text;

        if (convertView != null) {
            holder = (ViewHolder) convertView.getTag();
        }

        // Only a view that already holds a footer-type holder is reused; any other view is
        // replaced by a freshly inflated empty-data row.
        if (convertView == null || holder == null || holder.type != ViewHolder.Type.FOOTER) {
            holder = new ViewHolder();
            vi = mInflater.inflate(R.layout.empty_data_row, null);
            text = (TextView) vi.findViewById(R.id.empty_row);
            holder.emptyText = text;
            vi.setTag(holder);
        } else {
            vi = convertView;
            text = holder.emptyText;
        }

        // The no-connection message is shown only when the network is down, the sentinel is the
        // sole row and there is no footer text; otherwise the footer text is shown, even if it is
        // empty.
        boolean onlyFooter = mWorkData.size() == 1 && mWorkData.contains(dummyFooterItem);
        String tmp = listData.getFooter();
        text.setText(!AppActivity.instance.isNetworkAvailable() && onlyFooter
                && tmp.isEmpty()
                ? Utils.getResourceString(R.string.noInternetConnection)
                : tmp);

        return vi;
    }

    public View getRowView() {
        // The holder collects the row's child views once and is marked ITEM, so getView can
        // recognise and reuse the row.
        View view = mInflater.inflate(R.layout.list_row, null);
        ViewHolder holder = new ViewHolder();

        holder.detail = (TextView) view.findViewById(R.id.detail);
        holder.title = (TextView) view.findViewById(R.id.title);
        holder.imageView = (ImageView) view.findViewById(R.id.list_image);
        holder.section = (LinearLayout) view.findViewById(R.id.section);
        holder.angle = (ImageView) view.findViewById(R.id.next_detail);
        holder.progress = (ProgressBar) view.findViewById(R.id.progressBar);
        holder.type = ViewHolder.Type.ITEM;
        holder.row = (ViewGroup) view.findViewById(R.id.row);

        view.setTag(holder);

        return view;
    }

    public void setBottomView(ViewGroup bottomLayout) {
        // Reads mSettings, so it must be called after setSettings; single-category tables keep no
        // bottom layout.
        if (mSettings.isMultiple()) {
            mBottomLayout = bottomLayout;
            categorySwitcherRadioGroup = (RadioGroup) bottomLayout.findViewById(R.id.radioGroup);
            categorySwitcherRadioGroup.setVisibility(View.VISIBLE);
        }
    }

    public TableSettings getSettings() {
        return mSettings;
    }

    public void setIndicator(ProgressBar indicator) {
        mIndicator = indicator;
    }

    public String getCurrentCategory() {
        return mCurrentCategory;
    }

    public char[] getIndexData() {
        return listData.getCategoryIndex(mCurrentCategory);
    }

    public boolean isLoading() {
        return mIsLoading;
    }

    public void setSettings(TableSettings settings) {
        mSettings = settings;
        // The same settings go to listData so that its parsing follows them.
        listData.setSettings(settings);
    }

    public void setCallerWebView(CordovaWebView callerWebView) {
        this.callerWebView = callerWebView;
    }

    @Override
    public void onDataReceived(Object result) {
        // Assumes the loader delivers a JSONObject. Parsing and category selection happen on the
        // calling thread; the view updates run afterwards on the UI thread.
        JSONObject json = (JSONObject) result;
        listData.setOrigJsonData(json);

        CacheManager.getMemDiskStorage().put(getSettings().getUrl(), json);

        listData.setSettings(mSettings);
        listData.parse();

        // Cleared first so a category from an earlier load is not kept when the new data has none.
        mCurrentCategory = null;
        mCategories = listData.getCategories();
        if (mCategories.size() > 0) {
            mCurrentCategory = mCategories.get(0);
        }

        mActivity.runOnUiThread(new Runnable() {
            public void run() {
                mIsLoading = false;
                if (mCurrentCategory == null) {
                    setFooterNoData();
                } else {
                    updateWorkData();

                    // Buttons get ids from 1001 in category order, and only the first is checked.
                    // A category whose item list is null gets no button, but its index still
                    // counts toward the ids.
                    if (categorySwitcherRadioGroup != null && mCategories.size() > 1) {
                        for (int i = 0, l = mCategories.size(); i < l; i++) {
                            String categoryId = mCategories.get(i);
                            ItemList items = listData.getCategoryItems(categoryId);
                            String categoryName = listData.getCategoryName(categoryId);
                            if (items != null) {
                                RadioButton btn = createCategoryRadioButton(categoryId, categoryName);
                                btn.setChecked(i == 0);
                                btn.setId(i + 1001);
                                categorySwitcherRadioGroup.addView(btn);
                            }
                        }
                        mBottomLayout.setVisibility(View.VISIBLE);
                    }
                }
            }
        });
    }

    private RadioButton createCategoryRadioButton(String categoryId, String categoryName) {
        RadioButton btn = (RadioButton) AppActivity.instance.getLayoutInflater().
                inflate(R.layout.category_switcher_radio_button, null);
        btn.setTextAppearance(AppActivity.instance, android.R.style.TextAppearance_Medium);
        btn.setText(categoryName);
        // The tag carries the category key, which the click handler reads back to switch the
        // current category and refilter.
        btn.setTag(categoryId);

        DisplayController displayController = AppActivity.instance.mDisplayController;
        float scaleFactor = displayController.getScaleFactor();
        AppConfig.CategorySwitcher categorySwitcher = AppActivity.instance.getAppConfig().categorySwitcher;
        btn.setWidth((int) (categorySwitcher.buttonWidth * scaleFactor));
        // The height follows the orientation at the moment the button is created.
        btn.setHeight((int) ((displayController.isOrientationLandscape() ?
                categorySwitcher.buttonHeightLandscape : categorySwitcher.buttonHeight) * scaleFactor));

        StateListDrawable stateListDrawable = new StateListDrawable();
        ColorDrawable drawableForSelected = new ColorDrawable(categorySwitcher.buttonBackgroundColorSelected);
        // A StateListDrawable uses the first entry whose states match, so the empty-state default
        // must be added last; the colour list below follows the same order.
        stateListDrawable.addState(new int[] {android.R.attr.state_pressed}, drawableForSelected);
        stateListDrawable.addState(new int[] {android.R.attr.state_checked}, drawableForSelected);
        stateListDrawable.addState(new int[] {}, new ColorDrawable(Color.TRANSPARENT));
        AndroidCompatibility.setViewBackground(btn, stateListDrawable);

        ColorStateList colorStateList =	new ColorStateList(
                new int[][] {
                        new int[]{android.R.attr.state_pressed},
                        new int[]{android.R.attr.state_checked},
                        new int[]{}
                },
                new int[] {
                       categorySwitcher.buttonTextColorSelected,
                       categorySwitcher.buttonTextColorSelected,
                       categorySwitcher.buttonTextColor
                }
        );
        btn.setTextColor(colorStateList);

        btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mCurrentCategory = v.getTag().toString();
                updateWorkData();
            }
        });

        return btn;
    }

    @Override
    public void onStartDataRequest() {
        setLoadingState(true);
    }

    @Override
    public void onFinishDataRequest() {
        // Finish, error and network-error callbacks all end the loading state the same way, so the
        // spinner is hidden and, without a network, the footer row is added.
        setLoadingState(false);
    }

    @Override
    public void onErrorRequest(Exception e) {
        setLoadingState(false);
    }

    @Override
    public void onNetworkConnectionError() {
        setLoadingState(false);
    }

    public void setFilterListener(WorkdataUpdateListener listener) {
        mWorkdataUpdateListener = listener;
    }

    /**
     * The listener is optional; without one, filter results are published silently.
     */
    private void notifyWorkdataUpdated(boolean isFull) {
        if (mWorkdataUpdateListener != null) {
            mWorkdataUpdateListener.onFiltering(isFull);
        }
    }

    /**
     * Stored as the row view's tag. The type tells item rows and footer rows apart so getView and
     * getFooterView reuse only matching views; NONE is the default.
     */
    static class ViewHolder {
        public enum Type {NONE, ITEM, FOOTER};
        public TextView title;
        public TextView detail;
        public TextView emptyText;
        public ImageView angle;
        public ImageView imageView;
        public LinearLayout section;
        public ProgressBar progress;
        public CheckBox checkBox;
        public ViewGroup row;

        public Type type = Type.NONE;
    }

    private boolean isFiltering() {
        // Filtering counts as active whenever the last published term is non-empty.
        return !mDataFilter.isEmpty();
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        // When scrolling stops, notifyDataSetChanged rebinds the visible rows so the images
        // skipped during the fling are fetched.
        this.isScrolling = scrollState != SCROLL_STATE_IDLE;

        if (!this.isScrolling) {
            notifyDataSetChanged();
        }
    }
}
