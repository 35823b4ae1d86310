/*
 * A premium subscription screen. start() passes whether premium is active and an optional header
 * string id. When premium is active, only the "on" header is set. Otherwise the header comes from
 * the given id or the default, and one row is added for each purchase-history entry whose service
 * key is the premium key. Each row shows the duration, a per-day price, a price label chosen by
 * period and an optional plan label, and its button starts a purchase of that product for the
 * signed-in user.
 */
package com.mellenia.dating;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.args.BooleanArgument;
import app.args.IntExtra;
import app.inbox.PurchaseOption;
import app.inbox.UserProfile;
import app.ui.GuardedClickListener;
import app.ui.PaymentFeature;
import app.ui.UserSession;
import app.view.ViewFinder;

import java.util.List;

public class PremiumActivity extends BaseActivity {
    private static final BooleanArgument activeKey = new BooleanArgument("active");
    private static final IntExtra headerTextIdKey = new IntExtra("headerTextId");

    private LinearLayout contentLayout;

    public static void start(Activity activity, boolean fromService, int headerTextId) {
        Intent intent = new Intent(activity, PremiumActivity.class);
        activeKey.put(intent, fromService);
        headerTextIdKey.put(intent, headerTextId);
        activity.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.premium_activity);

        UserSession sessionState = App.getInstance().getSessionState();
        contentLayout = ViewFinder.find(this, R.id.content);

        TextView header = ViewFinder.find(this, R.id.premium_header);
        boolean active = activeKey.get(getIntent());
        // When premium is active, no purchase rows are added.
        if (active) {
            header.setText(R.string.premium_header_on);
        } else {
            int headerTextId = headerTextIdKey.get(getIntent());
            // A header id of 0 selects the default "off" header.
            if (headerTextId != 0) {
                header.setText(headerTextId);
            } else {
                header.setText(R.string.premium_header_off);
            }

            List<PurchaseOption> history = settings.getHistory();
            // With a null history, the screen shows only the header.
            if (history != null) {
                for (PurchaseOption purchaseOption : history) {
                    // The premium key is on the left of equals, so an entry with a null service
                    // key is simply skipped.
                    if (PaymentFeature.PREMIUM.getKey().equals(purchaseOption.getServiceKey())) {
                        View view = getLayoutInflater().inflate(R.layout.premium_subscription_item, contentLayout, false);
                        bindSubscriptionItem(purchaseOption, view);
                        contentLayout.addView(view);
                    }
                }
            }
        }
    }

    private void bindSubscriptionItem(PurchaseOption option, View view) {
        ((TextView) ViewFinder.find(view, R.id.duration)).setText(App.getInstance().formatUnit(option.getUnit(), option.getValue()));

        ((TextView) ViewFinder.find(view, R.id.price_per_period)).setText(getResources().getString(R.string.per_day, option.getCostPerDay()));

        String unit = option.getUnit();
        int valueUnitValue = option.getValue();
        String priceStr = option.getCost();
        // One year and twelve months both use the yearly format, and one, three and six months
        // each have their own format. Any other combination, for example nine months or a "week"
        // unit, keeps the raw cost string.
        if (("year".equals(unit) && valueUnitValue == 1)
                || ("month".equals(unit) && valueUnitValue == 12)) {
            priceStr = getResources().getString(R.string.yearly_format, option.getCost());
        } else if ("month".equals(unit)) {
            if (valueUnitValue == 1) {
                priceStr = getResources().getString(R.string.monthly_format, option.getCost());
            } else if (valueUnitValue == 3) {
                priceStr = getResources().getString(R.string.m3_format, option.getCost());
            } else if (valueUnitValue == 6) {
                priceStr = getResources().getString(R.string.m6_format, option.getCost());
            }
        }

        TextView plan = ViewFinder.find(view, R.id.plan);
        String planStr = option.getPlanLabel();
        if (!TextUtils.isEmpty(planStr)) {
            plan.setText(planStr);
            plan.setVisibility(View.VISIBLE);
        } else {
            // INVISIBLE rather than GONE keeps the label's space, so rows with and without a plan
            // line up.
            plan.setVisibility(View.INVISIBLE);
        }

        Button price = ViewFinder.find(view, R.id.price_per_day);
        price.setText(priceStr);
        // The product id travels in the tag. The purchase always uses the signed-in user's id.
        price.setTag(option.getProductId());
        price.setOnClickListener(new GuardedClickListener(pending) {
            @Override
            public void onClickAllowed(View view) {
                String productId = (String) view.getTag();
                UserProfile user = settings.getUser();
                app.getPushManager().purchase(PremiumActivity.this, productId, user.getId());
            }
        });
    }
}
