/*
 * Binds booking requests to history rows, showing an optional description, the client name, a
 * shortened start date and a coloured status label. Each value is read from the BookingRequests
 * item at the bound position, and rows with no description or no name hide those views instead of
 * showing blanks.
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

public class ClientHistoryAdapter extends RecyclerView.Adapter<ClientHistoryAdapter.HistoryViewHolder> {
    private ArrayList<BookingRequests> bookingRequests;
    private Context context;

    public ClientHistoryAdapter(Context context, ArrayList<BookingRequests> bookingRequests) {
        this.bookingRequests = bookingRequests;
        this.context = context;
    }

    @Override
    public HistoryViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.history_item, parent, false);
        return new HistoryViewHolder(view);
    }

    @Override
    public void onBindViewHolder(HistoryViewHolder holder, int position) {

        // The last row hides its separator line so the list ends without a trailing divider.
        if (position == getItemCount() - 1) {
            holder.line.setVisibility(View.GONE);
        }

        // Spaces are stripped before the empty check, so a description made only of spaces, such
        // as "   ", counts as missing and hides the view.
        if (bookingRequests.get(position).getDescription() != null && !bookingRequests.get(position).getDescription().replaceAll(" ", "").equals("")) {
            holder.type.setVisibility(View.VISIBLE);
            holder.type.setText("" + bookingRequests.get(position).getDescription());
        } else {
            holder.type.setVisibility(View.GONE);
        }
        // The name shows when either part is non-null; if one part is null, string concatenation
        // renders it as the word null.
        if (bookingRequests.get(position).getName() != null || bookingRequests.get(position).getSurname() != null) {
            holder.name.setVisibility(View.VISIBLE);
            holder.name.setText(bookingRequests.get(position).getName() + " " + bookingRequests.get(position).getSurname());
        } else {
            holder.name.setVisibility(View.GONE);
        }

        // Dashes become slashes and the last three characters are dropped, so the start date must
        // hold at least three characters.
        String date = bookingRequests.get(position).getStartDate().replaceAll("-", "/");
        holder.date.setText("" + date.substring(0, date.length() - 3));

        // The status is lowercased first, so "Canceled" and "CANCELED" both match; any
        // unrecognised status falls to the default branch and looks exactly like unread.
        switch (bookingRequests.get(position).getStatus().toLowerCase()) {
            case "canceled":
                holder.status.setText(context.getResources().getString(R.string.canceled));
                holder.status.setTextColor(context.getResources().getColor(R.color.red));
                break;
            case "unread":
                holder.status.setText(context.getResources().getString(R.string.unread));
                holder.status.setTextColor(context.getResources().getColor(R.color.blue_grey));
                break;
            case "approved":
                holder.status.setText(context.getResources().getString(R.string.approved));
                holder.status.setTextColor(context.getResources().getColor(R.color.green));
                break;
            default:
                holder.status.setText(context.getResources().getString(R.string.unread));
                holder.status.setTextColor(context.getResources().getColor(R.color.blue_grey));

        }
    }

    @Override
    public int getItemCount() {
        return bookingRequests.size();
    }


    class HistoryViewHolder extends RecyclerView.ViewHolder {

        TextView type;
        TextView name;
        TextView date;
        TextView status;
        View line;

        HistoryViewHolder(View itemView) {
            super(itemView);
            line = itemView.findViewById(R.id.line);
            type = itemView.findViewById(R.id.history_type);
            name = itemView.findViewById(R.id.history_name);
            date = itemView.findViewById(R.id.history_date);
            status = itemView.findViewById(R.id.history_status);
        }
    }
}
