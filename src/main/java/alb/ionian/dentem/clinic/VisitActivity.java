/*
 * Runs the form for adding or editing a patient's visit or treatment. onCreate reads the intent
 * extras, keeps only staff of type "d" or "s", and calls renderViews to build the form. Clinics
 * whose state is "Canada" or contains "United States" pick a service by typing a code; the code is
 * sent to the server for a price. Other clinics pick a category and a service from two spinners
 * fed by the locally stored service list. Save calls addVisit, which checks the input, fills the
 * shared visit field from the views and sends it through Communicator. Replies come back on the
 * Otto bus to the @Subscribe handlers, which return the visit as the activity result and finish.
 */
package alb.ionian.dentem.clinic;

import alb.ionian.dentem.R;
import alb.ionian.dentem.adapter.SpinnerArrayAdapter;
import alb.ionian.dentem.bus.BusProvider;
import alb.ionian.dentem.communicator.Communicator;
import alb.ionian.dentem.event.response.ServicesResponse;
import alb.ionian.dentem.event.v2.AddedVisitEvent;
import alb.ionian.dentem.event.v2.ErrorEvent;
import alb.ionian.dentem.event.v2.ResponseEvent;
import alb.ionian.dentem.event.v2.ServicePriceEvent;
import alb.ionian.dentem.event.v2.ServicesEvent;
import alb.ionian.dentem.interfaces.OnFlipCheckedChangeListener;
import alb.ionian.dentem.models.ServiceItem;
import alb.ionian.dentem.models.v2.Canada.ServiceCategory;
import alb.ionian.dentem.models.v2.Canada.ServiceData;
import alb.ionian.dentem.models.v2.Treatment;
import alb.ionian.dentem.models.v2.USA.CategoryServices;
import alb.ionian.dentem.models.v2.USA.ServiceSubCategory;
import alb.ionian.dentem.models.v2.USA.UsaServiceItem;
import alb.ionian.dentem.models.v2.User;
import alb.ionian.dentem.models.v2.Visit;
import alb.ionian.dentem.utils.FlipCheckBox;
import alb.ionian.dentem.utils.Helper;
import alb.ionian.dentem.utils.TextBarlow;
import alb.ionian.dentem.utils.Utils;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.transition.TransitionManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.google.android.material.snackbar.Snackbar;
import com.google.android.material.tabs.TabLayout;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.squareup.otto.Subscribe;

import java.lang.reflect.Type;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Objects;

public class VisitActivity extends AppCompatActivity implements TabLayout.OnTabSelectedListener, OnFlipCheckedChangeListener {

    @BindView(R.id.upper_mature_teeth)
    LinearLayout upperMatureTeeth;
    @BindView(R.id.lower_mature_teeth)
    LinearLayout lowerMatureTeeth;

    @BindView(R.id.upper_child_teeth)
    LinearLayout upperChildTeeth;
    @BindView(R.id.lower_child_teeth)
    LinearLayout lowerChildTeeth;

    @BindView(R.id.visit_doctor)
    Spinner visitDoctor;
    @BindView(R.id.service_category)
    Spinner serviceCategory;
    @BindView(R.id.service_code)
    AutoCompleteTextView serviceCode;

    @BindView(R.id.currency_spinner)
    Spinner currencySpinner;

    @BindView(R.id.end_time_spinner)
    Spinner endTimeSpinner;
    @BindView(R.id.start_time_spinner)
    Spinner startTimeSpinner;

    @BindView(R.id.new_visit_diagnosis)
    EditText diagnosisEdit;
    @BindView(R.id.new_visit_treatment)
    EditText treatmentEdit;
    @BindView(R.id.new_patient_birthday)
    EditText dateEdit;
    @BindView(R.id.new_visit_price)
    EditText priceEdit;
    @BindView(R.id.service_spinner)
    Spinner service;
    @BindView(R.id.teeth_tab_layout)
    TabLayout teethTabLayout;
    @BindView(R.id.clear_button)
    ImageView clearButton;


    @BindView(R.id.child_teeth_linear)
    LinearLayout childTeethLinear;
    @BindView(R.id.mature_teeth_linear)
    LinearLayout matureTeethLinear;
    @BindView(R.id.service_code_container)
    LinearLayout serviceCodeContainer;

    /**
     * Set from the "patient_id" extra; addVisit stores it as the visit's user id.
     */
    private String patientId;
    /**
     * Shown by addVisit while a request runs; each bus handler dismisses it when it is non-null.
     */
    private ProgressDialog progressDialog;
    /**
     * Category names from R.array.services; a category's position in this list is compared with
     * ServiceItem.getServiceTypeId() as a string, so position 2 matches type id "2".
     */
    private ArrayList<String> serviceTypes;
    /**
     * Every locally stored service; the category spinner filters it into services and
     * serviceItemNames.
     */
    private ArrayList<ServiceItem> serviceItems;
    /**
     * In the spinner path, the services of the current category, in the same order as
     * serviceItemNames; addVisit indexes it by the service spinner's position.
     */
    private ArrayList<ServiceItem> services;

    private SpinnerArrayAdapter serviceAdapter;
    private MenuItem saveMenu;
    /**
     * Index into the filtered staffArrayList; it starts from the position stored by Helper and
     * follows the doctor spinner.
     */
    private int currentStaffPosition;
    /**
     * Service names of the current category in the spinner path, or "code - name" entries (plus
     * category header rows for US clinics) in the code path.
     */
    private ArrayList<String> serviceItemNames;
    private ArrayList<User> staffArrayList;
    private Helper helper;
    private ServiceItem selectedService;
    private String type;
    private Visit visit;
    /**
     * One-shot flag: while false, the next service spinner selection only resets it, so a loaded
     * visit keeps its stored price instead of the service's default.
     */
    private boolean changePrice = true;
    private String clinicState;
    /**
     * True only after a suggestion is picked from the code field; every text change clears it, and
     * addVisit will not save in the code path while it is false.
     */
    private boolean serviceSelected = false;

    /**
     * The seven surface boxes are looked up lazily by initToothSurface and stay null until then,
     * so users check surfaceM for null first.
     */
    private CheckBox surfaceM;
    private CheckBox surfaceO;
    private CheckBox surfaceI;
    private CheckBox surfaceD;
    private CheckBox surfaceB;
    private CheckBox surfaceL;
    private CheckBox surfaceV;
    /**
     * Index in serviceItemNames of the viewed visit's Canada service code; -1 means none was
     * found.
     */
    private Integer selectedServicePosition;
    /**
     * Static, so shared by every instance. 0 uses start and end times and the treatment requests,
     * 1 is the default and records tooth surfaces, and 2 hides save and disables the form.
     */
    public static int treatmentType;
    /**
     * servicePosition and currencyPosition come from saved state after recreation; -1 means there
     * is nothing to restore, and the service spinner listener uses them once.
     */
    private int servicePosition = -1;
    private int currencyPosition = -1;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Keeps the soft keyboard closed when the form opens.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
        setContentView(R.layout.activity_new_visit);
        ButterKnife.bind(this);
        patientId = getIntent().getStringExtra("patient_id");
        // A missing extra means 1.
        treatmentType = getIntent().getIntExtra("treatment_type", 1);
        helper = Helper.getInstance();
        serviceTypes = new ArrayList<>(Arrays.asList(getResources().getStringArray(R.array.services)));
        serviceItems = Helper.getInstance().getServices(this);
        serviceItemNames = new ArrayList<>();
        // The staff come from the values of Helper's map, in the order that map iterates them.
        staffArrayList = new ArrayList<>(helper.getStaffList(this).values());

        ArrayList<User> filteredList = new ArrayList<>();
        for (User user : staffArrayList) {
            // Only staff types "d" and "s" are kept; the filtering happens before renderViews, so
            // doctor spinner positions index this filtered list.
            if (user.getPivot().getStaffType().equals("d") || user.getPivot().getStaffType().equals("s")) {
                filteredList.add(user);
            }
        }
        staffArrayList = filteredList;

        currentStaffPosition = helper.getStaffPosition(this);

        // With no category names present, services are requested from the server; onServiceEvent
        // stores them and rebuilds the spinners.
        if (serviceTypes.size() == 0)
            loadServices();

        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
        ButterKnife.bind(this);
        TextBarlow patientNameTextView = findViewById(R.id.toolbar_title);
        patientNameTextView.setText("" + getIntent().getStringExtra("user"));
        // The state picks the layout and the save path: "Canada" must match exactly, while "United
        // States" only has to appear in the value.
        clinicState = Helper.getInstance().getClinic(this).getState();

        // renderViews must run before the block below, because it creates the adapters that the
        // block selects into.
        renderViews(savedInstanceState);

        type = getIntent().getStringExtra("type");
        // An existing record is opened: its values are copied into the views, which stay editable.
        if (type != null && type.equals("view_visit_from_profile")) {
            diagnosisEdit.setTextColor(Color.BLACK);
            dateEdit.setTextColor(Color.BLACK);
            priceEdit.setTextColor(Color.BLACK);
            treatmentEdit.setTextColor(Color.BLACK);

            initToothSurface();
            setViewsEnabled(true);

            // A Treatment arrives under the "visit_id" extra and is copied field by field into a
            // new Visit. Its times lose their last three characters, so "09:30:00" becomes
            // "09:30", which can then be found in the Utils.getTimes lists.
            if (treatmentType == 0) {
                Treatment treatment = (Treatment) getIntent().getSerializableExtra("visit_id");
                visit = new Visit();
                visit.setVisitId(treatment.getTreatmentId());
                visit.setDoctorId(treatment.getDoctor());
                visit.setName(treatment.getName());
                visit.setSurname(treatment.getSurname());
                visit.setCurrency(treatment.getCurrency());
                visit.setPrice(treatment.getPrice());
                visit.setTeeth(treatment.getTooth());
                visit.setDate(treatment.getTreatmentDate());
                visit.setType(treatment.getServiceCode());
                visit.setServiceId(treatment.getServiceCode());
                visit.setStartTime(treatment.getStartTime().substring(0, treatment.getEndTime().length() - 3));
                visit.setEndTime(treatment.getEndTime().substring(0, treatment.getEndTime().length() - 3));
                visit.setServiceId(treatment.getServiceCode());

                // selectedServicePosition is only set when loadCanadaServices found the visit's
                // code while building its list.
                if (serviceCode != null) {
                    if (selectedServicePosition != null) {
                        try {
                            serviceCode.setText(serviceItemNames.get(selectedServicePosition));
                        }catch (Exception e){
                            Log.e("Exception",e.getMessage());
                        }


                    }
                }

                // The time spinners are positioned by looking the visit's times up in the same
                // lists their adapters were built from.
                if (startTimeSpinner != null) {
                    startTimeSpinner.setSelection(Utils.getTimes(true).indexOf(visit.getStartTime()));
                    endTimeSpinner.setSelection(Utils.getTimes(false).indexOf(visit.getEndTime()));
                }else{
                    startTimeSpinner.setSelection(3);
                    endTimeSpinner.setSelection(3);
                }

            } else {
                // For other treatment types the extra already holds a Visit.
                visit = (Visit) getIntent().getSerializableExtra("visit_id");
            }

            // Surface boxes exist only in the code-based layouts.
            if (clinicState.equals("Canada") || clinicState.contains("United States")) {
                setSelectedToothSurface();
            }


            // The first "code - name" entry that contains the service id wins, so an id "A1" would
            // also match an entry "A12 - ..." listed earlier. Setting the text fires the watcher,
            // which clears serviceSelected, so the flag is set again afterwards and saving works
            // without a new pick.
            for (String serviceName : serviceItemNames) {
                if (serviceName.contains("" + visit.getServiceId())) {
                    serviceCode.setText(serviceName);
                    serviceSelected = true;
                    break;
                }
            }
            priceEdit.setText(visit.getPrice());
            List<String> currencyList = Utils.getCurrencyList();
            // The currency is matched exactly; when nothing matches, the current selection stays.
            for (int i = 0; i < currencyList.size(); i++) {
                if (currencyList.get(i).equals(visit.getCurrency())) {
                    currencySpinner.setSelection(i);
                    break;
                }
            }
            diagnosisEdit.setText(visit.getDescription());
            treatmentEdit.setText(visit.getTreatment());
            dateEdit.setText(visit.getDate());
            // The doctor is matched by user id within the filtered staff list.
            for (int i = 0; i < staffArrayList.size(); i++) {
                if (staffArrayList.get(i).getUserId().equals(visit.getDoctorId())) {
                    visitDoctor.setSelection(i);
                    break;
                }
            }

            // The teeth string is comma separated, e.g. "11,12" checks the boxes tagged "11" and
            // "12".
            if (visit.getTeeth() != null) {
                showSelectedTeeth(visit.getTeeth().split(","));
            }
        }

        ScrollView scrollView = findViewById(R.id.container);
        // The form is shown from its top after the fields are filled.
        scrollView.fullScroll(ScrollView.FOCUS_UP);

    }

    /**
     * Turns editing of the whole form on or off: false for treatmentType 2, true when an existing
     * record is opened.
     */
    private void setViewsEnabled(boolean isEnabled) {
        diagnosisEdit.setEnabled(isEnabled);
        dateEdit.setEnabled(isEnabled);
        priceEdit.setEnabled(isEnabled);
        treatmentEdit.setEnabled(isEnabled);
        currencySpinner.setEnabled(isEnabled);
        currencySpinner.setClickable(isEnabled);
        visitDoctor.setEnabled(isEnabled);
        visitDoctor.setClickable(isEnabled);

        serviceCategory.setEnabled(isEnabled);
        serviceCategory.setClickable(isEnabled);
        service.setEnabled(isEnabled);
        service.setClickable(isEnabled);

        matureTeethLinear.setClickable(isEnabled);
        childTeethLinear.setClickable(isEnabled);
        matureTeethLinear.setEnabled(isEnabled);
        childTeethLinear.setEnabled(isEnabled);

        serviceCode.setClickable(isEnabled);

    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (visit == null)
            visit = new Visit();
        // getCheckBoxes returns e.g. [11, 12]; its toString loses the brackets and spaces to give
        // "11,12", the format showSelectedTeeth splits. The call also refreshes the tab counts.
        visit.setTooth(getCheckBoxes().toString().replace("[", "").replace("]", "").replaceAll(" ", ""));
        visit.setCurrency(currencySpinner.getSelectedItem().toString());
        outState.putSerializable("visit", visit);
        // Both positions are read back by renderViews and applied once by the service spinner
        // listener.
        outState.putInt("service_position", service.getSelectedItemPosition());
        outState.putInt("currency_position", currencySpinner.getSelectedItemPosition());

    }

    @Subscribe
    public void onErrorEvent(ErrorEvent errorEvent) {
        // Any error posted on the bus ends the spinner and shows a generic connection message.
        if (progressDialog != null)
            progressDialog.dismiss();

        Log.e("errorEvent", "" + errorEvent.getResponse().getMessage());
        Toast.makeText(VisitActivity.this, R.string.connection_problem, Toast.LENGTH_LONG).show();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The activity is registered only while in the foreground, so replies that arrive while it
        // is paused are not delivered to it.
        BusProvider.getInstance().register(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        BusProvider.getInstance().unregister(this);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getSupportActionBar().setTitle("");
        Objects.requireNonNull(getSupportActionBar()).setHomeAsUpIndicator(R.drawable.vector_arrow_left);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        getMenuInflater().inflate(R.menu.edit_save_menu, menu);
        saveMenu = menu.findItem(R.id.save);
        // treatmentType 2 is the read-only mode, so save is hidden.
        if (treatmentType == 2)
            saveMenu.setVisible(false);
        else
            saveMenu.setVisible(true);

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // Home closes the form without saving; save runs the checks and the request in
            // addVisit.
            case android.R.id.home:
                finish();
                break;
            case R.id.save:
                addVisit();
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    @OnClick(R.id.edit_patient_date)
    void onEditDateClicked() {
        showDatePickerDialog();
    }

    private void renderViews(Bundle savedInstanceState) {
        // Canada and US clinics hide the category and service spinner rows and show the code field
        // instead.
        if (clinicState.equals("Canada")) {
            findViewById(R.id.first).setVisibility(View.GONE);
            findViewById(R.id.second).setVisibility(View.GONE);
            findViewById(R.id.second_line).setVisibility(View.GONE);
            serviceCodeContainer.setVisibility(View.VISIBLE);

            loadCanadaServices();
        }
        else if (clinicState.contains("United States")) {
            findViewById(R.id.first).setVisibility(View.GONE);
            findViewById(R.id.second).setVisibility(View.GONE);
            findViewById(R.id.second_line).setVisibility(View.GONE);
            serviceCodeContainer.setVisibility(View.VISIBLE);

            // US teeth are relabelled before the services load; only the labels change, not the
            // tags that are saved.
            setUsaTeethNumbers();
            loadUsaServices();
        }
        else
            initServices();

        // Only treatmentType 0 has times; both spinners start at index 3 and the time row is
        // hidden otherwise.
        if (treatmentType == 0) {
            startTimeSpinner = findViewById(R.id.start_time_spinner);
            startTimeSpinner.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, Utils.getTimes(true)));

            endTimeSpinner = findViewById(R.id.end_time_spinner);
            endTimeSpinner.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, Utils.getTimes(false)));

            startTimeSpinner.setSelection(3);
            endTimeSpinner.setSelection(3);


            // The two listeners keep end at or after start: picking start index 5 while end is at
            // 3 moves end to 5, and picking end 2 while start is at 4 moves start to 2.
            startTimeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                    if (position > endTimeSpinner.getSelectedItemPosition()) {
                        endTimeSpinner.setSelection(position);
                    }
                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) {

                }
            });

            endTimeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                    if (position < startTimeSpinner.getSelectedItemPosition()) {
                        startTimeSpinner.setSelection(position);
                    }
                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) {

                }
            });
        } else
            findViewById(R.id.time_container).setVisibility(View.GONE);

        priceEdit.setTypeface(Typeface.createFromAsset(getAssets(), "fonts/Barlow-Light.otf"));
        dateEdit.setTypeface(Typeface.createFromAsset(getAssets(), "fonts/Barlow-Light.otf"));

        Date date = new Date();
        // New entries default to today, e.g. 2018-03-29; opened records overwrite this later in
        // onCreate.
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd"); //2018-03-29
        dateEdit.setText(simpleDateFormat.format(date));

        ArrayList<String> listData = new ArrayList<>();
        listData.clear();
        // Names are added in staffArrayList order, so a spinner position is also a staff index.
        for (User user : staffArrayList) {
            listData.add(user.getName() + " " + user.getSurname());
        }

        SpinnerArrayAdapter adapter = new SpinnerArrayAdapter(this, R.layout.spinner_service_item, listData);
        visitDoctor.setAdapter(adapter);
        visitDoctor.setSelection(currentStaffPosition);

        visitDoctor.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                currentStaffPosition = position;
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        ArrayList<String> currencyList = new ArrayList<>();
        currencyList.addAll(Utils.getCurrencyList());
        SpinnerArrayAdapter spinnerAdapter = new SpinnerArrayAdapter(this, R.layout.service_category_spinner, currencyList);

        // The listener is set before the adapter, so every selection, including the programmatic
        // ones, stores the index in Helper and later forms start with it.
        currencySpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                Helper.getInstance().setCurrencyIndex(VisitActivity.this, position);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });
        currencySpinner.setAdapter(spinnerAdapter);
        // Starts from the last currency index stored in Helper.
        currencySpinner.setSelection(helper.getCurrencyIndex(this));

        teethTabLayout.addTab(teethTabLayout.newTab().setText(R.string.mature_teeth));
        teethTabLayout.addTab(teethTabLayout.newTab().setText(R.string.child_teeth));

        // Mature teeth are shown first, matching tab 0.
        manageTeethLayouts(0);

        teethTabLayout.addOnTabSelectedListener(this);
        // Each tab gets a black custom TextView; the tab titles still come from
        // updateTabLayoutNumbers.
        for (int i = 0; i < teethTabLayout.getTabCount(); i++) {
            TextView textView = (TextView) LayoutInflater.from(this).inflate(R.layout.barlow_text_view, null);
            textView.setTextColor(Color.BLACK);
            textView.setTextSize(16f);
            Objects.requireNonNull(teethTabLayout.getTabAt(i)).setCustomView(textView);
        }

        if (treatmentType == 2) {
            setViewsEnabled(false);
        }

        // After recreation, the saved visit replaces the field and its teeth are checked again;
        // the two positions wait for the service spinner listener.
        if (savedInstanceState != null) {
            visit = (Visit) savedInstanceState.getSerializable("visit");
            servicePosition = savedInstanceState.getInt("service_position", 0);
            currencyPosition = savedInstanceState.getInt("currency_position", 0);

            showSelectedTeeth(visit.getTeeth().split(","));

        }
    }

    /**
     * Looks up the seven surface boxes and gives them the Barlow font; this must run before any
     * surface box is read.
     */
    private void initToothSurface() {
        surfaceM = findViewById(R.id.surface_m);
        surfaceO = findViewById(R.id.surface_o);
        surfaceI = findViewById(R.id.surface_i);
        surfaceD = findViewById(R.id.surface_d);
        surfaceB = findViewById(R.id.surface_b);
        surfaceL = findViewById(R.id.surface_l);
        surfaceV = findViewById(R.id.surface_v);

        surfaceM.setTypeface(Typeface.createFromAsset(getAssets(), "fonts/Barlow-Light.otf"));
        surfaceO.setTypeface(Typeface.createFromAsset(getAssets(), "fonts/Barlow-Light.otf"));
        surfaceI.setTypeface(Typeface.createFromAsset(getAssets(), "fonts/Barlow-Light.otf"));
        surfaceD.setTypeface(Typeface.createFromAsset(getAssets(), "fonts/Barlow-Light.otf"));
        surfaceB.setTypeface(Typeface.createFromAsset(getAssets(), "fonts/Barlow-Light.otf"));
        surfaceL.setTypeface(Typeface.createFromAsset(getAssets(), "fonts/Barlow-Light.otf"));
        surfaceV.setTypeface(Typeface.createFromAsset(getAssets(), "fonts/Barlow-Light.otf"));
    }

    /**
     * Checks the boxes whose flag is 1. A null M flag means the visit has no surface data and
     * nothing is checked. It never unchecks, and it needs initToothSurface to have run first.
     */
    private void setSelectedToothSurface() {
        if (visit != null) {
            if (visit.getToothSurfaceM() == null)
                return;
            if (visit.getToothSurfaceM() == 1)
                surfaceM.setChecked(true);
            if (visit.getToothSurfaceO() == 1) {
                surfaceO.setChecked(true);
                Log.e("O", " true");
            }
            if (visit.getToothSurfaceI() == 1)
                surfaceI.setChecked(true);
            if (visit.getToothSurfaceD() == 1)
                surfaceD.setChecked(true);
            if (visit.getToothSurfaceB() == 1) {
                surfaceB.setChecked(true);
            }
            if (visit.getToothSurfaceL() == 1) {
                surfaceL.setChecked(true);
            }
            if (visit.getToothSurfaceV() == 1) {
                surfaceV.setChecked(true);
            }

        }
    }

    /**
     * Builds "code - name" suggestions for Canada clinics, from the list cached in Helper or, when
     * that is empty, from the nested categories, items and data in raw service_ca JSON.
     */
    private void loadCanadaServices() {
        selectedServicePosition = -1;
        serviceItemNames = Helper.getInstance().getCanadaServicesItems(this);
        if (serviceItemNames.size() == 0) {
            String json = Utils.getJsonRaw(this, R.raw.service_ca);
            Type listType = new TypeToken<ArrayList<ServiceCategory>>() {
            }.getType();
            ArrayList<ServiceCategory> canadaServices = new Gson().fromJson(json, listType);
            serviceItemNames = new ArrayList<>();

            for (ServiceCategory serviceCategory : canadaServices) {
                for (alb.ionian.dentem.models.v2.Canada.ServiceItem serviceItem : serviceCategory.getServices()) {
                    for (ServiceData serviceData : serviceItem.getData()) {
                        serviceItemNames.add(serviceData.getServiceCode() + " - " + serviceData.getServiceName());
                        // The viewed visit's code is located only while the list is built from
                        // JSON; with a cached list the position stays -1.
                        if (type != null && type.equals("view_visit_from_profile") && serviceData.getServiceCode().equals(visit.getServiceId())) {
                            selectedServicePosition = serviceItemNames.size() - 1;
                        }
                    }
                }
            }
            // Caches the list so later openings skip parsing.
            Helper.getInstance().setCanadaServicesItems(this, serviceItemNames);
        }
        serviceCode.setAdapter(new ArrayAdapter<String>(this, android.R.layout.select_dialog_item, serviceItemNames));
        // Suggestions appear after three typed characters.
        serviceCode.setThreshold(3);
        serviceCode.setTextColor(getResources().getColor(R.color.blue));

        serviceCode.addTextChangedListener(new TextWatcher() {

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // The clear button shows only while there is text; any edit, including the text a
                // picked suggestion writes, marks the service as not selected.
                if (s.length() > 0) {
                    clearButton.setVisibility(View.VISIBLE);
                } else {
                    clearButton.setVisibility(View.GONE);
                }
                serviceSelected = false;
            }

            public void afterTextChanged(Editable s) {

            }

        });
        clearButton.setOnClickListener(v -> serviceCode.setText(""));

        // The code is the text before the first space, so "A1 - Cleaning" sends "A1". The price
        // reply arrives in onServicePriceEvent. The flag is set after a 10 ms delay so it lands
        // after any text-change callback from the completion, which would clear it.
        serviceCode.setOnItemClickListener((parent, view, position, id) -> {
            final String serviceCodeNumber = serviceCode.getText().toString();
            final String code = serviceCodeNumber.substring(0, serviceCodeNumber.indexOf(" "));
            new Communicator().retrieveCanadaService(VisitActivity.this, code);
            new Handler().postDelayed(() -> serviceSelected = true, 10);

        });

    }

    /**
     * Each subcategory name is inserted before its codes, so category rows appear among the
     * suggestions; picking one selects no service.
     */
    private void loadUsaServices() {
        // Builds the US suggestions in the same way from raw service_usa JSON, cached in Helper;
        // the local type hides the field of the same name.
        selectedServicePosition = 0;
        serviceItemNames = Helper.getInstance().getUsaServicesItems(this);
        if (serviceItemNames.size() == 0) {
            String json = Utils.getJsonRaw(this, R.raw.service_usa);
            Type type = new TypeToken<ArrayList<CategoryServices>>() {
            }.getType();
            ArrayList<CategoryServices> usaServices = new Gson().fromJson(json, type);
            serviceItemNames = new ArrayList<>();

            serviceItemNames = new ArrayList<>();

            for (CategoryServices serviceCategory : usaServices) {
                for (ServiceSubCategory serviceItem : serviceCategory.getServices()) {
                    // The subcategory header row goes in before its "code - name" rows.
                    serviceItemNames.add(serviceItem.getCategory());
                    for (UsaServiceItem serviceData : serviceItem.getServices()) {
                        serviceItemNames.add(serviceData.getServiceCode() + " - " + serviceData.getServiceName());
                    }
                }
            }
            Helper.getInstance().setUsaServicesItems(this, serviceItemNames);
        }
        serviceCode.setAdapter(new ArrayAdapter<String>(this, android.R.layout.select_dialog_item, serviceItemNames));
        serviceCode.setThreshold(3);
        // The field starts with "D", and the watcher below puts "D" back whenever the field is
        // emptied.
        serviceCode.setText("D");
        serviceCode.setTextColor(getResources().getColor(R.color.blue));

        serviceCode.addTextChangedListener(new TextWatcher() {

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Over one character shows the clear button. An empty field becomes "D" with the
                // cursor after it, which re-enters the watcher at length 1 and hides the button.
                // So the clear button leads back to "D".
                if (s.length() > 1) {
                    clearButton.setVisibility(View.VISIBLE);
                } else if (s.length() == 0) {
                    serviceCode.setText("D");
                    serviceCode.setSelection(1);
                } else {
                    clearButton.setVisibility(View.GONE);
                }
                serviceSelected = false;
            }

            public void afterTextChanged(Editable s) {

            }

        });
        clearButton.setOnClickListener(v -> serviceCode.setText(""));

        serviceCode.setOnItemClickListener((parent, view, position, id) -> {
            final String serviceCodeNumber = serviceCode.getText().toString();
            // Header rows contain no " - ", so picking one is ignored and serviceSelected stays
            // false.
            if (!serviceCodeNumber.contains(" - "))
                return;
            final String code = serviceCodeNumber.substring(0, serviceCodeNumber.indexOf(" "));
            // Uses the same price request and delayed flag as the Canada field.
            new Communicator().retrieveCanadaService(VisitActivity.this, code);
            new Handler().postDelayed(() -> serviceSelected = true, 10);

        });

    }

    private void initServices() {

        // Treatment mode also hides the service row.
        if (treatmentType == 0) {
            findViewById(R.id.second).setVisibility(View.GONE);
            findViewById(R.id.second_line).setVisibility(View.GONE);
        }


        SpinnerArrayAdapter adapter = new SpinnerArrayAdapter(this, R.layout.spinner_service_item, serviceTypes);
        serviceCategory.setAdapter(adapter);

        serviceCategory.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {

                // Rebuilds the name and service lists for the chosen category; items without a
                // type id are skipped. Picking category 2 keeps the items whose type id is "2".
                serviceItemNames = new ArrayList<>();
                services = new ArrayList<>();
                for (ServiceItem serviceItem : serviceItems) {
                    if (serviceItem.getServiceTypeId() != null) {
                        if (serviceItem.getServiceTypeId().equals("" + position)) {
                            serviceItemNames.add(serviceItem.getName());
                            services.add(serviceItem);
                        }
                    }
                }

                serviceAdapter = new SpinnerArrayAdapter(VisitActivity.this, R.layout.spinner_service_item, serviceItemNames);
                service.setAdapter(serviceAdapter);

                // For an opened record, the visit's service is found by id, and its category and
                // service are selected. changePrice is cleared so the stored price survives the
                // resulting selection. Exceptions, e.g. from a non-numeric type id, are only
                // logged.
                if (type != null && type.equals("view_visit_from_profile")) {
                    try {
                        for (int i = 0; i < serviceItems.size(); i++) {
                            if (serviceItems.get(i).getServiceId().equals(visit.getServiceId())) {
                                serviceCategory.setSelection(Integer.parseInt(serviceItems.get(i).getServiceTypeId()));
                                service.setSelection(services.indexOf(serviceItems.get(i)));
                                break;
                            }
                        }
                    } catch (Exception e) {
                        Log.e("Error", "" + e.getMessage());
                    }
                    changePrice = false;

                } else {
                    // A new entry starts at the first service of the category.
                    service.setSelection(0);
                }

            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        // The service spinner starts with the current name list; the category listener replaces
        // its adapter once a category is selected.
        serviceAdapter = new SpinnerArrayAdapter(this, R.layout.spinner_service_item, serviceItemNames);
        service.setAdapter(serviceAdapter);
        service.setSelection(serviceAdapter.getCount());

        service.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {

                // Consumes the one-shot flag set while loading an opened record.
                if (!changePrice) {
                    changePrice = true;
                    return;
                }
                // The service is matched by name across all stored services, and the first match
                // wins; with no match, selectedService keeps its earlier value.
                for (ServiceItem serviceItem : serviceItems) {
                    if (serviceItem.getName() != null) {
                        if (serviceItem.getName().equals(serviceItemNames.get(position))) {
                            selectedService = serviceItem;
                            break;
                        }
                    }
                }

                if (selectedService != null) {
                    // Fills the price from the service; the currency is changed only when the
                    // service names one, and it is chosen by its index in Utils.getCurrencyList.
                    priceEdit.setText(selectedService.getPrice());

                    if (selectedService.getCurrency() != null && !selectedService.getCurrency().isEmpty()) {
                        currencySpinner.setSelection(Utils.getCurrencyList().indexOf(selectedService.getCurrency()));

                        // restore the selections saved before the activity was recreated
                        if (currencyPosition != -1) {
                            final int savedCurrencyPosition = currencyPosition;
                            service.setSelection(servicePosition);
                            currencyPosition = -1;
                            servicePosition = -1;

                            // Selecting the saved service re-enters this listener, which sets the
                            // service's currency; the saved currency position is applied 100 ms
                            // later so it replaces that.
                            new Handler().postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    currencySpinner.setSelection(savedCurrencyPosition);
                                }
                            }, 100);

                        }

                    }
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });
    }

    @Subscribe
    public void onServicePriceEvent(ServicePriceEvent servicePriceEvent) {
        // Only status 200 fills the price and the currency, chosen by its index in the currency
        // list; other statuses leave the form as it is.
        if (servicePriceEvent.getResponse().getStatusCode() == 200) {
            priceEdit.setText(servicePriceEvent.getResponse().getPrice());
            String currency = servicePriceEvent.getResponse().getCurrency();
            currencySpinner.setSelection(Utils.getCurrencyList().indexOf(currency));
            Log.e("CurrencySpinner", "onServicePriceEvent");
        }
    }

    /**
     * Checks in order: no staff gives a snackbar linking to ClinicStaff. In the code path the
     * field must be non-empty and a suggestion must have been picked. In the spinner path an empty
     * service list gives a snackbar linking to ClinicServices. Then it fills visit and sends one
     * request.
     */
    private void addVisit() {
        if (staffArrayList.size() == 0) {
            Snackbar.make(dateEdit, R.string.staff_not_available, Snackbar.LENGTH_LONG).setAction(R.string.add, new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    startActivity(new Intent(VisitActivity.this, ClinicStaff.class));
                    finish();
                }
            }).show();
            return;
        } else if (clinicState.equals("Canada") || clinicState.contains("United States") ) {
            if (serviceCode.getText().toString().equals("")) {
                Snackbar.make(dateEdit, R.string.services_not_available, Snackbar.LENGTH_LONG).show();
                return;
            }
            if (!serviceSelected) {
                Snackbar.make(dateEdit, R.string.services_not_selected, Snackbar.LENGTH_LONG).show();
                return;
            }
        } else if (serviceItemNames.size() == 0) {
            Snackbar.make(dateEdit, R.string.services_not_available, Snackbar.LENGTH_LONG).setAction(R.string.add, new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Intent intent = new Intent(VisitActivity.this, ClinicServices.class);
                    new Communicator().getServices(VisitActivity.this);
                    ArrayList<String> list = new ArrayList<>();
                    list.addAll(serviceTypes);
                    // Opens ClinicServices at the page of the currently selected category.
                    intent.putExtra("service_current_page", list.indexOf(serviceCategory.getSelectedItem().toString()));
                    startActivity(intent);
                    finish();
                }
            }).show();
            return;
        }
        if (visit == null) {
            visit = new Visit();
        }

        String price = priceEdit.getText().toString();
        String date = dateEdit.getText().toString();

        // An empty date falls back to today as yyyy-MM-dd, formatted with an English locale.
        if (date.equals("")) {
            SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH); //2018-03-29
            Date currentDate = new Date();
            date = simpleDateFormat.format(currentDate);
        }

        String treatment = treatmentEdit.getText().toString();
        String diagnosis = diagnosisEdit.getText().toString();

        if ((date == null || date.isEmpty()) && (price == null || price.isEmpty())) {
            Toast.makeText(VisitActivity.this, R.string.please_complete_all_fields, Toast.LENGTH_SHORT).show();

        } else {
            // An empty price is sent as "0".
            if (price.isEmpty()) price = "0";
            if (clinicState.equals("Canada") || clinicState.contains("United States")) {
                // The code is the text before the first space; the serviceSelected check above
                // means a suggestion with " - " was picked.
                final String serviceCodeNumber = serviceCode.getText().toString();
                final String code = serviceCodeNumber.substring(0, serviceCodeNumber.indexOf(" "));
                visit.setServiceId(code);
                visit.setType(code);

                // Surfaces are stored as 1 or 0 only for treatmentType 1, and only once the
                // surface boxes have been looked up.
                if (treatmentType == 1 && surfaceM != null) {
                    if (surfaceM.isChecked()) {
                        visit.setToothSurfaceM(1);
                    } else {
                        visit.setToothSurfaceM(0);
                    }

                    if (surfaceB.isChecked()) {
                        visit.setToothSurfaceB(1);
                    } else {
                        visit.setToothSurfaceB(0);
                    }

                    if (surfaceV.isChecked()) {
                        visit.setToothSurfaceV(1);
                    } else {
                        visit.setToothSurfaceV(0);
                    }

                    if (surfaceI.isChecked()) {
                        visit.setToothSurfaceI(1);
                    } else {
                        visit.setToothSurfaceI(0);
                    }

                    if (surfaceL.isChecked()) {
                        visit.setToothSurfaceL(1);
                    } else {
                        visit.setToothSurfaceL(0);
                    }

                    if (surfaceO.isChecked()) {
                        visit.setToothSurfaceO(1);
                    } else {
                        visit.setToothSurfaceO(0);
                    }

                    if (surfaceD.isChecked()) {
                        visit.setToothSurfaceD(1);
                    } else {
                        visit.setToothSurfaceD(0);
                    }
                }
            } else{
                // The spinner path takes the service id from services at the spinner's position
                // and the category name as type; diagnosis and treatment text are stored for every
                // mode except 0.
                visit.setServiceId("" + services.get(service.getSelectedItemPosition()).getServiceId());
                visit.setType(serviceCategory.getSelectedItem().toString());
                if (treatmentType != 0) {
                    visit.setDiagnosis(diagnosis);
                    visit.setDescription(diagnosis);
                    visit.setTreatment(treatment);
                }
            }
            // The doctor's display name goes into name, and surname is left empty.
            visit.setName(visitDoctor.getSelectedItem().toString());
            visit.setSurname("");
            visit.setPrice(price);
            visit.setUserId(patientId);
            visit.setCurrency(currencySpinner.getSelectedItem().toString());
            if (treatmentType == 0) {
                final String startTime = startTimeSpinner.getSelectedItem().toString();
                visit.setDate(date);
                visit.setStartTime(startTime);
                visit.setEndTime(endTimeSpinner.getSelectedItem().toString());
            } else
                visit.setDate(date);

            // Teeth are joined into "11,12" form as in onSaveInstanceState.
            visit.setTooth(getCheckBoxes().toString().replace("[", "").replace("]", "").replaceAll(" ", ""));

            // The doctor id comes from the filtered list at the spinner's position.
            visit.setDoctorId(staffArrayList.get(currentStaffPosition).getUserId());

            // The dialog can be cancelled; the bus handlers dismiss it when a reply arrives.
            progressDialog = ProgressDialog.show(VisitActivity.this, "", getString(R.string.loading), true, true);
            final ArrayList<Integer> checkedTeeth = new ArrayList<>(getCheckBoxes().size());
            checkedTeeth.addAll(getCheckBoxes());
            // An opened record is updated and anything else is added. treatmentType 0 uses the
            // treatment requests, and the code path also sends the surface JSON where the spinner
            // path sends "".
            if (type != null && type.equals("view_visit_from_profile")) {
                if (treatmentType == 0) {
                    final Communicator communicator = new Communicator();
                    communicator.updateTreatment(VisitActivity.this, visit, visit.getTeeth());
                } else {
                    if (clinicState.equals("Canada") || clinicState.contains("United States")) {
                        new Communicator().updateVisit(VisitActivity.this, visit, checkedTeeth, getToothSurface());
                    } else {
                        new Communicator().updateVisit(VisitActivity.this, visit, checkedTeeth, "");
                    }
                }
            } else {
                if (treatmentType == 0) {
                    // Treatment additions carry the end time again just before sending, and an
                    // empty list when no tooth is checked.
                    final String endTime = endTimeSpinner.getSelectedItem().toString();

                    visit.setEndTime(endTime);
                    if (checkedTeeth.size() > 0)
                        new Communicator().addTreatment(VisitActivity.this, visit, checkedTeeth);
                    else
                        new Communicator().addTreatment(VisitActivity.this, visit, new ArrayList<>());
                } else {
                    if (clinicState.equals("Canada") || clinicState.contains("United States")) {
                        Log.e("ToothSurface", "" + getToothSurface());
                        if (checkedTeeth.size() > 0)
                            new Communicator().addVisit(VisitActivity.this, visit, visit.getServiceId(), checkedTeeth, getToothSurface());
                        else
                            new Communicator().addVisit(VisitActivity.this, visit, visit.getServiceId(), new ArrayList<>(), getToothSurface());
                    } else {
                        // The category name sent is taken from the chosen service's type id when a
                        // service was chosen, otherwise from the category spinner's position.
                        if (selectedService != null)
                            new Communicator().addVisit(VisitActivity.this, visit, serviceTypes.get(Integer.parseInt(selectedService.getServiceTypeId())), checkedTeeth, "");
                        else {
                            new Communicator().addVisit(VisitActivity.this, visit, serviceTypes.get(serviceCategory.getSelectedItemPosition()), checkedTeeth, "");
                        }
                    }
                }
            }
        }
    }

    /**
     * This builds a JSON object of 0/1 flags in the order M, O, I, D, B, L, V. With only O checked
     * it gives {"M": 0, "O": 1, "I": 0, "D": 0, "B": 0, "L": 0, "V": 0}. With no tooth checked the
     * surface views were never looked up, so it looks them up (all unchecked) first.
     */
    private String getToothSurface() {
        if (surfaceM == null) initToothSurface();
        String teethSurface = "";
        if (surfaceM.isChecked()) {
            teethSurface = "{\"M\": 1";
        } else {
            teethSurface = "{\"M\": 0";
        }

        if (surfaceO.isChecked()) {
            teethSurface += ", \"O\": 1";
        } else {
            teethSurface += ", \"O\": 0";
        }

        if (surfaceI.isChecked()) {
            teethSurface += ", \"I\": 1";
        } else {
            teethSurface += ", \"I\": 0";
        }

        if (surfaceD.isChecked()) {
            teethSurface += ", \"D\": 1";
        } else {
            teethSurface += ", \"D\": 0";
        }

        if (surfaceB.isChecked()) {
            teethSurface += ", \"B\": 1";
        } else {
            teethSurface += ", \"B\": 0";
        }

        if (surfaceL.isChecked()) {
            teethSurface += ", \"L\": 1";
        } else {
            teethSurface += ", \"L\": 0";
        }

        if (surfaceV.isChecked()) {
            teethSurface += ", \"V\": 1}";
        } else {
            teethSurface += ", \"V\": 0}";
        }
        return teethSurface;
    }

    /**
     * Collects the integer tags of checked FlipCheckBoxes: upper mature, lower mature, upper
     * child, then lower child, each in child order. As a side effect it updates the tab titles,
     * e.g. two mature and one child tooth give "(2)" and "(1)". Every tag must parse as an
     * integer.
     */
    public List<Integer> getCheckBoxes() {

        List<Integer> list = new ArrayList<>();
        List<Integer> upperMature = new ArrayList<>();
        List<Integer> lowerMature = new ArrayList<>();
        List<Integer> upperChild = new ArrayList<>();
        List<Integer> lowerChild = new ArrayList<>();
        for (int i = 0; i < upperMatureTeeth.getChildCount(); i++) {
            View view = upperMatureTeeth.getChildAt(i);
            if (view instanceof FlipCheckBox) {
                FlipCheckBox cb = (FlipCheckBox) view;
                if (cb.isChecked()) {
                    upperMature.add(Integer.parseInt(cb.getTag().toString()));
                }
            }
        }


        for (int i = 0; i < lowerMatureTeeth.getChildCount(); i++) {
            View view = lowerMatureTeeth.getChildAt(i);
            if (view instanceof FlipCheckBox) {
                FlipCheckBox cb = (FlipCheckBox) view;
                if (cb.isChecked()) {
                    lowerMature.add(Integer.parseInt(cb.getTag().toString()));
                }
            }
        }

        for (int i = 0; i < upperChildTeeth.getChildCount(); i++) {
            View view = upperChildTeeth.getChildAt(i);
            if (view instanceof FlipCheckBox) {
                FlipCheckBox cb = (FlipCheckBox) view;
                if (cb.isChecked()) {
                    upperChild.add(Integer.parseInt(cb.getTag().toString()));
                }
            }
        }

        for (int i = 0; i < lowerChildTeeth.getChildCount(); i++) {
            View view = lowerChildTeeth.getChildAt(i);
            if (view instanceof FlipCheckBox) {
                FlipCheckBox cb = (FlipCheckBox) view;
                if (cb.isChecked()) {
                    lowerChild.add(Integer.parseInt(cb.getTag().toString()));
                }
            }
        }

        list.addAll(upperMature);
        list.addAll(lowerMature);
        list.addAll(upperChild);
        list.addAll(lowerChild);

        updateTabLayoutNumbers(upperMature.size() + lowerMature.size(), upperChild.size() + lowerChild.size());
        return list;
    }

    // US labels: permanent teeth are numbered, primary teeth are lettered
    private void setUsaTeethNumbers() {
        char[] alphabet = "abcdefghijklmnopqrstuvwxyz".toUpperCase().toCharArray();
        // Upper mature boxes are labelled 1, 2, … from left to right.
        int tag = 1;
        for (int i = 0; i < upperMatureTeeth.getChildCount(); i++) {
            View view = upperMatureTeeth.getChildAt(i);
            if (view instanceof FlipCheckBox) {
                FlipCheckBox cb = (FlipCheckBox) view;

                cb.setFrontTextView("" + tag);
                cb.setBackTextView("" + tag++);
            }
        }

        // The lower mature row counts down from where the upper row ended: with 16 boxes in each
        // row, the upper row leaves tag at 17, so the lower row runs 32 down to 17 from left to
        // right.
        tag += lowerMatureTeeth.getChildCount() - 1;
        for (int i = 0; i < lowerMatureTeeth.getChildCount(); i++) {
            View view = lowerMatureTeeth.getChildAt(i);
            if (view instanceof FlipCheckBox) {
                FlipCheckBox cb = (FlipCheckBox) view;

                cb.setFrontTextView("" + tag);
                cb.setBackTextView("" + tag--);
            }
        }

        // Child teeth use letters the same way: with 10 boxes in each row, the upper row is A to
        // J, and the lower row runs T down to K.
        tag = 0;
        for (int i = 0; i < upperChildTeeth.getChildCount(); i++) {
            View view = upperChildTeeth.getChildAt(i);
            if (view instanceof FlipCheckBox) {
                FlipCheckBox cb = (FlipCheckBox) view;

                cb.setFrontTextView("" + alphabet[tag]);
                cb.setBackTextView("" + alphabet[tag++]);
            }
        }

        tag += lowerChildTeeth.getChildCount() - 1;
        for (int i = 0; i < lowerChildTeeth.getChildCount(); i++) {
            View view = lowerChildTeeth.getChildAt(i);
            if (view instanceof FlipCheckBox) {
                FlipCheckBox cb = (FlipCheckBox) view;

                cb.setFrontTextView("" + alphabet[tag]);
                cb.setBackTextView("" + alphabet[tag--]);
            }
        }
    }

    /**
     * Checks every box whose tag equals one of the given strings and counts mature and child
     * matches for the tab titles. It never unchecks, so earlier checks remain.
     */
    private void showSelectedTeeth(String[] teeth) {
        int numberOfMatureTeethSelected = 0;
        int numberOfChildTeethSelected = 0;

        for (int i = 0; i < upperMatureTeeth.getChildCount(); i++) {
            View view = upperMatureTeeth.getChildAt(i);
            if (view instanceof FlipCheckBox) {
                FlipCheckBox cb = (FlipCheckBox) view;
                for (String teethNumber : teeth) {
                    // equals compares the tag object with a String, so only String tags can match.
                    if (cb.getTag().equals(teethNumber)) {
                        cb.setChecked(true);
                        numberOfMatureTeethSelected++;
                    }

                }
            }
        }


        for (int i = 0; i < lowerMatureTeeth.getChildCount(); i++) {
            View view = lowerMatureTeeth.getChildAt(i);
            if (view instanceof FlipCheckBox) {
                FlipCheckBox cb = (FlipCheckBox) view;
                for (String teethNumber : teeth) {
                    if (cb.getTag().equals(teethNumber)) {
                        cb.setChecked(true);
                        numberOfMatureTeethSelected++;
                    }
                }
            }
        }

        for (int i = 0; i < upperChildTeeth.getChildCount(); i++) {
            View view = upperChildTeeth.getChildAt(i);
            if (view instanceof FlipCheckBox) {
                FlipCheckBox cb = (FlipCheckBox) view;
                for (String teethNumber : teeth) {
                    if (cb.getTag().equals(teethNumber)) {
                        cb.setChecked(true);
                        numberOfChildTeethSelected++;
                    }
                }
            }
        }

        for (int i = 0; i < lowerChildTeeth.getChildCount(); i++) {
            View view = lowerChildTeeth.getChildAt(i);
            if (view instanceof FlipCheckBox) {
                FlipCheckBox cb = (FlipCheckBox) view;
                for (String teethNumber : teeth) {
                    if (cb.getTag().equals(teethNumber)) {
                        cb.setChecked(true);
                        numberOfChildTeethSelected++;
                    }
                }
            }
        }
        updateTabLayoutNumbers(numberOfMatureTeethSelected, numberOfChildTeethSelected);
    }

    /**
     * Tab 0 is mature and tab 1 is child; each title becomes the name followed by the count, e.g.
     * "(3)".
     */
    private void updateTabLayoutNumbers(int matureTeethSelected, int childTeethSelected) {
        String matureTabTitle = getString(R.string.mature_teeth) + " (" + matureTeethSelected + ")";
        teethTabLayout.getTabAt(0).setText(matureTabTitle);
        String childTabTitle = getString(R.string.child_teeth) + " (" + childTeethSelected + ")";
        teethTabLayout.getTabAt(1).setText(childTabTitle);
    }


    /**
     * Position 0 shows the mature teeth and any other position shows the child teeth.
     */
    private void manageTeethLayouts(int position) {
        if (position == 0) {
            matureTeethLinear.setVisibility(View.VISIBLE);
            childTeethLinear.setVisibility(View.GONE);
        } else {
            matureTeethLinear.setVisibility(View.GONE);
            childTeethLinear.setVisibility(View.VISIBLE);
        }

    }

    @Override
    public void onTabSelected(TabLayout.Tab tab) {
        manageTeethLayouts(tab.getPosition());
    }

    @Override
    public void onTabUnselected(TabLayout.Tab tab) {

    }

    @Override
    public void onTabReselected(TabLayout.Tab tab) {

    }

    /**
     * Shows a date dialog; Set writes the picked day in Utils.getDefaultDateSdf format into the
     * date field, and Cancel only closes it.
     */
    public void showDatePickerDialog() {
        final Dialog dialog = new Dialog(VisitActivity.this);
        dialog.setContentView(R.layout.birthdate_picker);
        Button btnSet = dialog.findViewById(R.id.btn_set_date);
        Button btnCancel = dialog.findViewById(R.id.btn_cancel_date);
        final DatePicker datePicker = dialog.findViewById(R.id.datePicker);
        datePicker.setCalendarViewShown(false);

        btnSet.setOnClickListener(view -> {
            Calendar cal = Calendar.getInstance();
            cal.set(datePicker.getYear(), datePicker.getMonth(), datePicker.getDayOfMonth());
            Date date = cal.getTime();
            dateEdit.setText(Utils.getDefaultDateSdf().format(date));
            dialog.dismiss();
        });
        btnCancel.setOnClickListener(view -> dialog.dismiss());

        dialog.show();
    }


    /**
     * The reply arrives in onServiceEvent, or in onErrorEvent on failure.
     */
    private void loadServices() {
        new Communicator().getServices(this);
    }

    @Subscribe
    public void onServiceEvent(ServicesEvent servicesEvent) {
        if (progressDialog != null)
            progressDialog.dismiss();

        ServicesResponse servicesResponse = servicesEvent.getResponse();
        // Stores the fetched services in Helper, then rebuilds the category and service spinners.
        Helper.getInstance().setServices(VisitActivity.this, servicesResponse.getServiceTypes().getServices());

        initServices();
    }


    @Subscribe
    public void onServerResponse(ResponseEvent serverResponse) {
        if (progressDialog != null)
            progressDialog.dismiss();

        // Only the exact message "Treatment Updated" shows the treatment toast; any other message
        // is treated as a visit update.
        if (serverResponse.getServerResponse().getMessage().equals("Treatment Updated")) {
            Toast.makeText(VisitActivity.this, R.string.treatment_updated, Toast.LENGTH_SHORT).show();
        } else {
            Toast.makeText(VisitActivity.this, R.string.visit_updated, Toast.LENGTH_SHORT).show();
        }

        saveMenu.setVisible(false);

        // The result carries the list position passed in as "visit_position" (-1 when absent), the
        // edited visit and the treatment type, so the caller can refresh that row.
        if (visit != null) {
            Intent intent = new Intent();
            int currentPosition = getIntent().getIntExtra("visit_position", -1);
            intent.putExtra("currentItem", currentPosition);
            intent.putExtra("visit", visit);
            intent.putExtra("type", treatmentType);

            setResult(Activity.RESULT_OK, intent);
        }
        finish();
        Utils.hideKeyboard(this);
        getSupportActionBar().setHomeAsUpIndicator(R.drawable.vector_arrow_left);

    }

    @Subscribe
    public void onVisitAddedResponse(AddedVisitEvent serverResponse) {
        if (progressDialog != null)
            progressDialog.dismiss();

        // The message is compared without regard to case; anything else, or null, shows the visit
        // toast.
        if (serverResponse.getVisitResponse().getMessage() != null
                && serverResponse.getVisitResponse().getMessage().toLowerCase().equals("treatment added")) {
            Toast.makeText(VisitActivity.this, R.string.treatment_added, Toast.LENGTH_SHORT).show();
        } else {
            Toast.makeText(VisitActivity.this, R.string.visit_added, Toast.LENGTH_SHORT).show();
        }

        if (visit != null) {
            Intent intent = new Intent();
            String visitId = serverResponse.getVisitResponse().getVisitId();
            String treatmentId = serverResponse.getVisitResponse().getTreatmentId();
            // The new id is taken from the visit id when present, otherwise from the treatment id,
            // and the visit is returned to the caller.
            if (visitId != null) {
                visit.setVisitId(visitId);
            } else if (treatmentId != null) {
                visit.setVisitId(treatmentId);
            }

            intent.putExtra("visit", visit);
            intent.putExtra("type", treatmentType);
            setResult(Activity.RESULT_OK, intent);
        }
        finish();
    }


    @Override
    public void onCheckedChanged(FlipCheckBox cb, boolean isChecked) {
        // Applies only when a tooth is checked in a code-based clinic with treatmentType 1;
        // unchecking changes nothing and the panel stays open.
        if ((clinicState.toLowerCase().contains("canada") || clinicState.toLowerCase().contains("united states")) && isChecked && treatmentType == 1) {
            findViewById(R.id.surface_container).setVisibility(View.VISIBLE);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
                TransitionManager.beginDelayedTransition(findViewById(R.id.container));

            if (surfaceM == null)
                initToothSurface();

            surfaceO.setVisibility(View.GONE);
            surfaceI.setVisibility(View.GONE);
            surfaceB.setVisibility(View.GONE);
            surfaceL.setVisibility(View.GONE);
            surfaceM.setVisibility(View.VISIBLE);
            surfaceD.setVisibility(View.VISIBLE);
            surfaceV.setVisibility(View.VISIBLE);

            int tag = Integer.parseInt(cb.getTag().toString());

            if ((tag >= 14 && tag <= 18) || (tag >= 24 && tag <= 28)
                    ||
                    (tag >= 34 && tag <= 38) || (tag >= 44 && tag <= 48)) {
                surfaceB.setVisibility(View.VISIBLE);
                surfaceO.setVisibility(View.VISIBLE);

                surfaceI.setVisibility(View.GONE);
                surfaceB.setVisibility(View.GONE);
                surfaceL.setVisibility(View.GONE);
            }


            if ((tag >= 11 && tag <= 13) || (tag >= 21 && tag <= 23)
                    ||
                    (tag >= 31 && tag <= 33) || (tag >= 41 && tag <= 43)) {
                surfaceI.setVisibility(View.VISIBLE);
                surfaceL.setVisibility(View.VISIBLE);

                surfaceO.setVisibility(View.GONE);
                surfaceB.setVisibility(View.GONE);
            }
        }
    }
}
