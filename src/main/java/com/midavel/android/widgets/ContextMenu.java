/*
 * Shows a full-screen popup menu whose rows come from the "items" array of a JSON object, anchored
 * at the top of the fragment's web view. The caller sets data with setData, then calls build, then
 * show. The first build, or a forced one, creates the window, layout and adapter in a runnable
 * posted to the UI thread. A later unforced build only swaps the adapter's array. The popup closes
 * on an outside touch or on a tap on the transparent action-bar cover or the black backdrop.
 */
package com.midavel.android.widgets;

import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;

import com.midavel.android.AppActivity;
import com.midavel.android.R;
import com.midavel.android.adapters.ContextMenuAdapter;
import com.midavel.android.web.WebViewFragment;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ContextMenu {
    /**
     * Null until the runnable posted by build has run; show, hide and isShow treat null as not
     * built, but updateSize does not check for it.
     */
    private PopupWindow mMenuWindow;
    private View mMainView = null;
    private AppActivity mActivity;
    private WebViewFragment mFragment;
    private JSONObject mData;
    private ListView mListView;
    /**
     * Created only by the full build path; the refresh path of build and show both dereference it,
     * so they depend on a full build having run first.
     */
    private ContextMenuAdapter mMenuAdapter = null;

    public ContextMenu(AppActivity activity, WebViewFragment webFragment) {
        mActivity = activity;
        mFragment = webFragment;
    }

    /**
     * Must be set before build, because both build paths read its "items" array.
     */
    public void setData(JSONObject data) {
        mData = data;
    }

    public JSONObject getData() {
        return mData;
    }

    public PopupWindow getMenuWindow() {
        return mMenuWindow;
    }

    public void build(Boolean force) {
        // Reuses the existing window unless forced. This path runs on the caller's thread, while
        // the rebuild path is posted to the UI thread.
        if (mMenuWindow != null && !force) {
            // Refresh data
            try {
                JSONArray jsonArray = mData.getJSONArray("items");
                // If "items" is missing, the exception is only printed and the adapter keeps its
                // previous array, yet the change notification below still fires.
                mMenuAdapter.setData(jsonArray);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            mMenuAdapter.notifyDataSetChanged();
        } else {
            // Posted to the UI thread, so build returns before the new window exists; a show
            // called right after may still see null or the old window.
            mActivity.runOnUiThread(
                new Runnable() {
                    public void run() {
                        Rect r = new Rect();
                        Window w = mActivity.getWindow();
                        w.getDecorView().getWindowVisibleDisplayFrame(r);

                        // Dismisses the previous popup before the field is overwritten; otherwise
                        // the old window would stay on screen with nothing left to dismiss it.
                        hide();
                        mMenuWindow = new PopupWindow(mActivity);
                        mMenuWindow.setBackgroundDrawable(new BitmapDrawable());

                        mMenuWindow.setTouchable(true);
                        mMenuWindow.setOutsideTouchable(true);

                        // Outside touches are consumed and close the menu; every other event
                        // returns false so the list and the backdrop still receive it.
                        mMenuWindow.setTouchInterceptor(new View.OnTouchListener() {
                            @Override
                            public boolean onTouch(View view, MotionEvent motionEvent) {
                                boolean status;
                                if (motionEvent.getAction() == MotionEvent.ACTION_OUTSIDE) {
                                    mMenuWindow.dismiss();
                                    status = true;
                                } else {
                                    status = false;
                                }
                                return status;
                            }
                        });
                        // Sized to the display controller's full width and height, so the popup
                        // covers the screen and its backdrop catches stray taps.
                        mMenuWindow.setWidth(mActivity.mDisplayController.getWidth());
                        mMenuWindow.setHeight(mActivity.mDisplayController.getHeight());

                        mMainView = mActivity.getLayoutInflater().inflate(R.layout.list_menu, null);

                        View backView = mMainView.findViewById(R.id.menu_back);
                        View coverBarView = mMainView.findViewById(R.id.action_bar_cover);

                        // The cover is exactly as tall as the action bar and transparent, so a tap
                        // on the visible action bar area closes the menu.
                        LinearLayout.LayoutParams coverParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                                mActivity.getSupportActionBar().getHeight());

                        coverBarView.setLayoutParams(coverParams);
                        coverBarView.setBackgroundColor(Color.TRANSPARENT);

                        mListView = (ListView) mMainView.findViewById(R.id.list);

                        mMainView.setMinimumWidth(mActivity.mDisplayController.getWidth());
                        mMainView.setMinimumHeight(mActivity.mDisplayController.getHeight());

                        backView.setBackgroundColor(Color.BLACK);
                        coverBarView.setOnClickListener(new View.OnClickListener() {
                                                            @Override
                                                            public void onClick(View view) {
                                                                mMenuWindow.dismiss();
                                                            }
                                                        }
                        );
                        backView.setOnClickListener(new View.OnClickListener() {
                                                        @Override
                                                        public void onClick(View view) {
                                                            mMenuWindow.dismiss();
                                                        }
                                                    }
                        );

                        mMenuAdapter = new ContextMenuAdapter(mActivity, mFragment);

                        // Stays null when "items" is missing, and that null is passed to the
                        // adapter unchanged.
                        JSONArray jsonArray = null;
                        try {
                            jsonArray = mData.getJSONArray("items");
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        mMenuWindow.setContentView(mMainView);

                        mMenuAdapter.setData(jsonArray);
                        mListView.setAdapter(mMenuAdapter);

                        mMenuWindow.setAnimationStyle(R.style.Animation);
                    }
                }
            );
        }
    }

    /**
     * Does nothing until a build has created the window, while it is already showing, or when the
     * adapter's array is empty, so an empty menu never appears.
     */
    public void show() {
        if (mMenuWindow != null && !mMenuWindow.isShowing()) {
            if (mMenuAdapter.getData().length() > 0) {
                mActivity.runOnUiThread(
                    new Runnable() {
                        public void run() {
                            mMenuWindow.setAnimationStyle(R.style.Animation);
                            // Gravity.TOP with a zero offset places the popup at the top of the
                            // window that holds the web view.
                            mMenuWindow.showAtLocation(mFragment.getWeb(), Gravity.TOP, 0, 0);
                        }
                    }
                );
            }
        }
    }

    public void hide() {
        if (mMenuWindow != null && mMenuWindow.isShowing()) {
            mMenuWindow.dismiss();
        }
    }

    public boolean isShow() {
        return (mMenuWindow != null && mMenuWindow.isShowing());
    }

    /**
     * Re-shows the current window without rebuilding it; when the adapter has no items it just
     * stays hidden.
     */
    public void refresh() {
        hide();
        show();
    }

    /**
     * Call after a display size change; this requires a completed build, since the window is used
     * without a null check.
     */
    public void updateSize() {
        getMenuWindow().setWidth(mActivity.mDisplayController.getWidth());
        getMenuWindow().setHeight(mActivity.mDisplayController.getHeight());
    }
}
