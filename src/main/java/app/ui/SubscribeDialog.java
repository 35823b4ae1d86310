/*
 * Builds and shows a dialog of purchase options for one service key. The constructor fills the
 * rows at once from the session's history, filtered and sorted, so that history must be loaded
 * before construction. Each row and its button carry their option as a tag; a click on either
 * starts a purchase for the session user through the push manager, and any click dismisses the
 * dialog. bindUser fills the header with a user's avatar and name.
 */
package app.ui;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.res.Resources;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import app.inbox.PurchaseOption;
import app.inbox.UserProfile;
import app.util.DimensionUtil;
import com.mellenia.dating.App;
import com.mellenia.dating.MediaUtils;
import com.mellenia.dating.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class SubscribeDialog implements View.OnClickListener {

    private Activity activity;
    private Dialog dialog;

    public SubscribeDialog(Activity activity) {
        this.activity = activity;
        dialog = new Dialog(activity, R.style.Theme_AudioDialog);
        dialog.setContentView(R.layout.subscribe_dialog);

        ViewGroup container = dialog.findViewById(R.id.container);
        populateTariffs(container);
    }

    /**
     * Returns an empty list when the session has no history.
     */
    private List<PurchaseOption> loadTariffs() {
        List<PurchaseOption> filtered = new ArrayList<PurchaseOption>();
        App app = App.getInstance();
        UserSession session = app.getSessionState();
        List<PurchaseOption> tariffs = session.getHistory();
        if (tariffs != null) {
            String source = PaymentFeature.ADMOB_TARIFF.getKey();
            for (PurchaseOption tariff : tariffs) {
                // The key is the receiver of equalsIgnoreCase, so an option whose service key is
                // null simply fails the match.
                if (source.equalsIgnoreCase(tariff.getServiceKey())) {
                    filtered.add(tariff);
                }
            }
        }
        // Order comes from PurchaseOption's own compareTo.
        Collections.sort(filtered);
        return filtered;
    }

    private View createTariffView(LayoutInflater inflater, ViewGroup container, PurchaseOption tariff) {
        // Inflated without attaching so it takes the container's layout params; populateTariffs
        // adds it.
        View view = inflater.inflate(R.layout.subscription_item, container, false);
        Resources res = container.getResources();
        // A 4dp bottom padding spaces the stacked rows.
        view.setPadding(0, 0, 0, DimensionUtil.dpToPx(res, 4));

        TextView durationView = view.findViewById(R.id.duration);
        String unit = tariff.getUnit();
        int count = tariff.getValue();
        durationView.setText(App.getInstance().formatUnit(unit, count));

        TextView priceView = view.findViewById(R.id.price);
        priceView.setText(res.getString(R.string.subscr_cost_format, tariff.getCost()));

        TextView costPerDayView = view.findViewById(R.id.cost_per_day);
        costPerDayView.setText(tariff.getCostPerDay());

        View btnBuy = view.findViewById(R.id.button);
        // The option travels as the tag, so onClick can read it from whichever view was pressed.
        btnBuy.setTag(tariff);
        btnBuy.setOnClickListener(this);
        return view;
    }

    private void populateTariffs(ViewGroup container) {
        Context ctx = dialog.getContext();
        LayoutInflater inflater = (LayoutInflater) ctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        for (PurchaseOption tariff : loadTariffs()) {
            View view = createTariffView(inflater, container, tariff);
            view.setTag(tariff);
            view.setOnClickListener(this);
            container.addView(view);
        }
    }

    public void bindUser(UserProfile user) {
        ImageView iconView = dialog.findViewById(R.id.avatar);
        user.getPlaceholder().applyTo(iconView);
        MediaUtils.loadImageUrl(iconView, user.getThumbUrl());

        TextView nameView = dialog.findViewById(R.id.name);
        nameView.setText(user.getName());
    }

    public void show() {
        dialog.show();
    }

    @Override
    public void onClick(View v) {
        Object tag = v.getTag();
        if (tag instanceof PurchaseOption) {
            PurchaseOption tariff = (PurchaseOption) tag;
            App app = App.getInstance();
            PushManager loader = app.getPushManager();
            // getUser throws IllegalStateException when the session has no user.
            UserProfile user = app.getSessionState().getUser();
            long userId = user.getId();
            loader.purchase(activity, tariff.getProductId(), userId);
        }
        // Runs for every click, so a view without an option tag just closes the dialog.
        dialog.dismiss();
    }
}
