/*
 * Shows a paged grid of gifts and lets the user send one to a chosen contact. The contact is
 * registered in the app state and only its id goes into the fragment's arguments, so onCreateView
 * can look the profile up again after the fragment is recreated. The grid is built on resume and
 * asks this fragment for each page. Item clicks come back here, where a confirmation dialog runs a
 * funds check before the gift is ordered.
 */
package com.mellenia.dating;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.HeaderViewListAdapter;

import androidx.fragment.app.Fragment;

import app.api.Request;
import app.api.Response;
import app.args.LongArgument;
import app.ui.GiveGiftAdapter;
import app.widget.BaseGridAdapter;
import app.widget.PagedGridAdapter;
import app.widget.PagedGridListener;
import app.inbox.UserProfile;
import app.requests.GiftsRequest;

import java.util.ArrayList;

public class GiveGiftFragment extends Fragment implements AdapterView.OnItemClickListener, PagedGridListener {
	
	private static final LongArgument contactIdArg = new LongArgument("contactId");
	private UserProfile targetUser;
	private BaseGridAdapter gridAdapter;

	/**
	 * An empty argument bundle is set at construction so that setUser can write the id before the
	 * fragment is attached.
	 */
	public GiveGiftFragment() {
		setArguments(new Bundle());
	}

	/**
	 * The contact has to be stored before its id is saved, because onCreateView finds the profile
	 * only through the app state.
	 */
	public static GiveGiftFragment newInstance(UserProfile contact) {
		App.getInstance().getAppState().addContact(contact);
		GiveGiftFragment fragment = new GiveGiftFragment();
		fragment.setUser(contact);
		return fragment;
	}

	@Override
	public void onGridItemRequested(final PagedGridAdapter item, int page) {
		final BaseActivity activity = (BaseActivity) this.getActivity();
		// Pages hold 30 gifts, and the reply adds its items and the total count to the adapter
		// that asked.
		activity.api.getGifts(page, 30, new ActivityRequestCallback(activity) {

			@Override
			protected void onSuccess(Request req, Response r) {
				GiftsRequest result = (GiftsRequest) r;
				// The page goes to the grid that asked, which a new view may have replaced.
				item.addItems(result.getItems(), result.getTotalCount());
			}
		});
	}
	
	public void setUser(UserProfile user) {
		contactIdArg.put(getArguments(), user.getId());
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.give_gift_fragment, container, false);
		long userId = contactIdArg.get(getArguments());
		targetUser = App.getInstance().getAppState().getContact(userId);
		return view;
	}

	/**
	 * The grid belongs to the view: a view made again, as on a return from the back stack, gets a
	 * new grid on resume.
	 */
	@Override
	public void onDestroyView() {
		if (gridAdapter != null) {
			gridAdapter.release();
			gridAdapter = null;
		}
		super.onDestroyView();
	}

	@Override
	public void onItemClick(AdapterView parent, View view, int position, long id) {
		// The grid's adapter is wrapped in a HeaderViewListAdapter, so the gift is read from the
		// wrapped adapter.
		final GiftsRequest.Gift item = (GiftsRequest.Gift) ((HeaderViewListAdapter) parent.getAdapter())
				.getWrappedAdapter().getItem(position);

		final BaseActivity activity = (BaseActivity) getActivity();
		AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		builder.setTitle(R.string.send_gift);
		builder.setMessage(getResources().getString(R.string.give_gift_question, targetUser.getName()));
		builder.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				// The order is sent only when the funds check returns false; otherwise no order is
				// sent.
				if(!MediaUtils.openMoneyIfInsufficient(activity, item.getPrice())) {
					activity.api.orderGift(targetUser.getId(), 
							item.getId(), new ActivityRequestCallback(activity) {

						@Override
						protected void onSuccess(Request req, Response r) {
							// After a successful order the target profile's points are decremented
							// and the app state's gifts-updated flag is set. A confirmation naming
							// the target is then shown through the callback's own activity.
							targetUser.decrementPoints();
							App.getInstance().getAppState().setGiftsUpdated(true);
							String message = getResources().getString(R.string.gift_sent_format, targetUser.getName());
							this.activity.showAlert(null, message);
						} 
					});
				}
			}
		});
		// A null listener leaves the No button to simply close the dialog.
		builder.setNegativeButton(R.string.no, null);
		builder.show();
	}
	
	@Override
	public void onResume() {
		super.onResume();
		// The grid is built on the first resume of each view, because it needs the inflated view;
		// later resumes reuse it, and onDestroyView releases it.
		if(gridAdapter == null) {
			gridAdapter = new GiveGiftAdapter(this);
			gridAdapter.attach(getView(), null, R.string.no_results, new ArrayList<>());
			gridAdapter.setOnItemClickListener(this);
		}
	}
}
