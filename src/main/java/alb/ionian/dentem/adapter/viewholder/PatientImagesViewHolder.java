/*
 * Holds the views of one patient image row in a RecyclerView list and forwards taps on the whole
 * row to listeners that the adapter sets. The constructor looks up the image, date, description
 * and progress bar once so binding can reuse them, and registers the holder itself for taps and
 * long presses. A tap is passed on with the tapped view's id and the row's adapter position; a
 * long press is passed on with the view alone. Both listeners start null, so events that arrive
 * before the setters are called are dropped.
 */
package alb.ionian.dentem.adapter.viewholder;

import alb.ionian.dentem.R;

import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

public class PatientImagesViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnLongClickListener {

  public ImageView graph;
  public TextView date;
  public TextView description;
  public ProgressBar progressBar;
  private OnRecyclerViewItemClickListener onRecycleViewItemClickListener;
  private View.OnLongClickListener onLongClickListener;

  public PatientImagesViewHolder(View itemView) {
    super(itemView);
    graph = itemView.findViewById(R.id.patientGraph);
    date = itemView.findViewById(R.id.date);
    description = itemView.findViewById(R.id.description);
    progressBar = itemView.findViewById(R.id.progressBar);
    itemView.setOnClickListener(this);
    itemView.setOnLongClickListener(this);
  }

  @Override
  public void onClick(View view) {
    if(onRecycleViewItemClickListener != null)
      onRecycleViewItemClickListener.onItemClick(view, view.getId(), getAdapterPosition());
  }

  @Override
  public boolean onLongClick(View view) {
    if(onLongClickListener != null)
      onLongClickListener.onLongClick(view);
    // Returning false reports the long press as not consumed.
    return false;
  }

  public void setOnRecycleViewItemClickListener(OnRecyclerViewItemClickListener onRecycleViewItemClickListener) {
    this.onRecycleViewItemClickListener = onRecycleViewItemClickListener;
  }
  public interface OnRecyclerViewItemClickListener{
     void onItemClick(View view, int viewId, int position);
  }
  public void setOnLongClickListener(View.OnLongClickListener onLongClickListener) {
    this.onLongClickListener = onLongClickListener;
  }
  public interface OnItemLongClickListener {
     void onItemLongPress(View view, int viewId, int position);

  }
}
