/*
 * Holds the many views of one visit row, among them the text fields, their container layouts, the
 * teeth strip and the action icons, and routes taps and long presses to one listener with two
 * callbacks. The constructor looks up every view once, but only the teeth layout and the row
 * itself get listeners; the remove and send icons get none in this class. Because the teeth layout
 * and the row share onClick, the viewId passed to onItemClick is what separates a tap on the teeth
 * from a tap elsewhere on the row.
 */
package alb.ionian.dentem.adapter.viewholder;

import alb.ionian.dentem.R;

import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

public class VisitsViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnLongClickListener {

  public TextView type;
  public TextView date;
  public TextView time;
  public TextView price;
  public ImageView remove;
  public TextView doctor;
  public TextView diagnosis;
  public TextView treatment;
  public LinearLayout teethLayout;
  public HorizontalScrollView teethContainer;
  public LinearLayout doctorContainer;
  public LinearLayout typeContainer;
  public LinearLayout dateContainer;
  public LinearLayout timeContaienr;
  public LinearLayout priceContainer;
  public ImageView sendToHistory;
  public TextView sendToArchived;
  public LinearLayout diagnosisContainer;
  public LinearLayout treatmentContainer;
  public LinearLayout treatmentButtons;
  /**
   * Serves both taps and long presses, and stays null until the adapter sets it.
   */
  private OnRecyclerViewItemClickListener onRecycleViewItemClickListener;


  public VisitsViewHolder(View itemView) {
    super(itemView);
    type = itemView.findViewById(R.id.type);
    date = itemView.findViewById(R.id.date);
    time = itemView.findViewById(R.id.time);
    price = itemView.findViewById(R.id.price);
    remove = itemView.findViewById(R.id.remove);
    doctor = itemView.findViewById(R.id.doctor);
    diagnosis = itemView.findViewById(R.id.diagnosis);
    treatment = itemView.findViewById(R.id.treatment);
    teethLayout = itemView.findViewById(R.id.visitTeeth);
    teethContainer = itemView.findViewById(R.id.teeth_container);
    doctorContainer = itemView.findViewById(R.id.doctor_container);
    typeContainer = itemView.findViewById(R.id.type_container);
    dateContainer = itemView.findViewById(R.id.date_container);
    timeContaienr = itemView.findViewById(R.id.time_container);
    priceContainer = itemView.findViewById(R.id.price_container);
    sendToHistory = itemView.findViewById(R.id.send_to_history);
    sendToArchived = itemView.findViewById(R.id.send_to_archived);
    diagnosisContainer = itemView.findViewById(R.id.diagnosis_container);
    treatmentContainer = itemView.findViewById(R.id.treatment_container);
    treatmentButtons = itemView.findViewById(R.id.treatment_buttons);

    // A clickable child takes its own taps, so a tap on the teeth strip reaches onClick with the
    // teeth layout's id instead of the row's.
    teethLayout.setOnClickListener(this);
    itemView.setOnClickListener(this);
    itemView.setOnLongClickListener(this);
  }

  @Override
  public void onClick(View view) {
    if(onRecycleViewItemClickListener != null)
      onRecycleViewItemClickListener.onItemClick(view, view.getId(), getAdapterPosition());
  }

  public void setOnRecycleViewItemClickListener(OnRecyclerViewItemClickListener onRecycleViewItemClickListener) {
    this.onRecycleViewItemClickListener = onRecycleViewItemClickListener;
  }

  @Override
  public boolean onLongClick(View view) {
      if(onRecycleViewItemClickListener != null)
        onRecycleViewItemClickListener.onItemLongClick(view, view.getId(), getAdapterPosition());
    // Returning true marks the long press as handled, even when no listener is set.
    return true;
  }

  public interface OnRecyclerViewItemClickListener{
    void onItemClick(View view, int viewId, int position);
    /**
     * Long presses arrive here rather than through a separate View.OnLongClickListener as in the
     * other holders.
     */
    void onItemLongClick(View view, int viewID, int position);
  }




}
