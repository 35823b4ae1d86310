package app.ui;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.mellenia.dating.App;
import com.mellenia.dating.PhotoCommentItem;
import com.mellenia.dating.R;

import app.api.Request;
import app.api.RequestListener;
import app.api.Response;
import app.args.LongArgument;
import app.inbox.Comment;
import app.inbox.Image;
import app.inbox.UserProfile;
import app.requests.PhotoCommentsRequest;
import app.view.ViewFinder;

import java.util.ArrayList;
import java.util.List;

/**
 * One profile's photos, full size and swipeable, opened at a given photo, with the comments on the
 * photo shown: the first page of them, a field to add one, and a remove button on one's own (and,
 * on one's own photo, on all). Only the profile id and the index travel in the arguments; the
 * profile itself is kept as a contact in the app state.
 */
public class GalleryFragment extends Fragment {
    /**
     * Only the id goes in the arguments; newInstance keeps the profile itself in the app state.
     */
    private static final LongArgument contactIdArg = new LongArgument("contactId");
    private static final String INDEX_KEY = "index";

    private PhotoPagerAdapter adapter;
    private ViewPager pager;
    private UserProfile profile;
    private CommentsAdapter comments;

    public static GalleryFragment newInstance(UserProfile profile, int index) {
        // Must come first, since onCreateView finds the profile only through the app state.
        App.getInstance().getAppState().addContact(profile);
        Bundle args = new Bundle();
        contactIdArg.put(args, profile.getId());
        args.putInt(INDEX_KEY, index);
        GalleryFragment fragment = new GalleryFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.gallery_fragment, container, false);
        pager = ViewFinder.find(view, R.id.photos_pager);
        profile = App.getInstance().getAppState().getContact(contactIdArg.get(getArguments()));
        // A profile no longer held (the process was restarted) leaves the pager empty.
        if (profile != null) {
            adapter = new PhotoPagerAdapter(profile, inflater);
            pager.setAdapter(adapter);
            // Only the first creation opens at the requested photo; afterwards the pager keeps
            // its own position.
            if (savedInstanceState == null) {
                pager.setCurrentItem(getArguments().getInt(INDEX_KEY));
            }
            comments = new CommentsAdapter(profile, inflater);
            ((ListView) ViewFinder.find(view, R.id.comments)).setAdapter(comments);
            pager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
                @Override
                public void onPageSelected(int position) {
                    // The last photo's comments go at once, so they never show under the new photo
                    // while its page loads.
                    comments.items.clear();
                    comments.notifyDataSetChanged();
                    loadComments();
                }
            });
            final EditText textView = ViewFinder.find(view, R.id.comment_text);
            ViewFinder.find(view, R.id.send).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    String text = textView.getText().toString().trim();
                    // There is no photo when the profile has none.
                    if (text.isEmpty() || shownPhoto() == null) {
                        return;
                    }
                    textView.setText("");
                    // Shown at once without a time, which the row labels as sending, until the
                    // reloaded page replaces it.
                    Comment comment = new Comment(App.getInstance().getSessionState().getUser(), text);
                    comments.items.add(comment);
                    comments.notifyDataSetChanged();
                    // The listener is tied to the photo shown at send time, and its reply is
                    // dropped once another photo is in view.
                    App.getApiClient().addPhotoComment(profile.getId(), shownPhoto().getId(), comment,
                            new CommentsListener(shownPhoto()));
                }
            });
            loadComments();
        }
        return view;
    }

    /** The photo on the pager's current page, or null while the pager is empty. */
    private Image shownPhoto() {
        List<Image> photos = profile.getPhotos();
        int index = pager.getCurrentItem();
        // Also null when the index is past the list, e.g. 0 with no photos.
        return index < photos.size() ? photos.get(index) : null;
    }

    private void loadComments() {
        Image photo = shownPhoto();
        if (photo != null) {
            // Offset 0 asks for the first page only.
            App.getApiClient().getPhotoComments(profile.getId(), photo.getId(), 0,
                    new CommentsListener(photo));
        }
    }

    /**
     * The reply to a comments request for one photo: a page of comments is shown, any other
     * success (an added or removed comment) reloads the page. Replies for a photo no longer shown
     * are dropped.
     */
    private class CommentsListener implements RequestListener {
        private final Image photo;

        CommentsListener(Image photo) {
            this.photo = photo;
        }

        @Override
        public void onStart(Request request) {
        }

        @Override
        public void onProgress(Request request, int transferred, int total) {
        }

        @Override
        public void onResponse(Request request, Response response) {
            // comments is null after onDestroyView, so a reply to a view that is gone does
            // nothing.
            if (comments == null || shownPhoto() != photo) {
                return;
            }
            if (response.isError()) {
                Toast.makeText(getActivity(), response.getMessage(), Toast.LENGTH_SHORT).show();
                // An error reloads the page, which also drops a comment shown before the server
                // took it.
                loadComments();
            } else if (response instanceof PhotoCommentsRequest) {
                comments.items.clear();
                comments.items.addAll(((PhotoCommentsRequest) response).getItems());
                comments.notifyDataSetChanged();
            } else {
                loadComments();
            }
        }

        @Override
        public void onError(Request request, int errorCode, String message) {
        }

        @Override
        public void onFinish(Request request) {
        }
    }

    private class CommentsAdapter extends BaseAdapter {
        private final List<Comment> items = new ArrayList<Comment>();
        private final UserProfile photoOwner;
        private final LayoutInflater inflater;

        CommentsAdapter(UserProfile photoOwner, LayoutInflater inflater) {
            this.photoOwner = photoOwner;
            this.inflater = inflater;
        }

        @Override
        public int getCount() { return items.size(); }

        @Override
        public Object getItem(int position) { return items.get(position); }

        @Override
        public long getItemId(int position) { return position; }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            PhotoCommentItem item;
            if (convertView == null) {
                // The owner is the same for every row, so it is set only when a row is made.
                item = (PhotoCommentItem) inflater.inflate(R.layout.photo_comment_item, parent, false);
                item.findViews();
                item.setPhotoOwner(photoOwner);
            } else {
                item = (PhotoCommentItem) convertView;
            }
            // Set on every bind, recycled rows included.
            item.setUser(App.getInstance().getSessionState().getUser());
            final Comment comment = items.get(position);
            item.bind(comment, position);
            // Set again on each bind, since a recycled row may now show another comment.
            item.getRemoveButton().setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The photo in view when tapped. The list only ever holds that photo's
                    // comments.
                    Image photo = shownPhoto();
                    App.getApiClient().removePhotoComment(profile.getId(), photo.getId(),
                            comment.getId(), new CommentsListener(photo));
                }
            });
            return item;
        }
    }

    @Override
    public void onDestroyView() {
        if (adapter != null) {
            // Recycles the photo pages' views.
            adapter.recycleViews();
            adapter = null;
        }
        // Cleared so that replies arriving after the view is gone are dropped.
        comments = null;
        super.onDestroyView();
    }
}
