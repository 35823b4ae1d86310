/*
 * Sells one paid feature in a dialog. The dialog lists service options and purchase options, and
 * for the four audience features it also shows a count and a row of avatars. show puts the
 * PaymentFeature into the arguments, and onCreateDialog reads it back before building anything
 * else. A click on a PurchaseOption starts a store purchase at once. A click on a ServiceOption
 * first passes a balance check, then opens a confirmation dialog, and that dialog's positive
 * button calls onClick(DialogInterface, int). That method marks the profile, orders the service
 * stored in selectedOption and dismisses the dialog, so selectedOption must be set before it runs.
 */
package com.mellenia.dating;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import app.api.ApiClient;
import app.api.Request;
import app.api.Response;
import app.inbox.ActivityEvent;
import app.inbox.PurchaseOption;
import app.inbox.ServiceOption;
import app.inbox.UserProfile;

import app.requests.FavoritesResponse;
import app.requests.GuestsRequest;
import app.requests.LikersRequest;
import app.requests.WantDateLikesRequest;

import app.ui.BaseDialogFragment;
import app.ui.AppState;
import app.ui.PaymentFeature;
import app.ui.PaymentListAdapter;
import app.ui.UserSession;

import app.view.ViewFinder;

import app.args.SerializableArgument;

import java.util.List;

public class PaymentsDialogFragment extends BaseDialogFragment
            implements View.OnClickListener, DialogInterface.OnClickListener {
    /**
     * Key under which show stores the feature in the arguments bundle.
     */
    public static final SerializableArgument serviceKey = new SerializableArgument("service");
    private PaymentFeature feature;
    private ViewGroup avatarsContainer;
    private TextView headerText;
    private ListView listView;
    /**
     * The number of avatar slots in the layout. It caps how many avatars are shown and sets the
     * page size of each avatar request.
     */
    private int avatarCount;
    /**
     * Set by the ServiceOption click and read when the confirmation is accepted.
     */
    private ServiceOption selectedOption;

    public PaymentsDialogFragment() {
        setArguments(new Bundle());
    }

    /**
     * Fills the header from a format string resource with the count, then reveals the first
     * min(count, avatarCount) avatar slots. For example, a count of 2 with 5 slots reveals
     * children 0 and 1, and the other slots keep their layout visibility.
     */
    private void showCount(int count, int format) {
        headerText.setText(getResources().getString(format, count));
        headerText.setVisibility(View.VISIBLE);
        int max = Math.min(count, avatarCount);
        for (int n=0; n<max; n++) {
            View child = avatarsContainer.getChildAt(n);
            child.setVisibility(View.VISIBLE);
        }
        avatarsContainer.setVisibility(View.VISIBLE);
    }

    private void bindFollowers(List<UserProfile> followers) {
        // Clamps to the number of slots, so a reply longer than the slot count fills only the
        // slots, and a shorter one leaves the rest untouched.
        int n = Math.min(followers.size(), avatarCount);
        for (int i=0;i<n; i++) {
            ImageView avatar = (ImageView) avatarsContainer.getChildAt(i);
            UserProfile profile = followers.get(i);
            // The placeholder is applied first, so the slot shows something while the image URL
            // loads.
            profile.getPlaceholder().applyTo(avatar);
            MediaUtils.loadImageUrl(avatar, profile.getAvatarUrl());
        }
    }

    private void bindGuests(List<GuestsRequest.GuestEntry> guests) {
        int n = Math.min(guests.size(), avatarCount);
        for (int i=0;i<n; i++) {
            ImageView avatar = (ImageView) avatarsContainer.getChildAt(i);
            GuestsRequest.GuestEntry entry = guests.get(i);
            UserProfile profile = entry.getUser();
            profile.getPlaceholder().applyTo(avatar);
            MediaUtils.loadImageUrl(avatar, profile.getAvatarUrl());
        }
    }

    private void bindWantDate(List<ActivityEvent> events) {
        int n = Math.min(events.size(), avatarCount);
        for (int i=0;i<n; i++) {
            ImageView avatar = (ImageView) avatarsContainer.getChildAt(i);
            UserProfile profile = events.get(i).getUser();
            profile.getPlaceholder().applyTo(avatar);
            MediaUtils.loadImageUrl(avatar, profile.getAvatarUrl());
        }
    }

    /**
     * Does nothing when the session has no service items, because the dialog's list is built from
     * them.
     */
    public static void show(FragmentActivity activity, PaymentFeature feature) {
        UserSession session = App.getInstance().getSessionState();
        if (session.getItems() == null)
            return;

        PaymentsDialogFragment dialog = new PaymentsDialogFragment();
        serviceKey.put(dialog.getArguments(), feature);
        try {
            // The IllegalStateException is caught and logged instead of thrown, for example when
            // the activity's state is already saved, so no dialog appears in that case.
            dialog.show(activity.getSupportFragmentManager(), "payments");
        } catch (IllegalStateException e) {
            Log.e(App.TAG, e.getMessage(), e);
        }
    }

    @Override
    public void onClick(View view) {
        Object tag = view.getTag();
        // The view's tag decides the path: a PurchaseOption goes to the store purchase for the
        // current user's id, and any other tag is treated as a ServiceOption.
        if (tag instanceof PurchaseOption) {
            PurchaseOption option = (PurchaseOption) tag;
            App app = App.getInstance();
            app.getPushManager().purchase(getActivity(), option.getProductId(),
                    app.getSessionState().getUser().getId());
        } else {
            // A view that reaches this branch must carry a ServiceOption tag and be a TextView,
            // because its text becomes the confirmation message.
            selectedOption = (ServiceOption) view.getTag();

            int price = selectedOption.getPrice();
            // When the balance check returns true, no confirmation dialog is shown and
            // selectedOption stays set without being ordered.
            if (MediaUtils.openMoneyIfInsufficient(getActivity(), price)) {
                return;
            }

            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            if (feature == PaymentFeature.LOOK_AT_ME)
                builder.setTitle(getResources().getString(R.string.buy_service_feature_me));
            else
                builder.setTitle(getResources().getString(R.string.buy_service));
            builder.setMessage(((TextView) view).getText());
            // The positive button is routed to this fragment's DialogInterface onClick; the
            // negative button only closes the confirmation.
            builder.setPositiveButton(R.string.yes, this);
            builder.setNegativeButton(R.string.no, null);
            builder.show();
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // The feature is read before anything else, because the title, header, avatar requests and
        // footer all depend on it.
        feature = (PaymentFeature) serviceKey.get(getArguments());
        Dialog dialog = createStyledDialog(R.layout.payments_dialog);

        UserSession session = App.getInstance().getSessionState();
        AppState credits = App.getInstance().getAppState();
        LayoutInflater inflater = getActivity().getLayoutInflater();
        List<ServiceOption> services = session.getItems();
        List<PurchaseOption> purchaseOptions = session.getHistory();

        PaymentListAdapter adapter = new PaymentListAdapter(this, inflater);
        adapter.updateItems(services, purchaseOptions, feature);

        TextView title = ViewFinder.find(dialog, R.id.title);
        title.setText(feature.getTitleRes());

        headerText = ViewFinder.find(dialog, R.id.avatars_header);
        avatarsContainer = ViewFinder.find(dialog, R.id.avatars_container);
        // Every request below asks for page 1 with a size equal to the slot count, so one reply
        // can fill every slot.
        avatarCount = avatarsContainer.getChildCount();
        
        ApiClient api = App.getApiClient();
        BaseActivity baseActivity = (BaseActivity) getActivity(); 
        // Each audience feature shows its cached session count at once, then fills the avatars
        // when its request returns; other features show no avatar row.
        if (feature == PaymentFeature.VIEW_FAV_ME) {
            showCount(session.getFavsMe(), R.string.dialog_followers_format);
            api.getFavouritesWhoMe(1, avatarCount, new ActivityRequestCallback(baseActivity) {
                @Override
                protected void onSuccess(Request request, Response response) { 
                    FavoritesResponse favResponse = (FavoritesResponse) response;
                    bindFollowers(favResponse.getItems());
                }
            });
        } else if (feature == PaymentFeature.VIEW_LIKERS) {
            showCount(session.getLikers(), R.string.dialog_likers_format);
            api.getLikers(1, avatarCount, new ActivityRequestCallback(baseActivity) {
                @Override
                protected void onSuccess(Request request, Response response) {
                    LikersRequest likersAnswer = (LikersRequest) response;
                    bindFollowers(likersAnswer.getItems());
                }
            });
        } else if (feature == PaymentFeature.VIEW_GUESTS) {
            showCount(session.getGuests(), R.string.dialog_guests_format);
            api.getGuests(1, avatarCount, new ActivityRequestCallback(baseActivity) {
                @Override
                protected void onSuccess(Request request, Response response) {
                    GuestsRequest guestsResponse = (GuestsRequest) response;
                    bindGuests(guestsResponse.getItems());
                }
            });
        }  else if (feature == PaymentFeature.VIEW_LIKES_ME_WANT_DATE) {
            // This feature reuses the likers format string but takes its count from getEncLikes.
            showCount(session.getEncLikes(), R.string.dialog_likers_format);

            api.getWantDateLikes(1, avatarCount, new ActivityRequestCallback(baseActivity) {
                @Override
                protected void onSuccess(Request request, Response response) { 
                    WantDateLikesRequest likesResponse = (WantDateLikesRequest) response;
                    bindWantDate(likesResponse.getItems());
                }
            });
        }

        listView = ViewFinder.find(dialog, R.id.list);
        View headerView = inflater.inflate(R.layout.payment_header, listView, false);
        TextView text = headerView.findViewById(R.id.text);
        if (feature == PaymentFeature.LOOK_AT_ME) {
            // The stats count is joined directly in front of the formatted look-at-me text, which
            // includes the current price from the app state.
            text.setText(session.getStatsCount() + getResources().getString(
                    R.string.look_at_me_text, credits.getLookAtMePrice()));
        } else {
            text.setText(feature.getTextRes());
        }
        listView.addHeaderView(headerView);

        // The premium footer is added only for the four audience features and only when the
        // profile is not hidden.
        if (!session.getProfile().isHidden()) {
            if (feature == PaymentFeature.VIEW_FAV_ME ||
                    feature == PaymentFeature.VIEW_LIKERS ||
                    feature == PaymentFeature.VIEW_GUESTS ||
                    feature == PaymentFeature.VIEW_LIKES_ME_WANT_DATE) {
                View premiumFooter = inflater.inflate(R.layout.payment_premium_footer, listView, false);
                premiumFooter.findViewById(R.id.premium_btn)
                        .setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                PremiumActivity.start(getActivity(), false, 0);
                            }
                        });
                listView.addFooterView(premiumFooter);
            }
        }

        // The header and footer are added before setAdapter, which older ListView versions
        // require.
        listView.setAdapter(adapter);
        return dialog;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        UserSession session = App.getInstance().getSessionState();
        AppState credits = App.getInstance().getAppState();
        UserProfile profile = session.getUser();
        // Each feature marks the matching flag on the session user. VIEW_GUESTS and VIEW_FAV_ME
        // also request a refresh, while VIEW_LIKES_ME_WANT_DATE and VIEW_LIKERS do not.
        if (feature == PaymentFeature.VIEW_GUESTS) {
            profile.setViewGuests(true);
            credits.setNeedRefresh(true);
        } else if (feature == PaymentFeature.VIEW_FAV_ME) {
            profile.setViewFavMe(true);
            credits.setNeedRefresh(true);
        } else if (feature == PaymentFeature.LOOK_AT_ME) {
            // For LOOK_AT_ME the profile is reset and given the chosen price. A LookAtMeFragment
            // that is on screen is rebound directly; if none is found, a refresh is requested
            // instead.
            profile.resetLookAtMe();
            profile.setLookAtMeService(selectedOption.getPrice());
            FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
            Fragment fragment = fragmentManager.findFragmentById(R.id.look_at_me_fragment);
            if (fragment instanceof LookAtMeFragment)
                ((LookAtMeFragment) fragment).bindProfile(profile);
            else
                credits.setNeedRefresh(true);
        } else if (feature == PaymentFeature.VIEW_LIKES_ME_WANT_DATE) {
            profile.setViewWantDate(true);
        } else if (feature == PaymentFeature.VIEW_LIKERS) {
            profile.setViewLikers(true);
        }
        // The order is sent after the local flags are set, using the option chosen in
        // onClick(View), and the dialog is then dismissed without waiting for the reply.
        App.getApiClient().orderPaymentService(selectedOption.getId(),
                new ActivityRequestCallback((BaseActivity)getActivity(), true));
        dismiss();
    }
}
