/*
 * Pages through a copy of a profile's photos taken at construction. Each page's key is the Image
 * itself: instantiateItem inflates a page, records it in viewsByImage, binds it and returns the
 * Image. isViewFromObject and destroyItem look the page up by that key. Binding shows the profile
 * placeholder first, then loads the photo with a progress bar and writes a counter, such as "3/7"
 * for index 2 of seven photos.
 */
package app.ui;

import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.viewpager.widget.PagerAdapter;

import app.inbox.UserProfile;

import app.inbox.Image;
import com.mellenia.dating.MediaUtils;
import com.mellenia.dating.R;

import app.view.ViewFinder;

import app.images.ImageLoader;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class PhotoPagerAdapter extends PagerAdapter {

    private Map viewsByImage = new HashMap(2);
    private final LayoutInflater inflater;
    private final UserProfile profile;
    private List images;

    public PhotoPagerAdapter(UserProfile profile, LayoutInflater inflater) {
        this.profile = profile;
        images = new ArrayList(profile.getPhotos());
        this.inflater = inflater;
    }

    private void bindPhoto(View root, Image photo, int index) {
        ImageView imageView = ViewFinder.find(root, R.id.photo);
        ProgressBar progressBar = ViewFinder.find(root, R.id.wait);
        profile.getPlaceholder().loadPhoto(imageView);
        MediaUtils.loadWithProgressBar(imageView, progressBar, photo.getUrl());
        TextView textView = ViewFinder.find(root, R.id.num_photos);
        textView.setText((index+1) + "/" + images.size());
    }

    /**
     * Releases the images of every live page but keeps their map entries, so destroyItem can still
     * find and remove those pages later.
     */
    public void recycleViews() {
        for (Object o : viewsByImage.values()) {
            ViewGroup root = (ViewGroup)o;
            recycleView(root);
        }
    }

    private void recycleView(ViewGroup root) {
        ImageView imageView = ViewFinder.find(root, R.id.photo);
        Drawable drawable = imageView.getDrawable();
        // Clearing the drawable's callback keeps an image that is still loading from reaching a
        // page that is being torn down.
        if (drawable instanceof ImageLoader) {
            ((ImageLoader)drawable).setCallback(null);
        }
        imageView.setImageDrawable(null);
        root.removeAllViews();
    }

    @Override public void destroyItem(ViewGroup container, int position, Object obj) {
        // An unknown key is ignored, so destroying the same page a second time does nothing.
        ViewGroup root = (ViewGroup)viewsByImage.remove(obj);
        if (root != null) {
            recycleView(root);
            container.removeView(root);
        }
    }

    @Override public int getCount() {
        return images.size();
    }

    @Override public Object instantiateItem(ViewGroup container, int position) {
        View root = inflater.inflate(R.layout.want_date_photo_item, null);
        Image photo = (Image)images.get(position);
        viewsByImage.put(photo, root);
        bindPhoto(root, photo, position);
        container.addView(root);
        return photo;
    }

    @Override public boolean isViewFromObject(View view, Object object) {
        return view == viewsByImage.get(object);
    }
}
