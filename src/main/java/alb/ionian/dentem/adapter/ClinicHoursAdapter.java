/*
 * Fills a list of opening-hours rows, one per ClinicHours entry, pairing each position with the
 * day name at the same index of R.array.working_days.
 */
package alb.ionian.dentem.adapter;

import alb.ionian.dentem.R;
import alb.ionian.dentem.models.ClinicHours;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import androidx.annotation.NonNull;

import java.util.ArrayList;

public class ClinicHoursAdapter  extends ArrayAdapter<ClinicHours> {

    private Context context;
    private ArrayList<ClinicHours> clinicHours;

    public ClinicHoursAdapter(Context context, ArrayList<ClinicHours> clinicHours) {
        super(context, R.layout.hours_row_layout, clinicHours);
        this.context = context;
        this.clinicHours = clinicHours;
    }

    @Override
    public @NonNull
    View getView(int position, View convertView, @NonNull ViewGroup parent) {

        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // A fresh row is inflated on every call; convertView is not reused.
        View rowView = inflater.inflate(R.layout.hours_row_layout, parent, false);

        try {
            TextView day = rowView.findViewById(R.id.day);
            TextView time = rowView.findViewById(R.id.time);

            // Day names are taken by position, so clinicHours must follow the order of the
            // working_days array; any exception while filling the row is swallowed and the row
            // keeps its layout defaults.
            day.setText(context.getResources().getStringArray(R.array.working_days)[position]);

            // A closed flag of 1 shows the closed string; any other value shows opening and
            // closing joined by " - ".
            if (clinicHours.get(position).getClosed() == 1) {
                time.setText(context.getResources().getString(R.string.closed));
            } else {
                time.setText(clinicHours.get(position).getOpening() + " - " + clinicHours.get(position).getClosing());
            }
        } catch (Exception ignored) {

        }
        return rowView;
    }
}
