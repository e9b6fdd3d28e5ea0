/*
 * Parses a JSON configuration into table display and selection settings once, in the constructor,
 * then exposes them through getters and a few setters. Settings come either from a nested
 * TABLE_SETTINGS object, into which some top-level keys are copied first, or from the
 * configuration object itself. Most flags are YES/NO strings compared case-insensitively, and any
 * exception stops parsing at that point, leaving the remaining fields at their defaults.
 */
package com.midavel.android.lists;

import com.midavel.android.helpers.UrlRecognizer;

import org.json.JSONObject;

public class TableSettings {
    /**
     * Initial values here and in the constructor are what callers see when a key is missing or
     * parsing stops early; mCache and mOutSection default to true.
     */
    private boolean
        isRoot,
        useSections,
        useAlphabet,
        useTagsInSearch,
        mCache = true,
        mMultiple = false,
        mMarkmode = false,
        mReturn_full_mode = true,
        mShowTitle = false,
        mOutSection = true;

    private JSONObject mButton,
            mSelectedIn;

    private String mUrl,
            mTableData,
            mTableTitle,
            mTableType,
            mTableHeader,
            mTableFooter,
            mJs_callback,
            mId;

    public TableSettings(JSONObject config) {
        useTagsInSearch = true;
        isRoot = false;
        mId = "";
        mJs_callback = "";
        mTableFooter = "";
        mTableHeader = "";
        mTableTitle = "";
        mTableType = "";
        mSelectedIn = new JSONObject();
        mUrl = "";
        mTableData = null;
        useSections = false;
        mButton = null;

        if (config != null) {
            JSONObject mTSettings = null;

            // Top-level url (or TABLE_URL when url is absent), isroot and table_id are put into
            // the nested object so the single parsing path below sees them.
            if (config.has("TABLE_SETTINGS")) {
                try {
                    mTSettings = config.getJSONObject("TABLE_SETTINGS");
                    if (config.has("url")) {
                        mTSettings.put("url", config.getString("url"));
                    }
                    else if (config.has("TABLE_URL")) {
                        mTSettings.put("url", config.getString("TABLE_URL"));
                    }
                    if(config.has("isroot")) {
                        mTSettings.put("isroot", config.getString("isroot"));
                    }
                    if(config.has("table_id")) {
                        mTSettings.put("table_id", config.getString("table_id"));
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }

            } else {
                // Without a nested object, the configuration itself is read as the settings.
                mTSettings = config;
            }

            if (mTSettings != null) {

                try {

                    // url wins over source_url; if neither is present mUrl stays empty.
                    if (mTSettings.has("url")) {
                        mUrl = mTSettings.getString("url");
                    }
                    else if (mTSettings.has("source_url")) {
                        mUrl = mTSettings.getString("source_url");
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // table_data is read from the top-level configuration, not from mTSettings, and
                // stays null when absent.
                mTableData = config.optString("table_data", null);
                // Every setting below is parsed only for a non-empty URL; with an empty one all
                // fields below keep their defaults.
                if (mUrl.length() > 0) try {

                    UrlRecognizer rec = UrlRecognizer.get(mUrl);
                    mUrl = rec.getFinalUrl();

                    // cache is off only for an explicit NO in any case: missing gives true, "no"
                    // gives false, "maybe" gives true.
                    mCache = (!mTSettings.has("cache") || !mTSettings.getString("cache").equalsIgnoreCase("NO")) ? true : false;
                    if (mTSettings.has("useTagsInSearch") && mTSettings.getString("useTagsInSearch").equalsIgnoreCase("NO"))
                        useTagsInSearch = false;
                    if (mTSettings.has("isroot") && mTSettings.getString("isroot").equalsIgnoreCase("YES"))
                        isRoot = true;
                    if (mTSettings.has("alphabet_index") && mTSettings.getString("alphabet_index").equalsIgnoreCase("YES"))
                        useAlphabet = true;
                    useSections = (mTSettings.has("use_sections") && mTSettings.getString("use_sections").equalsIgnoreCase("YES")) ? true : false;
                    mTableTitle = mTSettings.optString("name");
                    // Sections take precedence, so use_sections YES with alphabet_index YES still
                    // leaves useAlphabet false.
                    if (useSections)
                        useAlphabet = false;
                    // Unlike most flags this comparison is case-sensitive: "NO" sets mOutSection
                    // false, "no" leaves it true.
                    if (mTSettings.has("outsection") && mTSettings.getString("outsection").equals("NO"))
                        mOutSection = false;
                    if (mTSettings.has("type")) {
                        mTableType = mTSettings.getString("type");
                    }
                    if (mTSettings.has("table_id")) {
                        mId = mTSettings.getString("table_id");
                    }
                    // In mark mode the selection object, multiplicity and callback come from the
                    // settings; otherwise a button and its callback are read only when a button
                    // key exists.
                    if (mTSettings.has("markmode") && mTSettings.getString("markmode").equalsIgnoreCase("YES")) {
                        mMarkmode = true;
                        if (mTSettings.has("selected")) {
                            mSelectedIn = mTSettings.getJSONObject("selected");
                        }
                        if (mTSettings.has("multiple") && mTSettings.getString("multiple").equals("YES")) {
                            mMultiple = true;
                            // The multi-select confirm button is built only when both okname and
                            // callback exist, as a right_text button named by okname.
                            if (mTSettings.has("okname") && mTSettings.has("callback")) {
                                mButton = new JSONObject();
                                mButton.put("type", "right_text");
                                mButton.put("name", mTSettings.getString("okname"));
                                mButton.put("callback", mTSettings.getString("callback"));
                                mJs_callback = mTSettings.getString("callback");
                            }
                        } else if (mTSettings.getString("multiple").equals("NO")) {
                            mMultiple = false;
                            if (mTSettings.has("callback")) {
                                mJs_callback = mTSettings.getString("callback");
                                // The single-select button object holds only the callback, with no
                                // type or name.
                                mButton = new JSONObject();
                                mButton.put("callback", mTSettings.getString("callback"));
                                mJs_callback = mTSettings.optString("callback");
                            }
                        }
                    } else
                        if (mTSettings.has("button")) {
                            // The button value is read as a string and parsed as JSON, so an
                            // unparseable value throws and leaves mButton null.
                            mButton = new JSONObject(mTSettings.getString("button"));
                            mJs_callback = mTSettings.optString("callback");
                        }

                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    public boolean isRoot() {
        return isRoot;
    }

    public boolean isUseSections() {
        return useSections;
    }

    public void setUseSections(boolean useSections) {
        this.useSections = useSections;
    }

    public boolean isUseAlphabet() {
        return useAlphabet;
    }

    public void setUseAlphabet(boolean useAlphabet) {
        this.useAlphabet = useAlphabet;
    }

    public String getTableType() {
        return mTableType;
    }

    public String getUrl() {
        return mUrl;
    }

    public String getTableData() {
        return mTableData;
    }

    public boolean isCache() {
        return mCache;
    }

    public boolean getOutSection() {
        return mOutSection;
    }

    public JSONObject getSelectedIn() {
        return mSelectedIn;
    }

    public boolean getUseSections() {
        return useSections;
    }

    public boolean useTagsInSearch() {
        return useTagsInSearch;
    }

    public void setUseTagsInSearch(boolean useTagsInSearch) {
        this.useTagsInSearch = useTagsInSearch;
    }

    public void setUrl(String url) {
        // Stores the URL as given, without the getFinalUrl resolution the constructor applies.
        mUrl = url;
    }

    public boolean isMultiple() {
        return mMultiple;
    }

    public String getJsCallBack() {
        return mJs_callback;
    }

    public JSONObject getButton() {
        return mButton;
    }

    public boolean isMarkMode() {
        return mMarkmode;
    }

    public String getId() {
        return mId;
    }

    public String getTitle() {
        return mTableTitle;
    }
}
