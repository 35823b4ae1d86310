/*
 * Shows the user's point balance and a list of point packages, each row bound from a Product whose
 * price button starts a purchase. start() registers the contact in app state and sends its id and
 * an optional service cost through the intent. onCreate sends guests to login; otherwise it either
 * fetches prices over the network for a contact other than the signed-in user, or builds rows from
 * the product list in settings. onResume refreshes the balance and the not-enough-points notice
 * each time the screen comes back. The contact field is shared by onCreate and the purchase click
 * handlers, which fall back to the signed-in user when it is null.
 */
package com.mellenia.dating;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.view.animation.LayoutAnimationController;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.api.Request;
import app.api.Response;
import app.args.IntExtra;
import app.args.LongArgument;
import app.requests.PointsPriceRequest;
import app.inbox.Product;
import app.inbox.UserProfile;
import app.ui.GuardedClickListener;
import app.view.ViewFinder;

import java.util.List;

public class MoneyActivity extends BaseActivity {
    /**
     * Intent keys written by start() and read back in onCreate.
     */
    private static final LongArgument contactIdKey = new LongArgument("contactId");
    private static final IntExtra serviceCostKey = new IntExtra("serviceCost");
    private TextView moneyView;
    private LinearLayout contentLayout;
    private TextView notEnoughPointsView;
    /**
     * Balance as last read from settings in onResume.
     */
    private int points;
    private int serviceCost;
    /**
     * Set once in onCreate. When true, prices come from loadContact and populatePrices leaves out
     * the offerwall row.
     */
    private boolean loadingRemoteContact;
    private View loadingView;
    private UserProfile contact;

    public static void start(Context context, UserProfile contact) {
        // A cost of 0 keeps the not-enough-points notice hidden unless the balance is negative,
        // since onResume tests cost > points.
        start(context, contact, 0);
    }

    public static void start(Context context, UserProfile contact, int serviceCost) {
        // Only the contact's id travels in the intent; the profile itself is registered in app
        // state here.
        App.getInstance().getAppState().addContact(contact);
        Intent intent = new Intent(context, MoneyActivity.class);
        contactIdKey.put(intent, contact.getId());
        serviceCostKey.put(intent, serviceCost);
        context.startActivity(intent);
    }

    protected void showPoints(int points) {
        moneyView.setText(getResources().getString(R.string.points, points));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.money_activity);
        moneyView = ViewFinder.find(this, R.id.money);
        contentLayout = ViewFinder.find(this, R.id.content);
        notEnoughPointsView = ViewFinder.find(this, R.id.not_enough_points);
        serviceCost = serviceCostKey.get(getIntent());

        // Guests go to login and this screen closes. The return stops the rest of onCreate from
        // running on a finishing activity.
        if (settings.isGuest()) {
            LogRegActivity.start(this, true, true);
            finish();
            return;
        }

        UserProfile user = settings.getUser();
        long contactId = contactIdKey.get(getIntent());
        contact = sessionState.getContact(contactId);

        // Network prices are used only when a contact was found and it is not the signed-in user.
        // A missing contact or the user's own profile takes the local path. For example, contact
        // id 42 with user id 7 loads over the network, but contact id 7 does not.
        loadingRemoteContact = (contact != null && user.getId() != contact.getId());
        if (loadingRemoteContact) {
            // The loading row stays in the list until loadContact's callback removes it, on
            // success or on failure.
            loadingView = getLayoutInflater().inflate(R.layout.loading, contentLayout, false);
            contentLayout.addView(loadingView);
            loadContact(contact);
        } else {
            populatePrices(settings.getFilters());
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Re-read on every resume, not only in onCreate, so the shown balance and notice follow
        // the stored limit each time the screen returns.
        points = settings.getLimit();
        showPoints(points);
        // For example, a cost of 50 with 30 points shows the notice. With exactly 50 points it is
        // hidden, because the test is strictly greater.
        if (serviceCost > points) {
            final String message = getResources().getString(R.string.not_enough_points_message_format, serviceCost);
            notEnoughPointsView.setText(message);
            notEnoughPointsView.setVisibility(View.VISIBLE);
        } else {
            notEnoughPointsView.setVisibility(View.GONE);
        }
    }

    private void populatePrices(List<Product> products) {
        // A null list adds nothing, not even the offerwall row.
        if (products == null) {
            return;
        }
        // The offerwall row is added first, and only on the local path when the offerwall type is
        // positive.
        if (!loadingRemoteContact && settings.getOfferwall().getType() > 0) {
            View moreInfoItem = getLayoutInflater().inflate(R.layout.points_price_item, contentLayout, false);
            bindMoreInfoItem(moreInfoItem);
            contentLayout.addView(moreInfoItem);
        }
        for (Product product : products) {
            View view = getLayoutInflater().inflate(R.layout.points_price_item, contentLayout, false);
            bindPriceItem(product, view);
            contentLayout.addView(view);
        }
    }

    /**
     * Reuses the price-row layout but hides the bonus and plan views and turns the price button
     * into a link to the offerwall. The null tag means the button carries no product id.
     */
    private void bindMoreInfoItem(View view) {
        ((TextView) ViewFinder.find(view, R.id.points)).setText(R.string.free_points_price);
        ((TextView) ViewFinder.find(view, R.id.bonus_prefix)).setVisibility(View.GONE);
        ((TextView) ViewFinder.find(view, R.id.bonus)).setVisibility(View.GONE);

        Button price = ViewFinder.find(view, R.id.price);
        price.setText(R.string.more_info);
        price.setTag(null);
        price.setOnClickListener(new GuardedClickListener(pending) {
            @Override
            public void onClickAllowed(View view) {
                MediaUtils.showOfferwall(MoneyActivity.this);
            }
        });

        ImageView planImage = ViewFinder.find(view, R.id.plan);
        planImage.setVisibility(View.GONE);
    }

    private void bindPriceItem(Product product, View view) {
        TextView pointsView = ViewFinder.find(view, R.id.points);
        Resources r = getResources();
        pointsView.setText(r.getString(R.string.points, product.getPoints()));

        TextView bonusPrefixView = ViewFinder.find(view, R.id.bonus_prefix);
        TextView bonusView = ViewFinder.find(view, R.id.bonus);
        // Each bonus line is split into a title and a quoted body. If every line has the same
        // non-empty title, the title goes into the prefix view once and only the bodies are
        // listed. Otherwise the full lines are joined with newlines. For example, ["Get \"5
        // likes\"", "Get \"1 boost\""] gives the prefix "Get" and the body "\"5 likes\"\n\"1
        // boost\"".
        String[] bonusDescriptions = product.getBonus();
        if (bonusDescriptions != null && bonusDescriptions.length > 0) {
            int len = bonusDescriptions.length;
            String[][] parts = new String[len][];
            for (int i = 0; i < bonusDescriptions.length; i++) {
                parts[i] = splitDescription(bonusDescriptions[i]);
            }
            String prefix = parts[0][0];
            boolean allTitlesEqual = true;
            // Starts at 1 because parts[0] supplies the prefix the other titles are compared
            // against.
            for (int i = 1; i < len; i++) {
                if (!parts[i][0].equals(prefix)) {
                    allTitlesEqual = false;
                    break;
                }
            }
            StringBuilder builder;

            if (TextUtils.isEmpty(prefix) || !allTitlesEqual) {
                bonusPrefixView.setVisibility(View.GONE);
                builder = new StringBuilder(bonusDescriptions[0]);
                for (int i = 1; i < bonusDescriptions.length; i++) {
                    builder.append('\n');
                    builder.append(bonusDescriptions[i]);
                }
            } else {
                bonusPrefixView.setText(prefix);
                bonusPrefixView.setVisibility(View.VISIBLE);
                builder = new StringBuilder(parts[0][1]);
                for (int i = 1; i < len; i++) {
                    builder.append('\n');
                    builder.append(parts[i][1]);
                }
            }
            bonusView.setText(builder.toString());
            bonusView.setVisibility(View.VISIBLE);
        } else {
            bonusPrefixView.setVisibility(View.GONE);
            bonusView.setVisibility(View.GONE);
        }
        Button price = ViewFinder.find(view, R.id.price);
        price.setText(product.getCost());
        // The product id is stored as the tag so the click handler can read it back from the
        // clicked view.
        price.setTag(product.getProductId());
        price.setOnClickListener(new GuardedClickListener(pending) {
            @Override
            public void onClickAllowed(View view) {
                String productId = (String) view.getTag();
                UserProfile contact = MoneyActivity.this.contact;
                // With no contact, the purchase is made for the signed-in user's own id.
                if (contact == null) {
                    contact = settings.getUser();
                }
                app.getPushManager().purchase(MoneyActivity.this, productId, contact.getId());
            }
        });
        ImageView planImage = ViewFinder.find(view, R.id.plan);
        String planText = product.getPlan();
        if (planText != null) {
            // The label is trimmed and lower-cased before matching, so " -33% " still picks the 33
            // badge. Any other label hides the image.
            planText = planText.trim().toLowerCase();
            switch (planText) {
                case "-16%":
                    planImage.setImageResource(R.drawable.ng_off_16);
                    planImage.setVisibility(View.VISIBLE);
                    break;
                case "-33%":
                    planImage.setImageResource(R.drawable.ng_off_33);
                    planImage.setVisibility(View.VISIBLE);
                    break;
                case "-43%":
                    planImage.setImageResource(R.drawable.ng_off_43);
                    planImage.setVisibility(View.VISIBLE);
                    break;
                case "-50%":
                    planImage.setImageResource(R.drawable.ng_off_50);
                    planImage.setVisibility(View.VISIBLE);
                    break;
                default:
                    planImage.setVisibility(View.GONE);
            }
        } else {
            planImage.setVisibility(View.GONE);
        }
    }

    /**
     * Splits at the first double quote: the text before it, trimmed, is the title, and the rest,
     * quote included, is the body. A quote at index 0, or no quote at all, gives an empty title
     * and the whole string as the body. For example, "\"x\"" becomes ["", "\"x\""].
     */
    private String[] splitDescription(String description) {
        int index = description.indexOf("\"");
        if (index > 0) {
            return new String[]{
                    description.substring(0, index).trim(),
                    description.substring(index)
            };
        }
        return new String[]{"", description};
    }

    private void loadContact(UserProfile user) {
        api.getGivePointsPrice(user.getId(), new ActivityRequestCallback(this) {
            @Override
            protected void handleFailure(Request request, Response response) {
                super.handleFailure(request, response);
                // After the base failure handling, only the loading row is removed and no price
                // rows are added.
                contentLayout.removeView(loadingView);
            }

            @Override
            protected void onSuccess(Request request, Response response) {
                contentLayout.removeView(loadingView);
                // The fade-in layout animation is set before rows are added, so the new rows
                // animate in.
                LayoutAnimationController animation = AnimationUtils.loadLayoutAnimation(MoneyActivity.this, R.anim.layout_fade_in);
                contentLayout.setLayoutAnimation(animation);
                PointsPriceRequest priceRequest = (PointsPriceRequest) response;
                // populatePrices leaves out the offerwall row here, because loadingRemoteContact
                // is true on this path.
                populatePrices(priceRequest.getProducts());
            }
        });
    }

}
