/*
 * Shows one staff member's appointments either as a WeekView calendar of 1, 3 or 7 days, or, in
 * list mode, as two side-by-side RecyclerViews, and lets the user add, edit, delete, accept or
 * decline appointments. Requests go out through Communicator, and the replies come back as Otto
 * bus events to the @Subscribe methods, which are only registered between onResume and onPause.
 * Loading runs in a chain: onCreate asks for the staff, handleUsersEvent fills the staff spinner,
 * setLoggedInStaff asks for that person's timetable, and handleTimetableEvent renders it. Two
 * lists are kept in step: appointmentList, which is newest first and shared with both list
 * adapters, and events, the calendar entries, which are tied to appointments by timetable id. A
 * ProgressDialog spans each request and is hidden by the matching reply or error.
 */
package alb.ionian.dentem.clinic;

import alb.ionian.dentem.R;
import alb.ionian.dentem.activity.SplashActivity;
import alb.ionian.dentem.adapter.AppointmentsAdapter;
import alb.ionian.dentem.adapter.AppointmentsDateAdapter;
import alb.ionian.dentem.adapter.SpinnerArrayAdapter;
import alb.ionian.dentem.bus.BusProvider;
import alb.ionian.dentem.communicator.Communicator;
import alb.ionian.dentem.event.response.ServicesResponse;
import alb.ionian.dentem.event.v2.AddedAppointmentEvent;
import alb.ionian.dentem.event.v2.ErrorEvent;
import alb.ionian.dentem.event.v2.ResponseEvent;
import alb.ionian.dentem.event.v2.ServicesEvent;
import alb.ionian.dentem.event.v2.TimetableEvent;
import alb.ionian.dentem.event.v2.UsersEvent;
import alb.ionian.dentem.models.agenda.Appointment;
import alb.ionian.dentem.models.v2.Canada.ServiceCategory;
import alb.ionian.dentem.models.v2.Canada.ServiceData;
import alb.ionian.dentem.models.v2.Canada.ServiceItem;
import alb.ionian.dentem.models.v2.USA.CategoryServices;
import alb.ionian.dentem.models.v2.USA.ServiceSubCategory;
import alb.ionian.dentem.models.v2.USA.UsaServiceItem;
import alb.ionian.dentem.models.v2.User;
import alb.ionian.dentem.utils.Helper;
import alb.ionian.dentem.utils.Logout;
import alb.ionian.dentem.utils.MenuBuilder;
import alb.ionian.dentem.utils.SwipeHelper;
import alb.ionian.dentem.utils.Utils;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.util.TypedValue;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.alamkanak.weekview.DateTimeInterpreter;
import com.alamkanak.weekview.MonthLoader;
import com.alamkanak.weekview.WeekView;
import com.alamkanak.weekview.WeekViewEvent;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.navigation.NavigationView;
import com.google.android.material.snackbar.Snackbar;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.squareup.otto.Subscribe;

import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

/**
 * The activity is its own listener for the calendar (month paging, taps, long presses, empty-slot
 * taps, scrolling), for the staff spinner's selection and for logout. Several of these callbacks
 * are empty on purpose.
 */
public class ClinicAgenda extends AppCompatActivity implements MonthLoader.MonthChangeListener, WeekView.EventClickListener,
    WeekView.EventLongPressListener,
    WeekView.EmptyViewClickListener,
    WeekView.ScrollListener,
    AdapterView.OnItemSelectedListener,
    Logout.OnLogoutListener {

  @BindView(R.id.week_view)
  WeekView weekView;
  @BindView(R.id.timetable_toolbar)
  Toolbar toolbar;
  @BindView(R.id.staffSpinner)
  Spinner staffSpinner;
  @BindView(R.id.navigation)
  NavigationView mNavigationView;
  @BindView(R.id.drawer_layout)
  DrawerLayout drawerLayout;
  @BindView(R.id.fab_add_event)
  FloatingActionButton fab;
  @BindView(R.id.agenda_recycler)
  RecyclerView dayViewRecycler;
  private LinearLayoutManager dayLayoutManager;
  @BindView(R.id.agenda_date_recycler)
  RecyclerView dateRecycler;
  private LinearLayoutManager dateLayoutManager;
  private AppointmentsAdapter appointmentsAdapter;
  private AppointmentsDateAdapter appointmentsDateAdapter;
  /**
   * Calendar entries handed to WeekView through onMonthChange. Each entry's id is the
   * appointment's timetable id. The only exception is a freshly added entry, which holds a
   * temporary id until the server's id arrives.
   */
  private List<WeekViewEvent> events;
  private DatePickerDialog.OnDateSetListener dateListener;
  /**
   * patientId holds the id of the patient picked in the open dialog, and "" means no patient is
   * picked. The other three hold the dialog's texts, and all four are saved across recreation.
   */
  private String eventDescription, patient, patientName, patientId;
  private ArrayList<String> staffList;
  private ArrayList<User> patients;
  private AutoCompleteTextView patientAutocomplete;
  private AlertDialog ad;
  private ImageView patientImage, addPatient, done;
  private ProgressBar searchingProgress;
  private TextView description;
  /**
   * Position in appointmentList of the appointment last tapped in the calendar. The edit dialog
   * and the accept and decline buttons read it when they run, not when they are created.
   */
  private int appointmentIndex;
  private ProgressDialog dialog;
  private ArrayList<Appointment> appointmentList;
  /**
   * Appointment most recently sent by addEvent. onAppointmentAddedResponse gives it the server's
   * timetable id and only then inserts it into appointmentList.
   */
  private Appointment app;
  private ArrayList<User> staffArrayList;
  private String currentStaffId;
  private Locale currentLocale;
  private ActionBarDrawerToggle toggle;
  private int currentStaffPosition;
  /**
   * Reminder choice taken from the days-before spinner of whichever dialog is open. It is reset to
   * 0 each time the add dialog opens.
   */
  private int sendBefore = 0;
  /**
   * Display mode shared by every instance because it is static: 0 is list mode, 1 is three days
   * and 2 is a week. goToCurrentDay and setupDayView run their list-only logic only when it is 0.
   */
  private static int WEEK_VIEW_TYPE = 1;
  private final int TYPE_THREE_DAY_VIEW = 2;
  /**
   * Mode as the instance sees it: 1 is the day list, 2 is three days and 3 is a week. This is the
   * same coding stored through Helper.setWeekviewType. The init methods skip their resizing when
   * the mode is already active, and the value is saved in the instance state.
   */
  private int mWeekViewType = TYPE_THREE_DAY_VIEW;

  private BroadcastReceiver assistantBroadCast;
  /**
   * Set when a dropdown entry is picked. The next patient-search reply then only clears it and
   * does not reopen the dropdown, which the text change caused by the pick would otherwise
   * trigger.
   */
  private boolean autoCompleteItemClicked = false;

  /**
   * The no-title window feature has to be requested before super.onCreate and setContentView, or
   * Android rejects it.
   */
  @Override public void onCreate(Bundle savedInstanceState) {
    requestWindowFeature(Window.FEATURE_NO_TITLE);
    super.onCreate(savedInstanceState);

    setContentView(R.layout.activity_main);

    // With no stored user or user id, the activity sends the user to the splash screen and
    // finishes. Nothing else is bound, so the remaining fields stay null.
    if (Helper.getInstance().getUser(this) == null || Helper.getInstance().getUser(this).getUserId() == null) {
      Toast.makeText(this, getResources().getString(R.string.please_login), Toast.LENGTH_LONG).show();

      startActivity(new Intent(this, SplashActivity.class));
      finish();
    } else {
      ButterKnife.bind(this);
      setSupportActionBar(toolbar);
      weekView.setScrollListener(this);
      weekView.setMonthChangeListener(this);
      weekView.setOnEventClickListener(this);
      weekView.setEventLongPressListener(this);
      weekView.setEmptyViewClickListener(this);
      setupDateTimeInterpreter(false);
      Logout.getInstance().setListener(this);
      // Opens the calendar scrolled to 8:00, and renderData later moves it to 7:00 once data is
      // shown.
      weekView.goToHour(8.00);
      patients = new ArrayList<>();
      events = new ArrayList<>();
      // Kept so onResume can spot a change of language and recreate the activity.
      currentLocale = getResources().getConfiguration().locale;
      toggle = new ActionBarDrawerToggle(this, drawerLayout, toolbar, R.string.open, R.string.close);
      toggle.setDrawerIndicatorEnabled(true);
      drawerLayout.addDrawerListener(toggle);
      NavigationView mNavigationView = (NavigationView) findViewById(R.id.navigation);
      staffSpinner = (Spinner) findViewById(R.id.staffSpinner);

      String staffType = Helper.getInstance().getStaffType(this);
      // This listener feeds every staff selection into setSelectedStaff, which loads that person's
      // timetable.
      staffSpinner.setOnItemSelectedListener(this);

      if (savedInstanceState != null) {
        handleSavedInstanceState(savedInstanceState);
      }

      if (appointmentList == null) { // nothing restored from a saved state

        appointmentList = new ArrayList<>();
        // A pending push token is sent once with the device id and then replaced by "". Later
        // creations therefore skip the upload until a new token is stored.
        String fcmToken = Helper.getInstance().getFcmToken(this);
        if (fcmToken != null && !fcmToken.equals("")) {
          new Communicator().updateFcmToken(this, fcmToken, Helper.getInstance().getDeviceId(this));
          Helper.getInstance().setFcmToken(this, "");
        }

        staffList = new ArrayList<>();
        dialog = ProgressDialog.show(this, "", "Loading...", true);
        dialog.setCancelable(true);
        // The reply is a UsersEvent whose staff list starts the chain that ends with the timetable
        // being drawn.
        new Communicator().getStaff(this);

        // The clinic's state field picks the service catalogue. "Canada" or any value containing
        // "United States" is parsed from bundled JSON on a background thread, and any other value
        // is fetched from the server and arrives as a ServicesEvent.
        String country = Helper.getInstance().getClinic(this).getState();
        if (country.equals("Canada")) {
          loadCanadaServices();
        } else if (country.contains("United States")) {
          loadUSAServices();
        } else {
          new Communicator().getServices(this);
        }
      } else {
        // After a recreation, everything is rebuilt from the restored lists without new requests,
        // and the spinner is put back on the saved position.
        renderData(appointmentList);
        setupDayView();
        SpinnerArrayAdapter adapter = new SpinnerArrayAdapter(this, R.layout.staff_spinner_item, staffList);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        staffSpinner.setAdapter(adapter);
        staffSpinner.setSelection(currentStaffPosition);

        if (dialog != null) {
          dialog.show();
        }
      }
      MenuBuilder m = new MenuBuilder();
      m.setupDrawerContent(this, getString(R.string.agenda), mNavigationView, drawerLayout);
      mNavigationView.getMenu().clear();
      m.setMenu(this, mNavigationView);

      // The button opens the add dialog for today at 13:00. Passing true skips the refusal of past
      // slots and makes the calendar jump to today once the appointment is added.
      fab.setOnClickListener(v -> {
        Calendar day = Calendar.getInstance();
        day.set(Calendar.HOUR_OF_DAY, 13);
        day.set(Calendar.MINUTE, 0);
        showAddEventDialog(day, true);
      });

      // For staff type "d" the spinner is locked, so it stays on the entry that showStaffSpinner
      // selected for the logged-in user.
      if (staffType.equals("d")) {
        staffSpinner.setEnabled(false);
        staffSpinner.setClickable(false);
        staffSpinner.setBackgroundColor(getResources().getColor(R.color.transparent));
      }

      // Appointments broadcast locally as "assistant_broadcast" are sorted into the list as an
      // added one is. Their event id is the appointment's timetable id. The title is
      // "description - full name", and a part made only of spaces is left out.
      assistantBroadCast = new BroadcastReceiver() {
        @Override public void onReceive(Context context, Intent intent) {
          Appointment appointment = (Appointment) intent.getSerializableExtra("appointment");
          sortAddedAppointment(appointment);
          String patientDetails = "";
          if (!appointment.getDescription().replaceAll(" ", "").equals("")) {
            patientDetails += appointment.getDescription();
          }
          if (appointment.getFullName() != null && !appointment.getFullName().replaceAll(" ", "").equals("")) {
            if (!patientDetails.equals("")) {
              patientDetails += " - " + appointment.getFullName();
            } else {
              patientDetails += appointment.getFullName();
            }
          }

          // Using the timetable id as the event id is what lets onEventClick and deleteEvent find
          // the matching appointment again.
          WeekViewEvent event = new WeekViewEvent(appointment.getTimetableId(), patientDetails, appointment.getStartTime(), appointment.getEndTime());
          event.setColor(getResources().getColor(R.color.primaryBlue));
          events.add(event);
          if (appointmentsAdapter != null) {
            appointmentsAdapter.notifyDataSetChanged();
            appointmentsDateAdapter.notifyDataSetChanged();
          }
          // Even while the list adapters don't exist yet, the calendar is redrawn so the new entry
          // appears.
          weekView.notifyDatasetChanged();
        }
      };

      // Registered only on the branch where a user exists, and unregistered in onDestroy.
      LocalBroadcastManager.getInstance(this).registerReceiver(assistantBroadCast, new IntentFilter("assistant_broadcast"));
    }
  }

  /**
   * Reads back the same keys that onSaveInstanceState writes. A non-null appointmentList
   * afterwards is what makes onCreate skip the network requests. Missing int keys come back as 0.
   */
  private void handleSavedInstanceState(Bundle savedInstanceState) {
    appointmentList = (ArrayList<Appointment>) savedInstanceState.getSerializable("appointmentList");
    staffArrayList = (ArrayList<User>) savedInstanceState.getSerializable("staff");
    staffList = (ArrayList<String>) savedInstanceState.getSerializable("staffList");
    patients = (ArrayList<User>) savedInstanceState.getSerializable("patients");
    currentStaffId = savedInstanceState.getString("currentStaffId");
    patientId = savedInstanceState.getString("patientId");
    eventDescription = savedInstanceState.getString("eventDescription");
    patientName = savedInstanceState.getString("patientName");
    patient = savedInstanceState.getString("patient");
    mWeekViewType = savedInstanceState.getInt("mWeekViewType");
    currentStaffPosition = savedInstanceState.getInt("currentStaffPosition");
  }

  /**
   * Saves the lists and the dialog state so a recreation, such as after rotation or a language
   * change, can redraw without calling the server.
   */
  @Override protected void onSaveInstanceState(Bundle outState) {
    super.onSaveInstanceState(outState);
    outState.putSerializable("appointmentList", appointmentList);
    outState.putSerializable("staff", staffArrayList);
    outState.putSerializable("staffList", staffList);
    outState.putSerializable("patients", patients);
    outState.putString("currentStaffId", currentStaffId);
    outState.putInt("mWeekViewType", mWeekViewType);
    outState.putInt("currentStaffPosition", currentStaffPosition);
    outState.putString("patientId", patientId);
    outState.putString("eventDescription", eventDescription);
    outState.putString("patientName", patientName);
    outState.putString("patient", patient);
    Log.e("ClinicAgenda", "" + currentStaffPosition);
  }

  @Override protected void onResume() {
    super.onResume();
    // Bus events are received only between this call and onPause, so replies that arrive while the
    // activity is in the background are not delivered to it.
    BusProvider.getInstance().register(this);

    // keep up to date with language changes
    Locale l = getResources().getConfiguration().locale;
    // The locale is compared by reference. When the configuration's locale object differs from the
    // one read in onCreate, it becomes the default and the activity recreates itself so every
    // string reloads.
    if (l != currentLocale) {
      Locale.setDefault(l);
      Configuration config = new Configuration();
      config.locale = l;
      getResources().updateConfiguration(config, getResources().getDisplayMetrics());
      recreate();
    }
    if (weekView != null) {
      weekView.notifyDatasetChanged();
    }
  }

  @Override protected void onDestroy() {
    super.onDestroy();
    LocalBroadcastManager.getInstance(this).unregisterReceiver(assistantBroadCast);
  }

  @Override protected void onPause() {
    super.onPause();

    // Otto's unregister throws when this object is not registered, for example if onPause comes
    // twice without an onResume in between, so the exception is caught and logged.
    try {
      BusProvider.getInstance().unregister(this);
    } catch (RuntimeException runtimeException) {
      runtimeException.printStackTrace();
    }

    // Closing the progress dialog here stops it outliving the activity's window.
    if (dialog != null) {
      dialog.dismiss();
      dialog.hide();
    }
  }

  /**
   * Rebuilds every calendar entry from the given appointments, then hides the progress dialog.
   */
  private void renderData(ArrayList<Appointment> appointments) {
    events.clear();
    for (Appointment app : appointments) {
      // Only appointments starting after this fixed Timestamp are drawn. The Timestamp's argument
      // is in milliseconds since the epoch.
      if (app.getStartDate().after(new Timestamp(1459512732))) {
        Calendar startTime = Calendar.getInstance();
        startTime.setTime(app.getStartDate());
        Calendar endTime = Calendar.getInstance();
        endTime.setTime(app.getEndDate());
        String shortDescription = app.getDescription();

        // Only the text before the first "-" is kept for the title. For example, "Filling-upper
        // left" becomes "Filling", and the patient's name is then appended after " - ".
        if (shortDescription.length() != 0 && shortDescription.contains("-")) {
          String[] splitDescription = shortDescription.split("-");
          if (splitDescription.length > 0) {
            shortDescription = splitDescription[0];
          }
        }
        String patientDetails;
        // An appointment with no patient id keeps its whole description as the title, without the
        // name added.
        if (app.getPatientID().equals("")) {
          patientDetails = app.getDescription();
        } else {
          patientDetails = "";
          if (shortDescription != null && !shortDescription.replaceAll(" ", "").equals("")) {
            patientDetails += shortDescription;
          }

          if (app.getFullName() != null && !app.getFullName().replaceAll(" ", "").equals("")) {
            if (!patientDetails.equals("")) {
              patientDetails += " - " + app.getFullName();
            } else {
              patientDetails += app.getFullName();
            }
          }
        }

        WeekViewEvent event = new WeekViewEvent(app.getTimetableId(), patientDetails, startTime, endTime);

        // Online bookings (agenda type "user") are drawn red until accepted, and all other
        // appointments are drawn blue.
        if (app.getAgendaType().equals("user")) {
          event.setColor(getResources().getColor(R.color.strongRed));
        } else {
          event.setColor(getResources().getColor(R.color.primaryBlue));
        }
        events.add(event);
      }
    }
    weekView.notifyDatasetChanged();
    weekView.goToHour(7);

    if (dialog != null) {
      dialog.hide();
    }
  }

  /**
   * Stores the chosen staff id and asks for that person's timetable. The answer comes back to
   * handleTimetableEvent.
   */
  private void showStaffApp(String item) {
    Utils.setCurrentStaffId(ClinicAgenda.this, item);
    new Communicator().getTimetable(this, item);
  }

  @Subscribe public void onUsersEvent(UsersEvent users) {
    handleUsersEvent(users);
  }

  /**
   * A UsersEvent carries either the staff list or patient-search results. The staff branch is
   * taken whenever a successful reply has a staff list.
   */
  private void handleUsersEvent(UsersEvent usersEvent) {
    if (usersEvent.getUsers().isSuccessful() && usersEvent.getUsers().getStaff() != null) {
      staffArrayList = usersEvent.getUsers().getStaff();
      // The first staff member's id is only a starting value. setLoggedInStaff, called from
      // showStaffSpinner, replaces it with the logged-in user's id.
      currentStaffId = staffArrayList.get(0).getUserId();
      Helper.getInstance().setStaffList(ClinicAgenda.this, usersEvent.getUsers().getStaff());
      showStaffSpinner(usersEvent.getUsers().getStaff());
    } else if (usersEvent.getUsers().isSuccessful() && usersEvent.getUsers().getPatients() != null) {
      patients = new ArrayList<>();
      String[] patientsArray = new String[usersEvent.getUsers().getPatients().size()];
      patients.addAll(usersEvent.getUsers().getPatients());
      for (int i = 0; i < patients.size(); i++) {
        // Entries are "name surname", the exact string that getPatientId and the edit dialog later
        // match against the picked text.
        patientsArray[i] = patients.get(i).getName() + " " + patients.get(i).getSurname();
      }
      ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, patientsArray);
      if (patientAutocomplete != null) {
        // The adapter is first cleared and then replaced, so the dropdown filters against the new
        // results.
        patientAutocomplete.setAdapter(null);
        patientAutocomplete.setAdapter(adapter);
        if (autoCompleteItemClicked) {
          autoCompleteItemClicked = !autoCompleteItemClicked;
        } else {
          patientAutocomplete.showDropDown();
        }
      }
      adapter.notifyDataSetChanged();
      // The day list's edit dialog (AppointmentsAdapter) takes the results through this slot.
      if (AssistantActivity.updatePatientsInterface != null) {
        AssistantActivity.updatePatientsInterface.updatePatients(patients, adapter);
      }
    }
  }

  @Subscribe public void onTimetableEvent(TimetableEvent timetable) {
    handleTimetableEvent(timetable);
  }

  @Override protected void onRestoreInstanceState(Bundle savedInstanceState) {
    super.onRestoreInstanceState(savedInstanceState);
    Log.e("ClinicAgenda", "onRestoreInstanceState");
  }

  /**
   * Sets the recreate flag, so the next error event recreates the activity once. A non-empty
   * result refills the existing list instance and rebuilds both views. An empty result clears the
   * calendar events and appointmentList, and the day lists show it.
   */
  private void handleTimetableEvent(TimetableEvent timetable) {
    if (dialog != null) {
      dialog.hide();
    }

    Helper.getInstance().shouldRecreateAgenda(this, true);

    // Each successful reply replaces the contents of appointmentList in place. The list adapters
    // hold this same list, so they follow along without being recreated.
    if (timetable.getTimetable().getAppointments().size() > 0) {
      appointmentList.clear();
      appointmentList.addAll(timetable.getTimetable().getAppointments());
      renderData(appointmentList);
      setupDayView();
    } else if (timetable.getTimetable().getAppointments().size() == 0) {
      events.clear();
      appointmentList.clear();
      weekView.notifyDatasetChanged();
      if (appointmentsAdapter != null) {
        appointmentsAdapter.notifyDataSetChanged();
        appointmentsDateAdapter.notifyDataSetChanged();
      }
    }
  }

  @Subscribe public void onResponseEvent(ResponseEvent event) {
    // Replies are told apart only by the exact message text. Any other message skips the snackbars
    // but still refreshes both list adapters below.
    if (event.getServerResponse().getMessage().equals("Timetable Updated")) {
      Snackbar.make(weekView, R.string.appointment_edited, Snackbar.LENGTH_SHORT).show();
      if (dialog != null) {
        dialog.dismiss();
        dialog.hide();
      }
      // An edit from the day list's dialog ends here too.
      if (AssistantActivity.timetableCrudInterface != null) {
        AssistantActivity.timetableCrudInterface.update(1);
      }
    } else if (event.getServerResponse().getMessage().equals("Timetable Deleted")) {
      Snackbar.make(weekView, R.string.appointment_deleted, Snackbar.LENGTH_SHORT).show();
      if (dialog != null) {
        dialog.dismiss();
        dialog.hide();
      }
    } else if (event.getServerResponse().getMessage().equals("Booking Approved")) {
      Snackbar.make(weekView, R.string.appointment_accepted, Snackbar.LENGTH_SHORT).show();
      if (dialog != null) {
        dialog.dismiss();
        dialog.hide();
      }
    } else if (event.getServerResponse().getMessage().equals("Booking Canceled")) {
      Snackbar.make(weekView, R.string.appointment_declined, Snackbar.LENGTH_SHORT).show();
      if (dialog != null) {
        dialog.dismiss();
        dialog.hide();
      }
    }
    if (appointmentsAdapter != null) {
      appointmentsAdapter.notifyDataSetChanged();
      appointmentsDateAdapter.notifyDataSetChanged();
    }
  }

  @Subscribe
  public void onAppointmentAddedResponse(AddedAppointmentEvent addedAppointmentEvent) {
    try {
      // The server's id replaces the temporary one. This relies on the newly added event being the
      // last in events, since the add click appends it just before calling addEvent.
      int timetableID = Integer.parseInt(addedAppointmentEvent.getAppointmentResponse().getTimetableId());

      events.get(events.size() - 1).setId(timetableID);

      app.setTimetableId(timetableID);
      Log.e("Start", " " + app.getStartTime());
      // The appointment only enters appointmentList and the day lists here, once it has a real id.
      // If anything above throws, this is skipped, but the success snackbar below still shows.
      sortAddedAppointment(app);
      weekView.notifyDatasetChanged();
    } catch (Exception exception) {
    }

    Snackbar.make(weekView, R.string.appointment_added, Snackbar.LENGTH_SHORT).show();
    if (dialog != null) {
      dialog.dismiss();
      dialog.hide();
    }
  }

  /**
   * Stores the server's service list, which onCreate requests only for clinics outside Canada and
   * the United States.
   */
  @Subscribe public void onServiceEvent(ServicesEvent event) {
    ServicesResponse servicesResponse = event.getResponse();
    Helper.getInstance().setServices(this, servicesResponse.getServiceTypes().getServices());
  }

  @Override protected void onPostCreate(Bundle savedInstanceState) {
    super.onPostCreate(savedInstanceState);
    // Syncing after the saved state is restored makes the drawer icon match whether the drawer is
    // open or closed.
    toggle.syncState();
  }

  @Override public boolean onCreateOptionsMenu(Menu menu) {
    getSupportActionBar().setHomeButtonEnabled(true);
    getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    getSupportActionBar().setHomeAsUpIndicator(R.drawable.vector_menu);

    // Inflate the menu; this adds items to the action bar if it is present.
    getMenuInflater().inflate(R.menu.menu_main_activity, menu);
    getSupportActionBar().setDisplayShowTitleEnabled(false);
    // The stored mode (1 for the list, 2 for three days, 3 for a week) picks the menu item at
    // position 2, 3 or 4, so the order in menu_main_activity must match.
    int weekViewType = Helper.getInstance().getWeekviewType(this);

    switch (weekViewType) {
      case 1:
        initDayView(menu.getItem(2));
        break;
      case 2:
        initThreeDayView(menu.getItem(3));
        break;
      case 3:
        initWeekView(menu.getItem(4));
        break;
    }

    return true;
  }

  @Override public boolean onOptionsItemSelected(MenuItem item) {
    switch (item.getItemId()) {

      case R.id.action_day_view:
        initDayView(item);
        return true;
      case R.id.action_week_view:
        initWeekView(item);
        return true;
      case R.id.action_three_day_view:
        initThreeDayView(item);
        return true;
      case R.id.action_today:
        weekView.goToToday();
        // In list mode, "today" also scrolls the two lists to the current point in time.
        if (WEEK_VIEW_TYPE == 0) {
          goToCurrentDay();
        }
        return true;

      case R.id.refresh:
        refresh();
        return true;
    }
    return super.onOptionsItemSelected(item);
  }

  /**
   * Because appointmentList is newest first, the first appointment that starts before now marks
   * the boundary. Both lists scroll so the row just above it, the earliest upcoming one, sits 7dp
   * from the top. For example, with starts of 9, 5 and 2 and the time now 6, i is 1 and position 0
   * is shown. If nothing starts before now, the lists don't move. The layout managers must already
   * exist, which setupDayView ensures.
   */
  private void goToCurrentDay() {
    Calendar cal = Calendar.getInstance();
    for (int i = 0; i < appointmentList.size(); i++) {
      Appointment appointment = appointmentList.get(i);
      if (appointment.getStartDate().getTime() < cal.getTimeInMillis()) {
        if (i == 0) {
          dayLayoutManager.scrollToPositionWithOffset(0, 0);
          dateLayoutManager.scrollToPositionWithOffset(0, 0);
        } else {
          dayLayoutManager.scrollToPositionWithOffset(i - 1, (int) Utils.pxFromDp(this, 7));
          dateLayoutManager.scrollToPositionWithOffset(i - 1, (int) Utils.pxFromDp(this, 7));
        }
        break;
      }
    }
  }

  /**
   * Switches to the seven-day calendar and stores 3 as the mode. Column gap and text sizes shrink
   * to 2dp and 10sp so seven columns fit, and these are applied only when coming from another
   * mode.
   */
  private void initWeekView(MenuItem item) {
    WEEK_VIEW_TYPE = 2;
    Helper.getInstance().setWeekviewType(this, 3);
    weekView.setVisibility(View.VISIBLE);
    findViewById(R.id.agenda_recycler_container).setVisibility(View.GONE);
    if (mWeekViewType != 3) {
      item.setChecked(!item.isChecked());
      mWeekViewType = 3;
      weekView.setNumberOfVisibleDays(7);
      weekView.setColumnGap((int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 2, getResources().getDisplayMetrics()));
      weekView.setTextSize((int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 10, getResources().getDisplayMetrics()));
      weekView.setEventTextSize((int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 10, getResources().getDisplayMetrics()));
    }
  }

  /**
   * Switches to the three-day calendar with an 8dp gap and 12sp text, and stores 2 as the mode.
   * The sizes are set only when coming from another mode.
   */
  private void initThreeDayView(MenuItem item) {
    WEEK_VIEW_TYPE = 1;
    Helper.getInstance().setWeekviewType(this, 2);
    weekView.setVisibility(View.VISIBLE);
    findViewById(R.id.agenda_recycler_container).setVisibility(View.GONE);
    if (mWeekViewType != TYPE_THREE_DAY_VIEW) {
      item.setChecked(!item.isChecked());
      mWeekViewType = TYPE_THREE_DAY_VIEW;
      weekView.setNumberOfVisibleDays(3);

      weekView.setColumnGap((int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 8, getResources().getDisplayMetrics()));
      weekView.setTextSize((int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 12, getResources().getDisplayMetrics()));
      weekView.setEventTextSize((int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 12, getResources().getDisplayMetrics()));
    }
  }

  /**
   * List mode hides the calendar and shows the two lists. Unlike the calendar modes, it flips the
   * menu check every time it runs, even when list mode is already active.
   */
  private void initDayView(MenuItem item) {
    WEEK_VIEW_TYPE = 0;
    Helper.getInstance().setWeekviewType(this, 1);
    weekView.setVisibility(View.GONE);
    findViewById(R.id.agenda_recycler_container).setVisibility(View.VISIBLE);
    if (appointmentsDateAdapter != null) {
      appointmentsDateAdapter.notifyDataSetChanged();
      appointmentsAdapter.notifyDataSetChanged();
    }

    item.setChecked(!item.isChecked());
    mWeekViewType = 1;
  }

  /**
   * Sets the calendar itself to a single visible day with the same sizes as the three-day mode,
   * and marks the mode as 1.
   */
  private void typeDayView() {
    if (mWeekViewType != 1) {
      mWeekViewType = 1;
      weekView.setNumberOfVisibleDays(1);

      weekView.setColumnGap((int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 8, getResources().getDisplayMetrics()));
      weekView.setTextSize((int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 12, getResources().getDisplayMetrics()));
      weekView.setEventTextSize((int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 12, getResources().getDisplayMetrics()));
    }
  }

  /**
   * Reloads the current staff member's timetable, and the reply arrives in handleTimetableEvent.
   */
  private void refresh() {
    if (dialog != null) {
      dialog.show();
    }
    new Communicator().getTimetable(this, currentStaffId);
  }

  /**
   * WeekView asks for each month as it pages and gets the events that lie wholly inside that
   * month. newMonth is 1-based, hence the minus one for Calendar. An event that crosses a month
   * boundary is not returned for either month.
   */
  @Override public List<WeekViewEvent> onMonthChange(int newYear, int newMonth) {
    List<WeekViewEvent> matchedEvents = new ArrayList<>();
    Calendar startTime = Calendar.getInstance();
    // set() leaves seconds and milliseconds at their current values, so the range starts a few
    // seconds after midnight.
    startTime.set(newYear, newMonth - 1, 1, 0, 0);
    Calendar endTime = Calendar.getInstance();
    // Hour 24 on the last day rolls over in the lenient Calendar to 00:00 on the first day of the
    // next month. For newMonth 3 the range therefore runs from the first of the month to the first
    // of the following month.
    endTime.set(newYear, newMonth - 1, startTime.getActualMaximum(Calendar.DAY_OF_MONTH), 24, 0);
    for (WeekViewEvent event : events) {
      if (event.getStartTime().getTimeInMillis() - startTime.getTimeInMillis() >= 0 && event.getEndTime().getTimeInMillis() - endTime.getTimeInMillis() <= 0) {
        matchedEvents.add(event);
      }
    }

    return matchedEvents;
  }

  @Override public void onEventClick(WeekViewEvent event, RectF eventRect) {
    try {
      patientId = "";
      appointmentIndex = 0;
      // Scanning from the end means that, among appointments with the same id, the one nearest the
      // top of the list is kept. If no id matches, index 0 is used.
      for (int i = appointmentList.size() - 1; i >= 0; i--) {
        if (appointmentList.get(i).getTimetableId() == event.getId()) {
          appointmentIndex = i;
        }
      }

      // Online bookings get accept and decline buttons, and all other appointments open the edit
      // dialog. Accept only recolours the entry. Decline removes it from events, from
      // appointmentList and from both adapters at the same index.
      if (appointmentList.get(appointmentIndex).getAgendaType().equals("user")) {
        AlertDialog.Builder builder = new AlertDialog.Builder(ClinicAgenda.this, R.style.MaterialDialog);
        builder.setTitle(getResources().getString(R.string.online_booking));
        builder.setMessage(getResources().getString(R.string.this_booking_was_made_online) + " " + appointmentList.get(appointmentIndex).getFullName());
        builder.setPositiveButton(R.string.accept, (dialog, which) -> {
          new Communicator().acceptAppointment(ClinicAgenda.this, appointmentList.get(appointmentIndex).getTimetableId() + "");
          event.setColor(getResources().getColor(R.color.primaryBlue));
          weekView.notifyDatasetChanged();
        });
        builder.setNegativeButton(R.string.decline, (dialog, which) -> {
          new Communicator().declineAppointment(ClinicAgenda.this, appointmentList.get(appointmentIndex).getTimetableId() + "");
          events.remove(event);
          appointmentList.remove(appointmentIndex);
          appointmentsDateAdapter.removeAppointment(appointmentIndex);
          appointmentsAdapter.removeAppointment(appointmentIndex);
          weekView.notifyDatasetChanged();
        });
        builder.show();
      } else {
        showEditAppointmentDialog(event);
      }
    } catch (IndexOutOfBoundsException iobe) {
      iobe.printStackTrace();
    }
  }

  /**
   * Builds the edit dialog for the appointment at appointmentIndex. The activity's view fields are
   * pointed at this dialog, so the patient-search replies in handleUsersEvent fill this dialog's
   * dropdown.
   */
  private void showEditAppointmentDialog(final WeekViewEvent event) {
    final Dialog editdialog;
    int offset;

    editdialog = new Dialog(ClinicAgenda.this);
    editdialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
    editdialog.setContentView(R.layout.edit_event_dialog);
    description = (TextView) editdialog.findViewById(R.id.edit_dialog_desc);
    patientAutocomplete = (AutoCompleteTextView) editdialog.findViewById(R.id.edit_event_tag);
    patientImage = (ImageView) editdialog.findViewById(R.id.patientImage);
    addPatient = (ImageView) editdialog.findViewById(R.id.addPatient);
    done = (ImageView) editdialog.findViewById(R.id.doneImage);
    searchingProgress = (ProgressBar) editdialog.findViewById(R.id.event_progress_bar);
    description.setTypeface(Typeface.createFromAsset(getAssets(), "fonts/Barlow-Light.otf"));
    patientAutocomplete.setTypeface(Typeface.createFromAsset(getAssets(), "fonts/Barlow-Light.otf"));
    addPatient.setOnClickListener(v -> {
      Intent intent = new Intent(getApplicationContext(), NewPatient.class);
      startActivity(intent);
    });

    sendBefore = appointmentList.get(appointmentIndex).getSendBefore();
    description.setText(appointmentList.get(appointmentIndex).getDescription());
    patientAutocomplete.setText(appointmentList.get(appointmentIndex).getFullName());
    // When the stored full name is just a space, which is what an empty name and surname join to,
    // the field shows as empty instead.
    if (patientAutocomplete.getText().toString().equals(" ")) {
      patientAutocomplete.setText("");
    }

    patientId = appointmentList.get(appointmentIndex).getPatientID();

    // For online bookings the patient field is locked, so the booking's patient cannot be
    // replaced.
    if (appointmentList.get(appointmentIndex).getAgendaType() != null && appointmentList.get(appointmentIndex).getAgendaType().equals("user")) {
      patientAutocomplete.setEnabled(false);
    }

    // The position is in the dropdown's filtered list, so the patient is found by the picked text.
    patientAutocomplete.setOnItemClickListener((parent, view, position, id) -> {
      autoCompleteItemClicked = true;
      for (int i = 0; i < patients.size(); i++) {
        if ((patients.get(i).getName() + " " + patients.get(i).getSurname()).equals(patientAutocomplete.getText().toString())) {
          position = i;
        }
      }
      patientId = patients.get(position).getUserId();
      appointmentList.get(appointmentIndex).setFullName(patients.get(position).getName(), patients.get(position).getSurname());
      if (patientAutocomplete.getText().toString().equals("")) {
        patientId = "";
      }
      appointmentList.get(appointmentIndex).setPatientID(patientId);
      patientImage.setVisibility(View.VISIBLE);
      searchingProgress.setVisibility(View.INVISIBLE);
      addPatient.setVisibility(View.INVISIBLE);
      done.setVisibility(View.VISIBLE);
    });

    final TextView appointmentDate = (TextView) editdialog.findViewById(R.id.appointment_date);
    View appDateText = editdialog.findViewById(R.id.date_container);
    appDateText.setVisibility(View.VISIBLE);
    // Working copies of the appointment's start and end. The date picker and the time spinners
    // change them, and they are written back only when the change button is pressed.
    final Calendar startTime = Calendar.getInstance();
    startTime.setTimeInMillis(appointmentList.get(appointmentIndex).getStartDate().getTime());
    final Calendar endTime = Calendar.getInstance();
    endTime.setTimeInMillis(appointmentList.get(appointmentIndex).getEndDate().getTime());

    // A new date moves both start and end to the chosen day and keeps their clock times.
    dateListener = (view, year, monthOfYear, dayOfMonth) -> {
      startTime.set(Calendar.YEAR, year);
      startTime.set(Calendar.MONTH, monthOfYear);
      startTime.set(Calendar.DAY_OF_MONTH, dayOfMonth);
      endTime.set(Calendar.YEAR, year);
      endTime.set(Calendar.MONTH, monthOfYear);
      endTime.set(Calendar.DAY_OF_MONTH, dayOfMonth);
      SimpleDateFormat dateFormatter = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
      appointmentDate.setText(dateFormatter.format(startTime.getTime()));
    };
    SimpleDateFormat dateFormatter = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
    appointmentDate.setText(dateFormatter.format(startTime.getTime()));

    String startTimeText, endTimeText;

    // Formats "HH:mm" for the spinner lookup. The hour is padded to two digits, and a zero minute
    // becomes "00". For example, 9:30 gives "09:30" and 14:00 gives "14:00".
    startTimeText = (String.valueOf(startTime.get(Calendar.HOUR_OF_DAY)).length() == 1 ? "0" + startTime.get(Calendar.HOUR_OF_DAY) : "" + startTime.get(Calendar.HOUR_OF_DAY)) + ":" + (startTime.get(Calendar.MINUTE) == 0 ? "00" : startTime.get(Calendar.MINUTE));
    endTimeText = (String.valueOf(endTime.get(Calendar.HOUR_OF_DAY)).length() == 1 ? "0" + endTime.get(Calendar.HOUR_OF_DAY) : "" + endTime.get(Calendar.HOUR_OF_DAY)) + ":" + (endTime.get(Calendar.MINUTE) != 0 ? endTime.get(Calendar.MINUTE) : "00");

    // The boolean picks the start-time list (true) or the end-time list (false) from Utils, and
    // the same flag is used below when reading entries back.
    offset = Utils.getTimesIndex(startTimeText, true);
    Spinner startSpinner = (Spinner) editdialog.findViewById(R.id.start_time_spinner);
    startSpinner.setAdapter(new ArrayAdapter<>(ClinicAgenda.this, android.R.layout.simple_spinner_item, Utils.getTimes(true)));
    startSpinner.setSelection(offset);
    int endTimeOffset = Utils.getTimesIndex(endTimeText, false);
    Spinner endSpinner = (Spinner) editdialog.findViewById(R.id.end_time_spinner);
    endSpinner.setAdapter(new ArrayAdapter<>(ClinicAgenda.this, android.R.layout.simple_spinner_item, Utils.getTimes(false)));
    endSpinner.setSelection(endTimeOffset);
    startSpinner.setOnItemSelectedListener(new OnItemSelectedListener() {
      @Override public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
        // Each entry is read as two hour digits, a separator, then minutes. When the start is
        // moved past the end, the end spinner follows to the same position, and vice versa, with
        // the two lists compared by position.
        startTime.set(Calendar.HOUR_OF_DAY, Integer.parseInt(Utils.getTimes(true).get(pos).substring(0, 2)));
        startTime.set(Calendar.MINUTE, Integer.parseInt(Utils.getTimes(true).get(pos).substring(3)));
        if (pos > endSpinner.getSelectedItemPosition()) {
          endSpinner.setSelection(pos);
        }
      }

      @Override public void onNothingSelected(AdapterView<?> parent) {
      }
    });
    endSpinner.setOnItemSelectedListener(new OnItemSelectedListener() {
      @Override public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
        endTime.set(Calendar.HOUR_OF_DAY, Integer.parseInt(Utils.getTimes(false).get(pos).substring(0, 2)));
        endTime.set(Calendar.MINUTE, Integer.parseInt(Utils.getTimes(false).get(pos).substring(3)));
        if (pos < startSpinner.getSelectedItemPosition()) {
          startSpinner.setSelection(pos);
        }
      }

      @Override public void onNothingSelected(AdapterView<?> parent) {
      }
    });

    appointmentDate.setOnClickListener(v -> {
      DatePickerDialog dpd = new DatePickerDialog(ClinicAgenda.this, dateListener, startTime.get(Calendar.YEAR), startTime.get(Calendar.MONTH), startTime.get(Calendar.DAY_OF_MONTH));
      dpd.show();
    });
    // The stored sendBefore is used as the spinner position. When an entry is chosen, the entry's
    // value is stored, and position 1 takes the singular label.
    ArrayAdapter<String> adapter = new ArrayAdapter<>(this, android.R.layout.simple_spinner_item, Utils.getSendBeforeDays());
    Spinner daysBeforeSpinner = (Spinner) editdialog.findViewById(R.id.daysBeforeSpinner);
    daysBeforeSpinner.setAdapter(adapter);
    daysBeforeSpinner.setSelection(sendBefore);
    daysBeforeSpinner.setOnItemSelectedListener(new OnItemSelectedListener() {
      @Override public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        sendBefore = Integer.valueOf(Utils.getSendBeforeDays().get(position));
        TextView text = (TextView) editdialog.findViewById(R.id.days_before);
        if (position == 1) {
          text.setText(R.string.day_before);
        } else {
          text.setText(R.string.days_before);
        }
      }

      @Override public void onNothingSelected(AdapterView<?> parent) {
      }
    });

    patientAutocomplete.addTextChangedListener(new TextWatcher() {
      @Override public void onTextChanged(CharSequence s, int start, int before, int count) {
        // A change of fewer than two characters, meaning typing or deleting by hand, drops the
        // chosen patient. A pick from the dropdown replaces the whole text at once, so it does not
        // clear the patient.
        if (count < 2) {
          patientId = "";
          patientName = "";
          appointmentList.get(appointmentIndex).setFullName("", "");
        }
      }

      @Override public void beforeTextChanged(CharSequence s, int start, int count, int after) {
      }

      @Override public void afterTextChanged(Editable s) {
        // Searching starts from two characters. The reply arrives as a UsersEvent that refills
        // this dialog's dropdown.
        if (s.length() > 1) {
          patientImage.setVisibility(View.INVISIBLE);
          searchingProgress.setVisibility(View.VISIBLE);
          new Communicator().searchPatients(ClinicAgenda.this.getApplicationContext(), s.toString());
        } else {
          patientImage.setVisibility(View.VISIBLE);
          searchingProgress.setVisibility(View.INVISIBLE);
        }
      }
    });

    final TextView delete_event, change_event, cancel_event;

    delete_event = (TextView) editdialog.findViewById(R.id.delete_edit_event);
    change_event = (TextView) editdialog.findViewById(R.id.change_edit_event);
    cancel_event = (TextView) editdialog.findViewById(R.id.cancel_edit_event);
    // The index is captured now, so the change button edits this appointment even if another event
    // is tapped in the meantime.
    final Integer appID = appointmentIndex;
    change_event.setOnClickListener(v -> {
      String apDescription = description.getText().toString();
      patient = patientAutocomplete.getText().toString();
      // The change is allowed when the patient field is empty or a patient was picked. A typed
      // name with no matching pick is refused with a toast.
      if (patientId == null || patient.length() == 0 || (patientId == null || (!patientId.equals("")))) {
        // Unlike the spinner's listener, the stored value here is the selected position, not the
        // entry's value.
        sendBefore = daysBeforeSpinner.getSelectedItemPosition();
        appointmentList.get(appID).setName(patient);
        appointmentList.get(appID).setSurname("");
        appointmentList.get(appID).setSendBefore(sendBefore);
        appointmentList.get(appID).setDescription(apDescription);
        appointmentList.get(appID).setPatientID(patientId);
        appointmentList.get(appID).setStartTime(startTime);
        appointmentList.get(appID).setEndTime(endTime);
        Timestamp apStartTime = new Timestamp(startTime.getTime().getTime());
        appointmentList.get(appID).setStartDate(apStartTime);
        Timestamp apEndTime = new Timestamp(endTime.getTime().getTime());
        appointmentList.get(appID).setEndDate(apEndTime);

        event.setStartTime(startTime);
        event.setEndTime(endTime);

        // Sends the edit and updates the entry's title. The progress dialog stays up until the
        // server replies with "Timetable Updated" or an error.
        ClinicAgenda.this.editEvent(event, apDescription, patientId, sendBefore);
        editdialog.dismiss();
        dialog = ProgressDialog.show(ClinicAgenda.this, "", "Loading...", true);
        dialog.setCancelable(true);
      } else {
        Toast.makeText(ClinicAgenda.this, R.string.patient_not_listed, Toast.LENGTH_SHORT).show();
      }
    });
    cancel_event.setOnClickListener(v -> editdialog.dismiss());
    // Delete asks for confirmation in a separate dialog, and the edit dialog closes straight away.
    delete_event.setOnClickListener(v -> {
      deleteDialog(event);
      weekView.notifyDatasetChanged();
      editdialog.dismiss();
    });
    editdialog.show();
    editdialog.getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);
  }

  @Override public void onEventLongPress(WeekViewEvent event, RectF eventRect) {
  }

  @Override public void onFirstVisibleDayChanged(Calendar newFirstVisibleDay, Calendar oldFirstVisibleDay) {
  }

  /**
   * Tapping an empty slot opens the add dialog for that time. Slots in the past are refused inside
   * showAddEventDialog.
   */
  @Override public void onEmptyViewClicked(Calendar time) {
    showAddEventDialog(time, false);
  }

  /**
   * Prepares the add dialog for the tapped time. The start is rounded down to the full or half
   * hour and the end is 30 minutes later. For example, a tap at 10:47 gives 10:30 to 11:00, and
   * 23:40 gives 23:30 to 00:00 on the next day.
   */
  private void showAddEventDialog(final Calendar day, boolean ignoreTimetable) {
    int offset;

    if (ad != null && ad.isShowing()) {
      return;
    }

    patientId = "";
    sendBefore = 0;

    Calendar e_day;
    final String startTimeTxt, endTimeTxt;

    if (day.get(Calendar.MINUTE) < 30) {
      day.set(Calendar.MINUTE, 0);
    } else {
      day.set(Calendar.MINUTE, 30);
    }

    // The end is a copy, so the date picker and the spinners can change start and end separately.
    e_day = (Calendar) day.clone();

    e_day.add(Calendar.MINUTE, 30);

    startTimeTxt = (String.valueOf(day.get(Calendar.HOUR_OF_DAY)).length() == 1 ? "0" + day.get(Calendar.HOUR_OF_DAY) : "" + day.get(Calendar.HOUR_OF_DAY)) + ":" + (day.get(Calendar.MINUTE) == 0 ? "00" : day.get(Calendar.MINUTE));
    endTimeTxt = (String.valueOf(e_day.get(Calendar.HOUR_OF_DAY)).length() == 1 ? "0" + e_day.get(Calendar.HOUR_OF_DAY) : "" + e_day.get(Calendar.HOUR_OF_DAY)) + ":" + (e_day.get(Calendar.MINUTE) != 0 ? e_day.get(Calendar.MINUTE) : "00");

    offset = Utils.getTimesIndex(startTimeTxt, true);

    int e_offset = Utils.getTimesIndex(endTimeTxt, false);

    getLayoutInflater();

    final Dialog addeventdialog = new Dialog(ClinicAgenda.this);
    addeventdialog.setContentView(R.layout.add_event_dialog);
    final TextView appointmentDate = (TextView) addeventdialog.findViewById(R.id.appointment_date);
    View appDateText = addeventdialog.findViewById(R.id.date_container);
    appDateText.setVisibility(View.VISIBLE);
    dateListener = (view, year, monthOfYear, dayOfMonth) -> {
      day.set(Calendar.YEAR, year);
      day.set(Calendar.MONTH, monthOfYear);
      day.set(Calendar.DAY_OF_MONTH, dayOfMonth);
      e_day.set(Calendar.YEAR, year);
      e_day.set(Calendar.MONTH, monthOfYear);
      e_day.set(Calendar.DAY_OF_MONTH, dayOfMonth);
      SimpleDateFormat dateFormatter = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
      appointmentDate.setText(dateFormatter.format(day.getTime()));
    };
    SimpleDateFormat dateFormatter = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
    appointmentDate.setText(dateFormatter.format(day.getTime()));
    appointmentDate.setOnClickListener(v -> {
      DatePickerDialog dpd = new DatePickerDialog(ClinicAgenda.this, dateListener, day.get(Calendar.YEAR), day.get(Calendar.MONTH), day.get(Calendar.DAY_OF_MONTH));
      dpd.show();
    });

    Spinner daysBeforeSpinner = (Spinner) addeventdialog.findViewById(R.id.daysBeforeSpinner);
    daysBeforeSpinner.setAdapter(new ArrayAdapter<>(ClinicAgenda.this, android.R.layout.simple_spinner_item, Utils.getSendBeforeDays()));
    daysBeforeSpinner.setOnItemSelectedListener(new OnItemSelectedListener() {
      @Override public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        sendBefore = Integer.valueOf(Utils.getSendBeforeDays().get(position));
        TextView text = (TextView) addeventdialog.findViewById(R.id.days_before);
        if (position == 1) {
          text.setText(R.string.day_before);
        } else {
          text.setText(R.string.days_before);
        }
      }

      @Override public void onNothingSelected(AdapterView<?> parent) {
      }
    });
    Spinner startSpinner = (Spinner) addeventdialog.findViewById(R.id.start_time_spinner);
    startSpinner.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_spinner_item, Utils.getTimes(true)));
    startSpinner.setSelection(offset);
    Spinner endSpinner = (Spinner) addeventdialog.findViewById(R.id.end_time_spinner);
    endSpinner.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_spinner_item, Utils.getTimes(false)));
    endSpinner.setSelection(e_offset);

    startSpinner.setOnItemSelectedListener(new OnItemSelectedListener() {
      @Override public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
        day.set(Calendar.HOUR_OF_DAY, Integer.parseInt(Utils.getTimes(true).get(pos).substring(0, 2)));
        day.set(Calendar.MINUTE, Integer.parseInt(Utils.getTimes(true).get(pos).substring(3)));
        if (pos > endSpinner.getSelectedItemPosition()) {
          endSpinner.setSelection(pos);
        }
      }

      @Override public void onNothingSelected(AdapterView<?> parent) {
      }
    });

    endSpinner.setOnItemSelectedListener(new OnItemSelectedListener() {
      @Override public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
        e_day.set(Calendar.HOUR_OF_DAY, Integer.parseInt(Utils.getTimes(false).get(pos).substring(0, 2)));
        e_day.set(Calendar.MINUTE, Integer.parseInt(Utils.getTimes(false).get(pos).substring(3)));
        if (pos < startSpinner.getSelectedItemPosition()) {
          startSpinner.setSelection(pos);
        }
      }

      @Override public void onNothingSelected(AdapterView<?> parent) {
      }
    });

    description = (EditText) addeventdialog.findViewById(R.id.eventDescription);
    patientAutocomplete = (AutoCompleteTextView) addeventdialog.findViewById(R.id.patientAutoComplete);
    patientImage = (ImageView) addeventdialog.findViewById(R.id.patientImage);
    searchingProgress = (ProgressBar) addeventdialog.findViewById(R.id.event_progress_bar);
    done = (ImageView) addeventdialog.findViewById(R.id.doneImage);
    addPatient = (ImageView) addeventdialog.findViewById(R.id.add_patient_button);
    description.setTypeface(Typeface.createFromAsset(getAssets(), "fonts/Barlow-Light.otf"));
    patientAutocomplete.setTypeface(Typeface.createFromAsset(getAssets(), "fonts/Barlow-Light.otf"));
    patientAutocomplete.addTextChangedListener(new TextWatcher() {
      @Override public void onTextChanged(CharSequence s, int start, int before, int count) {
        if (count < 2) {
          patientId = "";
        }
      }

      @Override public void beforeTextChanged(CharSequence s, int start, int count, int after) {
      }

      @Override public void afterTextChanged(Editable s) {
        if (s.length() > 1) {
          patientImage.setVisibility(View.INVISIBLE);
          searchingProgress.setVisibility(View.VISIBLE);
          new Communicator().searchPatients(ClinicAgenda.this.getApplicationContext(), s.toString());
        } else {
          patientImage.setVisibility(View.VISIBLE);
          searchingProgress.setVisibility(View.INVISIBLE);
        }
      }
    });

    patientAutocomplete.setOnItemClickListener((parent, view1, position, id) -> {
      autoCompleteItemClicked = true;
      // The picked text is matched back to a patient id. Only when a match is found do the search
      // icon and the add-patient button give way to the done mark.
      patientId = getPatientId(patientAutocomplete.getText().toString());
      if (!patientId.equals("")) {
        patientImage.setVisibility(View.VISIBLE);
        searchingProgress.setVisibility(View.INVISIBLE);
        addPatient.setVisibility(View.INVISIBLE);
        done.setVisibility(View.VISIBLE);
      }
    });

    addPatient.setOnClickListener(v -> {
      Intent addPatient = new Intent(ClinicAgenda.this.getApplicationContext(), NewPatient.class);
      startActivity(addPatient);
    });

    final TextView cancel_event, add_event;
    cancel_event = (TextView) addeventdialog.findViewById(R.id.cancelEvent);
    add_event = (TextView) addeventdialog.findViewById(R.id.addEvent);

    addeventdialog.setTitle(R.string.add_event);

    // The dialog opens only for the floating button or a slot later than now. For a past slot, a
    // snackbar appears and the dialog is never shown.
    if (ignoreTimetable || day.getTimeInMillis() > Calendar.getInstance().getTimeInMillis()) {
      addeventdialog.show();
      addeventdialog.getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);
      add_event.setOnClickListener(v -> {
        patientName = patientAutocomplete.getText().toString();
        eventDescription = description.getText().toString();
        String apDescription = "";

        // The title joins the description and the patient name with " - ", and a part made only of
        // spaces is left out. For example, "Filling" with "A B" gives "Filling - A B", and a blank
        // description gives just "A B".
        if (!eventDescription.replaceAll(" ", "").equals("")) {
          apDescription += eventDescription;
        }

        if (patientName != null && !patientName.replaceAll(" ", "").equals("")) {
          if (!apDescription.equals("")) {
            apDescription += " - " + patientName;
          } else {
            apDescription += patientName;
          }
        }
        // Saving needs either no patient text or a picked patient, which is the same rule as in
        // the edit dialog.
        if (patientName == null || patientName.length() == 0 || (patientId != null && !patientId.equals(""))) {
          // The id is temporary, the current list size. onAppointmentAddedResponse replaces it
          // with the server's id.
          WeekViewEvent event = new WeekViewEvent(appointmentList.size(), apDescription, day, e_day);
          event.setColor(getResources().getColor(R.color.primaryBlue));
          events.add(event);
          if (ignoreTimetable) {
            weekView.goToToday();
          }
          addEvent(day, e_day, description.getText().toString(), patientId, sendBefore, patientName);

          weekView.notifyDatasetChanged();
          addeventdialog.dismiss();
          dialog = ProgressDialog.show(ClinicAgenda.this, "", "Loading...", true);
          dialog.setCancelable(true);
        } else {
          Toast.makeText(ClinicAgenda.this, R.string.patient_not_listed, Toast.LENGTH_SHORT).show();
        }
      });

      cancel_event.setOnClickListener(v -> addeventdialog.dismiss());
    } else {
      Snackbar.make(weekView, R.string.cant_set_appointment, Snackbar.LENGTH_LONG).show();
    }

    weekView.notifyDatasetChanged();

    // For staff type "d" the add-patient shortcut is hidden.
    if (Helper.getInstance().getStaffType(this).equals("d")) {
      addPatient.setVisibility(View.GONE);
    }
  }

  /**
   * Builds the appointment to send and keeps it in app for the server's reply. The agenda type
   * "clinic" makes renderData draw it blue. The timetable id is the same temporary list size used
   * for its calendar entry.
   */
  public void addEvent(Calendar sTime, Calendar eTime, String eventDescription, String id, Integer sendBefore, String patientName) {
    Timestamp apStartTime = new Timestamp(sTime.getTimeInMillis());
    Timestamp apEndTime = new Timestamp(eTime.getTimeInMillis());
    app = new Appointment();
    app.setStartDate(apStartTime);
    app.setStartTime(sTime);
    Log.e("Start", " " + apStartTime.getDate() + " " + apStartTime.getHours() + " " + apStartTime.getMinutes());
    Log.e("StartTime", " " + sTime.get(Calendar.DAY_OF_MONTH) + " " + sTime.get(Calendar.HOUR_OF_DAY) + " " + sTime.get(Calendar.MINUTE));
    app.setEndDate(apEndTime);
    app.setEndTime(eTime);
    app.setDescription(eventDescription);
    app.setAgendaType("clinic");
    app.setTimetableId(appointmentList.size());
    app.setName(patientName);
    app.setSendBefore(sendBefore);
    app.setPatientID(id);

    new Communicator().addAppointment(ClinicAgenda.this, app, currentStaffId, id, sendBefore);
  }

  /**
   * The list is kept newest first, so the new appointment goes in front of the first one that
   * starts earlier. With starts 9, 5 and 2, a new start of 6 goes to index 1. If nothing starts
   * earlier, for example on an empty list, it goes at the end, and the day list is built if there
   * was none.
   */
  private void sortAddedAppointment(Appointment app) {
    for (int i = 0; i < appointmentList.size(); i++) {
      Appointment appTmp = appointmentList.get(i);
      long appDate = appTmp.getStartDate().getTime();
      if (appDate < app.getStartDate().getTime()) {
        appointmentList.add(i, app);
        appointmentsDateAdapter.addAppointment(i);
        appointmentsAdapter.addAppointment(i);
        return;
      }
    }
    appointmentList.add(app);
    if (appointmentsAdapter == null) {
      setupDayView();
    } else {
      appointmentsDateAdapter.addAppointment(appointmentList.size() - 1);
      appointmentsAdapter.addAppointment(appointmentList.size() - 1);
    }
  }

  /**
   * Returns the id of the last patient whose "name surname" equals the text, or "" if none does.
   * The result is also left in the patientId field.
   */
  public String getPatientId(String patientName) {
    patientId = "";
    for (int i = 0; i < patients.size(); i++) {
      if ((patients.get(i).getName() + " " + patients.get(i).getSurname()).equals(patientName)) {
        patientId = patients.get(i).getUserId();
      }
    }

    return patientId;
  }

  /**
   * Reads the id at a position in the last search results. It returns "" when there are no
   * results, and it also sets the patientId field.
   */
  public String getId(int position) {
    patientId = "";
    if (patients.size() > 0) {
      patientId = patients.get(position).getUserId();
    }

    return patientId;
  }

  public void deleteDialog(final WeekViewEvent event) {
    AlertDialog.Builder builder = new AlertDialog.Builder(this);
    builder.setMessage(R.string.sure_to_delete)
        .setCancelable(false)
        .setPositiveButton(R.string.yes, (dialogInterface, id) -> {
          dialog = ProgressDialog.show(ClinicAgenda.this, "", "Loading...", true);
          dialog.setCancelable(true);
          deleteEvent(event);
          events.remove(event.getId());
          weekView.notifyDatasetChanged();
        })
        .setNegativeButton(R.string.no, (dialogInterface, id) -> {

        });
    AlertDialog alert = builder.create();
    alert.show();
  }

  /**
   * Keeps the newest intent, so getIntent returns it when the activity is reused.
   */
  @Override protected void onNewIntent(Intent intent) {
    if (intent != null) {
      setIntent(intent);
    }
  }

  /**
   * Sends the delete, then removes the entry from the calendar and the first appointment with the
   * same timetable id from appointmentList and both adapters, at the same index.
   */
  public void deleteEvent(WeekViewEvent event) {
    new Communicator().deleteAppointment(ClinicAgenda.this, event.getId());

    events.remove(event);
    weekView.notifyDatasetChanged();

    for (int i = 0; i < appointmentList.size(); i++) {
      if (appointmentList.get(i).getTimetableId() == event.getId()) {
        appointmentList.remove(i);
        appointmentsDateAdapter.removeAppointment(i);
        appointmentsAdapter.removeAppointment(i);
        break;
      }
    }
  }

  public void editEvent(WeekViewEvent event, String apDescription, String patientId, Integer sendBefore) {

    // The request is sent with the event, whose times the change click already updated, before the
    // title is rebuilt.
    new Communicator().editAppointment(ClinicAgenda.this, event, apDescription, patientId, sendBefore);

    if (apDescription == null || apDescription.replaceAll(" ", "").equals("")) {
      apDescription = "";
    }

    // The title becomes the description plus " - " and the patient text saved by the change click.
    // For example, "Filling" with "A B" gives "Filling - A B".
    if (patient != null && !patient.replaceAll(" ", "").equals("")) {
      apDescription += " - " + patient;
    }

    event.setName(apDescription);
    weekView.notifyDatasetChanged();
  }

  /**
   * Lists only staff of types "d", "s" and "sa", as "name surname". The logged-in user's position
   * in this filtered list is selected, or 0 if they are not in it. The positions can differ from
   * those in staffArrayList, which is why setSelectedStaff matches by name.
   */
  private void showStaffSpinner(ArrayList<User> staff) {
    if (staffList != null) {
      staffList.clear();
    } else {
      staffList = new ArrayList<>();
    }
    currentStaffPosition = 0;
    for (int i = 0; i < staff.size(); i++) {
      if (staff.get(i).getPivot().getStaffType().equals("d") || staff.get(i).getPivot().getStaffType().equals("s") || staff.get(i).getPivot().getStaffType().equals("sa")) {
        staffList.add(staff.get(i).getName() + " " + staff.get(i).getSurname());
        if (staff.get(i).getUserId().equals(Helper.getInstance().getUser(ClinicAgenda.this).getUserId())) {
          currentStaffPosition = staffList.size() - 1;
          Log.e("Current", staffList.get(currentStaffPosition));
        }
      }
    }
    SpinnerArrayAdapter adapter = new SpinnerArrayAdapter(this, R.layout.staff_spinner_item, staffList);
    adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
    staffSpinner.setAdapter(adapter);
    setLoggedInStaff(currentStaffPosition);
  }

  /**
   * One listener serves the activity, so only selections from the staff spinner are acted on.
   */
  @Override public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
    if (parent.getId() == staffSpinner.getId()) {
      setSelectedStaff(parent.getSelectedItem().toString(), position);
    }
  }

  @Override public void onNothingSelected(AdapterView<?> parent) {
  }

  /**
   * Always loads the logged-in user's own timetable, whatever position is selected, and stores
   * that position.
   */
  private void setLoggedInStaff(int position) {
    currentStaffId = Helper.getInstance().getUser(ClinicAgenda.this).getUserId();
    Utils.setCurrentStaffId(ClinicAgenda.this, currentStaffId + "");
    staffSpinner.setSelection(position);
    showStaffApp(currentStaffId);
    if (dialog != null) {
      dialog.show();
    }
    Helper.getInstance().setStaffPosition(ClinicAgenda.this, position);
  }

  /**
   * Finds the staff member by the displayed "name surname". Every match requests a timetable, so
   * two staff members with the same name both trigger a load.
   */
  private void setSelectedStaff(String item, int pos) {
    for (int i = 0; i < staffArrayList.size(); i++) {
      String selected = staffArrayList.get(i).getName() + " " + staffArrayList.get(i).getSurname();
      if (selected.equals(item)) {
        currentStaffId = staffArrayList.get(i).getUserId();
        Utils.setCurrentStaffId(ClinicAgenda.this, currentStaffId + "");
        showStaffApp(currentStaffId);
        if (dialog != null) {
          dialog.show();
        }
      }
    }
    Helper.getInstance().setStaffPosition(ClinicAgenda.this, pos);
  }

  /**
   * Runs on a new thread and parses only when the stored list is empty. It flattens the catalogue
   * into "code - name" lines, each item followed by its sub-entries, and stores them through
   * Helper without touching any views.
   */
  private void loadCanadaServices() {
    Runnable r = () -> {
      if (Helper.getInstance().getCanadaServicesItems(ClinicAgenda.this).size() == 0) {
        String rawJson = Utils.getJsonRaw(ClinicAgenda.this, R.raw.service_ca);
        ArrayList<ServiceCategory> serviceCategories;
        serviceCategories = new Gson().fromJson(rawJson, new TypeToken<ArrayList<ServiceCategory>>() {
        }.getType());
        ArrayList<String> items = new ArrayList<>();
        for (ServiceCategory category : serviceCategories) {
          List<ServiceItem> services = category.getServices();
          for (ServiceItem item : services) {
            items.add(item.getServiceCode() + " - " + item.getServiceName());
            List<ServiceData> data = item.getData();
            for (ServiceData data1 : data) {
              items.add(data1.getServiceCode() + " - " + data1.getServiceName());
            }
          }
        }
        Helper.getInstance().setCanadaServicesItems(ClinicAgenda.this, items);
      }
    };

    new Thread(r).start();
  }

  /**
   * Same as the Canadian loader, except that each subcategory adds its category name as a line of
   * its own before its "code - name" entries.
   */
  private void loadUSAServices() {
    Runnable r = () -> {
      if (Helper.getInstance().getUsaServicesItems(ClinicAgenda.this).size() == 0) {
        String rawJson = Utils.getJsonRaw(ClinicAgenda.this, R.raw.service_usa);
        ArrayList<CategoryServices> serviceCategories;
        serviceCategories = new Gson().fromJson(rawJson, new TypeToken<ArrayList<CategoryServices>>() {
        }.getType());
        ArrayList<String> items = new ArrayList<>();
        for (CategoryServices category : serviceCategories) {
          List<ServiceSubCategory> services = category.getServices();
          for (ServiceSubCategory item : services) {
            items.add(item.getCategory());
            List<UsaServiceItem> data = item.getServices();
            for (UsaServiceItem data1 : data) {
              items.add(data1.getServiceCode() + " - " + data1.getServiceName());
            }
          }
        }
        Helper.getInstance().setUsaServicesItems(ClinicAgenda.this, items);
      }
    };

    new Thread(r).start();
  }

  @Subscribe public void onErrorEvent(ErrorEvent error) {
    if (dialog != null) {
      dialog.dismiss();
    }
    if (autoCompleteItemClicked) {
      autoCompleteItemClicked = !autoCompleteItemClicked;
    }

    // With a network connection, an error right after a successful timetable load recreates the
    // activity once, since handleTimetableEvent sets the flag and this clears it. Later errors
    // only show a snackbar.
    if (Utils.isNetworkAvailable(ClinicAgenda.this)) {
      if (Helper.getInstance().recreateAgenda(ClinicAgenda.this)) {
        this.recreate();
        Helper.getInstance().shouldRecreateAgenda(ClinicAgenda.this, false);
      } else {
        Snackbar.make(weekView, R.string.connection_problem, Snackbar.LENGTH_LONG).show();
      }
    } else {
      Snackbar.make(weekView, R.string.connection_problem, Snackbar.LENGTH_LONG).show();
    }
  }

  /**
   * Logging out elsewhere closes this screen.
   */
  @Override public void logout() {
    finish();
  }

  /**
   * Day headers show the upper-cased weekday abbreviation, or its first letter when shortDate is
   * set, followed by the day and month numbers. onCreate passes false.
   */
  private void setupDateTimeInterpreter(final boolean shortDate) {
    weekView.setDateTimeInterpreter(new DateTimeInterpreter() {
      @Override public String interpretDate(Calendar date) {
        SimpleDateFormat weekdayNameFormat = new SimpleDateFormat("EEE", Locale.getDefault());
        String weekday = weekdayNameFormat.format(date.getTime());
        SimpleDateFormat format = new SimpleDateFormat(" d/M", Locale.getDefault());

        if (shortDate) {
          weekday = String.valueOf(weekday.charAt(0));
        }
        return weekday.toUpperCase() + format.format(date.getTime());
      }

      @Override public String interpretTime(int hour) {
        // Hours 0 and 24 both read "0:00". The labels always end in ":00".
        return (hour == 24 ? 0 : (hour == 0 ? 0 : hour)) + ":" + "00";
      }

    });
  }

  /**
   * In list mode with no appointments, only a snackbar is shown. Otherwise both adapters are built
   * on the shared appointmentList, so later changes to that list must be reported to them index by
   * index.
   */
  private void setupDayView() {
    if ((appointmentList == null || appointmentList.size() == 0) && WEEK_VIEW_TYPE == 0) {
      Snackbar.make(weekView, getResources().getString(R.string.no_appointments), Snackbar.LENGTH_LONG).show();
    } else {
      dateLayoutManager = new LinearLayoutManager(this);
      dayLayoutManager = new LinearLayoutManager(this);
      dayViewRecycler.setLayoutManager(dayLayoutManager);
      appointmentsAdapter = new AppointmentsAdapter(this, appointmentList);
      dayViewRecycler.setAdapter(appointmentsAdapter);
      appointmentsDateAdapter = new AppointmentsDateAdapter(this, appointmentList);
      dateRecycler.setAdapter(appointmentsDateAdapter);
      dateRecycler.setLayoutManager(dateLayoutManager);
      RecyclerView.OnScrollListener sc = new RecyclerView.OnScrollListener() {
        @Override public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
          super.onScrollStateChanged(recyclerView, newState);
        }

        @Override public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
          super.onScrolled(recyclerView, dx, dy);
          // The date column copies every scroll of the appointment list by the same amount, so
          // rows stay side by side.
          dateRecycler.scrollBy(dx, dy);
        }
      };

      dayViewRecycler.clearOnScrollListeners();
      dayViewRecycler.addOnScrollListener(sc);
      // Every touch on the date column is intercepted, so it cannot be scrolled on its own and
      // drift out of line.
      dateRecycler.addOnItemTouchListener(new RecyclerView.OnItemTouchListener() {
        @Override public boolean onInterceptTouchEvent(RecyclerView rv, MotionEvent e) {
          return true;
        }

        @Override public void onTouchEvent(RecyclerView rv, MotionEvent e) {
        }

        @Override public void onRequestDisallowInterceptTouchEvent(boolean disallowIntercept) {
        }
      });
      // Swiping a row shows a delete button that opens the same confirmation as the edit dialog's
      // delete.
      SwipeHelper swipeHelper = new SwipeHelper(this, dayViewRecycler) {
        @Override
        public void instantiateUnderlayButton(RecyclerView.ViewHolder viewHolder, List<UnderlayButton> underlayButtons) {
          underlayButtons.add(new SwipeHelper.UnderlayButton(
              ClinicAgenda.this,
              "Delete",
              R.drawable.vector_trash,
              Color.parseColor("#FFDD1E26"),
              pos -> {
                Log.e("Pos", " " + pos);
                // The row's appointment is found among events by its timetable id.
                for (WeekViewEvent event : events) {
                  if (event.getId() == appointmentList.get(pos).getTimetableId()) {
                    deleteDialog(event);
                    break;
                  }
                }
              }
          ));
        }
      };
      ItemTouchHelper itemTouchhelper = new ItemTouchHelper(swipeHelper);
      itemTouchhelper.attachToRecyclerView(dayViewRecycler);

      // Scrolls the new lists to the current time once they are built.
      goToCurrentDay();
    }
  }
}
