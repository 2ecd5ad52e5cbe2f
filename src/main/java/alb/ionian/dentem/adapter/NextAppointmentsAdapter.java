/*
 * Binds a list of booking requests to RecyclerView rows. Each row shows the doctor's full name,
 * the start date and a status text whose colour depends on its value; the list is held by
 * reference and read again on every bind.
 */
package alb.ionian.dentem.adapter;

import alb.ionian.dentem.R;
import alb.ionian.dentem.models.v2.BookingRequests;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;

public class NextAppointmentsAdapter extends RecyclerView.Adapter<NextAppointmentsAdapter.ViewHolder> {

    private Context context;
    private ArrayList<BookingRequests> nextAppointmests;

    public NextAppointmentsAdapter(Context context, ArrayList<BookingRequests> nextAppointmests) {
        this.context = context;
        this.nextAppointmests = nextAppointmests;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.next_appointment, parent, false);
        return new ViewHolder(v);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        // Name and surname are joined with a single space.
        holder.doctor.setText(nextAppointmests.get(position).getName() + " " + nextAppointmests.get(position).getSurname());
        // Every "-" in the stored date becomes "/", so "a-b-c" is shown as "a/b/c".
        holder.date.setText(nextAppointmests.get(position).getStartDate().replaceAll("-", "/"));
        holder.status.setText(nextAppointmests.get(position).getStatus());

        // The status is compared in lower case, so "Approved" and "APPROVED" both turn green.
        // "canceled" turns red, and "unread" and any other value turn blue grey. The status must
        // not be null, since toLowerCase is called on it.
        switch (nextAppointmests.get(position).getStatus().toLowerCase()) {
            case "approved":
                holder.status.setTextColor(context.getResources().getColor(R.color.green));
                break;

            case "canceled":
                holder.status.setTextColor(context.getResources().getColor(R.color.red));
                break;

            case "unread":
                holder.status.setTextColor(context.getResources().getColor(R.color.blue_grey));
                break;

            default:
                holder.status.setTextColor(context.getResources().getColor(R.color.blue_grey));
                break;
        }
    }

    @Override
    public int getItemCount() {
        return nextAppointmests.size();
    }

    public class ViewHolder extends RecyclerView.ViewHolder {

        /**
         * Looked up once when a row is inflated and reused on every later bind of that holder.
         */
        TextView doctor, date, status;

        public ViewHolder(View itemView) {
            super(itemView);
            doctor = itemView.findViewById(R.id.next_app_doc);
            date = itemView.findViewById(R.id.next_app_date);
            status = itemView.findViewById(R.id.next_app_status);
        }
    }
}
