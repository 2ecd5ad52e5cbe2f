/*
 * Shows a day-grouped list of appointment cards and lets the user edit or delete them. The
 * constructor registers the adapter in two static hooks on AssistantActivity, so patient search
 * results arrive in updatePatients and server confirmations of an edit arrive in update.
 * organiseCards turns the shared appointments list into per-position day keys and colour indexes,
 * which onBindViewHolder reads. Because of that, every change to the list must be followed by
 * organiseCards and then a notify call. The fields set by showEditDialog describe the edit dialog
 * opened most recently, and that dialog's listeners and the search callback all read and write
 * them.
 */
package alb.ionian.dentem.adapter;

import alb.ionian.dentem.R;
import alb.ionian.dentem.adapter.viewholder.AppointmentsViewHolder;
import alb.ionian.dentem.clinic.AssistantActivity;
import alb.ionian.dentem.clinic.NewPatient;
import alb.ionian.dentem.communicator.Communicator;
import alb.ionian.dentem.interfaces.TimetableCrudInterface;
import alb.ionian.dentem.interfaces.UpdatePatientsInterface;
import alb.ionian.dentem.models.agenda.Appointment;
import alb.ionian.dentem.models.v2.User;
import alb.ionian.dentem.utils.Helper;
import alb.ionian.dentem.utils.Utils;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.text.Editable;
import android.text.TextWatcher;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.alamkanak.weekview.WeekViewEvent;

import java.sql.Timestamp;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Calendar;

/**
 * Card clicks arrive through the view holder's listener in onItemClick, which opens either the
 * edit dialog or the delete dialog.
 */
public class AppointmentsAdapter extends RecyclerView.Adapter<AppointmentsViewHolder> implements AppointmentsViewHolder.OnRecyclerViewItemClickListener, UpdatePatientsInterface, TimetableCrudInterface {

    /**
     * These views and values belong to the edit dialog opened most recently; each call to
     * showEditDialog replaces them.
     */
    private TextView description;
    private AutoCompleteTextView patientAutocomplete;
    private String patient;
    private String patientId;
    /**
     * Starts from the appointment's stored value and is used as a spinner position. Change saves
     * the selected position, not a day count.
     */
    private int sendBefore = 0;
    /**
     * Set when a patient is picked from the dropdown, so that the search set off by the picked
     * text does not open the dropdown again.
     */
    private boolean autoCompleteItemClicked = false;

    private Drawable colors[];
    /**
     * Both lists run parallel to appointments and are indexed by adapter position; organiseCards
     * rebuilds them.
     */
    private ArrayList<Integer> allDays;
    private ArrayList<Integer> properColors;
    private int colorIndex = 0;
    private Context context;
    /**
     * The appointment being saved, with its list index kept in eventId, until update(1) writes it
     * back.
     */
    private Appointment appointment;
    /**
     * Results of the latest patient search; the dropdown pick listener indexes into this list.
     */
    private ArrayList<User> patients;
    /**
     * The caller's list object itself is kept, so additions or removals made elsewhere appear only
     * after addAppointment or removeAppointment.
     */
    private ArrayList<Appointment> appointments;

    private ProgressDialog progressDialog;

    /**
     * The static assignments replace any earlier adapter, so only the adapter built last receives
     * search and edit callbacks. organiseCards must run here because onBindViewHolder reads
     * properColors and allDays.
     */
    public AppointmentsAdapter(Context context, ArrayList<Appointment> appointments) {
        this.appointments = appointments;
        this.context = context;
        AssistantActivity.updatePatientsInterface = this;
        AssistantActivity.timetableCrudInterface = this;
        //Create colors for appointments
        colors = new Drawable[]{context.getResources().getDrawable(R.drawable.calendar_blue),
                context.getResources().getDrawable(R.drawable.calendar_red),
                context.getResources().getDrawable(R.drawable.calendar_green)};

        //This method tells us which colour is used for each
        //appointment in the list
        organiseCards();
    }

    @NonNull
    @Override
    public AppointmentsViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // attachToRoot is false because the RecyclerView attaches the row itself.
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.appointment_item, parent, false);
        return new AppointmentsViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull AppointmentsViewHolder holder, int position) {
        Calendar cal = Calendar.getInstance();
        cal.setTime(appointments.get(position).getStartDate());

        //Give each card a colour based on the algorithm in organiseCards
        holder.container.setBackground(colors[properColors.get(position)]);

        //Make Card smaller if the next appointment is on the same day
        LinearLayout.LayoutParams params;
        // A shorter bottom margin visually groups cards that share a day with the next one.
        if(position != appointments.size() - 1 && allDays.get(position+1).equals(allDays.get(position))) {
            // With positions 0 and 1 on the same day, card 0 gets a 5dp bottom margin and card 1
            // gets 15dp. AppointmentsDateAdapter uses the same 65dp height and margins, so the two
            // columns stay aligned row for row.
            params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, (int)Utils.pxFromDp(context, 65));
            params.rightMargin = (int)Utils.pxFromDp(context, 10);
            params.bottomMargin = (int)Utils.pxFromDp(context, 5);
        } else {
            params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, (int)Utils.pxFromDp(context, 65));
            params.rightMargin = (int)Utils.pxFromDp(context, 10);
            params.bottomMargin = (int)Utils.pxFromDp(context, 15);
        }
        if(position == 0) {
            params.topMargin = (int)Utils.pxFromDp(context, 10);
        }

        //Apply the layout
        holder.container.setLayoutParams(params);

        String name = appointments.get(position).getFullName();
        String description = appointments.get(position).getDescription();
        // A null or empty name hides the view, so appointments without a patient show only their
        // times.
        if(name != null && !name.equals("")) {
            holder.name.setVisibility(View.VISIBLE);
            holder.name.setText(name);
        } else {
            holder.name.setVisibility(View.GONE);
        }
        // Start and end are shown as 24-hour times, for example "09:00 - 09:30".
        Timestamp sd = new Timestamp(appointments.get(position).getStartDate().getTime());
        Timestamp ed = new Timestamp(appointments.get(position).getEndDate().getTime());
        String startDate = DateFormat.format("HH:mm", sd).toString();
        String endDate = DateFormat.format("HH:mm", ed).toString();
        holder.date.setText(startDate + " - " + endDate);
        // The listener is set again on every bind because holders are recycled between positions.
        holder.setOnRecycleViewItemClickListener(this);
    }

    /**
     * The index is ignored. The caller must already have changed the list, and all day keys and
     * colours are then recomputed.
     */
    public void addAppointment(int index) {
        organiseCards();
        notifyDataSetChanged();
    }


    public void removeAppointment(int index) {
        organiseCards();
        notifyDataSetChanged();
    }

    /**
     * A new colour starts whenever an item's day of month differs from the previous item's, and
     * cycles through the three drawables. Days [5,5,6,8] give colorIndex 1,1,2,3, so colours
     * [1,1,2,0]. The first item is always colour 1. A day is its year and day of the year, so the
     * same day of month in another month is another day.
     */
    private void organiseCards() {
        allDays = new ArrayList<>();
        colorIndex = 0;
        properColors = new ArrayList<>();
        for (int i = 0; i < appointments.size(); i++) {
            Calendar calendar = Calendar.getInstance();
            calendar.setTime(appointments.get(i).getStartDate());
            // The day of the year is at most 366, so year*1000 + day gives a different key for
            // every calendar day.
            allDays.add(calendar.get(Calendar.YEAR) * 1000 + calendar.get(Calendar.DAY_OF_YEAR));
            if (i != 0 && allDays.get(i).equals(allDays.get(i - 1))) {
            } else {
                colorIndex++;
            }
            properColors.add(colorIndex % 3);
        }
    }

    @Override
    public int getItemCount() {
        return appointments.size();
    }

    /**
     * Fills a dialog from the appointment at index. The patient field searches as the user types,
     * Change writes the fields back and sends the edit, and the outcome arrives in update.
     */
    private void showEditDialog(final int index) {
        final Dialog dialog = new Dialog(context);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.edit_event_dialog);
        dialog.getWindow().setLayout(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        // These are stored in fields so that updatePatients can fill this dialog's dropdown.
        description = dialog.findViewById(R.id.edit_dialog_desc);
        patientAutocomplete = dialog.findViewById(R.id.edit_event_tag);
        ImageView patientImage = dialog.findViewById(R.id.patientImage);
        ImageView addPatientImage = dialog.findViewById(R.id.addPatient);
        // Opens patient creation while the dialog stays open; the new patient can then be found by
        // searching.
        addPatientImage.setOnClickListener(v -> {
            context.startActivity(new Intent(context, NewPatient.class));
        });
        ProgressBar progressBar = dialog.findViewById(R.id.event_progress_bar);
        ImageView doneImage = dialog.findViewById(R.id.doneImage);

        //Get the patient details and set send before days spinner to the last saved option
        sendBefore = appointments.get(index).getSendBefore();

        description.setText(appointments.get(index).getDescription());
        patientAutocomplete.setText(appointments.get(index).getFullName());
        // A full name that is only a space is treated as no patient, so the field starts empty.
        if (patientAutocomplete.getText().toString().equals(" ")) {
            patientAutocomplete.setText("");
        }
        patientId = appointments.get(index).getPatientID();
        // For agenda type "user" the patient field is locked, so only the description and the
        // reminder can change.
        if(appointments.get(index).getAgendaType() != null && appointments.get(index).getAgendaType().equals("user")) {
            patientAutocomplete.setEnabled(false);
        }

        // The date and time rows are hidden because Change sends the appointment's stored start
        // and end unchanged.
        dialog.findViewById(R.id.date_container).setVisibility(View.GONE);
        dialog.findViewById(R.id.time_container).setVisibility(View.GONE);
        patientAutocomplete.setOnItemClickListener((parent, view, position, id) -> {
            autoCompleteItemClicked = true;
            // The position is in the dropdown's filtered list, so the patient from the latest
            // updatePatients call is found by the picked text.
            for (int i = 0; i < patients.size(); i++) {
                // With no name match, position keeps the dropdown's own index; if two patients
                // share a name, the last one wins.
                if ((patients.get(i).getName() + " " + patients.get(i).getSurname()).equals(patientAutocomplete.getText().toString())) {
                    position = i;
                }
            }
            patientId = patients.get(position).getUserId();
            appointments.get(index).setFullName(patients.get(position).getName(), patients.get(position).getSurname());
            if (patientAutocomplete.getText().toString().equals("")) {
                patientId = "";
            }
            appointments.get(index).setPatientID(patientId);
            // Shows the patient icon and the done mark in place of the progress bar and the
            // add-patient button.
            patientImage.setVisibility(View.VISIBLE);
            progressBar.setVisibility(View.INVISIBLE);
            addPatientImage.setVisibility(View.INVISIBLE);
            doneImage.setVisibility(View.VISIBLE);
        });

        ArrayAdapter<String> sendBeforeAdapter = new ArrayAdapter(context, android.R.layout.simple_spinner_item, Utils.getSendBeforeDays());
        final Spinner daysSpinner = dialog.findViewById(R.id.daysBeforeSpinner);
        daysSpinner.setAdapter(sendBeforeAdapter);
        // sendBefore still holds the stored value here, and it is used as the spinner position.
        daysSpinner.setSelection(sendBefore);

        daysSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // While selecting, sendBefore holds the parsed day count; Change overwrites it
                // with the position. Position 1 gets the singular label.
                sendBefore = Integer.valueOf(Utils.getSendBeforeDays().get(position));
                TextView tv = dialog.findViewById(R.id.days_before);
                if (position == 1) {
                    tv.setText(R.string.day_before);
                } else {
                    tv.setText(R.string.days_before);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        patientAutocomplete.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Typing or deleting a single character unlinks the patient by clearing the id and
                // the stored name. After a dropdown pick, the item click listener sets them again.
                if (count < 2) {
                    patientId = "";
                    appointments.get(index).setFullName("", "");

                }
            }

            @Override
            public void afterTextChanged(Editable s) {
                //Search the patient once at least two characters are typed
                if (s.length() > 1) {
                    // The progress bar replaces the patient icon until the search reply reaches
                    // updatePatients.
                    patientImage.setVisibility(View.INVISIBLE);
                    progressBar.setVisibility(View.VISIBLE);
                    final Communicator communicator = new Communicator();
                    communicator.searchPatients(context, s.toString());
                } else {
                    patientImage.setVisibility(View.VISIBLE);
                    progressBar.setVisibility(View.INVISIBLE);
                }
            }
        });

        TextView delete = (TextView) dialog.findViewById(R.id.delete_edit_event);
        TextView change = (TextView) dialog.findViewById(R.id.change_edit_event);
        TextView cancel = (TextView) dialog.findViewById(R.id.cancel_edit_event);

        // Deleting is done only from the card's delete view, through onItemClick.
        delete.setVisibility(View.GONE);

        change.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String desc = description.getText().toString();
                patient = patientAutocomplete.getText().toString();
                // Non-empty text with an empty id means no patient was picked, so the save is
                // refused. Empty text saves with no patient, and a null id skips the check.
                if (patientId != null && patient.length() != 0) {
                    if (patientId == null || patientId.equals("")) {
                        Toast.makeText(context, R.string.patient_not_listed, Toast.LENGTH_SHORT).show();
                        return;
                    }
                }

                //Get how many days before we should notify the user
                sendBefore = daysSpinner.getSelectedItemPosition();

                // The whole typed text becomes the name and the surname is blanked, so the full
                // name shown later is that text.
                appointments.get(index).setName(patient);
                appointments.get(index).setSurname("");
                appointments.get(index).setSendBefore(sendBefore);
                appointments.get(index).setDescription(desc);
                appointments.get(index).setPatientID(patientId);
                // The event carries only the id and the times. If parsing fails, the times stay
                // unset and the edit is still sent.
                WeekViewEvent event = new WeekViewEvent();
                event.setId(appointments.get(index).getTimetableId());
                Timestamp sd = new Timestamp(appointments.get(index).getStartDate().getTime());
                Timestamp ed = new Timestamp(appointments.get(index).getEndDate().getTime());
                // The form Utils.getTimeSlotsTime reads back.
                String startDate = DateFormat.format("yyyy-MM-dd HH:mm", sd).toString();
                String endDate = DateFormat.format("yyyy-MM-dd HH:mm", ed).toString();
                try {
                    event.setStartTime(Utils.getTimeSlotsTime(startDate));
                    event.setEndTime(Utils.getTimeSlotsTime(endDate));
                } catch (ParseException e) {
                    e.printStackTrace();
                }
                // The stored index lets update(1) write this object back at the same position.
                appointment = appointments.get(index);
                appointment.setEventId(index);
                //UPDATE DATABASE
                Communicator communicator = new Communicator();
                communicator.editAppointment(context, event, desc, appointments.get(index).getPatientID(), sendBefore);
                dialog.dismiss();
                // Shown after the dialog closes and removed in update(1); because it is
                // cancelable, the user can leave it before the reply.
                progressDialog = ProgressDialog.show(context, "", "Loading...", true);
                progressDialog.setCancelable(true);

            }
        });

        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        dialog.show();
    }

    public void setPatients(ArrayList<User> patients) {
        this.patients = patients;
    }

    public ArrayList<User> getPatients() {
        return patients;
    }

    /**
     * Yes deletes through removeItem; No only closes the dialog.
     */
    private void showDeleteDialog(int index) {
        AlertDialog dialog = new AlertDialog.Builder(context).create();
        dialog.setTitle(context.getString(R.string.delete));

        dialog.setMessage(context.getString(R.string.do_you_want_to_delete));
        dialog.setButton(DialogInterface.BUTTON_POSITIVE, context.getResources().getString(R.string.yes), (dialog12, which) -> {
            Helper.getInstance().getUser(context);
            removeItem(index);
            dialog12.dismiss();
        });
        dialog.setButton(DialogInterface.BUTTON_NEGATIVE, context.getResources().getString(R.string.no), (dialog1, which) -> dialog1.dismiss());
        dialog.show();
    }

    @Override
    public void onItemClick(View view, int viewId, int index) {
        // Any clicked view other than the delete view opens the edit dialog.
        if (view.getId() != R.id.delete) {
            showEditDialog(index);
        } else {
            showDeleteDialog(index);
        }
    }

    /**
     * The delete request is sent without waiting for its result, and the card is removed locally
     * at once. organiseCards runs before notifying because the day groups and colours of the cards
     * that follow may shift.
     */
    private void removeItem(int index) {
        new Communicator().deleteAppointment(context, appointments.get(index).getTimetableId());
        appointments.remove(index);
        organiseCards();
        notifyDataSetChanged();
        notifyItemRemoved(index);
    }

    @Override
    public void updatePatients(ArrayList<User> patients, ArrayAdapter<String> adapter) {
        // Results are for this adapter only while its edit dialog is showing.
        if (patientAutocomplete == null || !patientAutocomplete.isShown()) {
            return;
        }
        // The caller builds the dropdown adapter; this adapter only attaches it and keeps the
        // matching patient list.
        patientAutocomplete.setAdapter(adapter);
        this.patients = patients;
        // After a pick, the dropdown is skipped only once, and the flag is cleared for the next
        // search.
        if (autoCompleteItemClicked)
            autoCompleteItemClicked = false;
        else {
            patientAutocomplete.showDropDown();
        }
    }

    @Override
    public void update(int eventType) {
        // Only event type 1, a confirmed edit, is handled; other types are ignored.
        if (eventType == 1) {
            if (appointment != null) {
                appointments.set((int) appointment.getEventId(), appointment);
                // Put back once, so a later edit elsewhere can't restore it over a shifted list.
                appointment = null;
            }
            if (progressDialog != null) {
                // Both the progress dialog and the whole list are refreshed, because the
                // write-back may have changed any row.
                progressDialog.hide();
                progressDialog.dismiss();
            }
            notifyDataSetChanged();
        }
    }

}
