package app.ui;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.mellenia.dating.App;
import com.mellenia.dating.R;

import app.args.LongArgument;
import app.inbox.UserProfile;
import app.view.ViewFinder;

/**
 * One profile's photos, full size and swipeable, opened at a given photo. Only the profile id and
 * the index travel in the arguments; the profile itself is kept as a contact in the app state.
 */
public class GalleryFragment extends Fragment {
    private static final LongArgument contactIdArg = new LongArgument("contactId");
    private static final String INDEX_KEY = "index";

    private PhotoPagerAdapter2 adapter;

    public static GalleryFragment newInstance(UserProfile profile, int index) {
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
        ViewPager pager = ViewFinder.find(view, R.id.photos_pager);
        UserProfile profile = App.getInstance().getAppState().getContact(contactIdArg.get(getArguments()));
        // A profile no longer held (the process was restarted) leaves the pager empty.
        if (profile != null) {
            adapter = new PhotoPagerAdapter2(profile, inflater);
            pager.setAdapter(adapter);
            // Only the first creation opens at the requested photo; afterwards the pager keeps
            // its own position.
            if (savedInstanceState == null) {
                pager.setCurrentItem(getArguments().getInt(INDEX_KEY));
            }
        }
        return view;
    }

    @Override
    public void onDestroyView() {
        if (adapter != null) {
            adapter.recycleViews();
            adapter = null;
        }
        super.onDestroyView();
    }
}
