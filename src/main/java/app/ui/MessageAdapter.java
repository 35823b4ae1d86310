package app.ui;

import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.mellenia.dating.ChatFragment;
import com.mellenia.dating.MediaUtils;
import com.mellenia.dating.R;
import com.mellenia.dating.list.LoadingListLayout;

import app.inbox.ChatMessage;
import app.inbox.Image;
import app.inbox.UserProfile;
import app.inbox.VideoAttachment;
import app.inbox.AudioClip;
import app.view.ViewFinder;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

/**
 * The rows of one conversation, oldest at the top. History comes from the chat in pages of 20,
 * fetched from the newest backwards whenever the top row shows. Below the messages a button lets
 * the user check whether the contact has read them.
 */
public class MessageAdapter extends BaseAdapter {

    /**
     * View type ids must stay within 0 to getViewTypeCount() - 1, that is 0 to 4.
     */
    private static final int TYPE_LOADING = 0;
    private static final int TYPE_EMPTY = 1;
    private static final int TYPE_IN = 2;
    private static final int TYPE_OUT = 3;
    private static final int TYPE_CHECK = 4;

    /**
     * Sorts a page by date, then by id, so it does not matter in which order the server lists it.
     */
    private static final Comparator<ChatMessage> BY_DATE = new Comparator<ChatMessage>() {
        @Override
        public int compare(ChatMessage a, ChatMessage b) {
            final Date da = a.getDate(), db = b.getDate();
            // Missing or equal dates fall back to the id, so even equal times sort the same way
            // every time.
            if (da != null && db != null && !da.equals(db)) return da.compareTo(db);
            return Long.compare(a.getId(), b.getId());
        }
    };

    private final ChatFragment fragment;
    private final UserProfile contact;
    private final String checkReadLabel;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private ListView listView;
    private LayoutInflater inflater;
    /**
     * Replaced by the chat's own list in attach.
     */
    private List<ChatMessage> messages = new ArrayList<>();
    private String emptyText;
    private boolean loading;
    private boolean hasMore = true;
    private boolean checking;
    private boolean released;
    private boolean checkRow;

    /**
     * Asks the chat for the next page. Posted rather than called, so a row drawn during layout
     * does not start a request in the middle of it.
     */
    private final Runnable loadMore = new Runnable() {
        @Override
        public void run() {
            // One page at a time, none after the last page, and none after release.
            if (loading || !hasMore || released) return;
            loading = true;
            // Redraws so the loading row stays on top while the page is on its way.
            notifyDataSetChanged();
            // The chat pages by the number of messages already held.
            fragment.onLoadMore(null, messages.size());
        }
    };

    public MessageAdapter(ChatFragment fragment, UserProfile contact, String checkReadLabel) {
        this.fragment = fragment;
        this.contact = contact;
        this.checkReadLabel = checkReadLabel;
    }

    /**
     * Shows the messages in the layout's list and asks for the first page. The list given is the
     * adapter's own from then on.
     */
    public void attach(LoadingListLayout layout, View header, List<ChatMessage> items) {
        // Not copied: the chat and the adapter share this list.
        messages = items;
        listView = layout.getListView();
        inflater = LayoutInflater.from(listView.getContext());
        if (header != null) listView.addHeaderView(header);
        listView.setAdapter(this);
        // The first page goes through the same runnable, so its guards apply.
        handler.post(loadMore);
    }

    public void setEmptyText(String emptyText) {
        this.emptyText = emptyText;
        notifyDataSetChanged();
    }

    /**
     * Adds a page of older messages above the ones shown, keeping the rows in view where they
     * are. The first page scrolls to the newest message.
     */
    public void appendMessages(List<ChatMessage> page, boolean more) {
        if (released) return;
        // Asks made by the loading row while this page was on its way are answered by it.
        handler.removeCallbacks(loadMore);
        loading = false;
        hasMore = more;
        final List<ChatMessage> older = new ArrayList<>();
        if (page != null) {
            for (ChatMessage message : page) {
                // Only messages not held yet are added; those with id 0 are always added.
                if (!contains(message)) older.add(message);
            }
        }
        // Sorted on its own and placed above, so an older page never mixes into newer rows.
        Collections.sort(older, BY_DATE);
        // Taken before the page is added.
        final boolean first = messages.isEmpty();
        // The top row's position and pixel offset are taken before the insert. Row 3 at -12 px
        // with 20 new messages is reselected as row 23 at -12 px.
        final int firstVisible = listView.getFirstVisiblePosition();
        final View top = listView.getChildAt(0);
        final int topOffset = top == null ? 0 : top.getTop();
        messages.addAll(0, older);
        notifyDataSetChanged();
        // Selected before the list lays the page out, so that the loading row on top is not drawn
        // (which would ask for the next page) until the user scrolls up to it.
        if (first) listView.setSelection(getCount() - 1);
        else listView.setSelectionFromTop(firstVisible + older.size(), topOffset);
    }

    private boolean contains(ChatMessage message) {
        // A message without an id has not been taken by the server, so it never matches.
        if (message.getId() == 0) return false;
        for (ChatMessage m : messages) {
            if (m.getId() == message.getId()) return true;
        }
        return false;
    }

    public void addMessage(ChatMessage message) {
        messages.add(message);
        notifyDataSetChanged();
    }

    /**
     * Adds a message that arrived from the contact. Returns false when it is already shown.
     */
    public boolean addReceivedMessage(ChatMessage message) {
        // Returns false for null or for a message already shown.
        if (message == null || contains(message)) return false;
        addMessage(message);
        return true;
    }

    /**
     * Drops the offered gift, once a gift has been sent.
     */
    public void removePendingGift() {
        // Walks backwards, so remove(i) does not skip the next element.
        for (int i = messages.size() - 1; i >= 0; i--) {
            if (messages.get(i).isProposeGift()) messages.remove(i);
        }
        notifyDataSetChanged();
    }

    public void scrollToBottom() {
        if (listView == null) return;
        // Posted so the list has counted the new rows before it selects the last one.
        listView.post(new Runnable() {
            @Override
            public void run() {
                listView.setSelection(listView.getCount() - 1);
            }
        });
    }

    /**
     * Marks the sent messages whose read state is unknown as being checked.
     */
    public void startReadCheck() {
        checking = true;
        for (ChatMessage message : messages) {
            // Messages already read are left as they are.
            if (!message.isIncome() && !message.isReadStatusRead()) message.markChecked();
        }
        notifyDataSetChanged();
    }

    /**
     * Applies the answer of a read check: the sent messages up to the time the contact last read
     * the chat are read, the others unread. A null time means nothing was read.
     */
    public void updateReadState(Date readDate) {
        checking = false;
        for (ChatMessage message : messages) {
            if (message.isIncome() || message.isReadStatusRead()) continue;
            final Date sent = message.getDate();
            // Read when sent at or before the read time: with a read time of 12:00, a message sent
            // at 12:00 is read and one sent at 12:01 unread. A message without a date counts as
            // read whenever a read time is given.
            final boolean read = readDate != null && (sent == null || !sent.after(readDate));
            message.setReadStatus(read);
            if (read) message.setReadDate(readDate);
        }
        notifyDataSetChanged();
    }

    public void clear() {
        messages.clear();
        // With no more to load and no messages, the head row becomes the empty-text row.
        hasMore = false;
        loading = false;
        notifyDataSetChanged();
    }

    /**
     * Drops what is shown and loads the conversation again from the newest page.
     */
    public void reload() {
        messages.clear();
        hasMore = true;
        loading = false;
        notifyDataSetChanged();
        handler.post(loadMore);
    }

    /**
     * Redraws the rows, for a message whose state changed outside a request of this chat.
     */
    public void refresh() {
        notifyDataSetChanged();
        scrollToBottom();
    }

    /**
     * Stops paging; replies that arrive later are ignored.
     */
    public void release() {
        // loadMore and appendMessages check this.
        released = true;
        handler.removeCallbacks(loadMore);
    }

    private boolean hasUncheckedSent() {
        for (ChatMessage message : messages) {
            // A message still sending (id 0) does not bring up the check row.
            if (!message.isIncome() && message.getId() != 0 && !message.isReadStatusRead()) return true;
        }
        return false;
    }

    private int headRows() {
        // One head row: the loading row while a page is pending or more may come, otherwise the
        // empty text when nothing is held.
        return loading || hasMore || messages.isEmpty() ? 1 : 0;
    }

    private int footRows() {
        return checkRow ? 1 : 0;
    }

    /**
     * A reply fills a sent message's id on the network thread; the check row follows it only
     * here, so that the count the list knows stays as it was told.
     */
    @Override
    public void notifyDataSetChanged() {
        checkRow = hasUncheckedSent();
        super.notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        // More pages to come, 20 messages and an unchecked sent one give 1 + 20 + 1 = 22 rows.
        return headRows() + messages.size() + footRows();
    }

    @Override
    public Object getItem(int position) {
        // The head row gives a negative index and the foot row one past the list; both map to
        // null.
        final int index = position - headRows();
        return index >= 0 && index < messages.size() ? messages.get(index) : null;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public int getViewTypeCount() {
        return 5;
    }

    @Override
    public int getItemViewType(int position) {
        if (position < headRows()) return loading || hasMore ? TYPE_LOADING : TYPE_EMPTY;
        final ChatMessage message = (ChatMessage) getItem(position);
        // Past the messages, only the check row remains.
        if (message == null) return TYPE_CHECK;
        return message.isIncome() ? TYPE_IN : TYPE_OUT;
    }

    @Override
    public boolean isEnabled(int position) {
        final int type = getItemViewType(position);
        // Only message rows take taps.
        return type == TYPE_IN || type == TYPE_OUT;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        final int type = getItemViewType(position);
        switch (type) {
            case TYPE_LOADING:
                // The top row showing means the user reached the oldest message held.
                handler.post(loadMore);
                return convertView != null ? convertView
                        : inflater.inflate(R.layout.chat_loading_item, parent, false);
            case TYPE_EMPTY: {
                final View view = convertView != null ? convertView
                        : inflater.inflate(R.layout.chat_empty_item, parent, false);
                ((TextView) ViewFinder.find(view, R.id.text)).setText(emptyText);
                return view;
            }
            case TYPE_CHECK: {
                final View view = convertView != null ? convertView
                        : inflater.inflate(R.layout.chat_check_read_item, parent, false);
                final Button button = ViewFinder.find(view, R.id.check_read_btn);
                button.setText(checking ? fragment.getString(R.string.message_checking) : checkReadLabel);
                button.setEnabled(!checking);
                // The fragment listens to this button and to every message row.
                button.setOnClickListener(fragment);
                return view;
            }
            default: {
                final View view = convertView != null ? convertView : inflater.inflate(
                        type == TYPE_IN ? R.layout.chat_message_in : R.layout.chat_message_out, parent, false);
                bind(view, (ChatMessage) getItem(position));
                return view;
            }
        }
    }

    private void bind(View view, final ChatMessage message) {
        final TextView text = ViewFinder.find(view, R.id.text);
        final ImageView image = ViewFinder.find(view, R.id.image);
        final ImageView playIcon = ViewFinder.find(view, R.id.play_icon);
        final Button actionButton = ViewFinder.find(view, R.id.action_btn);
        final TextView time = ViewFinder.find(view, R.id.time);
        final TextView status = view.findViewById(R.id.status);

        // The message travels with the row in its tag.
        view.setTag(message);
        view.setOnClickListener(fragment);
        // Everything is reset first, since a recycled row may have shown another kind of message.
        text.setVisibility(View.GONE);
        image.setVisibility(View.GONE);
        image.setImageDrawable(null);
        playIcon.setVisibility(View.GONE);
        actionButton.setVisibility(View.GONE);

        if (message.isAudio()) {
            final AudioClip audio = message.getAudio();
            playIcon.setVisibility(View.VISIBLE);
            showText(text, audio == null ? fragment.getString(R.string.msg_sending_audio)
                    : fragment.getString(R.string.audio_duration_format,
                            audio.getDurationSec() / 60, audio.getDurationSec() % 60));
        } else if (message.isVideo()) {
            final VideoAttachment video = message.getVideo();
            playIcon.setVisibility(View.VISIBLE);
            if (video == null) showText(text, fragment.getString(R.string.msg_sending_video));
            else {
                // The video's title is the address of its preview picture.
                image.setVisibility(View.VISIBLE);
                MediaUtils.loadImageUrl(image, video.getTitle());
            }
        } else if (message.isGiphy()) {
            image.setVisibility(View.VISIBLE);
            GifHelper.loadGif(message.getText(), image);
        } else if (message.isProposeGift()) {
            showText(text, fragment.getString(R.string.gift_proposal, contact.getName()));
            if (message.getProposal() != null) {
                image.setVisibility(View.VISIBLE);
                MediaUtils.loadImageUrl(image, message.getProposal().getThumbnailUrl());
                actionButton.setVisibility(View.VISIBLE);
                actionButton.setText(R.string.send_gift);
                actionButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        fragment.showGiftDialog(message.getProposal());
                    }
                });
            }
        } else if (message.isWink()) {
            showText(text, fragment.getString(R.string.msg_wink));
        } else if (message.isWishEat() || message.isWishMusic() || message.isWishMovie()
                || message.isWishDrink() || message.isWishWalk()) {
            showText(text, fragment.getString(wishText(message)));
        } else {
            final Image file = message.getAttachedFile();
            if (file != null) {
                image.setVisibility(View.VISIBLE);
                // A photo still being sent shows from the device.
                if (file.getLocalUri() != null) image.setImageURI(file.getLocalUri());
                else MediaUtils.loadImageUrl(image, file.getThumbnailUrl());
            }
            if (!TextUtils.isEmpty(message.getText())) {
                text.setText(SmileyParser.replaceSmileys(message.getText(), view.getContext()));
                text.setVisibility(View.VISIBLE);
                // A long press on the text opens the fragment's context menu.
                fragment.registerForContextMenu(text);
            }
        }

        final Date date = message.getDate();
        time.setText(date == null ? "" : DateFormat.getTimeFormat(view.getContext()).format(date));
        if (status != null) status.setText(statusText(message));
    }

    private static void showText(TextView text, String value) {
        text.setText(value);
        text.setVisibility(View.VISIBLE);
    }

    private static int wishText(ChatMessage message) {
        if (message.isWishEat()) return R.string.wish_eat;
        if (message.isWishMusic()) return R.string.wish_music;
        if (message.isWishMovie()) return R.string.wish_movie;
        if (message.isWishDrink()) return R.string.wish_drink;
        return R.string.wish_walk;
    }

    /**
     * A message made here has no id until the server has taken it.
     */
    private String statusText(ChatMessage message) {
        // Checked before the read state, so a message not yet taken shows as sending unless it is
        // already marked read.
        if (message.getId() == 0 && !message.isRead()) return fragment.getString(R.string.msg_sending);
        if (message.isChecked()) return fragment.getString(R.string.message_checking);
        if (message.isReadStatusRead()) return fragment.getString(R.string.msg_read);
        if (message.isUnread()) return fragment.getString(R.string.msg_unread);
        return "";
    }
}
