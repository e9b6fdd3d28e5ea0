package com.midavel.android.fragments;

import android.graphics.Bitmap;
import android.support.v4.app.Fragment;

import com.midavel.android.widgets.ContextMenu;

/**
 * A page shown by the Navigator: its action bar buttons, title bar and modality.
 */
public interface IFragment {
    PageAssociatedButtonSet getButtons();

    boolean getBx24ModernStyleFlag();

    void setBx24ModernStyleFlag(boolean flag);

    Bitmap getTitleIcon();

    void setTitleIcon(Bitmap icon);

    String getTitle();

    void setTitle(String title);

    String getTitleBarGravity();

    void setTitleBarGravity(String gravity);

    String getDescription();

    void setDescription(String description);

    String getTitleCallback();

    void setTitleCallback(String callback);

    /**
     * Null when the page has none.
     */
    ContextMenu getContextMenu();

    void setIsModal(boolean value);

    /**
     * A modal page opens in a new navigation layer.
     */
    boolean isModal();

    Fragment asFragment();

    /**
     * Stops the page's pull-to-refresh spinner.
     */
    void onRefreshComplete();
}
