/*
 * Shows one tab of user search results in a three-column grid that loads pages as the user
 * scrolls. The search type lives in the fragment arguments, which setSearchType writes and
 * onCreate reads back. When the adapter asks for more, loadPage runs a search with the session's
 * search params, 30 users per page, and FlirtsLoadCallback appends the results and the completion
 * flag to the adapter. Tapping a user opens the users gallery at that position.
 */
package com.mellenia.dating;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.api.Request;
import app.api.Response;
import app.inbox.UserProfile;

import app.requests.FlirtsResponse;

import app.ui.UserSession;

import app.widget.UserCardHolder;
import app.widget.UserGridAdapter;

import app.view.ViewFinder;

import app.args.StringArgument;

import java.util.ArrayList;

public class FlirtsTabFragment extends Fragment {
    private RecyclerView recyclerView;
    private UserGridAdapter adapter;
    private ArrayList users;
    private FlirtsLoadCallback loadCallback;

    private String searchType;

    public FlirtsTabFragment() {
        // Creating the Bundle here lets setSearchType write to the arguments right after
        // construction.
        setArguments(new Bundle());
    }

    public static FlirtsTabFragment newInstance(String searchType) {
        FlirtsTabFragment fragment = new FlirtsTabFragment();
        fragment.setSearchType(searchType);
        return fragment;
    }

    private void loadPage(int pageNumber) {
        BaseActivity activity = (BaseActivity) getActivity();
        UserSession session = App.getInstance().getSessionState();
        // Uses the page number chosen by the adapter and a fixed page size of 30.
        activity.api.search(session.getSearchParams(), searchType, pageNumber, 30, loadCallback);
    }

    public void setSearchType(String searchType) {
        SEARCH_TYPE_KEY.put(getArguments(), searchType);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        users = new ArrayList(30);
        // The list's initial capacity matches one page of 30.
        searchType = SEARCH_TYPE_KEY.get(getArguments());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.flirts_tab_fragment, container, false);

        recyclerView = ViewFinder.find(view, R.id.recycler);
        recyclerView.setHasFixedSize(true);
        GridLayoutManager layoutManager = new GridLayoutManager(getContext(), 3);
        recyclerView.setLayoutManager(layoutManager);

        // Created before the adapter, so any page request made through the adapter already has a
        // callback.
        loadCallback = new FlirtsLoadCallback((BaseActivity)getActivity());

        adapter = new UserGridAdapter(R.layout.user_grid_item, users, new UserGridAdapter.LoadMoreListener() {
            @Override
            public void onLoadMore(UserGridAdapter instance, int page) {
                loadPage(page);
            }
        });
        adapter.setOnUserSelectedListener(new UserCardHolder.OnUserSelectedListener() {
            @Override
            public void onUserSelected(Object item, int position, View v) {
                onUserClicked((UserProfile) item, position, v);
            }

            public void onUserClicked(UserProfile user, int position, View v) {
                // Before the gallery opens, this tab's search type is written into the shared
                // session search params.
                App.getInstance().getSessionState().getSearchParams().setSearchType(searchType);
                // When more pages remain, the count passed is one more than the users loaded: 30
                // loaded and not complete gives 31.
                UsersGalleryActivity.startWithUsers(FlirtsTabFragment.this.getActivity(), users, position, adapter.isComplete() ? users.size() : users.size() + 1);
            }
        });

        UserSession session = App.getInstance().getSessionState();
        boolean demoEnabled = session.getSettings() != null && session.getSettings().isDemoEnabled();
        boolean hasPhotos = session.getSettings() != null && session.getSettings().hasPhotos();
        boolean isRegistered = session.getUser().isRegistered();
        if (demoEnabled && hasPhotos && !isRegistered) {
            // Unregistered users in demo mode who have photos get some items locked.
            adapter.lockItems(4, 10);
        }

        recyclerView.setAdapter(adapter);

        return view;
    }

    private class FlirtsLoadCallback extends ActivityRequestCallback {
        private FlirtsLoadCallback(BaseActivity activity) {
            super(activity);
        }

        /**
         * Appends the page's users and records whether the last page has been reached.
         */
        @Override
        protected void onSuccess(Request request, Response response) {
            FlirtsResponse flirtsResponse = (FlirtsResponse) response;
            adapter.addUsers(flirtsResponse.getItems());
            adapter.setComplete(flirtsResponse.isComplete());
        }
    }

    private static final StringArgument SEARCH_TYPE_KEY = new StringArgument("searchType");
}
