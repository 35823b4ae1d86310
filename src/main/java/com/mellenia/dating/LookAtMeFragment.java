package com.mellenia.dating;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import java.util.ArrayList;
import java.util.List;

import app.api.Request;
import app.api.Response;
import app.inbox.UserProfile;
import app.requests.LookAtMeRequest;
import app.ui.LookAtMeGridAdapter;
import app.ui.PaymentFeature;
import app.view.ViewFinder;
import app.widget.PagedGridAdapter;
import app.widget.PagedGridListener;

/**
 * The look-at-me grid: users who paid to be shown first, the first one large. The header tells
 * whether the own profile is in it and offers the paid service when it is not.
 */
public class LookAtMeFragment extends Fragment implements PagedGridListener, AdapterView.OnItemClickListener {
    /**
     * Offsets count items, not pages: the second page starts at 30.
     */
    private static final int PAGE_SIZE = 30;

    /**
     * The users loaded so far, in grid order; the gallery opens on this list.
     */
    private final ArrayList<UserProfile> users = new ArrayList<>();
    /**
     * From the last page received; the gallery gets it with the users.
     */
    private int totalCount;
    private LookAtMeGridAdapter adapter;
    private TextView statusView;
    private Button joinButton;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.look_at_me_fragment, container, false);
        ListView listView = ViewFinder.find(view, R.id.list);
        // Inflated against the list without attaching, so its layout params fit the list; the
        // adapter adds it as the header.
        View header = inflater.inflate(R.layout.look_at_me_header, listView, false);
        statusView = ViewFinder.find(header, R.id.look_at_me_status);
        joinButton = ViewFinder.find(header, R.id.look_at_me_btn);
        joinButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                PaymentsDialogFragment.show(getActivity(), PaymentFeature.LOOK_AT_ME);
            }
        });

        UserProfile profile = App.getInstance().getSessionState().getUser();
        adapter = new LookAtMeGridAdapter(this, profile, false);
        // Starts empty; onResume asks for the first page through bindProfile.
        adapter.attach(listView, header, new ArrayList<>());
        listView.setOnItemClickListener(this);
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Runs on every resume, so a return from the paywall shows the new state and a fresh grid.
        bindProfile(App.getInstance().getSessionState().getUser());
    }

    @Override
    public void onDestroyView() {
        // The adapter is bound to this view's list, so it is released with the view.
        adapter.release();
        super.onDestroyView();
    }

    /**
     * Shows the own look-at-me state and reloads the grid from its start, so that a profile that
     * has just joined shows up in it. The paywall calls this after a purchase.
     */
    public void bindProfile(UserProfile profile) {
        if (profile.isVip()) {
            statusView.setText(R.string.look_at_me_in);
            joinButton.setVisibility(View.GONE);
        } else {
            statusView.setText(R.string.look_at_me_out);
            joinButton.setVisibility(View.VISIBLE);
        }
        // Both are emptied before the request, so offset 0 matches users.size() and the first page
        // is kept.
        users.clear();
        adapter.clear();
        onGridItemRequested(adapter, 0);
    }

    @Override
    public void onGridItemRequested(PagedGridAdapter item, final int offset) {
        // The fragment must sit in a BaseActivity and be attached when a page is asked for.
        final BaseActivity activity = (BaseActivity) getActivity();
        activity.api.getLookAtMe(offset, PAGE_SIZE, new ActivityRequestCallback(activity) {
            @Override
            protected void onSuccess(Request request, Response response) {
                LookAtMeRequest result = (LookAtMeRequest) response;
                // A page that arrives after a reload started again is dropped.
                if (offset != users.size()) {
                    return;
                }
                List<UserProfile> page = result.getItems();
                // With 30 users held, the page for offset 30 is appended and users grows to 60.
                users.addAll(page);
                totalCount = result.getTotalCount();
                adapter.addItems(page, totalCount);
            }
        });
    }

    /**
     * The grid reports the item's index as its position.
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Positions outside the loaded users are ignored.
        if (position >= 0 && position < users.size()) {
            UsersGalleryActivity.startWithUsers(getActivity(), users, position, totalCount);
        }
    }
}
