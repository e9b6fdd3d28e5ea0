/*
 * Turns a JSON table description into per-category item lists, selected-item lists, section lists
 * and first-letter index arrays, all kept in the maps below. The JSON and a TableSettings are
 * supplied first, parse() then builds the maps from them, and the getters read the results
 * afterwards. Within parse, a category's items are filtered by the OUTSECTION and NAME rules,
 * matched against the settings' selected IDs, and finally regrouped by getTransformBySections when
 * sections are enabled.
 */
package com.midavel.android.classes;

import com.midavel.android.adapters.ListAdapter.Item;
import com.midavel.android.adapters.ListAdapter.ItemList;
import com.midavel.android.lists.TableSettings;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ListDataRecognizer {

    /**
     * Input read by parse(); it is replaced through the constructor or setOrigJsonData, and parse
     * does nothing unless it is non-null and has a "data" key.
     */
    public JSONObject origJsonData = new JSONObject();

    /**
     * Per-category items that have a non-empty NAME, possibly reordered and filtered by sections;
     * parse replaces this map on each successful run.
     */
    private HashMap<String, ItemList> data = new HashMap<>();
    private ArrayList<String> categories = new ArrayList<>();
    private HashMap<String, String> categoryNames = new HashMap<>();
    private HashMap<String, ArrayList<JSONObject>> sections = new HashMap<>();
    private HashMap<String, ItemList> selectedData = new HashMap<>();
    /**
     * parse never clears this map and writes only categories whose value is an array, so entries
     * from an earlier parse stay for other keys.
     */
    private HashMap<String, char[]> indexData = new HashMap<>();
    /**
     * Changed only when the input has TABLE_SETTINGS, so otherwise the footer from an earlier
     * parse is kept.
     */
    private String footer = "";
    private TableSettings settings = null;

    /**
     * Leaves settings null; parse dereferences settings for every object cell, so setSettings must
     * be called before parsing non-empty data.
     */
    public ListDataRecognizer(){

    }

    public ListDataRecognizer(JSONObject jsonData, TableSettings settings){

        this.origJsonData = jsonData;
        this.settings = settings;

    }

    public HashMap<String,ItemList> getSelectedData(){
        return this.selectedData;
    }

    /**
     * Returns the stored list itself for a known key, so changes to it show in getSelectedData; a
     * null or unknown key gets a new empty list.
     */
    public ItemList getCategorySelectedData(String categoryName){
        ItemList result = new ItemList();
        if(categoryName != null && this.selectedData.containsKey(categoryName)){
            result = this.selectedData.get(categoryName);
        }
        return result;
    }

    public void parse(){

        JSONObject jsonData = this.origJsonData;

        // data, categories, names, sections and selected items are reset only here, so input
        // without "data" leaves all earlier results untouched.
        if(jsonData != null && jsonData.has("data")){
            this.data = new HashMap<>();
            this.categories = new ArrayList<>();
            this.categoryNames = new HashMap<>();
            this.sections = new HashMap<>();
            this.selectedData = new HashMap<>();

            JSONObject tmpJsonData  = null;
            JSONObject tmpCategoryNames = null;
            JSONObject tmpJsonSections = null;
            Object tmpSections = null;

            try{

                // A "data" or "sections" value that is not an object is wrapped under the single
                // key "some_category", so a bare array becomes one category.
                Object tmpData = jsonData.opt("data");
                tmpCategoryNames = jsonData.optJSONObject("names");
                tmpSections = jsonData.opt("sections");

                if(tmpData != null){
                    if(tmpData instanceof JSONObject){
                        tmpJsonData = (JSONObject) tmpData;
                    }
                    else{
                        tmpJsonData = new JSONObject();
                        tmpJsonData.put("some_category", tmpData);
                    }

                    for(int i = 0 ; i < tmpJsonData.length(); i++){
                        this.categories.add(tmpJsonData.names().getString(i));
                        // A display name is stored only for keys that are also categories; entries
                        // in "names" for other keys are ignored.
                        if(tmpCategoryNames != null && tmpCategoryNames.length() > 0 && tmpCategoryNames.has(tmpJsonData.names().getString(i))){
                            this.categoryNames.put(tmpJsonData.names().getString(i), tmpCategoryNames.optString(tmpJsonData.names().getString(i), ""));
                        }
                    }

                }

                if(tmpSections != null){
                    if(tmpSections instanceof JSONObject){
                        tmpJsonSections = (JSONObject) tmpSections;
                    }
                    else{
                        tmpJsonSections = new JSONObject();
                        tmpJsonSections.put("some_category", tmpSections);
                    }
                }

            }catch (JSONException e){
                e.printStackTrace();
            }

            if(jsonData.has("TABLE_SETTINGS")){
                this.footer = jsonData.optJSONObject("TABLE_SETTINGS").optString("footer");
            }

            if(this.data != null){
                for (int i = 0; i < this.categories.size(); i++) {
                    String category = this.categories.get(i);
                    String indexLetters = "";
                    // A category whose value is not an array gets empty data and selection lists
                    // and no index entry.
                    JSONArray jsonItems = tmpJsonData.optJSONArray(category);
                    this.selectedData.put(category, new ItemList());
                    this.data.put(category, new ItemList());
                    if(jsonItems != null){

                        if(tmpJsonSections != null && tmpJsonSections.has(category)){

                            // Each section entry is copied as-is in array order; that order later
                            // decides the item order in getTransformBySections.
                            JSONArray jsonCategorySection = tmpJsonSections.optJSONArray(category);
                            ArrayList<JSONObject> categorySection = new ArrayList<JSONObject>();
                            for(int s = 0; s < jsonCategorySection.length(); s++){
                                categorySection.add(jsonCategorySection.optJSONObject(s));
                            }
                            this.sections.put(category, categorySection);
                        }

                        for (int j = 0; j < jsonItems.length(); j++) {
                            JSONObject cell = jsonItems.optJSONObject(j);
                            if(cell != null){
                                String name = cell.optString("NAME");
                                // Cells flagged OUTSECTION are skipped entirely (no letter,
                                // selection or item) unless the settings allow out-of-section
                                // cells.
                                if(settings.getOutSection() || !cell.has("OUTSECTION")){
                                    // A letter is added whenever the uppercased first letter
                                    // differs from the previous raw cell, skipped cells included.
                                    // For example, "apple", "Avocado", "banana" give "AB".
                                    // Unsorted "a", "b", "a" give "ABA".
                                    // Cells without a name take no letter.
                                    String previousName = j == 0 ? "" : jsonItems.optJSONObject(j - 1).optString("NAME");
                                    if(name.length() > 0 && (previousName.isEmpty()
                                            || name.toUpperCase().charAt(0) != previousName.toUpperCase().charAt(0))){
                                        indexLetters+=name.toUpperCase().charAt(0);
                                    }

                                    // Selection does not require a NAME, so a nameless cell can be
                                    // selected while being left out of the item list.
                                    if(settings.getSelectedIn().has(category) && cell.has("ID")){

                                        String id = cell.optString("ID");
                                        JSONArray jsonSelectedCategoryItems = settings.getSelectedIn().optJSONArray(category);
                                        if(jsonSelectedCategoryItems != null){
   
                                            for(int k = 0; k < jsonSelectedCategoryItems.length(); k++){
                                                // IDs match case-insensitively and each matching
                                                // entry adds the cell once more, so an ID listed
                                                // twice gives two selected items.
                                                if(jsonSelectedCategoryItems.optString(k).equalsIgnoreCase(id)){
                                                    ItemList selectedCategoryItems = this.selectedData.get(category);
                                                    selectedCategoryItems.add(new Item(cell, category));
                                                    this.selectedData.put(category, selectedCategoryItems);
                                                }
                                            }
                                        }
                                    }

                                    if(name.length() > 0){
                                        this.data.get(category).add(new Item(cell, category));
                                    }
                                }
                            }
                        }
                        this.indexData.put(category, indexLetters.toCharArray());
                    }

                    // Applied only when section use is on and the category had a sections array;
                    // otherwise the items stay in input order.
                    ArrayList<JSONObject> categorySections = this.sections.get(category);
                    if(settings.getUseSections() && categorySections != null){
                        this.data.put(category, this.getTransformBySections(this.data.get(category), categorySections));
                    }
                }

            }

        }
    }

    /**
     * Builds a new list by walking sections in order and appending every item whose SECTION_ID
     * equals that section's ID, ignoring case. Items without SECTION_ID or with an unmatched one
     * are dropped, and an item matching two sections appears twice. For example, sections [A, B]
     * with items x(B), y(A), z(no SECTION_ID) give [y, x].
     */
    public ItemList getTransformBySections(ItemList data, ArrayList<JSONObject> sections){

        ItemList transformData = new ItemList();

        for(int j = 0; j < sections.size(); j++){
            String ID = null;
            try {
                ID = sections.get(j).getString("ID");
            } catch (JSONException e) {
                // sections without an ID are skipped
            }
            if(ID != null){
                for(Item item : data){
                    if(item.data.has("SECTION_ID")){
                        try {
                            if(ID.equalsIgnoreCase(item.data.getString("SECTION_ID"))){
                                transformData.add(transformData.size(), item);
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }
            }

        }

        return transformData;
    }

    /**
     * Returns the internal map itself, so callers see and share later changes.
     */
    public HashMap<String,ItemList> getItems(){
        return this.data;
    }

    public ItemList getCategoryItems(String categoryName){
        ItemList result = new ItemList();
        if(categoryName != null){
            if(this.data.containsKey(categoryName)){
                result = this.data.get(categoryName);
            }
        }
        return result;
    }

    public HashMap<String, ArrayList<JSONObject>> getSections(){
        return this.sections;
    }

    public ArrayList<JSONObject> getCategorySections(String categoryName){
        ArrayList<JSONObject> categorySections = new ArrayList<>();
        if(categoryName != null){
            if(this.sections.containsKey(categoryName)){
                categorySections = this.sections.get(categoryName);
            }
        }

        return  categorySections;
    }

    public char[] getCategoryIndex(String categoryName){
        char[] result = new char[0];
        if(categoryName != null){
            if(this.indexData.containsKey(categoryName)){
                result = this.indexData.get(categoryName);
            }
        }
        return result;
    }

    public ArrayList<String> getCategories(){
        return this.categories;
    }

    public HashMap<String, String> getCategoryNames(){
        return categoryNames;
    }

    /**
     * A null key gives "Unknown", a known key its stored name, and an unknown key null, so callers
     * must handle both defaults.
     */
    public String getCategoryName(String categoryKey){
        String name = "Unknown";
        if(categoryKey != null){
            if(this.categoryNames.containsKey(categoryKey)){
                name = this.categoryNames.get(categoryKey);
            }
            else{
                name = null;
            }
        }

        return name;
    }

    public String getFooter(){
        return this.footer;
    }

    public void setSettings(TableSettings settings){
        this.settings = settings;
    }

    public void setOrigJsonData(JSONObject jsonData){
        this.origJsonData = jsonData;
    }

}
