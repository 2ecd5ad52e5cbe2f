/*
 * Holds the picture, name and job views of one staff row and forwards a tap on the row to the
 * listener set through setOnRecycleViewItemClickListener, with the view id and the row's adapter
 * position. The views are looked up once in the constructor, so rebinding a recycled row only
 * updates their contents.
 */
package alb.ionian.dentem.adapter.viewholder;

import alb.ionian.dentem.R;
import alb.ionian.dentem.utils.RoundedImageView;

import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

public class StaffViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

  public RoundedImageView staffImage;
  public TextView staffName;
  public TextView staffJob;
  private OnRecyclerViewItemClickListener onRecycleViewItemClickListener;

  public StaffViewHolder(View itemView) {
    super(itemView);
    staffImage = (RoundedImageView) itemView.findViewById(R.id.staff_profile_picture);
    staffName = (TextView) itemView.findViewById(R.id.staff_name);
    staffJob = (TextView) itemView.findViewById(R.id.staff_job);
    itemView.setOnClickListener(this);
  }

  @Override
  public void onClick(View view) {
    // Taps that arrive before a listener is set are dropped.
    if(onRecycleViewItemClickListener != null)
    onRecycleViewItemClickListener.onItemClick(view, view.getId(), getAdapterPosition());
  }

  public void setOnRecycleViewItemClickListener(OnRecyclerViewItemClickListener onRecycleViewItemClickListener) {
    this.onRecycleViewItemClickListener = onRecycleViewItemClickListener;
  }

  public interface OnRecyclerViewItemClickListener{
    void onItemClick(View view, int viewId, int position);
  }
}
