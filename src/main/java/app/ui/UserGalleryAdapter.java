/*
 * Pages through user profiles, one profile screen per page, and grows as more users arrive.
 * viewHolders maps each UserProfile returned as a page key to the holder of its screen. Each
 * holder is set up and bound when its page is created, and recycled when the page is destroyed or
 * clearViews runs. When a new page becomes primary the activity is told, and reaching the last
 * loaded user while totalCount is larger asks the activity for the next batch.
 */
package app.ui;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.viewpager.widget.PagerAdapter;

import app.inbox.UserProfile;

import com.mellenia.dating.R;
import com.mellenia.dating.UsersGalleryActivity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class UserGalleryAdapter extends PagerAdapter {

    private final LayoutInflater inflater;
    private final List users;
    /**
     * Starts at -1 so the first primary page, including position 0, is always reported.
     */
    private int currentPosition = -1;
    private Map viewHolders = new HashMap(2);
    private UsersGalleryActivity activity;

    private int totalCount;

    public UserGalleryAdapter(LayoutInflater inflater, List users) {
        this.inflater = inflater;
        this.users = new ArrayList(users);
    }

    public void addItems(List items) {
        users.addAll(items);
        notifyDataSetChanged();
    }

    /**
     * Afterwards every page lookup fails, so isViewFromObject matches nothing until pages are
     * created again.
     */
    public void clearViews() {
        for (Object userViewHolder : viewHolders.values()) {
            UserViewHolder userVH = (UserViewHolder) userViewHolder;
            userVH.recycle();
        }
        viewHolders.clear();
    }

    public void setTotalCount(int totalCount) {
        this.totalCount = totalCount;
    }

    public void setActivity(UsersGalleryActivity activity) {
        this.activity = activity;
    }

    @Override public void destroyItem(ViewGroup container, int pos, Object item) {
        UserViewHolder viewHolder = (UserViewHolder)viewHolders.remove(item);
        if (viewHolder != null) {
            viewHolder.recycle();
            container.removeView(viewHolder.getContainer());
        }
    }

    @Override public int getCount() {
        return users.size();
    }

    @Override public Object instantiateItem(ViewGroup container, int position) {
        UserProfile user = (UserProfile)users.get(position);
        ViewGroup root = (ViewGroup)inflater.inflate(R.layout.user_profile_fragment, null);
        container.addView(root);
        UserViewHolder viewHolder = new UserViewHolder(root);
        viewHolders.put(user, viewHolder);
        // findViews must run before bind, which fills the views that findViews located.
        viewHolder.findViews();
        viewHolder.bind(user);
        return user;
    }

    @Override public boolean isViewFromObject(View view, Object item) {
        UserViewHolder viewHolder = (UserViewHolder)viewHolders.get(item);
        return viewHolder != null && view == viewHolder.getContainer();
    }

    @Override public void setPrimaryItem(ViewGroup container, int position, Object object) {
        // With no activity, nothing is recorded, so the same position is still reported once an
        // activity is set.
        if (position != currentPosition && activity != null) {
            currentPosition = position;
            if (object instanceof UserProfile) {
                UserProfile user = (UserProfile)object;
                UserViewHolder viewHolder = (UserViewHolder)viewHolders.get(user);
                if (viewHolder != null) {
                    activity.onPageSelected(position, user, viewHolder);
                    // Example: with 20 users loaded and totalCount 50, making position 19 primary
                    // requests items from position 20. totalCount is 0 until it is set, so no
                    // further items are requested before then.
                    if (position == getCount() - 1 && getCount() < totalCount) {
                        activity.onGridItemRequested(null, position + 1);
                    }
                }
            }
        }
    }
}
