/*
 * Backs a view pager gallery in which each page is built from a Photo: a layout is inflated, the
 * photo's description is shown, and ImageUpdater gets the image view, progress bar and error text
 * so it can load the picture from the photo's url. The object handed back to the pager is the
 * private Item, not the view. That is why isViewFromObject compares against Item.page, and why
 * destroyItem detaches that view and drops the bitmap and view references.
 */
package com.midavel.android.gallery;

import android.graphics.PorterDuff;
import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.midavel.android.AppActivity;
import com.midavel.android.R;
import com.midavel.android.classes.ImageUpdater;
import com.midavel.android.touchimageview_gallery.TouchImageView;

public class GalleryPagerAdapter extends PagerAdapter implements IconPagerAdapter {
    private final AppActivity activity;
    private final ImageUpdater imageUpdater;
    private final Photo[] photos;

    public GalleryPagerAdapter(Photo[] photos) {
        this.photos = photos;
        // AppActivity.instance is read once here and used later for inflation and UI-thread
        // posting, so the adapter has to be created after that instance is set.
        activity = AppActivity.instance;
        imageUpdater = new ImageUpdater();
    }

    @Override
    public int getCount() {
        return photos.length;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        final Item item = new Item(photos[position], container);
        // The load starts before the page is attached to the container, and the progress bar and
        // error text are passed along so ImageUpdater can show the load state on them.
        imageUpdater.update(item.url, item.imageView, item.progressBar, item.errorText);
        container.addView(item.page);
        return item;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        final Item item = (Item)object;
        container.removeView(item.page);
        // Clearing the bitmap and nulling the view fields lets the page's memory go even if the
        // pager keeps holding the Item object.
        item.imageView.setImageBitmap(null);
        item.imageView = null;
        item.page = null;
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view == ((Item)object).page;
    }

    @Override
    public int getIconResId(int index) {
        // Every index reports -1 as its icon resource.
        return -1;
    }

    private class Item {
        public Item(Photo photo, ViewGroup container) {
            this.url = photo.url;
            this.page = (FrameLayout)activity.getLayoutInflater().inflate(R.layout.image_gallery_page, container, false);
            this.imageView = (TouchImageView)page.findViewById(R.id.imageView);
            this.progressBar = (ProgressBar)page.findViewById(R.id.progressBar);
            this.errorText = (TextView)page.findViewById(R.id.errorText);
            // The ring tint is posted through runOnUiThread, so it is applied on the UI thread
            // after this constructor returns.
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    progressBar.getIndeterminateDrawable().setColorFilter(
                            activity.getResources().getColor(R.color.progress_bar_ring_color),
                            PorterDuff.Mode.SRC_ATOP);
                }
            });

            TextView descriptionTextView = (TextView)page.findViewById(R.id.description);
            descriptionTextView.setText(photo.description);
        }
        
        final String url;
        FrameLayout page;
        TouchImageView imageView;
        final ProgressBar progressBar;
        TextView errorText;
    }
    
    /**
     * Both fields start as empty strings, so they are non-null unless a caller assigns null.
     */
    public static class Photo
    {
    	public String url = "";
    	public String description = ""; 
    }
}
