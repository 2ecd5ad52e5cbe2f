package alb.ionian.dentem.activity;

import alb.ionian.dentem.R;
import alb.ionian.dentem.adapter.PatientsAdapter;
import alb.ionian.dentem.bus.BusProvider;
import alb.ionian.dentem.communicator.Communicator;
import alb.ionian.dentem.event.v2.ErrorEvent;
import alb.ionian.dentem.event.v2.UsersEvent;
import alb.ionian.dentem.interfaces.OnLoadMoreListener;
import alb.ionian.dentem.models.v2.User;
import alb.ionian.dentem.utils.Constants;
import alb.ionian.dentem.utils.Helper;
import alb.ionian.dentem.utils.MenuBuilder;
import alb.ionian.dentem.utils.TextBarlow;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;

import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.android.material.navigation.NavigationView;
import com.google.android.material.snackbar.Snackbar;
import com.squareup.otto.Subscribe;

import java.util.ArrayList;

/**
 * The clinic's patient list (drawer entry "patients"): pages of patients in the order Settings
 * chose, loaded as the list nears its end. A row opens the patient's record.
 */
public class PatientsActivity extends AppCompatActivity implements OnLoadMoreListener, SwipeRefreshLayout.OnRefreshListener {

    private ActionBarDrawerToggle toggle;
    private SwipeRefreshLayout swipeRefreshLayout;
    private RecyclerView patientsRecyclerView;
    private PatientsAdapter adapter;
    private final ArrayList<User> patients = new ArrayList<>();
    private String sort;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_patients);

        Toolbar toolbar = findViewById(R.id.toolbar);
        toolbar.setTitle("");
        setSupportActionBar(toolbar);
        TextBarlow toolbarTitle = findViewById(R.id.toolbar_title);
        toolbarTitle.setText(getString(R.string.agenda_patients));

        DrawerLayout drawerLayout = findViewById(R.id.drawer_layout);
        toggle = new ActionBarDrawerToggle(this, drawerLayout, toolbar, R.string.open, R.string.close);
        toggle.setDrawerIndicatorEnabled(true);
        drawerLayout.addDrawerListener(toggle);

        NavigationView navigationView = findViewById(R.id.navigation);
        navigationView.getMenu().clear();
        MenuBuilder menuBuilder = new MenuBuilder();
        menuBuilder.setupDrawerContent(this, getString(R.string.agenda_patients), navigationView, drawerLayout);
        menuBuilder.setMenu(this, navigationView);

        swipeRefreshLayout = findViewById(R.id.swipe_refresh_patient_list);
        swipeRefreshLayout.setOnRefreshListener(this);

        sort = Helper.getInstance().getPatientsSort(this);
        patientsRecyclerView = findViewById(R.id.patients_recyclerview);
        patientsRecyclerView.setLayoutManager(new LinearLayoutManager(this));
        // A surname-first sort shows the surname first.
        adapter = new PatientsAdapter(this, patients, patientsRecyclerView, sort.startsWith("surname"));
        adapter.setOnLoadMoreListener(this);
        patientsRecyclerView.setAdapter(adapter);

        swipeRefreshLayout.setRefreshing(true);
        new Communicator().getPatients(this, 0, sort);
    }

    @Override
    public void onLoadMore() {
        new Communicator().getPatients(this, patients.size(), sort);
    }

    @Override
    public void onRefresh() {
        adapter.clear();
        new Communicator().getPatients(this, 0, sort);
    }

    @Subscribe
    public void onPatientsEvent(UsersEvent usersEvent) {
        swipeRefreshLayout.setRefreshing(false);
        if (usersEvent.getUsers() != null && usersEvent.getUsers().getPatients() != null
                && usersEvent.getUsers().getPatients().size() > 0) {
            int start = patients.size();
            patients.addAll(usersEvent.getUsers().getPatients());
            adapter.notifyItemRangeInserted(start, usersEvent.getUsers().getPatients().size());
            adapter.setLoaded();
        }
    }

    @Subscribe
    public void onErrorEvent(ErrorEvent errorEvent) {
        swipeRefreshLayout.setRefreshing(false);
        adapter.setLoaded();
        Snackbar.make(patientsRecyclerView, R.string.connection_problem, Snackbar.LENGTH_LONG).show();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The record answers with the row it was opened from and the patient as it is now.
        if (requestCode == Constants.PATIENT_PROFILE && resultCode == Activity.RESULT_OK && data != null) {
            int position = data.getIntExtra("patient_pos", -1);
            if (position < 0 || position >= patients.size()) return;
            if (data.getBooleanExtra("deleted", false)) {
                adapter.removeItem(position);
            } else {
                patients.set(position, (User) data.getSerializableExtra("user"));
                adapter.notifyItemChanged(position);
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getSupportActionBar().setHomeButtonEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeAsUpIndicator(R.drawable.vector_menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        toggle.syncState();
    }

    @Override
    protected void onResume() {
        super.onResume();
        BusProvider.getInstance().register(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        BusProvider.getInstance().unregister(this);
    }
}
