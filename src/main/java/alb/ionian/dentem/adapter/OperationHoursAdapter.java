/*
 * Edits a clinic's weekly hours with one row per ClinicHours entry. Each row has a day label,
 * opening and closing spinners over one shared list of times, and a checkbox that marks the day
 * closed. Spinner selections and checkbox taps write straight into the hours array, and getHours
 * returns that same array, so the caller sees the edits in the objects it passed in. Row n is
 * labelled with days[n], so the days array needs at least as many entries as hours.
 */
package alb.ionian.dentem.adapter;

import alb.ionian.dentem.R;
import alb.ionian.dentem.models.ClinicHours;
import alb.ionian.dentem.utils.Utils;

import android.content.Context;
import android.graphics.Typeface;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;

public class OperationHoursAdapter extends RecyclerView.Adapter<OperationHoursAdapter.OperationHoursViewHolder> {

    private Context context;
    private ClinicHours[] hours;
    /**
     * Times from Utils.getTimes(null); both spinners show this list, so a spinner position is also
     * an index into it.
     */
    ArrayList<String> workingHours;
    private String[] days;

    public OperationHoursAdapter(Context context, ClinicHours[] hours) {
        this.context = context;
        this.hours = hours;
        workingHours = new ArrayList<>();
        workingHours.addAll(Utils.getTimes(null));
        // Short day names; index 0 labels the first hours entry.
        days = context.getResources().getStringArray(R.array.days_substringed);
    }

    @Override
    public OperationHoursViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.operation_hours_item, parent, false);
        return new OperationHoursViewHolder(v);
    }

    @Override
    public void onBindViewHolder(final OperationHoursViewHolder holder, int position) {

        holder.day.setText(days[position]);

        // A new spinner adapter is built on every bind and shared by the row's two spinners.
        final SpinnerArrayAdapter adapter = new SpinnerArrayAdapter(context, R.layout.spinner_service_item, workingHours);
        holder.open.setAdapter(adapter);
        holder.close.setAdapter(adapter);

        // Selects the saved opening time by its index in workingHours.
        holder.open.setSelection(workingHours.indexOf(hours[position].getOpening()));
        // A closing time that is not in the list falls back to the last time; with 48 times, the
        // close spinner would show index 47.
        if (workingHours.indexOf(hours[position].getClosing()) != -1) {
            holder.close.setSelection(workingHours.indexOf(hours[position].getClosing()));
        } else {
            holder.close.setSelection(workingHours.size()-1);
        }

        // closed == 1 means the clinic is shut that day: the box is checked and labelled closed,
        // and both spinners are disabled. Any other value shows the day as open.
        if (hours[position].getClosed() == 1) {
            holder.openedCheckbox.setChecked(true);
            holder.openedCheckbox.setText(context.getResources().getString(R.string.closed));
            holder.open.setEnabled(false);
            holder.close.setEnabled(false);
        } else {
            holder.openedCheckbox.setChecked(false);
            holder.openedCheckbox.setText(context.getResources().getString(R.string.opened));
            holder.open.setEnabled(true);
            holder.close.setEnabled(true);
        }

        holder.open.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
                ((TextView) parent.getChildAt(0)).setGravity(Gravity.CENTER_VERTICAL | Gravity.RIGHT);
                ((TextView) parent.getChildAt(0)).setTextSize(14);
                // getAdapterPosition is used rather than the bind position, so a recycled holder
                // writes to the entry it currently shows.
                hours[holder.getAdapterPosition()].setOpening(workingHours.get(pos));
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        holder.close.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
                ((TextView) parent.getChildAt(0)).setGravity(Gravity.CENTER_VERTICAL | Gravity.RIGHT);
                ((TextView) parent.getChildAt(0)).setTextSize(14);
                hours[holder.getAdapterPosition()].setClosing(workingHours.get(pos));
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        holder.openedCheckbox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The checkbox has already toggled when onClick runs. Unchecked means the day was
                // just opened, so closed becomes 0 and the spinners are enabled; checked sets
                // closed to 1 and disables them.
                if (!holder.openedCheckbox.isChecked()) {
                    hours[holder.getAdapterPosition()].setClosed(0);
                    holder.openedCheckbox.setText(context.getResources().getString(R.string.opened));
                    holder.open.setEnabled(true);
                    holder.close.setEnabled(true);
                } else {
                    holder.openedCheckbox.setText(context.getResources().getString(R.string.closed));
                    holder.open.setEnabled(false);
                    holder.close.setEnabled(false);
                    hours[holder.getAdapterPosition()].setClosed(1);
                }
            }
        });
    }

    public ClinicHours[] getHours() {
        return hours;
    }

    @Override
    public int getItemCount() {
        return hours.length;
    }

    public class OperationHoursViewHolder extends RecyclerView.ViewHolder {

        TextView day;
        Spinner open, close;
        CheckBox openedCheckbox;

        public OperationHoursViewHolder(View itemView) {
            super(itemView);

            day = itemView.findViewById(R.id.day);
            open = itemView.findViewById(R.id.open_hours);
            close = itemView.findViewById(R.id.closed_hours);
            openedCheckbox = itemView.findViewById(R.id.open_checkbox);
            // Reads the outer adapter's context, which this non-static inner class can reach.
            openedCheckbox.setTypeface(Typeface.createFromAsset(context.getAssets(), "fonts/Barlow-Light.otf"));
        }
    }
}
