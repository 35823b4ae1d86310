package app.ui;

import android.view.View;
import android.view.ViewGroup;

import com.mellenia.dating.R;

import app.requests.GiftsRequest;

import app.widget.BaseGridAdapter;
import app.widget.PagedGridListener;

import app.adapter.Bindable;

/**
 * Grid of gifts that the user can give, backed by the shared grid adapter and listener.
 */
public class GiveGiftAdapter extends BaseGridAdapter {

    public GiveGiftAdapter(PagedGridListener itemListener) {
        super(itemListener, 3, true);
    }

    @Override public View getItemView(int position, View convertView, ViewGroup parent,
            int columnWidth) {
        GiftsRequest.Gift gift = (GiftsRequest.Gift)getItem(position);
        // Recycled cells are reused as they are. findViews() runs only on fresh inflation, while
        // bind() runs for every position.
        Bindable boundView = (Bindable)convertView;
        if (convertView == null) {
            boundView = (Bindable)inflater.inflate(R.layout.give_gift_item, parent, false);
            boundView.findViews();
        }
        boundView.bind(gift, columnWidth);
        return (View)boundView;
    }
}
