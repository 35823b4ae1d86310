/*
 * Tracks the device location and reports better fixes to the app and the server. start seeds
 * lastLocation from the network provider's last fix, picks the best enabled fine-accuracy provider
 * that costs nothing, and asks it for updates with no minimum time or distance. After five
 * callbacks, onLocationChanged registers again with a ten-minute, 1000 m minimum. Each accepted
 * fix goes through publishLocation, which drops out-of-range coordinates. scheduleStop and
 * cancelScheduledStop share the stopScheduled flag, so a pending delayed stop can be called off
 * before it runs.
 */
package app.ui;

import android.content.Context;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;

import com.mellenia.dating.App;

public class LocationTracker implements LocationListener {

    private final LocationManager locationManager;
    private Location lastLocation;
    /**
     * Remaining callbacks at the fast rate. start sets it to 5, and when it drops to 0 the slow
     * registration replaces the fast one.
     */
    private int fastUpdatesLeft;
    private String provider;
    /**
     * True only between a start that found a provider and the next stop; the schedule and cancel
     * calls do nothing while it is false.
     */
    private volatile boolean running;
    private volatile boolean stopScheduled;

    public LocationTracker(Context context) {
        locationManager = (LocationManager)context.getSystemService(Context.LOCATION_SERVICE);
    }

    /**
     * Bounds are inclusive: a latitude of exactly 90 or a longitude of exactly -180 is accepted.
     */
    private boolean isValidLocation(Location location) {
        double lat = location.getLatitude();
        if (lat > 90) {
            return false;
        }
        if (lat < -90) {
            return false;
        }
        double lng = location.getLongitude();
        if (lng > 180) {
            return false;
        }
        if (lng < -180) {
            return false;
        }
        return true;
    }

    /**
     * Takes a fix more than 5 s newer and rejects one more than 5 s older; otherwise accuracy
     * decides. Accuracy is a radius, so smaller is better, and the difference is truncated to
     * whole metres. Example: a fix 3 s newer at 50 m against 40 m is 10 worse, so it is accepted
     * only when both come from the same provider.
     */
    private boolean isBetterLocation(Location newLocation, Location lastLocation) {
        if (lastLocation == null) {
            return true;
        }
        long timeDelta = newLocation.getTime() - lastLocation.getTime();
        boolean isSignificantlyNewer = timeDelta > 5000;
        boolean isSignificantlyOlder = timeDelta < -5000;
        boolean isNewer = timeDelta > 0;

        if (isSignificantlyNewer) {
            return true;
        }
        if (isSignificantlyOlder) {
            return false;
        }
        int accuracyDelta = (int)(newLocation.getAccuracy() - lastLocation.getAccuracy());
        boolean isLessAccurate = accuracyDelta > 0;
        boolean isMoreAccurate = accuracyDelta < 0;
        boolean isSignificantlyLessAccurate = accuracyDelta > 200;

        boolean isFromSameProvider = isSameProvider(newLocation.getProvider(),
                lastLocation.getProvider());

        if (isMoreAccurate) {
            return true;
        }
        if (isNewer && !isLessAccurate) {
            return true;
        }
        if (isNewer && !isSignificantlyLessAccurate && isFromSameProvider) {
            return true;
        }
        return false;
    }

    private boolean isSameProvider(String provider1, String provider2) {
        // Two null providers count as the same.
        if (provider1 == null) {
          return provider2 == null;
        }
        return provider1.equals(provider2);
    }

    private void publishLocation() {
        if (isValidLocation(lastLocation)) {
            App.getInstance().setLocation(lastLocation);
            App.getApiClient().updateLocation(NoOpRequestListener.getInstance(),
                    lastLocation.getLatitude(),
                    lastLocation.getLongitude());
        }
    }

    @Override public void onLocationChanged(Location location) {
        // A null or worse fix is ignored, but it still counts toward the fast updates below.
        if (location != null && isBetterLocation(location, lastLocation)) {
            lastLocation = location;
            publishLocation();
        }
        if (fastUpdatesLeft > 0) {
            --fastUpdatesLeft;
            // After the first fast updates, switch to updates every 10 minutes or 1 km
            if (fastUpdatesLeft == 0) {
                locationManager.removeUpdates(this);
                locationManager.requestLocationUpdates(provider, 1000 * 60 * 10,
                        1000f, this);
            }
        }
    }

    @Override public void onStatusChanged(String provider, int status, Bundle extras) {

    }

    @Override public void onProviderEnabled(String provider) {

    }

    @Override public void onProviderDisabled(String provider) {

    }

    /**
     * Stops 3 s later unless cancelScheduledStop clears the flag first. Handler() binds to the calling
     * thread's looper.
     */
    public void scheduleStop() {
        if (running) {
            stopScheduled = true;
            Handler handler = new Handler();
            handler.postDelayed(new Runnable() {
                @Override public void run() {
                    if (stopScheduled) {
                        stop();
                    }
                }
            }, 3000);
        }
    }

    public void start() {
        if (locationManager == null) {
            return;
        }
        // The network fix is only a seed, and a better last fix from the chosen provider replaces
        // it.
        lastLocation = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);

        Criteria criteria = new Criteria();
        criteria.setAccuracy(Criteria.ACCURACY_FINE);
        criteria.setCostAllowed(false);

        // If no enabled provider matches, no updates are requested and running stays false, but a
        // seeded network fix is still published below.
        provider = locationManager.getBestProvider(criteria, true);
        if (provider != null) {
            Location location = locationManager.getLastKnownLocation(provider);
            if (location != null && isBetterLocation(location, lastLocation)) {
                lastLocation = location;
            }
            fastUpdatesLeft = 5;
            locationManager.requestLocationUpdates(provider, 0, 0, this);
            running = true;
        }
        if (lastLocation != null) {
            publishLocation();
        }
    }

    public void stop() {
        if (locationManager == null) {
            return;
        }
        locationManager.removeUpdates(this);
        running = false;
    }

    public void cancelScheduledStop() {
        if (running) {
            stopScheduled = false;
        }
    }
}
