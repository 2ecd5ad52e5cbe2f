/*
 * Shows a clinic's staff in a swipe-to-refresh list. The list is loaded from the server through
 * Communicator, and the results, errors and delete responses arrive as Otto bus events while the
 * activity is resumed. The loaded list lives in staffArrayList, is saved in the instance state
 * across recreation, and is pushed to Helper's staff list after each change. Swiping a row right
 * asks for confirmation, then deletes that member on the server and from the list. The floating
 * button opens NewStaff, and onActivityResult merges results from the add and profile screens back
 * into the list.
 */
package alb.ionian.dentem.clinic;

import alb.ionian.dentem.R;
import alb.ionian.dentem.adapter.StaffAdapter;
import alb.ionian.dentem.bus.BusProvider;
import alb.ionian.dentem.communicator.Communicator;
import alb.ionian.dentem.event.v2.ErrorEvent;
import alb.ionian.dentem.event.v2.ResponseEvent;
import alb.ionian.dentem.event.v2.UsersEvent;
import alb.ionian.dentem.models.v2.User;
import alb.ionian.dentem.utils.Constants;
import alb.ionian.dentem.utils.Helper;
import alb.ionian.dentem.utils.MenuBuilder;
import alb.ionian.dentem.utils.TextBarlow;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Menu;
import android.widget.Toast;

import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.navigation.NavigationView;
import com.google.android.material.snackbar.Snackbar;
import com.squareup.otto.Subscribe;

import java.util.ArrayList;

public class ClinicStaff extends AppCompatActivity implements SwipeRefreshLayout.OnRefreshListener {

    @BindView(R.id.drawer_layout) DrawerLayout drawerLayout;
    @BindView(R.id.swipe_refresh_patient_list) SwipeRefreshLayout swipeRefreshLayout;
    @BindView(R.id.staff_recyclerview) RecyclerView staffRecyclerView;
    @BindView(R.id.fab) FloatingActionButton fab;

    private ActionBarDrawerToggle toggle;
    /**
     * Holds the shown rows. Each new StaffAdapter is built on it, and it is written to the saved
     * state and to Helper after changes.
     */
    public ArrayList<User> staffArrayList;

    private StaffAdapter adapter;
    /**
     * Adapter position of the last swiped row, set in onSwiped and read later by the dialog button
     * handlers.
     */
    private Integer staffPosition;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.clinic_staff);

        Toolbar toolbar = findViewById(R.id.toolbar);
        toolbar.setTitle("");
        setSupportActionBar(toolbar);

        TextBarlow toolbar_title = findViewById(R.id.toolbar_title);
        toolbar_title.setText(getString(R.string.staff));

        // Binding must happen before drawerLayout, swipeRefreshLayout and staffRecyclerView are
        // used below, or they are still null.
        ButterKnife.bind(this);

        toggle = new ActionBarDrawerToggle(this, drawerLayout, toolbar, R.string.open, R.string.close);
        toggle.setDrawerIndicatorEnabled(true);
        drawerLayout.addDrawerListener(toggle);

        NavigationView navigationView = findViewById(R.id.navigation);
        swipeRefreshLayout.setOnRefreshListener(this);
        // Ends the spinner's pull travel 24dp down, converted to pixels for the screen; at density
        // 2.0 this is 48 pixels.
        swipeRefreshLayout.setProgressViewOffset(false, 0, (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 24, getResources().getDisplayMetrics()));
        // The spinner shows until a list is displayed or an error event arrives.
        swipeRefreshLayout.setRefreshing(true);

        staffRecyclerView.setLayoutManager(new LinearLayoutManager(this));
        staffRecyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
            }

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                // Scrolling down by 30 pixels or more in one step hides the spinner; smaller or
                // upward scrolls leave it running.
                if (dy >= 30) {
                    swipeRefreshLayout.setRefreshing(false);
                }
            }
        });

        // After recreation the list comes back from the bundle and no server call is made. On a
        // fresh start the list is still null, so a fetch is started and its result arrives later
        // in onStaffEvent.
        if (savedInstanceState != null) {
            staffArrayList = (ArrayList<User>) savedInstanceState.getSerializable("staffArrayList");
        }
        if (staffArrayList == null) {
            staffArrayList = new ArrayList<>();
            new Communicator().getStaff(this);
        } else {
            swipeRefreshLayout.setRefreshing(false);
            showStaffList(staffArrayList);
        }

        // Rebuilds the drawer menu from scratch, passing the staff entry as the current screen.
        navigationView.getMenu().clear();
        MenuBuilder menuBuilder = new MenuBuilder();
        menuBuilder.setupDrawerContent(this, getString(R.string.staff), navigationView, drawerLayout);
        menuBuilder.setMenu(this, navigationView);
    }

    @OnClick(R.id.fab)
    void onAddStaffClicked() {
        // start new staff activity
        Intent intent = new Intent(getApplicationContext(), NewStaff.class);
        // STAFF_ADD is the request code handled in onActivityResult.
        startActivityForResult(intent, Constants.STAFF_ADD);
    }

    @Subscribe
    public void onErrorEvent(ErrorEvent errorEvent) {
        // Any bus error stops the spinner and shows a generic connection message, leaving the list
        // as it was.
        swipeRefreshLayout.setRefreshing(false);
        Snackbar.make(fab, R.string.connection_problem, Snackbar.LENGTH_LONG).show();
    }

    @Subscribe
    public void onStaffEvent(UsersEvent staffEvent) {
        // Refills the existing list in place instead of assigning a new one. If the response or
        // its staff part is null, the list ends up empty.
        staffArrayList.clear();
        if (staffEvent.getUsers() != null && staffEvent.getUsers().getStaff() != null) {
            staffArrayList.addAll(staffEvent.getUsers().getStaff());
        }
        showStaffList(staffArrayList);
        // Save to HELPER
        Helper.getInstance().setStaffList(this, staffArrayList);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putSerializable("staffArrayList", staffArrayList);
    }

    @Subscribe
    public void onResponseEvent(ResponseEvent responseEvent) {
        // On success, only the exact message "Staff Deleted" gives feedback; other successful
        // responses do nothing. Any unsuccessful response shows a toast.
        if (responseEvent.getServerResponse().isSuccessful()) {
            if (responseEvent.getServerResponse().getMessage().equals("Staff Deleted")) {
                Snackbar.make(staffRecyclerView, R.string.staff_deleted, Snackbar.LENGTH_SHORT).show();
                fab.show();
            }
        } else {
            Toast.makeText(this, R.string.connection_problem, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Each call creates a fresh adapter on the given list, attaches a right-swipe callback, and
     * stops the spinner.
     */
    private void showStaffList(final ArrayList<User> staffArrayList) {
        adapter = new StaffAdapter(this, staffArrayList);
        staffRecyclerView.setAdapter(adapter);

        // delete item
        ItemTouchHelper.SimpleCallback callback = new ItemTouchHelper.SimpleCallback(0, ItemTouchHelper.RIGHT) {
            @Override
            public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, RecyclerView.ViewHolder target) {
                return false;
            }

            @Override
            public void onSwiped(RecyclerView.ViewHolder viewHolder, int direction) {
                if (direction == ItemTouchHelper.RIGHT) {
                    // The swipe moves the row out of view. Every branch below either deletes it or
                    // calls notifyDataSetChanged to redraw it in place.
                    staffPosition = viewHolder.getAdapterPosition();
                    final String staff_name = adapter.getStaff(staffPosition).getName();
                    final String staff_surname = adapter.getStaff(staffPosition).getSurname();

                    // Rows whose pivot staff type is "s" are refused with a message and redrawn in
                    // place.
                    if (adapter.getStaff(staffPosition).getPivot().getStaffType().equals("s")) {
                        Snackbar.make(staffRecyclerView, getResources().getString(R.string.admin_cant_be_removed), Snackbar.LENGTH_SHORT).show();
                        adapter.notifyDataSetChanged();
                    } else {

                        AlertDialog.Builder builder = new AlertDialog.Builder(ClinicStaff.this);
                        builder.setMessage(getString(R.string.sure_to_delete) + " " + staff_name + " " + staff_surname + "?");
                        builder.setCancelable(true);
                        // Back or a tap outside brings the swiped row back, as in the admin case.
                        builder.setOnCancelListener(dialog -> adapter.notifyDataSetChanged());

                        builder.setPositiveButton(
                                R.string.yes,
                                (dialog, id) -> {
                                    // Sends the server delete by id before dropping the row from
                                    // the adapter, then stores the list in Helper. The outcome is
                                    // reported later through onResponseEvent or onErrorEvent.
                                    new Communicator().deleteStaff(ClinicStaff.this, adapter.getStaffId(staffPosition));
                                    adapter.removeItem(staffPosition);
                                    Helper.getInstance().setStaffList(ClinicStaff.this, staffArrayList);
                                    dialog.cancel();
                                });

                        builder.setNegativeButton(
                                R.string.no,
                                (dialog, id) -> {
                                    // Rebuilding the adapter and notifying it puts the swiped row
                                    // back.
                                    showStaffList(staffArrayList);
                                    adapter.notifyDataSetChanged();
                                    dialog.cancel();
                                });

                        AlertDialog alert = builder.create();
                        alert.show();
                    }
                }
            }

        };
        ItemTouchHelper itemTouchHelper = new ItemTouchHelper(callback);
        itemTouchHelper.attachToRecyclerView(staffRecyclerView);

        swipeRefreshLayout.setRefreshing(false);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getSupportActionBar().setHomeButtonEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeAsUpIndicator(R.drawable.vector_menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
        // Events posted while the activity is paused are not delivered here, because it is
        // registered only while resumed. The notify above redraws rows in case the data changed in
        // the meantime.
        BusProvider.getInstance().register(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        BusProvider.getInstance().unregister(this);
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // Syncs the drawer icon with the drawer's restored open or closed state, which is only
        // known after onCreate.
        toggle.syncState();
    }

    @Override
    public void onRefresh() {
        // Pull to refresh fetches the list again; the spinner stops when onStaffEvent or
        // onErrorEvent runs.
        new Communicator().getStaff(this);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Finds the edited member by user id, skipping rows with a null id. A true "deleted" extra
        // removes the member; otherwise the returned user replaces it. Only the first match
        // changes, and if none matches the list stays as it is.
        if (requestCode == Constants.STAFF_PROFILE) {
            if (resultCode == Activity.RESULT_OK) {
                User staffUser = (User) data.getSerializableExtra("staff_user");
                if (staffUser != null) {
                    for (int index = 0; index < staffArrayList.size(); index++) {
                        if (staffArrayList.get(index).getUserId() != null && staffArrayList.get(index).getUserId().equals(staffUser.getUserId())) {
                            if (data.getBooleanExtra("deleted", false)) {
                                staffArrayList.remove(index);
                            } else {
                                staffArrayList.set(index, staffUser);
                            }
                            adapter = new StaffAdapter(this, staffArrayList);
                            staffRecyclerView.setAdapter(adapter);
                            Helper.getInstance().setStaffList(this, staffArrayList);
                            return;
                        }
                    }
                }
            }
        } else if (requestCode == Constants.STAFF_ADD) {
            // Appends the new member at the end, stores the list in Helper, and shows it through a
            // fresh adapter.
            if (resultCode == Activity.RESULT_OK) {
                User newStaff = (User) data.getSerializableExtra("new_staff");
                staffArrayList.add(newStaff);
                Helper.getInstance().setStaffList(this, staffArrayList);
                adapter = new StaffAdapter(this, staffArrayList);
                staffRecyclerView.setAdapter(adapter);
            }
        }
    }
}
