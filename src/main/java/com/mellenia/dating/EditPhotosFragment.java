/*
 * Shows the signed-in user's photos for editing and keeps upload progress on screen. Photos not on
 * moderation go through the paged grid adapter, while photos on moderation and pending uploads are
 * added as separate item views to a header container. refreshGrid rebuilds both parts from a photo
 * list, and onResume picks the empty or full layout, rebuilds the grid and fetches the own profile
 * when photos are counted but not loaded. Upload items carry their Uri as a view tag, which is how
 * the progress methods find them. The busy flag gates the add-photo button and is cleared in
 * onResume and clearBusy.
 */
package com.mellenia.dating;

import android.content.Intent;
import android.graphics.PorterDuff;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.HeaderViewListAdapter;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import app.inbox.Image;

import app.api.Request;
import app.api.Response;
import app.inbox.UserProfile;

import app.requests.ProfileRequest;

import app.ui.GalleryFragment;
import app.ui.GuardedClickListener;
import app.ui.OnViewClickListener;
import app.ui.PickResult;

import app.widget.BaseGridAdapter;
import app.widget.PagedGridAdapter;
import app.widget.PagedGridListener;

import app.util.DimensionUtil;
import app.view.ViewFinder;

import app.args.BooleanArgument;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

public class EditPhotosFragment extends Fragment {
    /**
     * Header view holding the moderation and upload items; the grid adapter attaches it above the
     * regular photos.
     */
    private ViewGroup gridContainer;
    private UserProfile contact;
    private View emptyView;
    private View fullView;
    private PhotoGridAdapter photoAdapter;
    /**
     * Shared with the add-photo click guard, so repeated taps do nothing until onResume or
     * clearBusy resets it.
     */
    private AtomicBoolean busy = new AtomicBoolean(false);

    public EditPhotosFragment() {
        // Required empty public constructor
    }

    /**
     * Requests the user's own profile and rebuilds the grid from its photos. A null or empty list,
     * or a fragment that is no longer visible when the reply arrives, leaves the grid untouched.
     */
    private void loadFromServer() {
        BaseActivity activity = (BaseActivity) getActivity();
        activity.api.getOwnProfile(new ActivityRequestCallback(activity) {
            @Override
            protected void onSuccess(Request request, Response response) {
                List images = ((ProfileRequest) response).getProfile().getPhotos();
                if (images != null && images.size() > 0 && EditPhotosFragment.this.isVisible()) {
                    refreshGrid(images);
                }
            }
        });
    }

    /**
     * Adds an item for a photo on moderation: the placeholder is set first so the view is not
     * blank while the URL loads, and the item shows the fixed moderation state rather than
     * progress.
     */
    private void addLoadingItem(Image image) {
        View item = getLayoutInflater().inflate(R.layout.photo_loading_item, gridContainer, false);
        ImageView photo = ViewFinder.find(item, R.id.photo);
        TextView progressText = ViewFinder.find(item, R.id.progress_text);
        ProgressBar progressBar = ViewFinder.find(item, R.id.progress_bar);
        contact.getPlaceholder().applyTo(photo);
        MediaUtils.loadImageUrl(photo, image.getUrl());
        showModerationState(progressText, progressBar);
        gridContainer.addView(item);
    }

    /**
     * Adds an item for a pending upload, tagged with its Uri so findItemByUri can locate it later.
     * The preview is decoded from the local Uri at about 120dp, and the text starts at 0 percent.
     */
    private void addUploadingItem(Uri uri) {
        View item = getLayoutInflater().inflate(R.layout.photo_loading_item, gridContainer, false);
        item.setTag(uri);
        ImageView photo = ViewFinder.find(item, R.id.photo);
        TextView progressText = ViewFinder.find(item, R.id.progress_text);
        ProgressBar progressBar = ViewFinder.find(item, R.id.progress_bar);
        contact.getPlaceholder().applyTo(photo);

        int size = DimensionUtil.dpToPx(getResources(), 120);
        photo.setImageBitmap(MediaUtils.decodeSampledBitmap(requireContext().getContentResolver(), uri, size, size));

        progressText.setText(getString(R.string.loading_percent_format, 0));

        // Inserted at index 0, so uploads come before moderation items, and each later upload goes
        // in front of earlier ones: uploads A then B end up as B, A.
        gridContainer.addView(item, 0);
    }

    private void showGridItems(List images) {
        photoAdapter.setItems(images.size(), images);
    }

    private void addLoadedImages(List images) {
        for (Image image : (List<Image>)images) {
            addLoadingItem(image);
        }
    }

    private void addPendingUploads(Collection<Uri> uploads) {
        for (Uri uri : uploads) {
            addUploadingItem(uri);
        }
    }

    /**
     * Sorts images into the two output lists by moderation state; a null or empty input leaves
     * both lists empty.
     */
    private void splitImages(List images, List regularImages, List loadingImages) {
        if (images == null || images.size() <= 0) {
            return;
        }

        for (Image image : (List<Image>)images) {
            if (image.isOnModeration()) {
                loadingImages.add(image);
            } else {
                regularImages.add(image);
            }
        }
    }

    /**
     * Linear search of the container's direct children by tag; returns null if the Uri has no
     * item, such as after a rebuild that no longer lists it.
     */
    private View findItemByUri(Uri uri) {
        for (int i = 0; i < gridContainer.getChildCount(); ++i) {
            View item = gridContainer.getChildAt(i);
            if (uri.equals(item.getTag())) {
                return item;
            }
        }
        return null;
    }

    public static EditPhotosFragment newInstance(boolean showFull) {
        Bundle args = new Bundle();
        SHOW_FULL_KEY.put(args, showFull);

        EditPhotosFragment fragment = new EditPhotosFragment();
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Shows a full bar (max 1, progress 1) tinted with a fixed color through SRC_IN, with the
     * moderation text. Upload items switch to this state through showUploadPending.
     */
    private void showModerationState(TextView progressText, ProgressBar progressBar) {
        progressText.setText(R.string.on_moderation);
        progressBar.setMax(1);
        progressBar.setProgress(1);
        progressBar.getProgressDrawable().setColorFilter(0xFFF84F90, PorterDuff.Mode.SRC_IN);
    }

    /**
     * Pending uploads are read from the upload listener before anything is cleared. Then the
     * container and adapter are emptied, so a repeated call does not duplicate items, and refilled
     * in order: regular photos, moderation items, uploads.
     */
    private void refreshGrid(List images) {
        ArrayList loadedImages = new ArrayList();
        ArrayList loadingImages = new ArrayList();
        Collection pendingUploads = App.getUploadListener().getUris();
        splitImages(images, loadedImages, loadingImages);

        gridContainer.removeAllViews();
        photoAdapter.clear();

        showGridItems(loadedImages);
        addLoadedImages(loadingImages);
        addPendingUploads(pendingUploads);
    }

    /**
     * Replaces the content container with the gallery opened at the tapped index. The transaction
     * adds no back-stack entry.
     */
    private void openPhotoDetail(UserProfile contact, int index) {
        GalleryFragment fragment = GalleryFragment.newInstance(contact, index);

        FragmentTransaction transaction = getFragmentManager().beginTransaction();
        transaction.replace(R.id.content_fragment, fragment, "");
        transaction.commit();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The photo chooser turns the activity result into a pick; only a non-null pick is handed
        // to the activity to send.
        PickResult pickInfo = App.getPhotoChooser().resultFrom(getActivity(), requestCode, resultCode, data);
        if (pickInfo != null) {
            ((BaseActivity) getActivity()).sendImage(pickInfo.getUri());
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.edit_photos_fragment, container, false);

        // The session user is read once per view creation and reused by the grid, placeholders and
        // the onResume checks.
        contact = App.getInstance().getSessionState().getUser();

        fullView = ViewFinder.find(view, R.id.full);
        emptyView = ViewFinder.find(view, R.id.empty);

        Button addPhoto = ViewFinder.find(view, R.id.add_photo_btn);
        addPhoto.setOnClickListener(
                new GuardedClickListener(busy) {
                    @Override
                    public void onClickAllowed(View fromView) {
                        AddPhotoDialog.openChooser(EditPhotosFragment.this.getActivity());
                    }
                });

        // Inflated without a parent, so the adapter's attach call decides where the header is
        // placed.
        gridContainer = (ViewGroup) getLayoutInflater().inflate(R.layout.photo_grid_header, null, false);

        photoAdapter = new PhotoGridAdapter(
                new PagedGridListener() {
                    @Override
                    public void onGridItemRequested(PagedGridAdapter item, int position) {
                    }
                }
            , contact);
        photoAdapter.attach(fullView, gridContainer, 0, new ArrayList());
        photoAdapter.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The list wraps the adapter to carry the header, so the bound check uses the
                // wrapped adapter's count; positions outside it are ignored.
                Adapter adapter = ((HeaderViewListAdapter) parent.getAdapter()).getWrappedAdapter();
                if (position >= 0 && position < adapter.getCount()) {
                    openPhotoDetail(contact, position);
                }
            }
        });
        photoAdapter.setOnEditClickListener(
            new OnViewClickListener() {
                @Override
                public void onThrottledClick(View view) {
                    Object tag = view.getTag();
                    // Only views tagged with an Image open the editor; any other tag is ignored.
                    if (tag instanceof Image) {
                        PhotoEditDialog.openEditor(EditPhotosFragment.this.getActivity(), (Image) tag);
                    }
                }
            }
        );

        return view;
    }

    @Override
    public void onPause() {
        // Unregistering here means the upload listener holds this fragment only between onResume
        // and onPause.
        App.getUploadListener().setListener(null);
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();

        busy.set(false);
        App.getUploadListener().setListener(this);

        Bundle args = getArguments();
        boolean showFull = false;
        if (args != null) {
            showFull = SHOW_FULL_KEY.get(args);
        }
        // The empty layout shows only when the user has no photos, showFull is off and no upload
        // is pending. For example, 0 photos, showFull false and 1 pending upload still show the
        // full grid.
        if (contact.getPhotoCount() <= 0 && !showFull && App.getUploadListener().getUris().size() <= 0) {
            fullView.setVisibility(View.GONE);
            emptyView.setVisibility(View.VISIBLE);
        } else {
            fullView.setVisibility(View.VISIBLE);
            emptyView.setVisibility(View.GONE);

            // showFull can only be true when args is non-null. It is cleared after first use, so
            // later resumes fall back to the photo and upload checks.
            if (showFull) {
                SHOW_FULL_KEY.put(args, false);
            }
            refreshGrid(contact.getPhotos());
        }

        // A positive count with an empty list means the profile holds no photo data yet, so it is
        // fetched from the server.
        if (contact.getPhotoCount() > 0 && contact.getPhotos().size() == 0) {
            loadFromServer();
        }
    }

    /**
     * Switches an upload's item to the moderation state; does nothing when the fragment is
     * detached or the Uri has no item.
     */
    protected void showUploadPending(Uri image) {
        if (!isAdded()) {
            return;
        }

        View item = findItemByUri(image);
        if (item == null) {
            return;
        }

        TextView progressText = ViewFinder.find(item, R.id.progress_text);
        ProgressBar progressBar = ViewFinder.find(item, R.id.progress_bar);
        showModerationState(progressText, progressBar);
    }

    /**
     * Returns early when detached, when the Uri has no item, or when totalBytes is 0, which also
     * keeps the percentage from dividing by zero. The bar uses raw byte counts as max and
     * progress.
     */
    public void updateUploadProgress(Uri image, int loadedBytes, int totalBytes) {
        if (!isAdded()) {
            return;
        }

        if (totalBytes == 0) {
            return;
        }

        View item = findItemByUri(image);
        if (item == null) {
            return;
        }

        TextView progressText = ViewFinder.find(item, R.id.progress_text);
        ProgressBar progressBar = ViewFinder.find(item, R.id.progress_bar);
        progressBar.setMax(totalBytes);
        progressBar.setProgress(loadedBytes);
        // Example: 512000 of 1024000 bytes gives 50. Counted in long, so files past 21 MB do not
        // overflow.
        progressText.setText(getString(R.string.loading_percent_format, (int) (loadedBytes * 100L / totalBytes)));
    }

    /**
     * Grid adapter for regular photos, binding each Image to a reused or newly inflated
     * PhotoGridItem.
     */
    public static class PhotoGridAdapter extends BaseGridAdapter {
        private final UserProfile contact;
        private View.OnClickListener onEditClickListener;

        public PhotoGridAdapter(PagedGridListener listener, UserProfile contact) {
            super(listener, 3, true);
            this.contact = contact;
        }

        @Override
        public View getItemView(int position, View convertView, ViewGroup parent, int columnIndex) {
            Image photoItem = (Image) getItem(position);

            // The contact and edit listener are set only when a new item is inflated, so
            // setOnEditClickListener must be called before items are created; recycled items keep
            // whatever they got first.
            PhotoGridItem item = (PhotoGridItem) convertView;
            if (item == null) {
                item = (PhotoGridItem) inflater.inflate(R.layout.photo_grid_item, parent, false);
                item.findViews();
                item.setContact(contact);
                if (onEditClickListener != null) {
                    item.setOnEditClickListener(onEditClickListener);
                }
            }
            item.bind(photoItem, position);

            return item;
        }

        public void setOnEditClickListener(View.OnClickListener onClickListener) {
            this.onEditClickListener = onClickListener;
        }
    }

    /**
     * Rebuilds the grid from the session user's current photo list, with no server request.
     */
    protected void reload() {
        refreshGrid(contact.getPhotos());
    }

    /**
     * One-shot flag in the arguments that forces the full layout on the next resume.
     */
    private static final BooleanArgument SHOW_FULL_KEY = new BooleanArgument("showFull");

    public void clearBusy() {
        busy.set(false);
    }
}
