// Stand-in for the Android support library's FragmentManager, which Glide 3 names in its code for support
// fragments. The support library is not served here; the app uses AndroidX, so Glide never takes
// that path and no object of this class is ever made.
package android.support.v4.app;

public abstract class FragmentManager {
}
