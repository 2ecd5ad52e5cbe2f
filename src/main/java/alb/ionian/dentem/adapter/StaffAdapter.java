/*
 * Binds a list of clinic staff users to rows that show each user's full name and a role label
 * chosen from a one-letter staff type. The adapter registers itself as every row's click listener.
 * A tap at a valid position starts the staff profile screen for that user through the hosting
 * activity, which expects a result back. The constructor stores the caller's list reference, so
 * removeItem and the getters act directly on that same list.
 */
package alb.ionian.dentem.adapter;

import alb.ionian.dentem.R;
import alb.ionian.dentem.adapter.viewholder.StaffViewHolder;
import alb.ionian.dentem.clinic.StaffProfile;
import alb.ionian.dentem.models.v2.User;
import alb.ionian.dentem.utils.Constants;

import android.app.Activity;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

public class StaffAdapter extends RecyclerView.Adapter<StaffViewHolder> implements StaffViewHolder.OnRecyclerViewItemClickListener{

    /* Staff members shown in the list */
    private List<User> staffList;

    /* Activity reference for launching the staff profile activity */
    private Activity activity;

    public StaffAdapter(Activity activity, List<User> staffList){
        this.staffList = staffList;
        this.activity = activity;
    }

    @Override
    public StaffViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_clinic_staff, parent, false);
        // A freshly inflated view has not been laid out yet, so its width is normally 0 and this
        // usually sets a minimum width of 50 pixels.
        v.setMinimumWidth(v.getWidth() + 50);
        return new StaffViewHolder(v);
    }

    @Override
    public void onBindViewHolder(StaffViewHolder holder, int position) {
        User staff = staffList.get(position);
        holder.staffName.setText(String.format("%s %s", staff.getName(), staff.getSurname()));
        // Codes other than s, r, a and d leave the job text untouched, so a recycled row can keep
        // the role label of the user it showed before.
        switch(staff.getPivot().getStaffType()){
            case "s":
                holder.staffJob.setText(R.string.admin);
                break;
            case "r":
                holder.staffJob.setText(R.string.receptionist);
                break;
            case "a":
                holder.staffJob.setText(R.string.assistant);
                break;
            case "d":
                holder.staffJob.setText(R.string.dentist);
                break;
        }
        // Each row holder reports taps back to this adapter along with the row's position.
        holder.setOnRecycleViewItemClickListener(this);
    }

    @Override
    public int getItemCount() {
        // A null list counts as empty, so no rows are bound.
        return ((staffList != null) ? staffList.size() : 0);
    }

    @Override
    public int getItemViewType(int position) {
        return super.getItemViewType(position);
    }

    @Override
    public void onItemClick(View view, int viewId, int position) {
        // NO_POSITION means the click matched no row, so nothing is launched.
        if (position != RecyclerView.NO_POSITION) {
            launchStaffProfileActivity(position);
        }
    }

    private void launchStaffProfileActivity(int position) {
        Intent intent = new Intent(activity, StaffProfile.class);
        // The whole User object goes in as the extra, not an id string, so User must be
        // Serializable or Parcelable for this putExtra overload.
        intent.putExtra("staff_id", getStaff(position));
        // The result comes back to the activity's onActivityResult under Constants.STAFF_PROFILE.
        activity.startActivityForResult(intent, Constants.STAFF_PROFILE);
    }

    public void removeItem(int position) {
        // The position must lie within the list, since remove(int) throws
        // IndexOutOfBoundsException otherwise.
        notifyItemRemoved(position);
        staffList.remove(position);
    }

    public String getStaffId(int position) {
        return staffList.get(position).getUserId();
    }

    public User getStaff(int position){
        return staffList.get(position);
    }

}
