/*
 * Shows the purchase choices for one paid feature. updateItems collects the service and purchase
 * options whose key matches the feature and sorts them. getView then draws subscriptions with
 * duration, price and per-day cost, and draws other options as a single price button. Each button
 * carries its option as a tag, so the shared click listener knows which option was chosen.
 */
package app.ui;

import android.content.res.Resources;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.TextView;

import app.inbox.PurchaseOption;
import app.inbox.ServiceOption;

import com.mellenia.dating.App;
import com.mellenia.dating.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

public class PaymentListAdapter extends BaseAdapter {

    private final View.OnClickListener clickListener;
    private final LayoutInflater inflater;
    /**
     * Stays null until updateItems runs, so updateItems must be called before the list asks for
     * the count or for any items.
     */
    private List items;

    public PaymentListAdapter(View.OnClickListener clickListener, LayoutInflater inflater) {
        this.clickListener = clickListener;
        this.inflater = inflater;
    }

    @Override
    public ServiceOption getItem(int index) {
        // PurchaseOption entries are stored in the same list, so they must also be ServiceOption
        // instances for this cast to hold.
        return (ServiceOption) items.get(index);
    }

    /**
     * A null list is skipped. The result holds options from both lists whose service key matches,
     * sorted together by their natural ordering.
     */
    public void updateItems(List serviceOptions, List purchaseOptions, PaymentFeature feature) {
        items = new ArrayList();

        String key = feature.getKey();

        if (serviceOptions != null) {
            Iterator iterator = serviceOptions.iterator();

            while (iterator.hasNext()) {
                ServiceOption serviceOption = (ServiceOption) iterator.next();

                if (key.equalsIgnoreCase(serviceOption.getServiceKey())) {
                    items.add(serviceOption);
                }
            }
        }

        if (purchaseOptions != null) {
            Iterator iterator = purchaseOptions.iterator();

            while (iterator.hasNext()) {
                PurchaseOption purchaseOption = (PurchaseOption) iterator.next();

                if (key.equalsIgnoreCase(purchaseOption.getServiceKey())) {
                    items.add(purchaseOption);
                }
            }
        }

        // Sorting requires every option type in the list to be mutually comparable.
        Collections.sort(items);
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public long getItemId(int position) {
        return getItem(position).getId();
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {
        ServiceOption item = getItem(position);
        View row;

        // Rows are inflated fresh on every call, because the two option kinds use different
        // layouts and the recycled view is not read.
        Resources resources = parent.getContext().getResources();

        if (item instanceof PurchaseOption) {
            row = inflater.inflate(R.layout.subscription_item, null);

            PurchaseOption subscr = (PurchaseOption) item;

            ((TextView) row.findViewById(R.id.duration)).setText(App.getInstance().formatUnit(subscr.getUnit(), subscr.getValue()));
            ((TextView) row.findViewById(R.id.price)).setText(resources.getString(R.string.subscr_cost_format, subscr.getCost()));
            ((TextView) row.findViewById(R.id.cost_per_day)).setText(subscr.getCostPerDay());

            View button = row.findViewById(R.id.button);
            button.setTag(item);
            button.setOnClickListener(clickListener);
        }
        else {
            row = inflater.inflate(R.layout.payment_item, null);

            String currencyCode = item.getUnit();
            String priceStr;

            // Options priced in points show only a quantity. Others format the currency value and
            // the quantity.
            if ("point".equals(currencyCode)) {
                priceStr = resources.getString(R.string.point_price_item, item.getQuantity());
            }
            else {
                priceStr = resources.getString(R.string.price_item, App.getInstance().formatUnit(currencyCode, item.getValue()),
                        item.getQuantity());
            }

            Button button = row.findViewById(R.id.button);
            button.setText(priceStr);
            button.setTag(item);
            button.setOnClickListener(clickListener);
        }

        return row;
    }
}
