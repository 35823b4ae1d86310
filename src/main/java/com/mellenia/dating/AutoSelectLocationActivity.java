package com.mellenia.dating;

import android.content.Context;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import app.api.Request;
import app.api.Response;
import app.inbox.AppConfig;
import app.inbox.LocationEntry;
import app.requests.AutocompleteRequest;
import app.requests.LocationListRequest;
import app.requests.LocationUpdateRequest;
import app.view.ViewFinder;

/**
 * Lets the user set the own city: either step by step through country, region and city, or by
 * typing a name and picking one of the suggested cities. Choosing a city updates the user's
 * location on the server and goes on to the flirts screen.
 */
public class AutoSelectLocationActivity extends BaseActivity implements AdapterView.OnItemClickListener {
   private static final int STEP_COUNTRY = 0;
   private static final int STEP_STATE = 1;
   private static final int STEP_CITY = 2;
   /**
    * The list shows autocomplete suggestions, each of them a city.
    */
   private static final int STEP_SUGGEST = 3;
   /**
    * Shorter queries are not sent for suggestions.
    */
   private static final int MIN_QUERY_LENGTH = 2;

   /**
    * Kept parallel to the adapter's names: row i of the list is entries.get(i). onItemClick relies
    * on this.
    */
   private final List<LocationEntry> entries = new ArrayList<>();
   private ArrayAdapter<String> adapter;
   private TextView stepTitle;
   private EditText queryEdit;
   /**
    * Says what the list shows; it decides what a tap and Back do.
    */
   private int step;
   /**
    * Kept so Back from the cities reloads the regions of the same country.
    */
   private long countryId;

   public static void start(Context context) {
      BaseActivity.launch(context, AutoSelectLocationActivity.class);
   }

   /**
    * The place lists are cached under the cities version of the config, so a new version is
    * fetched anew.
    */
   private static String citiesVersion() {
      AppConfig config = App.getInstance().getSessionState().getSettings();
      // Null when no config is held; it is passed on as is.
      return config != null ? config.getCitiesVersion() : null;
   }

   private void showEntries(int newStep, int titleRes, List items) {
      step = newStep;
      stepTitle.setText(titleRes);
      // Both lists are cleared and refilled together so their positions stay aligned.
      entries.clear();
      adapter.clear();
      // No items gives an empty list at the new step.
      if (items != null) {
         for (Object item : items) {
            LocationEntry entry = (LocationEntry)item;
            entries.add(entry);
            adapter.add(entry.getName());
         }
      }
      adapter.notifyDataSetChanged();
   }

   private void loadCountries() {
      api.getCountries(citiesVersion(), App.getLanguageCode(), new ActivityRequestCallback(this) {
         @Override
         protected void onSuccess(Request request, Response response) {
            showEntries(STEP_COUNTRY, R.string.choose_country, ((LocationListRequest)response).getItems());
         }
      });
   }

   private void loadStates(long countryId) {
      this.countryId = countryId;
      api.getStates(countryId, citiesVersion(), App.getLanguageCode(), new ActivityRequestCallback(this) {
         @Override
         protected void onSuccess(Request request, Response response) {
            showEntries(STEP_STATE, R.string.choose_region, ((LocationListRequest)response).getItems());
         }
      });
   }

   private void loadCities(long stateId) {
      api.getCities(stateId, citiesVersion(), App.getLanguageCode(), new ActivityRequestCallback(this) {
         @Override
         protected void onSuccess(Request request, Response response) {
            showEntries(STEP_CITY, R.string.choose_city, ((LocationListRequest)response).getItems());
         }
      });
   }

   /**
    * The query comes trimmed, so it is compared with the trimmed field text.
    */
   private void suggest(final String query) {
      api.autocompleteLocation(query, new ActivityRequestCallback(this) {
         @Override
         protected void onSuccess(Request request, Response response) {
            // A reply for a query the user has typed past is dropped.
            if (query.equals(queryEdit.getText().toString().trim())) {
               showEntries(STEP_SUGGEST, R.string.choose_city, ((AutocompleteRequest)response).getItems());
            }
         }
      });
   }

   /**
    * The server answers with the new location text, which becomes the session user's location.
    */
   private void selectCity(long cityId) {
      api.updateCity(cityId, new ActivityRequestCallback(this) {
         @Override
         protected void onSuccess(Request request, Response response) {
            String location = ((LocationUpdateRequest)response).getLocation();
            // Set before the flirts screen starts, so the session holds the new location when it
            // opens.
            App.getInstance().getSessionState().getUser().setLocation(location);
            FlirtsActivity.start(AutoSelectLocationActivity.this, true);
            // Finished so Back does not return to this screen.
            finish();
         }
      });
   }

   @Override
   protected void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);
      this.setContentView(R.layout.auto_select_location_activity);
      stepTitle = ViewFinder.find(this, R.id.step_title);
      ListView listView = ViewFinder.find(this, R.id.list);
      adapter = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, new ArrayList<String>());
      listView.setAdapter(adapter);
      listView.setOnItemClickListener(this);
      queryEdit = ViewFinder.find(this, R.id.query_edit);
      queryEdit.addTextChangedListener(new TextWatcher() {
         @Override
         public void beforeTextChanged(CharSequence s, int start, int count, int after) {
         }

         @Override
         public void onTextChanged(CharSequence s, int start, int before, int count) {
         }

         @Override
         public void afterTextChanged(Editable s) {
            String query = s.toString().trim();
            // A one-letter query is not sent. Shortening the query while browsing steps leaves the
            // list as it is.
            if (query.length() >= MIN_QUERY_LENGTH) {
               suggest(query);
            } else if (step == STEP_SUGGEST) {
               // Clearing the query goes back to browsing from the countries.
               loadCountries();
            }
         }
      });
      loadCountries();
   }

   @Override
   public void onItemClick(AdapterView parent, View view, int position, long id) {
      // The list has no header views, so the position indexes entries directly.
      LocationEntry entry = entries.get(position);
      if (step == STEP_COUNTRY) {
         loadStates(entry.getId());
      } else if (step == STEP_STATE) {
         loadCities(entry.getId());
      } else {
         selectCity(entry.getId());
      }
   }

   @Override
   public void onBackPressed() {
      // Back steps up from cities to regions to countries before it leaves the screen.
      if (step == STEP_CITY) {
         loadStates(countryId);
      } else if (step == STEP_STATE) {
         loadCountries();
      } else {
         // From the countries or the suggestions, Back leaves the screen.
         super.onBackPressed();
      }
   }
}
