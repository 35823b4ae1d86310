/*
 * Binds a UserProfile into views inside a given container: avatar, VIP badge, premium icon, status
 * text and a progress bar. findViews must run before bind or any setter, since it fills the fields
 * they use. bind picks the cheapest avatar source, and recycle clears the avatar and empties the
 * container.
 */
package app.ui;

import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import app.inbox.UserProfile;

import com.mellenia.dating.App;
import com.mellenia.dating.MediaUtils;
import com.mellenia.dating.R;

import app.view.ViewFinder;
import app.images.ImageLoader;
import app.images.MemoryCache;

public class UserViewHolder {

    private View premiumIcon;
    private TextView statusText;
    private ImageView avatar;
    private View vipView;
    private final ViewGroup container;
    private ProgressBar progressBar;

    public UserViewHolder(ViewGroup container) {
        this.container = container;
    }

    /**
     * Order: a full image already in the memory cache is shown and nothing is loaded; otherwise a
     * cached thumbnail is shown at once while the full image loads over it; otherwise the
     * placeholder shows while the full image loads with the progress bar.
     */
    private void bindAvatar(UserProfile user) {
        MemoryCache memoryCache = App.getMemoryCache();
        String fullUrl = user.getAvatarUrl();
        String thumbUrl = user.getThumbUrl();
        // An empty URL skips its cache lookup.
        if (!TextUtils.isEmpty(fullUrl)) {
            ImageLoader full = memoryCache.get(fullUrl);
            if (full != null) {
                MediaUtils.loadImage(avatar, full);
                return; // from cache
            }
        }
        if (!TextUtils.isEmpty(thumbUrl)) {
            ImageLoader thumb = memoryCache.get(thumbUrl);
            if (thumb != null) {
                MediaUtils.loadImage(avatar, thumb);
                MediaUtils.loadImageUrl(avatar, fullUrl);
                return; // from cache
            }
        }
        user.getPlaceholder().applyTo(avatar);
        MediaUtils.loadWithProgressBar(avatar, progressBar, fullUrl);
    }

    public void recycle() {
        Drawable drawable = avatar.getDrawable();
        // Only an ImageLoader drawable carries a load listener; it is detached before the image is
        // dropped.
        if (drawable instanceof ImageLoader) {
            ImageLoader imageLoader = (ImageLoader) drawable;
            imageLoader.setLoadListener(null);
        }
        avatar.setImageDrawable(null);
        // Removes every child of the container, including the views findViews located.
        container.removeAllViews();
    }

    public void bind(UserProfile user) {
        bindAvatar(user);
        setVip(user.isVip());
        setPremium(user.isPremium());
        setStatus(user.getStatus());
    }

    public View getPremiumIcon() {
        return premiumIcon;
    }

    public View getContainer() {
        return container;
    }

    public View getVipView() {
        return vipView;
    }

    public void findViews() {
        avatar = ViewFinder.find(container, R.id.avatar);
        vipView = ViewFinder.find(container, R.id.vip);
        premiumIcon = ViewFinder.find(container, R.id.premium_icon);
        statusText = ViewFinder.find(container, R.id.status);
        progressBar = ViewFinder.find(container, R.id.wait);
    }

    public void setPremium(boolean visible) {
        if (visible) {
            premiumIcon.setVisibility(View.VISIBLE);
        } else {
            premiumIcon.setVisibility(View.GONE);
        }
    }

    public void setStatus(String status) {
        // An empty status hides the text with INVISIBLE, keeping its space, while the badges use
        // GONE and free theirs.
        if (status == null || status.length() <= 0) {
            statusText.setVisibility(View.INVISIBLE);
        } else {
            statusText.setText(status);
            statusText.setVisibility(View.VISIBLE);
        }
    }

    public void setVip(boolean visible) {
        if (visible) {
            vipView.setVisibility(View.VISIBLE);
        } else {
            vipView.setVisibility(View.GONE);
        }
    }
}
