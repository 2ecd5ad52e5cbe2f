/*
 * Holds the views of one patient row and reports taps, long presses and taps on the add-visit
 * label to listeners that the adapter supplies. The constructor registers the holder as click
 * listener on both the row and the add-visit view, so one onItemClick callback receives both, and
 * its viewId argument tells them apart. The displayed id text doubles as the row's patient id
 * through getPatientId.
 */
package alb.ionian.dentem.adapter.viewholder;

import alb.ionian.dentem.R;
import alb.ionian.dentem.utils.RoundedImageView;

import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

public class PatientsViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnLongClickListener {

  public RoundedImageView patientImage;
  public TextView patientName;
  public TextView patientSurname;
  public TextView patientPhone;
  public TextView patientId;
  public TextView addVisit;
  private OnRecyclerViewItemClickListener onRecycleViewItemClickListener;
  private View.OnLongClickListener onLongClickListener;

  public PatientsViewHolder(View itemView) {
    super(itemView);
    patientImage = itemView.findViewById(R.id.imgv_prof_pict_patient_visit);
    patientName = itemView.findViewById(R.id.tv_patient_name);
    patientPhone = itemView.findViewById(R.id.tv_patient_phone);
    patientId = itemView.findViewById(R.id.tv_patient_id);
    itemView.setOnClickListener(this);
    itemView.setOnLongClickListener(this);
    addVisit = itemView.findViewById(R.id.txt_add_visit);
    addVisit.setOnClickListener(this);
  }

  /**
   * Reads whatever text the adapter last bound into the id view, so it only means something after
   * binding.
   */
  public String getPatientId(){
   return patientId.getText().toString();
  }

  @Override
  public void onClick(View view) {
    // getAdapterPosition can return RecyclerView.NO_POSITION while the row is being removed or is
    // not yet laid out, so listeners should check it.
    if(onRecycleViewItemClickListener != null)
      onRecycleViewItemClickListener.onItemClick(view, view.getId(), getAdapterPosition());
  }

  @Override
  public boolean onLongClick(View v) {
    if(onLongClickListener != null)
      onLongClickListener.onLongClick(v);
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
     void onItemLongPress(View v, int viewId, int position);

  }
}
