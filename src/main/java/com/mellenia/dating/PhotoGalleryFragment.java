/*
 * Shows a contact's photos in a grid and opens a full-screen gallery at the tapped photo.
 * newInstance puts the profile into the app-state contact cache and stores only its id in the
 * arguments. onCreateView looks the id up again and, if the profile is found, builds the grid
 * adapter through onUserLoaded. onUserLoaded can also be called later with a fresh profile, and
 * then it replaces the adapter. A tap replaces the content_fragment container with a
 * GalleryFragment and adds that change to the back stack.
 */
package com.mellenia.dating;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import app.inbox.UserProfile;

import app.inbox.Image;

import app.ui.GalleryFragment;
import app.ui.ProfileListener;

import app.view.ViewFinder;

import app.args.LongArgument;

import java.util.List;

public class PhotoGalleryFragment extends Fragment implements ProfileListener {
    /**
     * Only the contact id goes into the arguments; the profile itself is read back from the
     * app-state cache.
     */
    private static final LongArgument contactIdKey = new LongArgument("contactId");
    private GridView gridView;
    private UserProfile profile;

    public PhotoGalleryFragment() {
        setArguments(new Bundle());
    }

    /**
     * The profile is cached before the id is stored, so onCreateView can find it by id.
     */
    public static PhotoGalleryFragment newInstance(UserProfile profile) {
        App.getInstance().getAppState().addContact(profile);
        PhotoGalleryFragment fragment = new PhotoGalleryFragment();
        fragment.putProfile(profile);
        return fragment;
    }

    private void openPhoto(UserProfile profile, int index) {
        GalleryFragment galleryFragment = GalleryFragment.newInstance(profile, index);

        // The replace is added to the back stack, so Back returns to this grid.
        FragmentTransaction transaction = getFragmentManager().beginTransaction();
        transaction.addToBackStack(null);
        transaction.replace(R.id.content_fragment, galleryFragment, UserActivity.FragmentTag.PHOTO_FULL.name());
        transaction.commit();
    }

    @Override
    public void onUserLoaded(UserProfile profile) {
        // The profile is always stored. The adapter is built only when the fragment is added and
        // the grid exists; before that, onCreateView performs the binding.
        this.profile = profile;
        if (isAdded() && gridView != null) {
            PhotoGridAdapter adapter = new PhotoGridAdapter(this.profile,
                    profile.getPhotos(), getLayoutInflater());
            gridView.setAdapter(adapter);
        }
    }

    public void putProfile(UserProfile profile) {
        contactIdKey.put(getArguments(), profile.getId());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.photo_gallery_fragment, container, false);

        gridView = ViewFinder.find(view, R.id.grid);
        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Reads the field at click time, so it uses whichever profile onUserLoaded last
                // stored.
                openPhoto(profile, position);
            }
        });

        long contactId = contactIdKey.get(getArguments());
        UserProfile profile = App.getInstance().getAppState().getContact(contactId);
        // When the cache no longer holds the id the grid stays empty until onUserLoaded is called.
        if (profile != null)
            onUserLoaded(profile);
        return view;
    }

    /**
     * Adapts a list of Image objects to PhotoGridItem views. Item ids are simply the positions.
     */
    public static class PhotoGridAdapter extends BaseAdapter {
        private final UserProfile contact;
        private final LayoutInflater inflater;
        private List<Image> images;

        public PhotoGridAdapter(UserProfile contact, List<Image> images, LayoutInflater inflater) {
            this.contact = contact;
            this.images = images;
            this.inflater = inflater;
        }

        @Override
        public int getCount() { return images.size(); }

        @Override
        public Object getItem(int position) { return images.get(position); }

        @Override
        public long getItemId(int position) { return position; }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            Image image = images.get(position);
            PhotoGridItem item;
            // findViews and setContact run only when a new item view is inflated; a recycled view
            // keeps its contact and is only rebound to the new image and position.
            if (convertView == null) {
                item = (PhotoGridItem) inflater.inflate(R.layout.photo_grid_item, parent, false);
                item.findViews();
                item.setContact(contact);
            } else {
                item = (PhotoGridItem) convertView;
            }
            item.bind(image, position);
            return item;
        }
    }
}
