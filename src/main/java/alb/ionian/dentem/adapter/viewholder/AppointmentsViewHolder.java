package alb.ionian.dentem.adapter.viewholder;

import alb.ionian.dentem.R;

import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

/**
 * One card of the agenda's day list (appointment_item). The row and its delete icon both forward
 * taps, like the other holders: the tapped view, its id and the row's adapter position. The delete
 * icon's come with R.id.delete as the view id.
 */
public class AppointmentsViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

  public View container;
  public TextView name;
  public TextView date;
  private OnRecyclerViewItemClickListener onRecycleViewItemClickListener;

  public AppointmentsViewHolder(View itemView) {
    super(itemView);
    itemView.setOnClickListener(this);
    container = itemView.findViewById(R.id.appointment_container);
    name = itemView.findViewById(R.id.appointment_name);
    date = itemView.findViewById(R.id.appointment_time);
    itemView.findViewById(R.id.delete).setOnClickListener(this);
  }

  @Override
  public void onClick(View view) {
    if (onRecycleViewItemClickListener != null)
      onRecycleViewItemClickListener.onItemClick(view, view.getId(), getAdapterPosition());
  }

  public void setOnRecycleViewItemClickListener(OnRecyclerViewItemClickListener onRecycleViewItemClickListener) {
    this.onRecycleViewItemClickListener = onRecycleViewItemClickListener;
  }

  public interface OnRecyclerViewItemClickListener {
    void onItemClick(View view, int viewId, int position);
  }
}
