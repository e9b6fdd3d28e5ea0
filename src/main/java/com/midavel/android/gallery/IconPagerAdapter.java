package com.midavel.android.gallery;

/**
 * A pager adapter that can name an icon for each page (-1 for none).
 */
public interface IconPagerAdapter {
    int getIconResId(int index);

    int getCount();
}
