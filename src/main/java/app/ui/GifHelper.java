/*
 * Looks up one GIF by id on the Giphy API and shows it in an ImageView. loadGif sends the request
 * through an ApiCall whose response object is a GiphyResponse, which reads the "data" object into
 * a GiphyImage. The listener then takes that image's fixed_height rendition, sizes the view to it
 * and hands the URL to Glide. A missing image, an empty URL, an exception from Glide or a request
 * error each end in showFallback.
 */
package app.ui;

import android.net.Uri;
import android.text.TextUtils;
import android.view.ViewGroup;
import android.widget.ImageView;

import app.api.ApiCall;
import app.api.Request;
import app.api.Response;
import app.json.JsonParsable;

import com.mellenia.dating.App;
import com.mellenia.dating.R;

import app.util.DimensionUtil;

import org.json.JSONObject;

public abstract class GifHelper {

    /**
     * Holds one Giphy entry: its id, its page URL and three renditions read from "images". Only
     * the fixed_height values have getters. A rendition absent from the JSON leaves its fields
     * null or zero.
     */
    public static class GiphyImage implements JsonParsable {

        private String downsampledUrl;
        private int downsampledWidth;
        private int downsampledHeight;
        private int downsampledSize;

        private String smallUrl;
        private int smallWidth;
        private int smallHeight;
        private int smallSize;

        private String originalUrl;

        private String url;
        private int width;
        private int height;
        private int size;

        private String id;

        @Override public GiphyImage createEmpty() {
            return new GiphyImage();
        }

        /**
         * Missing keys never throw here because the opt calls return an empty string or 0 instead,
         * so a partial entry still parses.
         */
        @Override public void readJson(JSONObject object) {
            id = object.optString("id");
            originalUrl = object.optString("url");

            JSONObject images = object.optJSONObject("images");
            if (images != null) {
                JSONObject image = images.optJSONObject("fixed_height");
                if (image != null) {
                    url = image.optString("url");
                    width = image.optInt("width");
                    height = image.optInt("height");
                    size = image.optInt("size");
                }

                image = images.optJSONObject("fixed_height_downsampled");
                if (image != null) {
                    downsampledUrl = image.optString("url");
                    downsampledWidth = image.optInt("width");
                    downsampledHeight = image.optInt("height");
                    downsampledSize = image.optInt("size");
                }

                image = images.optJSONObject("fixed_height_small");
                if (image != null) {
                    smallUrl = image.optString("url");
                    smallWidth = image.optInt("width");
                    smallHeight = image.optInt("height");
                    smallSize = image.optInt("size");
                }
            }
        }


        public int getHeight() {
            return height;
        }

        public int getWidth() {
            return width;
        }

        public String getUrl() {
            return url;
        }
    }

    private static class GiphyResponse extends Response {

        private GiphyImage image;

        /**
         * image stays null when the root has no "data" object, and the listener treats that like
         * an empty URL.
         */
        @Override
        public void parse(JSONObject root) {
            JSONObject data = root.optJSONObject("data");
            if (data != null) {
                image = new GiphyImage();
                image.readJson(data);
            }
        }

        public GiphyImage getImage() {
            return image;
        }
    }

    public static void loadGif(String id, final ImageView imageView) {
        ApiCall apiCall = new ApiCall(App.getApiClient(),
                new NoOpRequestListener() {

                    @Override public void onResponse(Request request, Response response) {
                        GiphyImage image = ((GiphyResponse)response).getImage();
                        // A null image and an empty URL both take the fallback branch below.
                        String url = image == null ? null : image.getUrl();
                        if (!TextUtils.isEmpty(url)) {
                            ViewGroup.LayoutParams lp = imageView.getLayoutParams();
                            // The view is 100 dp tall and its width keeps the rendition's aspect
                            // ratio, in integer arithmetic: a 356 x 200 rendition gives 356 * 100
                            // / 200 = 178 dp wide. Both sizes are converted to pixels with the
                            // view's own resources.
                            lp.width = DimensionUtil.dpToPx(imageView.getResources(),
                                    image.getWidth() * 100/image.getHeight());
                            lp.height = DimensionUtil.dpToPx(imageView.getResources(), 100);
                            try {
                                // Glide loads the URL as an animated GIF, keeps the transformed
                                // result in its disk cache, shows the wait drawable until the GIF
                                // arrives, fits it inside the view and skips the crossfade. Any
                                // exception thrown while building this chain leads to the
                                // fallback.
                                com.bumptech.glide.Glide.with(imageView.getContext())
                                        .load(url)
                                        .asGif()
                                        .diskCacheStrategy(com.bumptech.glide.load.engine.DiskCacheStrategy.RESULT)
                                        .skipMemoryCache(false)
                                        .placeholder(R.drawable.giphy_wait)
                                        .fitCenter()
                                        .dontAnimate()
                                        .into(imageView);
                            } catch (Exception e) {
                                showFallback();
                            }
                        } else {
                            showFallback();
                        }
                    }

                    // A failed request brings no image, so it ends in the same fallback as an
                    // empty result.
                    @Override public void onError(Request request, int errorCode, String reason) {
                        showFallback();
                    }

                    private void showFallback() {
                    }
                }, new GiphyResponse());

        // The id is URI-encoded, so it cannot add path segments or query parameters to the
        // request.
        // A set mellenia.giphy.url (e.g. http://127.0.0.1:PORT) points the lookup at that server.
        final String giphyUrl = System.getProperty("mellenia.giphy.url");
        // The request path is /v1/gifs/ followed by the encoded id on the default host, or on the
        // overriding server, and it is sent with a JSON content type.
        apiCall.sendWithContentType((TextUtils.isEmpty(giphyUrl) ? "https://api.giphy.com" : giphyUrl)
                + "/v1/gifs/" + Uri.encode(id) + "?api_key=YOUR_GIPHY_API_KEY", "application/json");
    }
}
