/*
 * Edits the signed-in user's own profile: name, birth date, height, status, and a server-described
 * list of detail fields shown as check boxes, radio buttons or text inputs. onCreateView fills the
 * basic fields from the session user. loadProfile then fetches the profile, copies a few values
 * over from the cached one, stores it in the session and builds the detail views. Each detail is
 * wrapped in a DetailField that remembers its starting state. onPause nulls out unchanged basic
 * values, collects changed details into a versioned JSON document and sends everything in one
 * saveProfile call.
 */
package com.mellenia.dating;

import android.app.Activity;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import app.api.ApiClient;
import app.api.Request;
import app.api.Response;
import app.inbox.UserProfile;
import app.ui.OnViewClickListener;

import app.requests.ProfileRequest;

import app.view.ViewFinder;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ProfileEditFragment extends Fragment {

  /**
   * Birth dates are shown as year-month-day, for example 1990-03-07.
   */
  private static final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");

  private LinearLayout detailsTable;
  /**
   * One DetailField per rendered detail. It stays null until buildDetailViews runs, so onPause
   * sends no detail changes if the profile never loaded.
   */
  private List detailFields;
  private UserProfile profile;
  private TextView dateView;
  private Date birthDate;
  private TextView locationView;
  private View loadingView;
  private EditText nameEdit;
  private EditText statusEdit;
  private EditText heightEdit;
  private View infoGroup;
  private Button addPhotoButton;
  /**
   * The detail last opened through headerClickListener, or null before any header click.
   */
  private ExpandableDetailView expandedDetail;
  private View premiumView;
  private AtomicBoolean saving = new AtomicBoolean(false);

  /**
   * Each header's tag is its own detail view. Clicking the open one toggles it, and clicking
   * another collapses the previous one and expands the new one. This keeps at most one expanded
   * through these clicks.
   */
  private View.OnClickListener headerClickListener = new View.OnClickListener() {
    public void onClick(View v) {
      Object tag = v.getTag();
      if (!(tag instanceof ExpandableDetailView)) {
        return;
      }
      if (tag == expandedDetail) {
        // either expand or collapse
        if (expandedDetail.isExpanded()) {
          expandedDetail.collapse();
        } else {
          expandedDetail.expand();
        }
      } else {
        // close current and expand clicked detail
        if (expandedDetail != null) {
          expandedDetail.collapse();
        }
        expandedDetail = (ExpandableDetailView) tag;
        expandedDetail.expand();
      }
    }
  };

  private void loadProfile() {
    loadingView.setVisibility(View.VISIBLE);
    infoGroup.setVisibility(View.GONE);

    ApiClient client = App.getApiClient();
    BaseActivity activity = (BaseActivity) getActivity();

    client.getOwnProfile(new ActivityRequestCallback(activity) {
      @Override
      protected void onSuccess(Request request, Response response) {
        // Region, photo count, hobbies and motto are copied from the previously cached profile
        // onto the fetched one before it replaces the session user.
        UserProfile previous = profile;
        profile = ((ProfileRequest) response).getProfile();

        // set-up additional fields
        profile.setRegion(previous.getRegion());
        profile.setPhotoCount(previous.getPhotoCount());
        profile.setHobbies(previous.getHobbies());
        profile.setMotto(previous.getMotto());

        App.getInstance().getSessionState().setUser(profile);
        fillFields();
        loadingView.setVisibility(View.GONE);
        infoGroup.setVisibility(View.VISIBLE);
        // Detail views are built only once the fetched profile is in place, after the basic fields
        // are refilled from it.
        buildDetailViews();
      }
    });
  }

  private void buildDetailViews() {
    Activity activity = getActivity();
    if (activity == null) {
      return;
    }

    LayoutInflater inflater = activity.getLayoutInflater();

    // A detail is shown only if it has at least one option. Its kind decides the widget, and a
    // detail of none of the four kinds gets neither a view nor a field.
    List<UserProfile.Detail> details = profile.getDetails();
    detailFields = new ArrayList();
    if (details != null) {
      for (UserProfile.Detail item : details) {
        List<UserProfile.Option> options = item.getOptions();
        if (options != null && options.size() != 0) {
          View detailView = null;
          Object field = null;
          boolean hasValue = item.hasValue();
          ExpandableDetailView form = (ExpandableDetailView) inflater.inflate(R.layout.detail,
              detailsTable, false);
          form.prepare();
          form.setCaption(item.getCaption());

          // Each option gets its own check box, bound to one CheckBoxField that tracks every box
          // separately.
          if (item.isMultiChoice()) {
            LinearLayout layout = new LinearLayout(getActivity());
            layout.setOrientation(LinearLayout.VERTICAL);
            field = new CheckBoxField(item);
            for (UserProfile.Option option : options) {
              CheckBox checkBox = (CheckBox) inflater.inflate(R.layout.detail_check, layout, false);
              checkBox.setText(option.getLabel());
              checkBox.setChecked(option.isSelected());
              layout.addView(checkBox);
              ((CheckBoxField) field).bind(checkBox, option);
            }
            detailView = layout;
          } else if (item.isSingleChoice()) {
            // All buttons share one RadioGroup, so checking one unchecks the rest, and RadioField
            // sees both events.
            RadioGroup radioGroup = new RadioGroup(getActivity());
            radioGroup.setOrientation(RadioGroup.VERTICAL);
            field = new RadioField(item);
            for (UserProfile.Option option : options) {
              RadioButton radio = (RadioButton) inflater.inflate(R.layout.detail_combo, radioGroup,
                  false);
              radioGroup.addView(radio);
              radio.setText(option.getLabel());
              radio.setChecked(option.isSelected());
              ((RadioField) field).bind(radio, option);
            }
            detailView = radioGroup;
          } else if (item.isText()) {
            // edit text field
            field = new TextField(item);
            // Text details use only the first option: its label becomes the starting text, and it
            // is put in the box only when the detail reports a value.
            detailView = inflater.inflate(R.layout.detail_edit, form, false);
            if (hasValue) {
              EditText editText = (EditText) detailView;
              editText.setText(options.get(0).getLabel());
            }
            ((TextField) field).bind((EditText) detailView, options.get(0));
          } else if (item.isNumber()) {
            // Number details differ from text only in layout; the value is still kept and sent as
            // a string.
            field = new TextField(item);
            detailView = inflater.inflate(R.layout.detail_number, form, false);
            if (hasValue) {
              EditText editText = (EditText) detailView;
              editText.setText(options.get(0).getLabel());
            }
            ((TextField) field).bind((EditText) detailView, options.get(0));
          }

          if (detailView != null) {
            detailFields.add(field);
            form.setValueView(detailView);
            // The form tags its own header so headerClickListener can recover the form from the
            // clicked view.
            form.setHeaderTag(form);
            form.setHeaderClickListener(headerClickListener);
            detailsTable.addView(form);
          }
        }
      }
    }
  }

  /**
   * Fills from whichever profile is current: the cached session user on the first call, and the
   * fetched one after loading. A height of 0 or less and an empty status leave those inputs as
   * they are.
   */
  private void fillFields() {
    Activity activity = getActivity();
    if (activity == null) {
      return;
    }

    String name = profile.getName();
    nameEdit.setText(name);

    birthDate = profile.getBirthDate();
    if (birthDate != null) {
      dateView.setText(dateFormat.format(birthDate));
    }

    int height = profile.getHeight();
    if (height > 0) {
      heightEdit.setText(Integer.toString(height));
    }
    String status = profile.getStatus();
    if (!TextUtils.isEmpty(status)) {
      statusEdit.setText(status);
    }

    if (profile.isPremium()) {
      premiumView.setVisibility(View.VISIBLE);
    } else {
      premiumView.setVisibility(View.GONE);
    }
  }

  @Nullable
  @Override
  public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container,
                           @Nullable Bundle savedInstanceState) {
    View root = inflater.inflate(R.layout.edit_fragment, container, false);
    // The session user is read directly, so the form shows cached data while loadProfile runs.
    profile = App.getInstance().getSessionState().getUser();

    locationView = ViewFinder.find(root, R.id.location);

    Log.d("Location", "location: " + profile.getLocation());
    locationView.setText(profile.getLocation());
    nameEdit = ViewFinder.find(root, R.id.name_edit);
    statusEdit = ViewFinder.find(root, R.id.status_edit);
    dateView = ViewFinder.find(root, R.id.date_edit);
    dateView.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        DatePickerFragment picker = new DatePickerFragment();
        picker.setListener(new DatePickerFragment.DateSelectionListener() {
          @Override
          public void onDateSelected(Date date) {
            // The picked date is kept only in birthDate and is written to the profile in onPause.
            birthDate = date;
            dateView.setText(dateFormat.format(birthDate));
          }
        });
        // The picker opens at the current birthDate, or at its own default when that is null.
        picker.setSelectedDate(birthDate);
        picker.show(getFragmentManager(), "datePicker");
      }
    });

    heightEdit = ViewFinder.find(root, R.id.height_edit);
    addPhotoButton = ViewFinder.find(root, R.id.add_photo_btn);
    addPhotoButton.setOnClickListener(new OnViewClickListener() {
      @Override
      public void onThrottledClick(View view) {
        AddPhotoDialog.openChooser(getActivity());
      }
    });

    loadingView = ViewFinder.find(root, R.id.loading);
    infoGroup = ViewFinder.find(root, R.id.info_group);
    detailsTable = ViewFinder.find(root, R.id.details_table);
    premiumView = ViewFinder.find(root, R.id.premium);

    // Runs after every view above is found, because fillFields writes into them.
    fillFields();
    loadProfile();

    return root;
  }

  @Override
  public void onPause() {
    // Each basic value follows one rule: if it equals the profile's value it becomes null, so
    // saveProfile gets only changes; otherwise it is written into the profile at once. A save call
    // is made on every pause, even when all arguments are null.
    String name = nameEdit.getText().toString();
    if (name.equals(profile.getName())) {
      name = null;
    } else {
      profile.setName(name);
    }

    Date date = birthDate;
    // A null birthDate is never sent, so the date cannot be cleared here.
    if (date == null || date.equals(profile.getBirthDate())) {
      date = null;
    } else {
      profile.setBirthDate(date);
    }

    // Blank or non-numeric height becomes 0. Empty text against a stored 175 sends 0, while empty
    // text against a stored 0 sends nothing.
    Integer height;
    try {
      height = Integer.valueOf(heightEdit.getText().toString());
    } catch (NumberFormatException e) {
      height = 0;
    }
    if (!height.equals(profile.getHeight())) {
      profile.setHeight(height);
    } else {
      height = null;
    }

    String status = statusEdit.getText().toString();
    if (!status.equals(profile.getStatus())) {
      profile.setStatus(status);
    } else {
      status = null;
    }

    String fields = null;

    // fields stays null unless at least one detail changed. The document pairs the profile version
    // with an array holding one object per changed value.
    if (detailFields != null) {
      boolean hasChanges = false;
      JSONArray updateArray = new JSONArray();
      for (DetailField field : (List<DetailField>) detailFields) {
        if (field.hasChanges()) {
          hasChanges = true;
          field.appendChanges(updateArray);
        }
      }

      if (hasChanges) {
        JSONObject fieldObject = new JSONObject();
        try {
          fieldObject.put("version", profile.getVersion());
          fieldObject.put("fields", updateArray);
          fields = fieldObject.toString();
        } catch (JSONException e) {
          Log.e(App.TAG, e.getMessage(), e);
        }
      }
    }

    // getActivity is cast and used directly, so this relies on the fragment still being attached
    // to a BaseActivity at pause time.
    BaseActivity activity = (BaseActivity) getActivity();

    activity.api.saveProfile(name, date, height, status, fields,
        new ActivityRequestCallback(activity));

    super.onPause();
  }

  @Override
  public void onResume() {
    super.onResume();
    saving.set(false);
  }

  /**
   * Shared by all detail inputs: hasChanges compares against the state captured in bind, and
   * appendChanges adds the JSON objects for what changed.
   */
  private static interface DetailField {
    boolean hasChanges();

    void appendChanges(JSONArray updateArray);
  }

  /**
   * Tracks a text or number detail. The starting value is the option's label, and every edit is
   * also copied into the option's value.
   */
  private static class TextField implements DetailField, TextWatcher {

    private final UserProfile.Detail detail;
    private String initialValue;
    private EditText editText;
    private UserProfile.Option option;

    @Override
    public boolean hasChanges() {
      // Compares the current text with the label captured in bind, so editing and then restoring
      // the same text counts as no change.
      return !editText.getText().toString().equals(initialValue);
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }

    @Override
    public void afterTextChanged(Editable s) {
      option.setValue(s.toString());
    }

    @Override
    public void appendChanges(JSONArray updateArray) {
      JSONObject fieldObject = new JSONObject();
      try {
        fieldObject.put("name", detail.getName());
        fieldObject.put("state", option.getState());
        fieldObject.put("value", editText.getText().toString());
        updateArray.put(fieldObject);
      } catch (JSONException e) {
        Log.e(App.TAG, e.getMessage(), e);
      }
    }

    /**
     * bind runs after buildDetailViews has set the starting text, so that fill never reaches
     * option.setValue.
     */
    public void bind(EditText editText, UserProfile.Option option) {
      this.editText = editText;
      this.option = option;
      initialValue = option.getLabel();
      editText.addTextChangedListener(this);
    }

    private TextField(UserProfile.Detail detail) {
      this.detail = detail;
    }
  }

  /**
   * Tracks a single-choice detail by object identity: the option checked at bind time against the
   * last option checked since.
   */
  private static class RadioField implements CompoundButton.OnCheckedChangeListener, DetailField {

    private final UserProfile.Detail detail;
    private UserProfile.Option initialOption;
    private UserProfile.Option selectedOption;
    private final Map fieldsByButton = new HashMap<>();

    @Override
    public boolean hasChanges() {
      // Reference comparison: re-checking the original option counts as no change. When it returns
      // true, selectedOption is non-null, because it is only ever set to an option.
      return initialOption != selectedOption;
    }

    @Override
    public void appendChanges(JSONArray updateArray) {
      JSONObject fieldObject = new JSONObject();
      try {
        fieldObject.put("name", detail.getName());
        fieldObject.put("state", selectedOption.getState());
        updateArray.put(fieldObject);
      } catch (JSONException e) {
        Log.e(App.TAG, e.getMessage(), e);
      }
    }

    public void bind(CompoundButton checkView, UserProfile.Option option) {
      // Bound after setChecked in buildDetailViews, so the starting check does not fire this
      // listener; the starting choice comes from option.isSelected instead.
      checkView.setOnCheckedChangeListener(this);
      fieldsByButton.put(checkView, option);
      if (option.isSelected()) {
        initialOption = option;
        selectedOption = option;
      }
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
      UserProfile.Option option = (UserProfile.Option) fieldsByButton.get(buttonView);
      option.setSelected(isChecked);
      // Unchecking also updates the option, but selectedOption moves only on a check, which the
      // RadioGroup pairs with unchecking the previous button.
      if (isChecked) {
        selectedOption = option;
      }
    }

    private RadioField(UserProfile.Detail detail) {
      this.detail = detail;
    }
  }

  /**
   * Tracks a multi-choice detail box by box: the state at bind time is stored per button and
   * compared with the option's current selection.
   */
  private static class CheckBoxField implements CompoundButton.OnCheckedChangeListener, DetailField {

    private final UserProfile.Detail detail;

    private final Map<CompoundButton, UserProfile.Option> fieldsByButton = new HashMap<>();
    private final Map<CompoundButton, Boolean> initialStates = new HashMap<>();

    @Override
    public boolean hasChanges() {
      // Returns true at the first box whose option differs from its starting state. For example, a
      // start of {a:on, b:off} and a current {a:on, b:on} is a change.
      for (Map.Entry<CompoundButton, Boolean> entry : initialStates.entrySet()) {
        CompoundButton button = entry.getKey();
        boolean initialState = entry.getValue();
        UserProfile.Option option = fieldsByButton.get(button);
        if (option.isSelected() != initialState) {
          return true;
        }
      }
      return false;
    }

    @Override
    public void appendChanges(JSONArray updateArray) {
      // Adds one object per toggled box, with "on" giving its new state, so turning one box on and
      // another off adds two entries; their order follows HashMap iteration.
      for (Map.Entry<CompoundButton, Boolean> entry : initialStates.entrySet()) {
        CompoundButton button = entry.getKey();
        boolean initialState = entry.getValue();
        UserProfile.Option option = fieldsByButton.get(button);
        boolean uiState = option.isSelected();
        if (uiState != initialState) {
          JSONObject fieldObject = new JSONObject();
          try {
            fieldObject.put("name", detail.getName());
            fieldObject.put("state", option.getState());
            fieldObject.put("on", uiState);
            updateArray.put(fieldObject);
          } catch (JSONException e) {
            Log.e(App.TAG, e.getMessage(), e);
          }
        }
      }
    }

    public void bind(CompoundButton checkView, UserProfile.Option option) {
      checkView.setOnCheckedChangeListener(this);
      // The starting state is read from the option, which buildDetailViews has already used to
      // check the box.
      initialStates.put(checkView, option.isSelected());
      fieldsByButton.put(checkView, option);
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
      UserProfile.Option option = fieldsByButton.get(buttonView);
      // Writes the box state back into the option, which hasChanges and appendChanges read later.
      option.setSelected(isChecked);
    }

    private CheckBoxField(UserProfile.Detail detail) {
      this.detail = detail;
    }
  }
}
