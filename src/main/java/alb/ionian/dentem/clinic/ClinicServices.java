/*
 * Shows the clinic's dental services with prices and lets the user add one. onCreate shows a
 * progress dialog and asks Communicator for the services, and the reply arrives on the Otto bus as
 * a ServicesEvent, which is received only between onResume and onPause. For "Canada" or a state
 * containing "United States", backend prices are merged into a bundled JSON catalogue shown in one
 * RecyclerView. Any state not containing "United States" also gets the tabbed ViewPager, with one
 * ServicesFragment per R.array.services entry. The floating button opens newServiceDialog, which
 * sends the new service and sets serviceAdded so the next services response shows a confirmation.
 */
package alb.ionian.dentem.clinic;

import alb.ionian.dentem.R;
import alb.ionian.dentem.adapter.CanadaServicesAdapter;
import alb.ionian.dentem.adapter.SpinnerArrayAdapter;
import alb.ionian.dentem.bus.BusProvider;
import alb.ionian.dentem.communicator.Communicator;
import alb.ionian.dentem.event.response.ServicesResponse;
import alb.ionian.dentem.event.v2.ErrorEvent;
import alb.ionian.dentem.event.v2.ResponseEvent;
import alb.ionian.dentem.event.v2.ServicesEvent;
import alb.ionian.dentem.models.CanadaServices;
import alb.ionian.dentem.models.ServiceItem;
import alb.ionian.dentem.models.v2.Canada.ServiceCategory;
import alb.ionian.dentem.models.v2.Canada.ServiceData;
import alb.ionian.dentem.models.v2.USA.CategoryServices;
import alb.ionian.dentem.models.v2.USA.ServiceSubCategory;
import alb.ionian.dentem.models.v2.USA.UsaServiceItem;
import alb.ionian.dentem.utils.Helper;
import alb.ionian.dentem.utils.MenuBuilder;
import alb.ionian.dentem.utils.TextBarlow;
import alb.ionian.dentem.utils.Utils;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.graphics.drawable.DrawerArrowDrawable;
import androidx.appcompat.widget.Toolbar;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.navigation.NavigationView;
import com.google.android.material.snackbar.Snackbar;
import com.google.android.material.tabs.TabLayout;
import com.google.android.material.textfield.TextInputLayout;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.squareup.otto.Subscribe;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;

public class ClinicServices extends AppCompatActivity implements View.OnClickListener {

    @BindView(R.id.drawer_layout)
    DrawerLayout drawerLayout;
    @BindView(R.id.navigation)
    NavigationView navigationView;

    @BindView(R.id.viewpager)
    ViewPager viewPager;
    @BindView(R.id.tabs)
    TabLayout tabLayout;
    @BindView(R.id.add_service_fab)
    FloatingActionButton addServiceFab;

    private FragmentManager fragmentManager;
    /**
     * Index of the visible tab: it is saved under "currentPage", updated by the pager listener,
     * and used as the default category in the add-service dialog.
     */
    private int currentPage = 0;
    private ActionBarDrawerToggle toggle;
    private ProgressDialog dialog;
    /**
     * Read once in onCreate; onServiceEvent compares it with "Canada" and "United States" to
     * choose which layout to build.
     */
    private String clinicState;
    private ArrayList<String> serviceCurrencies;
    /**
     * Set by loadCanadaServices or loadUsaServices and left null in the tabbed layout, which is
     * why onResponseEvent checks it before updating prices.
     */
    CanadaServicesAdapter canadaServicesAdapter;

    /**
     * Set by the add button in the dialog and cleared by onServiceEvent once it has shown the
     * service-added snackbar.
     */
    private boolean serviceAdded = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.clinic_services);
        ButterKnife.bind(this);

        Toolbar toolbar = findViewById(R.id.toolbar);
        toolbar.setTitle("");
        setSupportActionBar(toolbar);

        TextBarlow textView = findViewById(R.id.toolbar_title);
        textView.setText(getString(R.string.services));

        fragmentManager = getSupportFragmentManager();

        if (savedInstanceState != null) {
            // After a recreation the saved page wins; the launching intent's
            // "service_current_page" extra, default 0, is the fallback when the bundle lacks the
            // key.
            currentPage = savedInstanceState.getInt("currentPage", getIntent().getIntExtra("service_current_page", 0));
        } else {
            currentPage = getIntent().getIntExtra("service_current_page", 0);
        }

        clinicState = Helper.getInstance().getClinic(this).getState();
        // Every branch makes the same request; the state only matters later, when onServiceEvent
        // routes the response.
        if (clinicState.equals("Canada")) {
            requestServices();
        } else if (clinicState.contains("United States")) {
            requestServices();
        } else {
            requestServices();
        }

        // The toggle is synced in onPostCreate, after the drawer's state has been restored.
        toggle = new ActionBarDrawerToggle(this, drawerLayout, toolbar, R.string.open, R.string.close);
        toggle.setDrawerIndicatorEnabled(true);
        drawerLayout.addDrawerListener(toggle);
        navigationView = findViewById(R.id.navigation);
        DrawerArrowDrawable drawerToggle = new DrawerArrowDrawable(this);
        drawerToggle.setColor(Color.WHITE);
        toolbar.setNavigationIcon(drawerToggle);
        // Clearing first means the drawer shows only the items MenuBuilder sets up.
        navigationView.getMenu().clear();
        MenuBuilder menuBuilder = new MenuBuilder();
        menuBuilder.setupDrawerContent(this, getString(R.string.services), navigationView, drawerLayout);
        menuBuilder.setMenu(this, navigationView);

        // Copied into a list so newServiceDialog can map a currency spinner position straight to
        // its string.
        serviceCurrencies = new ArrayList<>(Arrays.asList(getResources().getStringArray(R.array.currencies)));

        addServiceFab.setOnClickListener(this);

    }
    /****** For Canada Services ******/
    private void loadCanadaServices(ArrayList<ServiceItem> serviceItems) {
        // Builds one flat list from the bundled Canadian catalogue: a category header, then each
        // service, then each of its sub-items labelled "code - name". All three kinds are
        // CanadaServices rows for the same adapter.
        String jsonFile = Utils.getJsonRaw(this, R.raw.service_ca);
        ArrayList<ServiceCategory> serviceCategories = new Gson().fromJson(jsonFile, new TypeToken<ArrayList<ServiceCategory>>() {
        }.getType());

        // The recycler replaces the tabs and the add button, so services cannot be added from this
        // layout.
        RecyclerView recyclerView = findViewById(R.id.canada_recycler);
        recyclerView.setVisibility(View.VISIBLE);
        findViewById(R.id.viewpager_container).setVisibility(View.GONE);
        findViewById(R.id.add_service_fab).setVisibility(View.GONE);

        ArrayList<CanadaServices> itemArrayList = new ArrayList<>();
        for (ServiceCategory category : serviceCategories) {
            CanadaServices canadaServices = new CanadaServices(category.getCategory() + " " + category.getCategoryName());
            itemArrayList.add(canadaServices);

            for (alb.ionian.dentem.models.v2.Canada.ServiceItem serviceItem : category.getServices()) {
                CanadaServices itemServices = new CanadaServices(serviceItem.getServiceCode() + " " + serviceItem.getServiceName());
                itemArrayList.add(itemServices);

                for (ServiceData serviceData : serviceItem.getData()) {
                    CanadaServices canadaSubItem = new CanadaServices(serviceData.getServiceCode() + " - " + serviceData.getServiceName());

                    // check service Prices
                    for (ServiceItem CaServiceItem : serviceItems) {
                        // A sub-item gets a price when the first five characters of its label
                        // equal a backend service code, and the first match wins; rows with no
                        // match are added without setPrice. For code "01101" the label "01101 -
                        // Exam" yields "01101", while a code "123" would yield "123 -" and never
                        // match.
                        if (canadaSubItem.getServiceName().substring(0, 5).equals(CaServiceItem.getServiceCode())) {
                            canadaSubItem.setPrice(CaServiceItem.getPrice());
                            canadaSubItem.setCurrency(CaServiceItem.getCurrency());
                            break;
                        }

                    }
                    itemArrayList.add(canadaSubItem);
                }
            }
        }
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        // The adapter also gets clinicState; onResponseEvent later calls updatePrice on this same
        // instance.
        canadaServicesAdapter = new CanadaServicesAdapter(this, itemArrayList, clinicState);
        recyclerView.setAdapter(canadaServicesAdapter);

    }

    /*****For United States Services****/
    private void loadUsaServices(ArrayList<ServiceItem> serviceItems) {
        // Mirrors loadCanadaServices for the US catalogue: category headers read name then code,
        // subcategory headers show only the category text, and procedures are labelled "code -
        // name".
        String usaJson = Utils.getJsonRaw(this, R.raw.service_usa);
        ArrayList<CategoryServices> servicesArrayList = new Gson().
                fromJson(usaJson, new TypeToken<ArrayList<CategoryServices>>() {
                }.getType());

        RecyclerView recyclerView = findViewById(R.id.canada_recycler);
        recyclerView.setVisibility(View.VISIBLE);
        findViewById(R.id.viewpager_container).setVisibility(View.GONE);
        findViewById(R.id.add_service_fab).setVisibility(View.GONE);

        ArrayList<CanadaServices> canadaArrayList = new ArrayList<>();
        for (CategoryServices categoryServices : servicesArrayList) {
            CanadaServices canadaServices = new CanadaServices(categoryServices.getCategoryName()+" "+categoryServices.getCategoryCode());
            canadaArrayList.add(canadaServices);

            for (ServiceSubCategory serviceSubCategory : categoryServices.getServices()){
                CanadaServices category = new CanadaServices(serviceSubCategory.getCategory());
                canadaArrayList.add(category);

                for (UsaServiceItem usaServiceItem : serviceSubCategory.getServices()){
                    CanadaServices canadaProcedure = new CanadaServices(usaServiceItem.getServiceCode()+" - "+usaServiceItem.getServiceName());

                    for (ServiceItem services : serviceItems){
                        // Same five-character prefix rule as the Canadian list, so a US code must
                        // be five characters long to receive a backend price.
                        if (canadaProcedure.getServiceName().substring(0,5).equals(services.getServiceCode())){
                            canadaProcedure.setPrice(services.getPrice());
                            canadaProcedure.setCurrency(services.getCurrency());
                            break;
                        }
                    }
                    canadaArrayList.add(canadaProcedure);
                }
            }
        }

        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        // Reuses CanadaServicesAdapter, so price updates in onResponseEvent work the same way for
        // both countries.
        canadaServicesAdapter = new CanadaServicesAdapter(this, canadaArrayList, clinicState);
        recyclerView.setAdapter(canadaServicesAdapter);

    }

    /*Sets up the view pager with one tab per service type*/

    private void setupViewPager(ViewPager viewPager, final List<String> tabName, ArrayList<ServiceItem> serviceItems) {
        // The ServicesFragment instances passed to addFrag only fix the tab count and titles; the
        // adapter builds fresh fragments in getItem.
        ViewPagerAdapter adapter = new ViewPagerAdapter(fragmentManager, serviceItems);

        for (String s : tabName) {
            adapter.addFrag(new ServicesFragment(), s);
        }

        viewPager.setAdapter(adapter);
        // Opens the saved or requested tab; this is done after the adapter is attached so the
        // position exists.
        viewPager.setCurrentItem(currentPage);

        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageSelected(int position) {
                // Kept current so onSaveInstanceState and the add dialog's default category follow
                // the user's tab.
                currentPage = position;
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }
        });

    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Read back in onCreate, where it takes priority over the intent extra.
        outState.putInt("currentPage", currentPage);
    }

    /*Creates the tab names and insert the services into list*/

    private void prepareListData(ArrayList<ServiceItem> services) {
        // Tab titles come from R.array.services, so the tab index, the spinner position in
        // newServiceDialog and the service type id share one numbering.
        List<String> listDataHeader = new ArrayList<>(Arrays.asList(getResources().getStringArray(R.array.services)));

        Helper helper = Helper.getInstance();
        helper.setServices(this, services);

        setupViewPager(viewPager, listDataHeader, services);
        // Must follow setupViewPager: setupWithViewPager creates one tab per adapter page, and the
        // loop below needs those tabs to exist.
        tabLayout.setupWithViewPager(viewPager);

        for (int i = 0; i < tabLayout.getTabCount(); i++) {
            TextView tabView = (TextView) LayoutInflater.from(this).inflate(R.layout.barlow_text_view, null);
            tabView.setTextColor(Color.WHITE);
            tabView.setTextSize(16);
            // Each tab gets its own inflated view with white text at 16sp.
            Objects.requireNonNull(tabLayout.getTabAt(i)).setCustomView(tabView);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Registering here and unregistering in onPause means bus events posted while the activity
        // is paused are not delivered to it.
        BusProvider.getInstance().register(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        BusProvider.getInstance().unregister(this);
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    /*Requests service from the backend*/

    private void requestServices() {
        // Each call replaces the dialog field, so the event handlers dismiss only the most recent
        // progress dialog. A touch outside also cancels the dialog while the request goes on.
        dialog = ProgressDialog.show(this, "",
                getString(R.string.loading), true);
        dialog.setCanceledOnTouchOutside(true);
        dialog.show();

        new Communicator().getServices(this);
    }

    @Subscribe
    public void onServiceEvent(ServicesEvent servicesEvent) {
        // The first services response after an add shows the confirmation and clears the flag.
        if (serviceAdded) {
            serviceAdded = false;
            Snackbar.make(tabLayout, R.string.service_added, Snackbar.LENGTH_SHORT).show();
        }

        if (dialog != null) {
            dialog.dismiss();
        }

        ServicesResponse response = servicesEvent.getResponse();

        if (clinicState.equals("Canada")) {
            loadCanadaServices(servicesEvent.getResponse().getServiceTypes().getServices());
        }

        // States containing "United States" get only the recycler list; every other state reaches
        // prepareListData.
        if (clinicState.contains("United States")) {
            loadUsaServices(servicesEvent.getResponse().getServiceTypes().getServices());
        } else {
            prepareListData(response.getServiceTypes().getServices());
        }

    }

    @Subscribe
    public void onErrorEvent(ErrorEvent errorEvent) {
        // Only this handler and onServiceEvent dismiss the progress dialog, so a failed request
        // would otherwise leave it on screen.
        if (dialog != null) {
            dialog.dismiss();
        }
        Snackbar.make(viewPager, R.string.connection_problem, Snackbar.LENGTH_LONG).show();
    }

    @Subscribe
    public void onResponseEvent(ResponseEvent responseEvent) {
        // The state is read again from Helper rather than from clinicState. For the Canada and US
        // layouts only the adapter's prices are refreshed. In the tabbed layout the whole list is
        // fetched again through requestServices, which produces a new ServicesEvent.
        String countryState = Helper.getInstance().getClinic(this).getState();
        if (countryState.equals("Canada")) {
            if (canadaServicesAdapter != null) {
                canadaServicesAdapter.updatePrice();
            }
        } else if (countryState.contains("United States")) {
            if (canadaServicesAdapter != null) {
                // same adapter
                canadaServicesAdapter.updatePrice();
            }
        } else {
            requestServices();

        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getSupportActionBar().setHomeButtonEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeAsUpIndicator(R.drawable.vector_menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                drawerLayout.isDrawerOpen(GravityCompat.START);
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // Brings the drawer icon in line with the drawer's restored open or closed state; toggle
        // is set in onCreate, which runs before this.
        toggle.syncState();
    }

    public FloatingActionButton getFloatingActionButton() {
        return addServiceFab;
    }

    @Override
    public void onClick(View v) {
        // Only the floating add button is registered with this listener, in onCreate.
        if (v.getId() == R.id.add_service_fab) {
            newServiceDialog();
        }
    }

    /**
     * Builds and shows the add-service dialog. A single ServiceItem is filled piecemeal: the
     * category and currency spinner listeners set the type id and currency as selections change,
     * and the add button sets name and price before sending it through Communicator.addService.
     */
    public void newServiceDialog() {
        final Dialog dialog = new Dialog(this, R.style.MaterialDialog);
        dialog.setContentView(R.layout.add_service_layout);
        final EditText nameField = dialog.findViewById(R.id.new_service_name);
        final EditText priceField = dialog.findViewById(R.id.new_service_price);
        final Spinner category = dialog.findViewById(R.id.service_category_spinner);
        final Spinner serviceCurrency = dialog.findViewById(R.id.service_currency);
        TextView addService = dialog.findViewById(R.id.add_service_add);
        TextView cancel = dialog.findViewById(R.id.add_service_cancel);
        TextInputLayout priceTextInput = dialog.findViewById(R.id.price_textInput);
        TextInputLayout serviceTextInput = dialog.findViewById(R.id.service_textInput);

        nameField.setTypeface(Typeface.createFromAsset(this.getAssets(), "fonts/Barlow-Light.otf"));
        priceField.setTypeface(Typeface.createFromAsset(this.getAssets(), "fonts/Barlow-Light.otf"));
        priceTextInput.setTypeface(Typeface.createFromAsset(this.getAssets(), "fonts/Barlow-Light.otf"));
        serviceTextInput.setTypeface(Typeface.createFromAsset(this.getAssets(), "fonts/Barlow-Light.otf"));

        /*Populate the new service object*/
        final ServiceItem newService = new ServiceItem();
        // The same array that names the tabs, so a spinner position equals a tab index.
        final String[] serviceTypes = getResources().getStringArray(R.array.services);

        /*Populates the spinner*/
        ArrayList<String> categories = new ArrayList<>(Arrays.asList(serviceTypes));
        SpinnerArrayAdapter adapter = new SpinnerArrayAdapter(this, R.layout.service_category_spinner, categories);
        category.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Service type id is the spinner position, the index of the tab that lists it.
                // The initial selection also fires this, so an id is set without a tap.
                newService.setServiceTypeId("" + position);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });
        category.setAdapter(adapter);
        // Called after setAdapter, so it preselects the category of the tab the user is on, and
        // the listener records that tab's index as the type id.
        category.setSelection(currentPage);

        /*Add service to backend and refresh it in the gui*/
        addService.setOnClickListener(v -> {

            newService.setName(nameField.getText().toString());
            newService.setPrice(priceField.getText().toString());

            // Both fields must be non-empty; the price is sent as the typed text, with no numeric
            // check here.
            if ((newService.getName().isEmpty()) || (newService.getPrice().isEmpty())) {
                Toast.makeText(getApplicationContext(), R.string.please_complete_all_fields, Toast.LENGTH_SHORT).show();
            } else {
                Communicator communicator = new Communicator();
                communicator.addService(getApplicationContext(), newService, null);

                // Looks up the selected category's title in serviceTypes and switches to that tab;
                // if two titles were equal, the first match would be used.
                if (viewPager != null) {

                    for (int i = 0; i < serviceTypes.length; i++) {
                        if (serviceTypes[i].equals(category.getSelectedItem().toString())) {
                            viewPager.setCurrentItem(i, true);
                            break;
                        }
                    }
                }
                // On a validation failure the dialog stays open so the user can complete the
                // fields.
                dialog.dismiss();
            }
            // Read and cleared by onServiceEvent, which shows the service-added snackbar on the
            // next services response.
            serviceAdded = true;
        });

        /*Cancel dialog*/
        cancel.setOnClickListener(v -> dialog.dismiss());

        SpinnerArrayAdapter currencyAdapter = new SpinnerArrayAdapter(this, R.layout.service_category_spinner,
                serviceCurrencies);
        serviceCurrency.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Positions map directly to serviceCurrencies because the same list backs the
                // adapter; the initial selection makes the first currency the default.
                newService.setCurrency(serviceCurrencies.get(position));
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });
        serviceCurrency.setAdapter(currencyAdapter);

        dialog.setTitle(R.string.add_service);
        dialog.show();
        // Applied after show so the dialog window spans the full width while keeping the height of
        // its content.
        dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);

    }

    /**
     * The view pager adapter
     */

    class ViewPagerAdapter extends FragmentStatePagerAdapter {

        /**
         * Only its size is used, as the page count; the fragments stored here are never displayed.
         */
        private final List<Fragment> fragmentList = new ArrayList<>();
        private final List<String> fragmentTitleList = new ArrayList<>();
        /**
         * Reassigned on every getItem call, so each fragment keeps its own Bundle.
         */
        private Bundle bundle;
        private final ArrayList<ServiceItem> services;

        ViewPagerAdapter(FragmentManager manager, ArrayList<ServiceItem> servicelist) {
            super(manager);
            services = servicelist;
        }

        /**
         * Creates a new fragment on each call, and FragmentStatePagerAdapter may call it again
         * after dropping a page. The arguments carry the tab position and the whole service list
         * rather than one tab's share.
         */
        @Override
        public Fragment getItem(final int position) {
            ServicesFragment fragment = new ServicesFragment();

            bundle = new Bundle();
            bundle.putInt("tab_position", position);
            bundle.putSerializable("serviceTypes", services);
            fragment.setArguments(bundle);
            return fragment;
        }

        @Override
        public int getCount() {
            return fragmentList.size();
        }

        void addFrag(ServicesFragment fragment, String title) {
            fragmentList.add(fragment);
            fragmentTitleList.add(title);
        }

        @Override
        public CharSequence getPageTitle(int position) {
            // Titles are stored by addFrag in insertion order, so they line up with page
            // positions.
            return fragmentTitleList.get(position);
        }
    }

}
