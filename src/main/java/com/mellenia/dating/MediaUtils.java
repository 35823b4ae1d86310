/*
 * Static helpers for media and UI. They create, save and decode images, query the display and
 * device features, load images through the app's image target, format count badges and show
 * snackbars. They also forward to login, profile, gallery, money and offerwall screens. The class
 * is abstract and holds no state beyond one constant drawable, so its methods are called
 * statically.
 */
package com.mellenia.dating;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.google.android.material.snackbar.Snackbar;

import app.api.SearchFilter;
import app.inbox.UserProfile;

import app.ui.Offerwall;
import app.ui.UserSession;

import app.view.ViewFinder;

import app.images.ImageLoader;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.Date;

public abstract class MediaUtils {
    private static final Drawable EMPTY_DRAWABLE = new ColorDrawable(Color.TRANSPARENT);

    /**
     * Copies the file into the MediaStore image collection with the file name as title and an
     * empty description; a missing file is only logged.
     */
    public static void saveToGallery(final ContentResolver resolver, final File file) {
        try {
            MediaStore.Images.Media.insertImage(resolver, file.getPath(), file.getName(), "");
        } catch (FileNotFoundException e) {
            Log.e(App.TAG, e.getMessage(), e);
        }
    }

    /**
     * Returns a File in the app's external pictures directory named prefix_yyyyMMdd_HHmmss.jpg;
     * the file itself is not created here.
     */
    public static File createImageFile(Context context, String prefix) {
        // The second-level timestamp keeps names distinct unless two files with the same prefix
        // are created within the same second.
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
        String imageFileName = prefix + "_" + timeStamp + ".jpg";
        return new File(context.getExternalFilesDir(Environment.DIRECTORY_PICTURES), imageFileName);
    }

    /**
     * Decodes an image scaled down by a power of two and returns null if anything fails. The
     * stream is opened twice because the bounds pass consumes the first one.
     */
    public static Bitmap decodeSampledBitmap(ContentResolver resolver, Uri uri,
                                             int reqWidth, int reqHeight) {
        Bitmap bitmap = null;
        try {
            InputStream is = resolver.openInputStream(uri);
            // First decode with inJustDecodeBounds=true to check dimensions
            final BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            bitmap = BitmapFactory.decodeStream(is, null, options);
            is.close();

            // Calculate inSampleSize
            int origWidth = options.outWidth;
            int origHeight = options.outHeight;
            int inSampleSize = 1;

            // Halving continues only while both halves stay above the request. For 4000x3000 and
            // 120x120 the steps reach 250x187 at sample size 16, since halving again would give
            // 125x93 and 93 is not above 120.
            while (origWidth / 2 > reqWidth && origHeight / 2 > reqHeight) {
                origWidth /= 2;
                origHeight /= 2;
                inSampleSize *= 2;
            }

            is = resolver.openInputStream(uri);

            // Decode bitmap with inSampleSize set
            options.inSampleSize = inSampleSize;
            options.inJustDecodeBounds = false;
            bitmap = BitmapFactory.decodeStream(is, null, options);
            is.close();

        } catch (Exception e) {
            Log.e(App.TAG, "Exception", e);
        }
        return bitmap;
    }

    public static DisplayMetrics getDisplayMetrics(Context context) {
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        DisplayMetrics metrics = new DisplayMetrics();
        wm.getDefaultDisplay().getMetrics(metrics);
        return metrics;
    }

    public static View findViewAndSetClick(View root, int viewId, View.OnClickListener onClickListener) {
        View view = root.findViewById(viewId);
        view.setOnClickListener(onClickListener);
        return view;
    }

    public static boolean hasCamera(Context context) {
        return context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA_ANY);
    }

    public static boolean hasMicrophone(Context context) {
        return context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_MICROPHONE);
    }

    /**
     * Writes the bitmap as JPEG at quality 100; the stream is closed by try-with-resources, and an
     * IOException is only logged.
     */
    public static void saveBitmapToFile(Bitmap bitmap, String filePath) {
        try (FileOutputStream out = new FileOutputStream(filePath)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
        } catch (IOException e) {
            Log.e(App.TAG, e.getMessage(), e);
        }
    }

    public static void loadImage(View target, ImageLoader imageLoader) {
        App.getImageTarget().display(target, imageLoader, false);
    }

    /**
     * Shows the count, or maxCount followed by "+" above the cap, and applies zeroVisibility for
     * zero or negative counts. With maxCount 99: 150 gives "99+", 5 gives "5", and 0 uses
     * zeroVisibility.
     */
    public static void setCountText(TextView text, int count, int maxCount, int zeroVisibility) {
        if (count > maxCount) {
            text.setText(maxCount + "+");
            text.setVisibility(View.VISIBLE);
        } else if (count > 0) {
            text.setText(Integer.toString(count));
            text.setVisibility(View.VISIBLE);
        } else {
            text.setVisibility(zeroVisibility);
        }
    }

    /**
     * Anchors a short snackbar to the activity's content view.
     */
    public static void showSnackbar(Activity activity, int textResId) {
        showSnackbarView(ViewFinder.find(activity, android.R.id.content), textResId);
    }

    public static void showSnackbarText(Activity activity, String text) {
        showSnackbarTextView(ViewFinder.find(activity, android.R.id.content), text);
    }

    public static void showSnackbarView(View anchorView, int textResId) {
        Snackbar
                .make(anchorView, textResId, Snackbar.LENGTH_SHORT)
                .show();
    }

    public static void showSnackbarTextView(View anchorView, String text) {
        Snackbar
                .make(anchorView, text, Snackbar.LENGTH_SHORT)
                .show();
    }

    public static void loginWithFacebook(BaseActivity activity, boolean showErrors, boolean autoSelectLocation, boolean returnToLogin) {
        loginWithFacebook(activity, showErrors, autoSelectLocation, returnToLogin, null, null);
    }

    public static void loginWithFacebook(BaseActivity activity, boolean showErrors, boolean autoSelectLocation, boolean returnToLogin, SearchFilter filter, Date birthday) {
        new LoginManager(activity, showErrors, autoSelectLocation, returnToLogin).loginWithFacebook(filter, birthday);
    }

    public static void loginWithCredentials(BaseActivity activity, String login, String password, boolean showErrors, boolean autoSelectLocation, boolean returnToLogin) {
        new LoginManager(activity, showErrors, autoSelectLocation, returnToLogin).loginWithCredentials(login, password);
    }

    /**
     * Uses the Facebook flow when the app records a Facebook login, otherwise the stored login and
     * password.
     */
    public static void loginWithSavedAccount(BaseActivity activity, boolean showErrors, boolean autoSelectLocation, boolean returnToLogin) {
        App app = App.getInstance();
        if (app.isFbLogin()) {
            loginWithFacebook(activity, showErrors, autoSelectLocation, returnToLogin);
        } else {
            loginWithCredentials(activity, app.getLogin(), app.getPassword(), showErrors, autoSelectLocation, returnToLogin);
        }
    }

    public static void openUserGallery(Context context, UserProfile user) {
        UserSession session = App.getInstance().getSessionState();
        // Users are matched by id: the current user's own id opens the profile screen instead of
        // the gallery.
        if (session.getUser().getId() == user.getId()) {
            ProfileActivity.startProfile(context);
        } else {
            UsersGalleryActivity.startWithUser(context, user);
        }
    }

    /**
     * Opens the money screen and returns true only when the debt exceeds the session limit; a debt
     * of 10 against a limit of 10 returns false.
     */
    public static boolean openMoneyIfInsufficient(Context context, int debt) {
        UserSession session = App.getInstance().getSessionState();
        int chipsAmount = session.getLimit();
        if (debt > chipsAmount) {
            MoneyActivity.start(context, session.getUser(), debt);
            return true;
        } else {
            return false;
        }
    }

    public static void showOfferwall(Activity activity) {
        Offerwall action = App.getInstance().getSessionState().getOfferwall();
        if (action != null) {
            action.showOfferwall(activity);
        }
    }

    public static void loadImageUrl(View target, String imageUrl) {
        loadImageUrlWithOptions(target, imageUrl, false);
    }

    /**
     * A null or empty URL does nothing, so the view keeps whatever it showed, such as a
     * placeholder.
     */
    public static void loadImageUrlWithOptions(View target, String imageUrl, boolean largeSize) {
        if (imageUrl != null && imageUrl.length() > 0) {
            App.getImageTarget().displayUrl(imageUrl, target, largeSize);
        }
    }

    public static void loadWithWaitSpinner(View target, View container, String url) {
        if (url != null && url.length() > 0) {
            ProgressBar progressBar = container.findViewById(R.id.wait);
            progressBar.setVisibility(View.VISIBLE);
            // The spinner is stored on the target under wait_tag, so the image target can find
            // it and hide it once the image loads.
            target.setTag(R.id.wait_tag, progressBar);
            App.getImageTarget().displayUrl(url, target, false);
        } else {
            ProgressBar progressBar = container.findViewById(R.id.wait);
            // With no URL the spinner is made INVISIBLE, so it still takes up its layout space.
            progressBar.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Like loadWithWaitSpinner but takes the progress bar directly and accepts a null bar, loading
     * the image without a spinner.
     */
    public static void loadWithProgressBar(View target, ProgressBar progressBar, String url) {
        if (url != null && url.length() > 0) {
            if (progressBar != null) {
                progressBar.setVisibility(View.VISIBLE);
                target.setTag(R.id.wait_tag, progressBar);
            }
            App.getImageTarget().displayUrl(url, target, false);
        } else {
            if (progressBar != null) {
                progressBar.setVisibility(View.INVISIBLE);
            }
        }
    }
}
