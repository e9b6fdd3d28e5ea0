/*
 * Shows the table described by TableSettings as a list with a search header, pull-to-refresh, an
 * alphabet side index and an optional bottom button panel. Settings must be set through
 * setSettings before the view is created. onCreateView then calls init, which picks the adapter
 * and registers it by settings id in the activity's adapter map. onViewCreated wires every view to
 * that adapter and starts a DataDownloader that feeds it. onFiltering and onRefreshComplete update
 * the index bar and spinner, and onDestroyView unregisters the adapter and drops both references.
 */
package com.midavel.android.fragments;

import android.content.Context;
import android.content.res.Configuration;
import android.database.DataSetObserver;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;

import com.midavel.android.AppActivity;
import com.midavel.android.R;
import com.midavel.android.adapters.ListAdapter;
import com.midavel.android.adapters.ListExtendAdapter;
import com.midavel.android.adapters.ListMultipleAdapter;
import com.midavel.android.app_config.AppConfig;
import com.midavel.android.classes.ButtonSetting;
import com.midavel.android.classes.CustomButtonFactory;
import com.midavel.android.classes.DataDownloader;
import com.midavel.android.lists.TableSettings;
import com.midavel.android.utils.AndroidCompatibility;
import com.midavel.android.web.WebViewFragment;
import com.midavel.android.widgets.ContextMenu;
import com.midavel.android.widgets.SideBar;
import com.midavel.android.widgets.TableLetter;
import com.google.inject.Inject;

import org.apache.cordova.CordovaWebView;

import roboguice.event.EventManager;
import roboguice.fragment.RoboListFragment;

/**
 * Окно списка
 */
public class ListFragment extends RoboListFragment implements IFragment, ListAdapter.WorkdataUpdateListener {
	/**
	 * Allowed values of the "type" argument. onCreateView parses the argument with valueOf, so a
	 * missing name throws NullPointerException and an unknown one throws IllegalArgumentException,
	 * both before init runs.
	 */
	public enum Type {
		Web,
		Single,
		Multiple;
	}
	
	/**
	 * Adapter built by init and handed to the list in onViewCreated. onDestroyView resets it to
	 * null, which is why onFiltering checks it before use.
	 */
	public ListAdapter mListAdapter = null;
	
	@Inject private EventManager mEventManager;
	
	/**
	 * Кнопки в заголовке страницы
	 */
	private Button leftButton;
	private Button rightButton;
    private boolean bx24ModernStyle;
	private boolean mIsModal;
	private String titlebarGravity = "left";
	private Bitmap mTitleIcon = null;
	private String title = "";
	private String description = "";
	private String mTitleCallback = "";
	private TableSettings mSettings;

	/**
	 * Filled from AppActivity.instance in init when unset. onViewCreated wires views only while it
	 * is non-null, and onDestroyView clears it.
	 */
	private AppActivity mAppActivity;
	/**
	 * Индекс
	 */
	private SideBar indexBar = null;
	/**
	 * Ссылка на родителя
	 */
	private WebViewFragment parent = null;
	/**
	 * Панель с кнопками
	 */
	private LinearLayout optionsPanel;
	/**
	 * The single button currently placed in optionsPanel. The add and remove methods detach it
	 * from its parent before replacing or clearing it.
	 */
	Button optionsButton;

	private ListView list;
	private SwipeRefreshLayout refresh;
    private final AppActivity activity;
    /**
     * Passed to every adapter built in init, so list items can reach the page that opened this
     * list.
     */
    private final CordovaWebView callerWebView;
	private final PageAssociatedButtonSet associatedButtonSet;
    private final CustomButtonFactory buttonFactory;

    @Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// The height is recomputed only for a shown panel, because actionBarSize can differ
		// between orientations.
		if (optionsPanel.getVisibility() == View.VISIBLE) {
			final TypedValue tv = new TypedValue();
			AppActivity.instance.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					int optionsPanelHeight = 50;
					if (AppActivity.instance.getTheme().resolveAttribute(android.R.attr.actionBarSize, tv, true)) {
						optionsPanelHeight = TypedValue.complexToDimensionPixelSize(tv.data, getResources().getDisplayMetrics());
					}
					optionsPanel.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, optionsPanelHeight));
				}
			});
		}
	}
	
	@Override
	public void finalize () throws Throwable {
		Log.d("Memory usage", String.format("%s.finalize()", this.getClass().getSimpleName()));
		super.finalize();
	}

	/**
	 * Конструктор
	 * @param callerWebView webview, который вызвал страничку списка
     * @param activity связанная активность
	 */
	public ListFragment(final AppActivity activity, final CordovaWebView callerWebView) {
        this.activity = activity;
        this.callerWebView = callerWebView;
		// Created once per fragment and returned by getButtons, so all callers share and change
		// this one instance.
		this.associatedButtonSet = new PageAssociatedButtonSet();
        // Buttons from createJsCallbackButton are built against the activity given to the
        // constructor, not AppActivity.instance.
        buttonFactory = new CustomButtonFactory(activity);
	}
	
	/**
	 * Needs mSettings to be non-null. Mark mode takes priority over the table type, so a mark-mode
	 * table of type "files" still gets ListMultipleAdapter; ListExtendAdapter is used only outside
	 * mark mode.
	 */
	private void init() {
		if (mAppActivity == null) {
			mAppActivity = AppActivity.instance;
		}
		
		String type = mSettings.getTableType();
		ListAdapter adapter;
		
		if (mSettings.isMarkMode()) {
			adapter = new ListMultipleAdapter(mAppActivity);
		} else if (type.equalsIgnoreCase("files")) {
			adapter = new ListExtendAdapter(mAppActivity);
		} else
			adapter = new ListAdapter(mAppActivity);
		
		adapter.setSettings(mSettings);
		adapter.setCallerWebView(this.callerWebView);
		// An empty id keeps the adapter out of the shared map. onDestroyView removes it again
		// under the same non-empty-id condition.
		if (0 < mSettings.getId().length()) {
			AppActivity.instance.mAdapterHelper.getAdapters().put(mSettings.getId(), adapter);
		}
		
		mListAdapter = adapter;
	}
	
	/**
	 * Возвратить родителя
	 * @return WebViewFragment
	 */
	public WebViewFragment getParent() {
		return this.parent;
	}
	/**
	 * Установить родителя
	 * @param parent WebViewFragment
	 */
	public void setParent(WebViewFragment parent) {
		this.parent = parent;
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Throws NullPointerException if the fragment was created without arguments.
		String typeStr = this.getArguments().getString("type");
		Type type = Type.valueOf(typeStr);
		if (type == null)
			throw new IllegalStateException("type");
		
		init();
		
		return inflater.inflate(R.layout.list_fragment, null);
	}
	
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState)	{
		super.onViewCreated(view, savedInstanceState);
		// Without an activity nothing is wired and no download starts, so the list stays empty.
		if (mAppActivity != null) {
			LayoutInflater inflater = mAppActivity.getLayoutInflater();
			final View searchView = inflater.inflate(R.layout.filter_panel, null);
			// The search header goes in before any adapter is set, because ListView on older
			// platform versions rejects headers added after setAdapter.
			getListView().addHeaderView(searchView);
			if (this.mListAdapter != null)
				this.setListAdapter(mListAdapter);
			// Получаем адаптер
			this.mListAdapter = (ListAdapter)getListAdapter();
			ViewGroup bottom = (ViewGroup)view.findViewById(R.id.radioGroupPanel);
			mListAdapter.setBottomView(bottom);
			optionsPanel = (LinearLayout)view.findViewById(R.id.optionsPanel);
			// установить фон для нижней панели
			AppConfig.ControllerSettings.ToolbarBackground toolbarBackgroundConfig = mAppActivity.getAppConfig().controllerSettings.toolbarBackground;
			Drawable toolbarBackground = AppConfig.createBackgroundConsideringLargeScreens(
					mAppActivity.getResources(),
					toolbarBackgroundConfig.color,
					toolbarBackgroundConfig.image,
					toolbarBackgroundConfig.imageLarge
			);
			// The bottom radio panel gets the same configured toolbar background that
			// setBottomPanelVisibility later gives optionsPanel.
			AndroidCompatibility.setViewBackground(bottom, toolbarBackground);

			// настройка refresher'a
			refresh = (SwipeRefreshLayout) view.findViewById(R.id.refresh);
			String stringColors = AppActivity.instance.getAppConfig().pullDown.arrowColor;
			// arrowColor is a comma-separated list, and each part is trimmed before parsing. For
			// example, "#FF0000, #00FF00" yields two spinner colours. An entry Color.parseColor
			// cannot read throws IllegalArgumentException here.
			String[] arrayColors = stringColors.split(",");
			int resultArrayColors [] = new int[arrayColors.length];
			for (int i=0;i<arrayColors.length;i++){
				resultArrayColors[i]=Color.parseColor(arrayColors[i].trim());
			}
			refresh.setColorSchemeColors(resultArrayColors);

			list = (ListView) view.findViewById(android.R.id.list);
			list.setAdapter(this.getListAdapter());

			refresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
				@Override
				public void onRefresh() {
					// The spinner is turned off either by onPostExecute of the task or by
					// onRefreshComplete.
					ListFragment.this.refresh.setRefreshing(true);
					new GetDataTask().execute();
				}
			});

			// In mark mode dividers are hidden and rows become checkable: several at a time when
			// isMultiple is set, otherwise one.
			if (mListAdapter.getSettings().isMarkMode()) {
				list.setDividerHeight(0);
				list.setDivider(new ColorDrawable(Color.parseColor("#000000")));
				if(mListAdapter.getSettings().isMultiple())
					list.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
				else
					list.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
			}

			view.setBackgroundColor(Color.GRAY);
			final EditText search = (EditText)view.findViewById(R.id.search);
			final Button cancel = (Button)view.findViewById(R.id.cancel_button);
			AppActivity _activity = mAppActivity;

			cancel.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					search.clearFocus();
					cancel.setVisibility(Button.INVISIBLE);
					// The keyboard is hidden using the search field's window token. Clearing the
					// text afterwards fires the watcher, which hides the button again and resets
					// the filter to an empty string.
					InputMethodManager imm = (InputMethodManager)_activity.getApplicationContext().getSystemService(Context.INPUT_METHOD_SERVICE);
		            imm.hideSoftInputFromWindow(search.getWindowToken(), 0);
		            search.setText("");
				}
		    });

			final ListFragment fragment = this;
			search.addTextChangedListener(new TextWatcher() {
		        public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

		        public void onTextChanged(CharSequence s, int start, int before, int count) {
		        	try {
		        		cancel.setVisibility(s.length() > 0 ? Button.VISIBLE : Button.INVISIBLE);
		        		ListAdapter adapter = (ListAdapter)fragment.getListAdapter();
		        		// Filtering is case-insensitive only as far as the adapter also lowercases
		        		// its data. Any exception is printed and the typed text is kept.
		        		adapter.getFilter().filter(s.toString().toLowerCase());
		        	} catch (Exception ex) {
		        		ex.printStackTrace();
		        	}
		        }

		        public void afterTextChanged(Editable s) {}
		    });

			mListAdapter.setIndicator((ProgressBar)view.findViewById(R.id.LoadingIndicator));
			this.indexBar = (SideBar)view.findViewById(R.id.sideBar);
			// Starts with an empty filter. Registering this fragment lets the adapter call
			// onFiltering to show or hide the index bar.
			mListAdapter.setDataFilter("");
			mListAdapter.setFilterListener(this);
			// The adapter doubles as the scroll listener.
			this.getListView().setOnScrollListener(mListAdapter);

			ListAdapter _adapter = mListAdapter;
			// Keeps the side index in step with the data. On change, letters are reloaded whenever
			// a category is set, but redrawn only in alphabet mode. On invalidation, both happen
			// only in alphabet mode.
			mListAdapter.registerDataSetObserver(new DataSetObserver() {
				@Override
				public void onChanged() {
					if (_adapter.getCurrentCategory() != null)
						indexBar.setL(_adapter.getIndexData());
					if (_adapter.getSettings().isUseAlphabet())
						indexBar.invalidate();
					super.onChanged();
				}

				@Override
				public void onInvalidated() {
					if (_adapter.getSettings().isUseAlphabet()) {
						if (_adapter.getCurrentCategory() != null)
							indexBar.setL(_adapter.getIndexData());
						indexBar.invalidate();
					}
					super.onInvalidated();
				}
			});


			this.indexBar.setLetter((TableLetter)view.findViewById(R.id.TableLetter));
			// The side bar needs the list and adapter so a touched letter can scroll to the
			// matching rows.
			this.indexBar.setListView(this.getListView(), (ListAdapter) this.getListAdapter());
			if (mListAdapter.getSettings().isUseAlphabet()) {
				this.indexBar.setVisibility(View.VISIBLE);
			}
			
			// The first load also passes the table's inline data from settings. The refresh path
			// in GetDataTask only re-reads the URL.
			DataDownloader downloader = new DataDownloader();
			downloader.setUseCache(mListAdapter.getSettings().isCache());
			downloader.setUrl(mListAdapter.getSettings().getUrl());
			downloader.setData(mSettings.getTableData());
			downloader.addListener(mListAdapter);
			downloader.execute();
		}
	}

	/**
	 * Refresh job: it waits off the main thread, clears the adapter's cache, and starts a new
	 * download that reports to the adapter. onPostExecute then notifies the list and stops the
	 * spinner, but only while an adapter is still attached.
	 */
	private class GetDataTask extends AsyncTask<Void, Void, String[]> {

		@Override
		protected String[] doInBackground(Void... params) {
			// Короткая пауза перед перезагрузкой данных
			try {
				// An interrupted sleep is ignored and the reload still goes ahead.
				Thread.sleep(1500);
			} catch (InterruptedException e) {
			}
			ListAdapter _adapter = (ListAdapter)getListAdapter();
			if (_adapter != null) {
				_adapter.removeCache();
				DataDownloader downloader = new DataDownloader();
				downloader.setUseCache(_adapter.getSettings().isCache());
				downloader.setUrl(_adapter.getSettings().getUrl());
				downloader.addListener(_adapter);
				downloader.execute();
			}
			// The result is an empty array, and onPostExecute does not read it.
			return new String[0];
		}

		@Override
		protected void onPostExecute(String[] result) {
			ListAdapter _adapter = (ListAdapter)getListAdapter();
			if (_adapter != null) {
				_adapter.notifyDataSetChanged();
				if (refresh != null) {
					refresh.setRefreshing(false);
				}
			}
			super.onPostExecute(result);
		}

	}
	
	@Override
	public void onDestroyView() {
		// Drawable callbacks are cut and children removed before the superclass destroys the view.
		unbindDrawables(getView());
		
		if (mAppActivity != null && 0 < ((ListAdapter)getListAdapter()).getSettings().getId().length()) {
			mAppActivity.mAdapterHelper.getAdapters().remove(((ListAdapter)getListAdapter()).getSettings().getId());
		}
		
		mAppActivity = null;
		mListAdapter = null;
		
		super.onDestroyView();
	}
	
	/**
	 * Walks the tree depth-first, detaching each background drawable's callback before emptying
	 * its group. Null input returns at once.
	 */
	private void unbindDrawables(View view) {
		if (view == null)
			return;
		if (view.getBackground() != null) {
			view.getBackground().setCallback(null);
	    }
	    if (view instanceof ViewGroup) {
	        for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
	            unbindDrawables(((ViewGroup) view).getChildAt(i));
	        }
	        try {
	        	((ViewGroup) view).removeAllViews();
	        } catch (UnsupportedOperationException ex) {
	        	// some view groups do not support removeAllViews
	        }
	    }
	}

	/**
	 * Показать/скрыть дополнительную панель
	 * @param visibility
	 */
	public void setBottomPanelVisibility(final boolean visibility) {
		// Does nothing until onViewCreated has found optionsPanel.
		if (optionsPanel != null) {
			final TypedValue tv = new TypedValue();
			// Получаем фон
			AppConfig.ControllerSettings.ToolbarBackground toolbarBackgroundConfig = AppActivity.instance.getAppConfig().controllerSettings.toolbarBackground;
			// The background is built on the calling thread and applied on the UI thread when the
			// panel is shown.
			final Drawable toolbarBackground = AppConfig.createBackgroundConsideringLargeScreens(
					AppActivity.instance.getResources(),
					toolbarBackgroundConfig.color,
					toolbarBackgroundConfig.image,
					toolbarBackgroundConfig.imageLarge
			);
			AppActivity.instance.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					
					if (visibility) {
						AndroidCompatibility.setViewBackground(optionsPanel, toolbarBackground);
						// If the theme gives no actionBarSize, the panel is 50 raw pixels high.
						int optionsPanelHeight = 50;
						if (AppActivity.instance.getTheme().resolveAttribute(android.R.attr.actionBarSize, tv, true)) {
							optionsPanelHeight = TypedValue.complexToDimensionPixelSize(tv.data, getResources().getDisplayMetrics());
						}
						optionsPanel.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, optionsPanelHeight));
						optionsPanel.setVisibility(View.VISIBLE);
					} else {
						// GONE rather than INVISIBLE, so the hidden panel takes no space in the
						// layout.
						optionsPanel.setVisibility(View.GONE);
					}
				}
			});
		}
	}

	/**
	 * Добавить кнопку на нижнюю панель
	 * @param button
	 */
	public void addBottomPanelButtons(final Button button) {
		// A null button, or a panel that does not exist yet, is ignored.
		if (button != null && optionsPanel != null) {
			AppActivity.instance.runOnUiThread(new Runnable() {

				@Override
				public void run() {
					// Only one button is kept: the previous one is detached from wherever it sits
					// before the new one is added.
					if (ListFragment.this.optionsButton != null && ListFragment.this.optionsButton.getParent() != null)
						((ViewGroup)ListFragment.this.optionsButton.getParent()).removeView(ListFragment.this.optionsButton);
		                    optionsButton = button;
	                    optionsPanel.addView(ListFragment.this.optionsButton);
				}
			});
		}
	}

	/**
	 * Удаляет кнопки c нижней панели
	 */
		public void removeBottomPanelButtons(){
			if (optionsButton != null){
				AppActivity.instance.runOnUiThread(new Runnable(){

					@Override
					public void run(){
						// Checked again on the UI thread because the field may have changed since
						// the outer test.
						if (ListFragment.this.optionsButton != null && ListFragment.this.optionsButton.getParent() != null)
							((ViewGroup)ListFragment.this.optionsButton.getParent()).removeView(ListFragment.this.optionsButton);
						ListFragment.this.optionsButton = null;
					}
				});
			}
		}
	
	/**
	 * возвращает кнопки, связанные с данной страницей
	 */
	@Override
	public PageAssociatedButtonSet getButtons() {
		return associatedButtonSet;
	}

	@Override
	public boolean getBx24ModernStyleFlag() { return bx24ModernStyle; }

	@Override
	public void setBx24ModernStyleFlag(boolean flag) { this.bx24ModernStyle = flag; }

	@Override
	public Bitmap getTitleIcon() {
		return mTitleIcon;
	}
	@Override
	public void setTitleIcon(Bitmap icon) {
		this.mTitleIcon = icon;
	}
	@Override
	public String getTitle() {
		return this.title;
	}
	@Override
	public void setTitle(String title) {
		this.title = title;
	}
	@Override
	public String getTitleBarGravity() {
		return this.titlebarGravity;
	}
	@Override
	public void setTitleBarGravity(String position) {
		this.titlebarGravity = position;
	}	
	@Override
	public String getDescription() {
		return this.description;
	}
	@Override
	public void setDescription(String desc) {
		this.description = desc;
	}
	@Override
	public String getTitleCallback() {
		return mTitleCallback;
	}
	@Override
	public void setTitleCallback(String callback) {
		this.mTitleCallback = callback;
	}
	
	@Override
	public ContextMenu getContextMenu() {
		// List pages provide no context menu.
		return null;
	}
	
	@Override
	public void setIsModal(boolean value) {
		mIsModal = value;
	}
	@Override
	public boolean isModal() {
		return mIsModal;
	}
	
	@Override
	public Fragment asFragment() {
		return this;
	}
	
	@Override
	public void onRefreshComplete() {
		// Called from any thread; the spinner is always stopped on the UI thread.
		if (refresh != null) {
			AppActivity.instance.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					refresh.setRefreshing(false);
				}
			});
		}
	}
	@Override
	public void onFiltering(boolean wasFiltered) {
		if (indexBar != null && mListAdapter != null) {
			// The index shows only when the alphabet is enabled and no filter is active. For
			// example, with the alphabet on and the text "ab" typed, wasFiltered is true and the
			// bar is GONE.
			indexBar.setVisibility(!mListAdapter.getSettings().isUseAlphabet() || wasFiltered ? View.GONE : View.VISIBLE);
		}
	}
	
	public TableSettings getSettings() {
		return mSettings;
	}
	public void setSettings(TableSettings mSettings) {
		this.mSettings = mSettings;
	}


    /**
     * Needs setParent to have been called. In mark mode init chose ListMultipleAdapter, so the
     * cast holds; the selected rows are sent to the callback as JSON, then the current and later
     * pages are closed. Otherwise "{}" is sent and the page stays open.
     */
    public Button createJsCallbackButton(final ButtonSetting buttonSettings) {
        final Button button = buttonFactory.createButton(buttonSettings);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(getSettings().isMarkMode()) {
                    // в mark mode отдаём JS выделенные элементы списка в виде JSON
                    ListMultipleAdapter multipleAdapter = (ListMultipleAdapter) getListAdapter();
                    final String result = multipleAdapter.getJSONSelectedItems().toString();
                    getParent().executeCallback(buttonSettings.jsCallback, result);
                    AppActivity.instance.getNavigator().removeCurrentAndSubsequentPages();
                } else {
                    getParent().executeCallback(buttonSettings.jsCallback, "{}");
                }
            }
        });

        return button;
    }
}
