/*
 * Lists the chat contacts in a ListView, filled from paged getChatContacts calls. reload raises a
 * generation counter and asks for page 1. Each callback compares the generation it captured and
 * drops any answer from an older load. The loading flag allows one request at a time per
 * generation. getView asks for the next page when the last row is drawn and fewer than totalCount
 * contacts are held. Page 1 replaces the list and later pages append to it.
 */
package com.mellenia.dating;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import app.api.Request;
import app.api.Response;
import app.inbox.Notification;
import app.inbox.UserProfile;
import app.requests.ChatContactsRequest;
import app.view.ViewFinder;

import java.util.ArrayList;
import java.util.List;

/**
 * The user's conversations, newest first, in pages of 20; a row opens that contact's chat. The
 * list is read again on every resume and when a message arrives, so unread counts stay current.
 */
public class ChatsListActivity extends BaseActivity implements AdapterView.OnItemClickListener {

    private static final int PAGE_SIZE = 20;

    private final List<UserProfile> contacts = new ArrayList<>();
    private ContactsAdapter adapter;
    private TextView emptyView;
    /**
     * The total from the last accepted response. It is 0 until one arrives, so no further page is
     * asked for before then.
     */
    private int totalCount;
    private boolean loading;
    /**
     * Counts the reloads, so that pages of an older load are dropped.
     */
    private int generation;

    public static void start(Context context) {
        context.startActivity(new Intent(context, ChatsListActivity.class));
    }

    @Override
    protected void onCreate(Bundle state) {
        super.onCreate(state);
        setContentView(R.layout.chats_list_activity);
        final ListView list = ViewFinder.find(this, R.id.list);
        emptyView = ViewFinder.find(this, R.id.empty);
        adapter = new ContactsAdapter();
        list.setAdapter(adapter);
        list.setOnItemClickListener(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        reload();
    }

    private void reload() {
        generation++;
        // Clearing the flag lets the new load start even while an older request is still open.
        // That request's onFinish will not touch the flag, because its generation no longer
        // matches.
        loading = false;
        loadPage(1);
    }

    private void loadPage(int page) {
        // getView calls this for the last row each time it is drawn, so this guard keeps it to one
        // request.
        if (loading) return;
        loading = true;
        final int requested = generation;
        api.getChatContacts(page, PAGE_SIZE, new ActivityRequestCallback(this) {
            @Override
            protected void onSuccess(Request request, Response response) {
                if (requested != generation) return;
                final ChatContactsRequest result = (ChatContactsRequest) response;
                // The list is cleared here rather than in reload, so the old rows stay on screen
                // until the new first page arrives.
                if (page == 1) contacts.clear();
                contacts.addAll(result.getItems());
                totalCount = result.getTotalCount();
                emptyView.setVisibility(contacts.isEmpty() ? View.VISIBLE : View.GONE);
                adapter.notifyDataSetChanged();
            }

            @Override
            public void onFinish(Request request) {
                super.onFinish(request);
                // Only the current generation clears the flag, so a stale finish cannot unlock
                // loading while a newer request is open.
                if (requested == generation) loading = false;
            }
        });
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        UserActivity.startWithUser(this, contacts.get(position), UserActivity.FragmentTag.CHAT);
    }

    @Override
    public void showMessageNotification(Notification notification) {
        super.showMessageNotification(notification);
        // A new message reloads from page 1, so the order and unread counts follow it.
        reload();
    }

    private class ContactsAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return contacts.size();
        }

        @Override
        public Object getItem(int position) {
            return contacts.get(position);
        }

        @Override
        public long getItemId(int position) {
            return contacts.get(position).getId();
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            final View view = convertView != null ? convertView
                    : getLayoutInflater().inflate(R.layout.chat_contact_item, parent, false);
            final UserProfile contact = contacts.get(position);
            ((TextView) ViewFinder.find(view, R.id.name)).setText(contact.getName());
            MediaUtils.setCountText((TextView) ViewFinder.find(view, R.id.unread),
                    contact.getUnreadCount(), 99, View.GONE);
            MediaUtils.loadImageUrl((ImageView) ViewFinder.find(view, R.id.avatar), contact.getAvatarUrl());
            // The last row showing asks for the next page while more remain.
            if (position == contacts.size() - 1 && contacts.size() < totalCount) {
                // With 40 contacts held and totalCount 50, this asks for page 40 / 20 + 1 = 3.
                loadPage(contacts.size() / PAGE_SIZE + 1);
            }
            return view;
        }
    }
}
