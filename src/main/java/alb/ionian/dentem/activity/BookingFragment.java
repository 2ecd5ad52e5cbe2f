/*
 * Shows the bookable time slots of one clinic's staff member for a chosen date. The fragment
 * places itself in ClinicPublicProfile.bookDateChange as the BookDateChange receiver, whose
 * update() rebuilds the staff spinner and the slot grid and whose error() ends the loading state.
 * The day arrows, the date picker and staff choices all go through retrieveHours, which sends a
 * Communicator request and switches the grid to a progress bar. The updated flag stops the spinner
 * selection made by update() from starting another request.
 */
package alb.ionian.dentem.activity;

import alb.ionian.dentem.R;
import alb.ionian.dentem.adapter.BookingAdapter;
import alb.ionian.dentem.communicator.Communicator;
import alb.ionian.dentem.interfaces.BookDateChange;
import alb.ionian.dentem.models.TimeSlot;
import alb.ionian.dentem.models.v2.User;
import alb.ionian.dentem.utils.Utils;

import android.app.DatePickerDialog;
import android.os.Build;
import android.os.Bundle;
import android.transition.TransitionManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.DatePicker;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.snackbar.Snackbar;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Calendar;

public class BookingFragment extends Fragment implements View.OnClickListener, BookDateChange {
    /**
     * The root view is kept because update(), error() and retrieveHours look views up after
     * onViewCreated has returned.
     */
    private View view;
    private String clinicId;
    private ProgressBar progressBar;
    private Spinner staffSpinner;
    /**
     * Parallel to the spinner entries: index i holds the user id of spinner entry i. It stays null
     * until the first update(), so retrieveHours shows the no-staff note before then.
     */
    private ArrayList<String> spinnerUsersId;
    private RecyclerView recyclerView;
    /**
     * Set just before update() calls setSelection, so the resulting selection event is consumed
     * instead of fetching slots again.
     */
    private boolean updated = false;
    /**
     * Holds the date of the most recent request in the hyphen-separated server form. update()
     * displays it with each "-" turned into "/".
     */
    private String selectedDate;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_booking, container, false);
    }

    @Override
    public void onViewCreated(View v, Bundle savedInstanceState) {
        super.onViewCreated(v, savedInstanceState);
        view = v;
        // A static field carries this instance, so each newly created fragment takes over the
        // callbacks from the previous one.
        ClinicPublicProfile.bookDateChange = this;
        RelativeLayout dateContainer;

        ImageView previous;
        ImageView next;
        progressBar = (ProgressBar) v.findViewById(R.id.book_progressbar);
        TextView textView = (TextView) v.findViewById(R.id.book_date);
        // Today's date in server format serves as both the initial text and the initial
        // selectedDate.
        final String date = Utils.getServerFormatTime(Calendar.getInstance());
        textView.setText(date);
        selectedDate = date;
        staffSpinner = (Spinner) v.findViewById(R.id.staff_spinner);
        staffSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // A user's staff choice requests slots for the date currently shown.
                if (!updated) {
                    retrieveHours("pickedDate", textView.getText().toString());
                } else {
                    // Resetting the flag lets the next selection made by the user fetch slots
                    // again.
                    updated = false;
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });
        dateContainer = (RelativeLayout) v.findViewById(R.id.date_container);
        previous = (ImageView) v.findViewById(R.id.previous_day_button);
        next = (ImageView) v.findViewById(R.id.next_day_button);
        dateContainer.setOnClickListener(this);
        previous.setOnClickListener(this);
        next.setOnClickListener(this);
    }

    /**
     * Rebuilds the staff spinner and slot grid from a server result. Any exception ends the update,
     * for example when no staff remain after filtering and getSelectedItem() is null; the loading
     * state is then ended with a "no staff" note.
     */
    @Override
    public void update(String clinicId, ArrayList<TimeSlot> timeSlots, ArrayList<User> users) {
        try {
        // Keeps the same staff position across the adapter replacement below; -1, when nothing is
        // selected yet, falls back to the first entry.
        int staffUpdate = staffSpinner.getSelectedItemPosition();
        if (staffUpdate == -1) {
            staffUpdate = 0;
        }
        this.clinicId = clinicId;
        final TextView textView = (TextView) view.findViewById(R.id.book_date);
        textView.setText(selectedDate.replaceAll("-", "/"));
        spinnerUsersId = new ArrayList<>();
        ArrayList<String> spinnerArrayList = new ArrayList<>();
            for (User user : users) {
                // Staff whose type is "r" are left out of the spinner. The name and the id are
                // added together so both lists keep the same indices.
                if (!user.getPivot().getStaffType().equals("r")) {
                    spinnerArrayList.add(user.getName() + " " + user.getSurname());
                    spinnerUsersId.add(user.getUserId());
                }
            }
            ArrayAdapter<String> staffSelectionAdapter = new ArrayAdapter<>(getActivity(), android.R.layout.simple_list_item_1, spinnerArrayList);
            staffSpinner.setAdapter(staffSelectionAdapter);
        // Must be set before setSelection so the listener sees the selection as programmatic.
        updated = true;
        staffSpinner.setSelection(staffUpdate);
        String dateTime = textView.getText().toString();
        String dateTimeString = textView.getText().toString();

        // The spinner position indexes spinnerUsersId to find the staff id. Both date arguments
        // are the same displayed text, such as "2024/01/05" built from "2024-01-05".
        initRecycler(timeSlots, spinnerUsersId.get(staffSpinner.getSelectedItemPosition()), staffSpinner.getSelectedItem().toString(), dateTime, dateTimeString);
        } catch (Exception e) {
            progressBar.setVisibility(View.GONE);
            Snackbar.make(staffSpinner, getResources().getString(R.string.no_staff), Snackbar.LENGTH_SHORT).show();
        }
    }

    /**
     * Ends the loading state and shows the grid again. Exceptions are swallowed, for example when
     * recyclerView is still null because no update() has run yet.
     */
    @Override
    public void error() {
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                TransitionManager.beginDelayedTransition((ViewGroup) view.findViewById(R.id.container));
            }
            progressBar.setVisibility(View.GONE);
            recyclerView.setVisibility(View.VISIBLE);
        } catch (Exception e) {

        }
    }

    /**
     * A new adapter is built on every call and laid out as a two-column grid, then the progress
     * bar is swapped for the grid.
     */
    private void initRecycler(ArrayList<TimeSlot> timeSlots, String staffId, String staffName, String dateTime, String dateTimeString) {
        recyclerView = (RecyclerView) view.findViewById(R.id.timeslots);
        BookingAdapter adapter = new BookingAdapter(getActivity(), timeSlots
                , staffId
                , staffName,
                dateTime, dateTimeString);
        recyclerView.setAdapter(adapter);
        recyclerView.setLayoutManager(new GridLayoutManager(getActivity(), 2));
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            TransitionManager.beginDelayedTransition((ViewGroup) view.findViewById(R.id.container));
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            TransitionManager.beginDelayedTransition((ViewGroup) view.findViewById(R.id.container));
        }
        progressBar.setVisibility(View.GONE);
        recyclerView.setVisibility(View.VISIBLE);

    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.date_container:
                initTimeDialog();
                break;
            case R.id.previous_day_button:
                retrieveHours("prev", null);
                break;
            case R.id.next_day_button:
                retrieveHours("next", null);
                break;
        }
    }

    /**
     * The picker always opens on today's date, not on the date currently shown.
     */
    private void initTimeDialog() {
        final Calendar calendar = Calendar.getInstance();
        new DatePickerDialog(getActivity(), new DatePickerDialog.OnDateSetListener() {
            @Override
            public void onDateSet(DatePicker view, int year, int month, int dayOfMonth) {
                // DatePicker months are zero-based, hence the + 1. Only the month gets a leading
                // zero: month index 2 with day 5 gives "year/03/5".
                month = view.getMonth() + 1;
                String date;
                if (month < 10) {
                    date = view.getYear() + "/0" + month + "/" + view.getDayOfMonth();
                } else {
                    date = view.getYear() + "/" + month + "/" + view.getDayOfMonth();
                }
                retrieveHours("pickedDate", date);
            }
        },
                calendar.get(Calendar.YEAR),
                calendar.get(Calendar.MONTH),
                calendar.get(Calendar.DATE)).show();

    }

    /**
     * An explicit date has its "/" replaced with "-". With a null date, the displayed text is
     * parsed and moved one day forward for "next" or back for "prev". Any other direction with a
     * null date leaves date null, and so does a ParseException.
     */
    private void retrieveHours(String direction, String selectedDate) {
        String date = null;
        if (selectedDate != null) {
            date = selectedDate.replaceAll("/", "-");
        } else {
            final TextView textView = (TextView) view.findViewById(R.id.book_date);
            String curDate = textView.getText().toString();
            try {
                Calendar calendar = Utils.getCalendarFromString(curDate);
                switch (direction) {
                    case "next": {
                        calendar.add(Calendar.DATE, 1);
                        date = Utils.getServerFormatTime(calendar);
                        break;
                    }
                    case "prev": {
                        calendar.add(Calendar.DATE, -1);
                        date = Utils.getServerFormatTime(calendar);
                        break;
                    }
                }
            } catch (ParseException e) {
                e.printStackTrace();
            }
        }
        this.selectedDate = date;
        // A request is sent only once update() has filled the staff list; the staff member is
        // whoever is selected in the spinner.
        if (spinnerUsersId != null && spinnerUsersId.size() > 0) {
            Communicator communicator = new Communicator();
            communicator.retrieveClinicTimeslots(clinicId, spinnerUsersId.get(staffSpinner.getSelectedItemPosition()), date);
        } else {
            Snackbar.make(staffSpinner, getResources().getString(R.string.no_staff), Snackbar.LENGTH_SHORT).show();
        }
        // recyclerView exists only after the first update(), so until then the loading state is
        // not shown.
        if (recyclerView != null) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                TransitionManager.beginDelayedTransition((ViewGroup) view.findViewById(R.id.container));
            }
            progressBar.setVisibility(View.VISIBLE);
            recyclerView.setVisibility(View.GONE);
        }
    }

}
