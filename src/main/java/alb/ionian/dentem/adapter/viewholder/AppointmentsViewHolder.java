package alb.ionian.dentem.adapter.viewholder;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

/**
 * Forwards taps on an appointment row, like the other holders: the tapped view, its id and the
 * row's adapter position. AppointmentsViewHolder2 adds the day list's views.
 */
public class AppointmentsViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

  private OnRecyclerViewItemClickListener onRecycleViewItemClickListener;

  public AppointmentsViewHolder(View itemView) {
    super(itemView);
    itemView.setOnClickListener(this);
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
