/*
 * Shows one page-loaded feed of BuzzEvent items, optionally limited to photos, inside a
 * FeedController. The controller calls back into onLoadMore with an offset, and each reply adds
 * its items together with a new total count. Clicking an item either follows the event's deep link
 * or opens the user's gallery. The photos-only flag lives in the arguments bundle, so it survives
 * recreation, and onCreateView copies it into a field that later requests read.
 */
package com.mellenia.dating;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.HeaderViewListAdapter;

import androidx.fragment.app.Fragment;

import app.api.Request;
import app.api.Response;
import app.inbox.BuzzEvent;
import app.inbox.UserProfile;

import com.mellenia.dating.list.LoadingListLayout;
import com.mellenia.dating.widgets.TimeView;

import app.requests.FeedResponse;

import app.ui.FeedController;
import app.ui.UserSession;

import app.feed.FeedLoader;

import app.view.ViewFinder;

import app.args.BooleanArgument;

import java.util.ArrayList;

public class NewsfeedFragment extends Fragment implements FeedLoader.LoadListener {
    /**
     * Key under which the photos-only flag is stored in the arguments bundle.
     */
    private static final BooleanArgument onlyPhotosKey = new BooleanArgument("onlyPhotos");
    private boolean onlyPhotos;
    private FeedController feedController;

    /**
     * Gives the fragment an empty arguments bundle, so setOnlyPhotos can write into it before the
     * fragment is attached; the framework keeps arguments across recreation.
     */
    public NewsfeedFragment() {
        setArguments(new Bundle());
    }

    public static NewsfeedFragment newInstance(boolean onlyPhotos) {
        NewsfeedFragment fragment = new NewsfeedFragment();
        fragment.setOnlyPhotos(onlyPhotos);
        return fragment;
    }

    @Override
    public void onLoadMore(FeedLoader loader, final int offset) {
        BaseActivity baseActivity = (BaseActivity) getActivity();
        baseActivity.api.searchFlirtbuzz(App.getInstance().getSessionState().getSearchParams(),
                offset, 20, onlyPhotos, new ActivityRequestCallback(baseActivity) {
                    @Override
                    protected void onSuccess(Request request, Response response) {
                        FeedResponse feedResponse = (FeedResponse) response;
                        // The new total is the rows already in the controller plus the rows
                        // returned. For example, 40 held plus 20 returned gives 60, or 80 when
                        // hasMore is true.
                        int count = feedController.getCount() + feedResponse.getCount();
                        // leave room for one more page of 20 while more items exist
                        if (feedResponse.hasMore())
                            count += 20;
                        feedController.addItems(count, feedResponse.getItems());
                    }
                });
    }

    public void setOnlyPhotos(boolean onlyPhotos) {
        onlyPhotosKey.put(getArguments(), onlyPhotos);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The flag is copied into the field here, so any onLoadMore call before the view exists
        // sees the default false.
        onlyPhotos = onlyPhotosKey.get(getArguments());
        View view = inflater.inflate(R.layout.newsfeed_tab_fragment, container, false);
        LoadingListLayout listLayout = ViewFinder.find(view, R.id.list_group);

        TimeView when = ViewFinder.find(view, R.id.when);
        feedController = new FeedController(this);
        feedController.attach(listLayout, null, new ArrayList<>());
        feedController.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The list's adapter is a HeaderViewListAdapter, so the item is read from the
                // adapter it wraps; clicks on items that are not a BuzzEvent do nothing.
                HeaderViewListAdapter listAdapter = (HeaderViewListAdapter) parent.getAdapter();
                Object o = listAdapter.getWrappedAdapter().getItem(position);
                if (o instanceof BuzzEvent) {
                    BuzzEvent event = (BuzzEvent) o;
                    String link = event.getGotoLink();
                    UserProfile user = event.getUser();
                    // A missing link or one the router does not support falls back to the user's
                    // gallery; otherwise the router handles the link using the current activity.
                    if (link == null || !DeepLinkRouter.isSupportedLink(link))
                        MediaUtils.openUserGallery(getContext(), user);
                    else
                        DeepLinkRouter.handleLink(App.getInstance().getCurrentActivity(), link, user);
                }
            }
        });
        feedController.attachTimeView(when);

        UserSession session = App.getInstance().getSessionState();
        // setAdInterval(3, 10) is applied only when the plan is both active and trial and the
        // profile is not hidden; a null plan skips it.
        boolean premium = session.getPlan() != null && session.getPlan().isActive();
        boolean hidden = session.getProfile().isHidden();
        boolean realtime = session.getPlan() != null && session.getPlan().isTrial();
        if (premium && realtime && !hidden)
            feedController.setAdInterval(3, 10);
        return view;
    }

    @Override
    public void onDestroy() {
        // feedController is created only in onCreateView, so it is null if the view was never
        // made.
        if (feedController != null)
            feedController.release();
        super.onDestroy();
    }
}
