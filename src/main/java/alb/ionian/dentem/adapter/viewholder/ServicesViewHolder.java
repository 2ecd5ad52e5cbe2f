/*
 * Holds the name, price and edit icon views of one service row and turns a tap on the row into an
 * onItemClick call carrying the tapped view's id and the adapter position. Only the row itself is
 * registered for taps here; the edit icon gets no listener in this class.
 */
package alb.ionian.dentem.adapter.viewholder;

import alb.ionian.dentem.R;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

public class ServicesViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

  public TextView serviceName;
  public TextView servicePrice;
  public ImageView editService;
  private OnRecyclerViewItemClickListener onRecycleViewItemClickListener;

  public ServicesViewHolder(View itemView) {
    super(itemView);
    serviceName = (TextView) itemView.findViewById(R.id.service_name);
    servicePrice = (TextView) itemView.findViewById(R.id.service_price);
    editService = itemView.findViewById(R.id.edit_service);
    itemView.setOnClickListener(this);
  }

  @Override
  public void onClick(View view) {
    // With no listener set, the tap is ignored.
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
