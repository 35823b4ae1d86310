/*
 * Tracks photo uploads and maps each request to the local Uri it sends. upload starts the request
 * and records the returned handle with its Uri. Later callbacks use the request to look that Uri
 * up, so they match only when the callback's Request equals the stored handle. Progress is
 * recorded and forwarded to the EditPhotosFragment listener once the Uri is known. A successful
 * reply adds a ready Image to the session user, notifies the listener and drops the entries, while
 * an error reply goes to the onFailure hook.
 */
package com.mellenia.dating;

import android.net.Uri;
import android.util.Log;
import android.util.Pair;

import app.api.ApiClient;
import app.api.Request;
import app.api.RequestException;
import app.api.RequestHandle;
import app.api.RequestListener;
import app.api.Response;

import app.inbox.UserProfile;

import app.inbox.Image;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;

public class UploadRequestListener implements RequestListener {
    /**
     * LinkedHashMap keeps insertion order, so getUris returns Uris in the order their uploads
     * started.
     */
    private final Map<Object, Uri> uriByRequest = new LinkedHashMap<>(1);
    private final Map<Object, Pair<Integer, Integer>> progressByRequest = new LinkedHashMap<>(1);
    private EditPhotosFragment listener;

    @Override
    public void onStart(Request request) { }

    @Override
    public void onProgress(Request request, int transferred, int size) {
        // Progress is stored even when no Uri is mapped yet, but it reaches the listener only
        // after upload has recorded the handle.
        progressByRequest.put(request, new Pair<>(transferred, size));
        Uri uri = uriByRequest.get(request);
        if (listener != null && uri != null)
            listener.updateUploadProgress(uri, transferred, size);
    }

    @Override
    public void onResponse(Request request, Response response) {
        // On an error reply the entries stay in both maps, so that Uri is still in getUris until
        // clearPending runs.
        if (response.isError()) {
            onFailure(request, response);
        } else {
            // The session start time is reset before the success handling runs.
            App.getInstance().getSessionState().setStartMillis(System.currentTimeMillis());
            onSuccess(request, response);

            uriByRequest.remove(request);
            progressByRequest.remove(request);
        }
    }

    @Override
    public void onError(Request request, int numTries, String error) {
    }

    @Override
    public void onFinish(Request request) {
    }

    @Override
    public void onCancel(Request request) {
    }

    public void clearPending() {
        uriByRequest.clear();
        progressByRequest.clear();
    }

    public Collection<Uri> getUris() {
        // Returns the map's live values view, so later additions and removals show through it.
        return uriByRequest.values();
    }

    /**
     * Called for error replies; it is empty here and can be overridden.
     */
    protected void onFailure(Request request, Response response) {

    }

    protected void onSuccess(Request request, Response response) {
        Uri uri = uriByRequest.get(request);
        // A request that upload never recorded, or one already cleared, is ignored.
        if (uri == null)
            return;

        UserProfile profile = App.getInstance().getSessionState().getUser();
        Image image = new Image(uri);
        // The Image is built from the local Uri and marked ready, then added to the session user's
        // photos before the listener is told.
        image.setReady(true);
        profile.addPhoto(image);
        
        if (listener != null) {
            listener.showUploadPending(uri);
        }
    }

    public void setListener(EditPhotosFragment listener) {
        this.listener = listener;
    }

    public void upload(ApiClient apiClient, Uri uri) {
        RequestHandle request;
        try {
            request = apiClient.uploadPhoto(uri, App.getInstance().getContentResolver(), this);
            // The mapping is stored only after uploadPhoto returns; a RequestException is logged,
            // and no mapping is kept.
            uriByRequest.put(request, uri);
        } catch (RequestException e) {
            Log.e(App.TAG, e.getMessage(), e);
        }
    }
}
