/*
 * Draws the date column beside the appointment cards. For each appointment it shows the day of the
 * month and a three-letter weekday, but only on the first row of each day, and today's date is
 * shown in blue. organiseCards builds year-and-day keys from the shared appointments list, and
 * both the visibility rule and the row spacing compare neighbouring keys. Row heights and margins
 * match AppointmentsAdapter so each label lines up with its card. After the list changes,
 * addAppointment or removeAppointment must run to rebuild the keys.
 */
package alb.ionian.dentem.adapter;

import alb.ionian.dentem.R;
import alb.ionian.dentem.models.agenda.Appointment;
import alb.ionian.dentem.utils.Utils;

import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.Calendar;

public class AppointmentsDateAdapter extends RecyclerView.Adapter<AppointmentsDateAdapter.DateViewHolder> {

    private Context context;
    private ArrayList<Integer> allDays;
    private ArrayList<Appointment> appointments;

    /**
     * Weekday names from R.array.working_days, indexed by DAY_OF_WEEK - 1, so entry 0 is used for
     * Sunday and the array needs seven entries of at least three characters.
     */
    private String days[];

    /**
     * The caller's list is kept, and organiseCards must run before any bind reads allDays.
     */
    public AppointmentsDateAdapter(Context context, ArrayList<Appointment> appointments) {
        this.appointments = appointments;
        this.context = context;
        days = context.getResources().getStringArray(R.array.working_days);
        organiseCards();
    }

    public class DateViewHolder extends RecyclerView.ViewHolder {
        public RelativeLayout container;
        public TextView apptDate;
        public TextView apptDay;

        DateViewHolder(View view) {
            super(view);
            container = view.findViewById(R.id.appointment_date_container);
            apptDate = view.findViewById(R.id.appt_date);
            apptDay = view.findViewById(R.id.appt_day);
        }
    }

    @NonNull
    @Override
    public DateViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.appointment_date_item, parent, false);
        return new DateViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull DateViewHolder holder, int position) {
        // INVISIBLE, not GONE, keeps the slot's space so each date label stays aligned with its
        // card. Only the first appointment of a day shows its date.
        if(position != 0 && allDays.get(position).equals(allDays.get(position-1))) {
            holder.container.setVisibility(View.INVISIBLE);
        } else {
            holder.container.setVisibility(View.VISIBLE);
        }

        Calendar current = Calendar.getInstance();
        Calendar cal = Calendar.getInstance();
        cal.setTime(appointments.get(position).getStartDate());

        //Give highlight color to the current day date
        if(current.get(Calendar.DATE) == cal.get(Calendar.DATE) && current.get(Calendar.MONTH) == cal.get(Calendar.MONTH) && current.get(Calendar.YEAR) == cal.get(Calendar.YEAR)) {
            holder.apptDay.setTextColor(context.getResources().getColor(R.color.blue));
            holder.apptDate.setTextColor(context.getResources().getColor(R.color.blue));
        } else {
            holder.apptDay.setTextColor(context.getResources().getColor(R.color.black));
            holder.apptDate.setTextColor(context.getResources().getColor(R.color.black));
        }

        cal.setTime(appointments.get(position).getStartDate());

        //Update the date
        holder.apptDate.setText(cal.get(Calendar.DATE) + "");
        // Monday has DAY_OF_WEEK 2, so it reads entry 1 and shows its first three letters.
        holder.apptDay.setText(days[cal.get(Calendar.DAY_OF_WEEK)-1].substring(0, 3));

        LinearLayout.LayoutParams params;
        //Make Container smaller if the next appointment is on the same day
        if(position != appointments.size() - 1 && allDays.get(position+1).equals(allDays.get(position))) {
            // The width is fixed at 60dp; the height and bottom margins match the card column's
            // 65dp rows.
            params = new LinearLayout.LayoutParams((int)Utils. pxFromDp(context, 60), (int)Utils. pxFromDp(context, 65));
            params.rightMargin = (int)Utils. pxFromDp(context, 5);
            params.bottomMargin = (int)Utils. pxFromDp(context, 5);
        } else {
            params = new LinearLayout.LayoutParams((int)Utils. pxFromDp(context, 60), (int)Utils. pxFromDp(context, 65));
            params.rightMargin = (int)Utils. pxFromDp(context, 5);
            params.bottomMargin = (int)Utils. pxFromDp(context, 15);
        }
        if(position == 0) {
            params.topMargin = (int)Utils. pxFromDp(context, 10);
        }

        // Centres the label inside the row's 60dp-wide slot.
        params.gravity = Gravity.CENTER;

        //Apply the layout params
        holder.container.setLayoutParams(params);
    }

    /**
     * The index is ignored; all day keys are rebuilt and every row is redrawn.
     */
    public void addAppointment(int index) {
        organiseCards();
        notifyDataSetChanged();
    }

    //When removing any appointment, update data and cards
    public void removeAppointment(int index) {
        organiseCards();
        notifyDataSetChanged();
    }

    //Add days (year and day of the year) to the cards arraylist so we can check whether neighbouring appointments share a day
    private void organiseCards() {
        allDays = new ArrayList<>();
        for (int i = 0; i < appointments.size(); i++) {
            Calendar calendar = Calendar.getInstance();
            calendar.setTime(appointments.get(i).getStartDate());
            // Only day keys are needed here; unlike the card adapter, no colours are computed.
            allDays.add(calendar.get(Calendar.YEAR) * 1000 + calendar.get(Calendar.DAY_OF_YEAR));
        }
    }

    @Override
    public int getItemCount() {
        return appointments.size();
    }

}
