package alb.ionian.dentem.adapter.viewholder;

import alb.ionian.dentem.R;

import android.view.View;
import android.widget.TextView;

/**
 * One card of the agenda's day list (appointment_item). The row and its delete icon both forward
 * taps; the delete icon's come with R.id.delete as the view id.
 */
public class AppointmentsViewHolder2 extends AppointmentsViewHolder {

  public View container;
  public TextView name;
  public TextView date;

  public AppointmentsViewHolder2(View itemView) {
    super(itemView);
    container = itemView.findViewById(R.id.appointment_container);
    name = itemView.findViewById(R.id.appointment_name);
    date = itemView.findViewById(R.id.appointment_time);
    itemView.findViewById(R.id.delete).setOnClickListener(this);
  }
}
