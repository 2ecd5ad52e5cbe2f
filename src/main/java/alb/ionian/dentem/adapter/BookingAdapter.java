/*
 * Lists the free time slots of one staff member for one day as tappable times. Tapping a slot
 * opens a request dialog when a user is logged in, or the registration screen otherwise.
 * sendRequest derives an end time from the tapped start time, sends the booking through
 * Communicator and shows a progress dialog. The constructor registers the adapter as
 * ClinicPublicProfile's callback, so the server's reply reaches requestSent, which closes the
 * progress dialog and reports success or failure.
 */
package alb.ionian.dentem.adapter;

import alb.ionian.dentem.R;
import alb.ionian.dentem.activity.ClinicPublicProfile;
import alb.ionian.dentem.activity.RegisterClientActivity;
import alb.ionian.dentem.communicator.Communicator;
import alb.ionian.dentem.interfaces.BookingRequestSent;
import alb.ionian.dentem.models.TimeSlot;
import alb.ionian.dentem.utils.Helper;
import alb.ionian.dentem.utils.Utils;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Calendar;

public class BookingAdapter extends RecyclerView.Adapter<BookingAdapter.BookingViewHolder> implements BookingRequestSent {

    /**
     * The dialog of the last tapped slot, kept so that sendRequest can close it.
     */
    private Dialog dialog;
    private Context context;
    private ProgressDialog progressDialog;
    private ArrayList<TimeSlot> timeSlots;
    private String staffId;
    private String staffName;
    /**
     * The booking's start and end dates, possibly written with slashes; sendRequest turns them
     * into dashed form and adds the times.
     */
    private String startDate;
    private String endDate;

    public BookingAdapter(Context context, ArrayList<TimeSlot> timeSlots, String staffId, String staffName, String startDate, String endDate) {
        this.context = context;
        this.timeSlots = timeSlots;
        this.staffId = staffId;
        this.startDate = startDate;
        this.endDate = endDate;
        this.staffName = staffName;
        // The static assignment means only the adapter built last receives booking replies.
        ClinicPublicProfile.bookingRequestSent = this;
    }

    @NonNull
    @Override
    public BookingViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.timeslot_item, parent, false);
        return new BookingViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull BookingViewHolder holder, int position) {
        try {
            // A slot whose date fails to parse keeps no text and no click listener, because the
            // exception skips both.
            Calendar cal = Utils.getTimeSlotsTime(timeSlots.get(position).getDate());
            holder.time.setText(Utils.getWidgetTime(cal));
            holder.time.setOnClickListener(v -> {
                //Check if user logged in, then send booking request with the
                //time clicked and the date
                if (Helper.getInstance().getUser(context) != null) {
                    dialog = new Dialog(context);
                    dialog.setContentView(R.layout.booking_dialog);
                    dialog.setCanceledOnTouchOutside(true);

                    TextView send = dialog.findViewById(R.id.send_request);
                    TextView appointment = dialog.findViewById(R.id.appointment);
                    TextView cancel = dialog.findViewById(R.id.cancel);

                    // getAdapterPosition is read at tap time, so the text matches the slot shown
                    // even after the list has shifted; dashes in the date become slashes.
                    appointment.setText(context.getResources().getString(R.string.request_apt_at) + " " + timeSlots.get(holder.getAdapterPosition()).getDate().replaceAll("-", "/") + " " + context.getResources().getString(R.string.with) + " " + staffName + ".");

                    // The start time is the shown label text itself, so sendRequest depends on the
                    // format returned by Utils.getWidgetTime.
                    send.setOnClickListener(
                            v1 -> sendRequest(holder.time.getText().toString(),
                                    ((EditText) dialog.findViewById(R.id.description)).getText().toString())
                    );

                    // Cancel only hides the dialog; the next tap builds a new one.
                    cancel.setOnClickListener(v12 -> dialog.hide());
                    dialog.show();
                    dialog.getWindow().setLayout(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                } else {
                    Intent intent = new Intent(context, RegisterClientActivity.class);
                    context.startActivity(intent);
                }
            });
        } catch (ParseException e) {
            e.printStackTrace();
        }
    }

    /**
     * The time is split on ":" and slots are half an hour long: "9:00" ends at "9:30", "9:30" ends
     * at "10:00", and any other minute also rolls to the next full hour.
     */
    private void sendRequest(String startDate, String description) {
        String[] splitEndDate = startDate.split(":");
        String endDate;
        if (splitEndDate[1].equals("00")) {
            endDate = splitEndDate[0] + ":30";
        } else {
            endDate = (Integer.parseInt(splitEndDate[0])+1) + ":00";
        }
        Communicator communicator = new Communicator();
        // The parameter startDate shadows the field, so this.startDate is the date and startDate
        // is the tapped time; they are joined with a space.
        communicator.book(context, staffId, this.startDate.replaceAll("/", "-") + " " + startDate, this.endDate.replaceAll("/", "-") + " " + endDate, description);
        if (dialog != null) {
            dialog.dismiss();
        }
        // Cancelable and left open until requestSent dismisses it.
        progressDialog = ProgressDialog.show(context, "", "Sending", true, true);
    }

    public class BookingViewHolder extends RecyclerView.ViewHolder {

        TextView time;

        public BookingViewHolder(View view) {
            super(view);
            time = view.findViewById(R.id.time);
        }
    }

    @Override
    public int getItemCount() {
        return timeSlots.size();
    }

    @Override
    public void requestSent(boolean status) {
        if (progressDialog != null) {
            progressDialog.dismiss();
        }

        if (status) {
            Toast.makeText(context, context.getResources().getString(R.string.request_sent), Toast.LENGTH_LONG).show();
        } else {
            Toast.makeText(context, context.getResources().getString(R.string.request_problem), Toast.LENGTH_LONG).show();
        }
    }
}
