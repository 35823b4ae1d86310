// Stand-in for the Android support library's FragmentActivity, which Glide 3 names in its API and
// checks for at run time. The support library is not served here; the app's activities are
// AndroidX ones, so no object of this class is ever made.
package android.support.v4.app;

public class FragmentActivity extends android.app.Activity {
}
