/*
 * Lists a contact's gifts in a paged grid, loaded 20 at a time from the API, and opens the gallery
 * of the item's user when an item is tapped. The contact id is kept in the fragment arguments,
 * written by setContact and read on each load. The adapter is created on the first resume and
 * calls onLoadMore for further pages.
 */
package com.mellenia.dating;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;

import androidx.fragment.app.Fragment;

import app.args.LongArgument;
import app.feed.FeedLoader;
import app.feed.GridAdapter;
import app.inbox.GiftEvent;
import app.inbox.UserProfile;
import app.api.Request;
import app.api.Response;
import app.requests.UserGiftsRequest;

import com.mellenia.dating.list.LoadingListLayout;

import java.util.ArrayList;

public class ViewGiftsFragment extends Fragment
		implements AdapterView.OnItemClickListener, FeedLoader.LoadListener {
	private static final LongArgument contactIdArg = new LongArgument("contactId");

	private LoadingListLayout listLayout;
	private GridAdapter adapter;

	public ViewGiftsFragment() {
		// The arguments bundle is created here so that setContact can write into it before the
		// fragment is attached.
		setArguments(new Bundle());
	}

	public static ViewGiftsFragment newInstance(UserProfile contact) {
		ViewGiftsFragment f = new ViewGiftsFragment();
		f.setContact(contact);
		return f;
	}

	@Override
	public void onLoadMore(FeedLoader loader, final int fromPosition) {
		final BaseActivity activity = (BaseActivity)getActivity();
		long uid = contactIdArg.get(getArguments());
		// pages of 20 gifts, numbered from 1
		activity.api.getUserGifts(uid, fromPosition / 20 + 1, 20, new ActivityRequestCallback(activity) {
			@Override
			protected void onSuccess(Request request, Response resp) {
				final UserGiftsRequest response = (UserGiftsRequest)resp;
				// The total count comes with each page, so the adapter knows when everything is
				// loaded.
				adapter.addItems(response.getTotalCount(), response.getItems());
			}
		});
	}

	public void setContact(UserProfile contact) {
		Bundle args = getArguments();
		contactIdArg.put(args, contact.getId());
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle state) {
		listLayout = (LoadingListLayout)inflater.inflate(R.layout.view_gifts_fragment, container, false);
		return listLayout;
	}

	@Override
	public void onDestroy() {
		// The adapter exists only after the first resume.
		if (adapter != null) {
			adapter.release();
		}
		super.onDestroy();
	}

	@Override
	public void onItemClick(AdapterView parent, View v, int pos, long id) {
		GiftEvent item = (GiftEvent)parent.getAdapter().getItem(pos);
		MediaUtils.openUserGallery(getActivity(), item.getUser());
	}

	@Override
	public void onResume() {
		super.onResume();
		// Created only once, so it survives pause and resume; it attaches to the layout from
		// onCreateView with an empty list.
		if (adapter == null) {
			adapter = new GridAdapter(this, R.layout.gift_item);
			adapter.attach(listLayout, null, new ArrayList<>());
			adapter.setLoadListener(this);
		}
	}
}
