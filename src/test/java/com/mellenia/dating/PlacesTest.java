/*
 * Robolectric tests of the user's place, run against ServerTest's server. pick waits until
 * AutoSelectLocationActivity shows the asked step's title and its adapter holds the entry, then
 * clicks that entry. indexOf searches the adapter rather than the laid-out rows, so entries off
 * screen are found too. ownLocation reads the place the session holds for the logged-in user. One
 * test chooses a city and checks the order of Nearby, and the other gives the location manager a
 * fix before the login and waits for the city it resolves to.
 */
package com.mellenia.dating;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;


/**
 * Places: the own city chosen on AutoSelectLocationActivity, step by step or by a suggestion, and
 * the location LocationTracker found sent after the login.
 */
@RunWith(RobolectricTestRunner.class)
public class PlacesTest extends ServerTest {

    /** Waits for the step and the entry in its list, then picks it. */
    static void pick(AutoSelectLocationActivity screen, int step, String name) {
        final ListView list = screen.findViewById(R.id.list);
        final TextView title = screen.findViewById(R.id.step_title);
        // The title check keeps a same-named entry from the previous step, such as the region
        // Berlin, from being clicked once the city step is reached.
        AppDriver.waitUntil(name + " in the list", () -> title.getText().toString()
                .equals(screen.getString(step)) && indexOf(list, name) >= 0);
        final int index = indexOf(list, name);
        // The index serves as both position and id.
        list.performItemClick(null, index, index);
    }

    private static int indexOf(ListView list, String name) {
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // Items are compared with name.equals, so only an item equal to the whole name
            // matches; -1 means it is not in the list.
            if (name.equals(list.getAdapter().getItem(i))) {
                return i;
            }
        }
        return -1;
    }

    private static String ownLocation() {
        return App.getInstance().getSessionState().getUser().getLocation();
    }

    @Test
    public void aCityChosenStepByStepOrBySuggestionBecomesTheUsersPlaceAndNearbyStartsThere() throws Exception {
        ProfileTest.loginAs("anna", "anna123");
        // After Anna's login the app opens the chooser.
        AutoSelectLocationActivity screen = AppDriver.follow(AutoSelectLocationActivity.class);
        // The city step follows country and region.
        pick(screen, R.string.choose_country, "Germany");
        pick(screen, R.string.choose_region, "Berlin");
        pick(screen, R.string.choose_city, "Berlin");
        final FlirtsActivity berlin = AppDriver.follow(FlirtsActivity.class);
        // The chosen place is stored as city, then country.
        assertEquals("Berlin, Germany", ownLocation());
        // Nearby, the first tab, lists the closest first: Felix in Buffalo, then Ben in SF.
        AppDriver.waitUntil("Nearby from Berlin",
                () -> AppDriver.screenText(berlin).matches("(?s).*Top\nFelix, \\d+\nBen, \\d+\n.*"));

        // The chooser is launched again on its own; typing "san" then lists suggestions straight
        // at the city step.
        final AutoSelectLocationActivity again = AppDriver.launch(AutoSelectLocationActivity.class, null);
        AppDriver.type(again, R.id.query_edit, "san");
        pick(again, R.string.choose_city, "San Francisco, United States");
        final FlirtsActivity sanFrancisco = AppDriver.follow(FlirtsActivity.class);
        assertEquals("San Francisco, United States", ownLocation());
        AppDriver.waitUntil("Nearby from San Francisco",
                () -> AppDriver.screenText(sanFrancisco).matches("(?s).*Top\nBen, \\d+\nFelix, \\d+\n.*"));
    }

    @Test
    public void theTrackersFixIsSentAfterTheLogin() throws Exception {
        // Without the coarse location permission the tracker would have no fix to read.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
        final LocationManager manager = (LocationManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.LOCATION_SERVICE);
        // A network fix near San Francisco, stamped with the current time, which the test expects
        // to resolve to that city.
        final Location fix = new Location(LocationManager.NETWORK_PROVIDER);
        fix.setLatitude(37.7);
        fix.setLongitude(-122.4);
        fix.setTime(System.currentTimeMillis());
        shadowOf(manager).setLastKnownLocation(LocationManager.NETWORK_PROVIDER, fix);
        // anna has a city, but with a fix the login goes straight on to the flirts.
        ProfileTest.loginAs("anna", "anna123");
        // Even though Anna already has a city, the login leads to FlirtsActivity.
        AppDriver.follow(FlirtsActivity.class);
        // The place is sent after the login, so it is polled for rather than read once.
        AppDriver.waitUntil("the nearest city", () -> "San Francisco, United States".equals(ownLocation()));
    }
}
