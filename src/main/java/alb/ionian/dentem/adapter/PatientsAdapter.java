/*
 * Shows patients in a scrolling list that loads more as the user scrolls, and lets each row open a
 * new visit or the patient's profile. The constructor hooks a scroll listener that calls
 * onLoadMore near the end of the list and then blocks further calls until the host calls
 * setLoaded. Binding fills each row with the name in the chosen order, a phone number that depends
 * on the staff type, the id and a gender icon. animateTo brings the shared patientList in line
 * with a new list through removals, inserts and moves, notifying the RecyclerView at each step so
 * the changes animate.
 */
package alb.ionian.dentem.adapter;

import alb.ionian.dentem.R;
import alb.ionian.dentem.activity.PatientProfile;
import alb.ionian.dentem.adapter.viewholder.PatientsViewHolder;
import alb.ionian.dentem.clinic.VisitActivity;
import alb.ionian.dentem.interfaces.OnLoadMoreListener;
import alb.ionian.dentem.models.v2.User;
import alb.ionian.dentem.utils.Constants;
import alb.ionian.dentem.utils.Helper;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;

public class PatientsAdapter extends RecyclerView.Adapter implements PatientsViewHolder.OnRecyclerViewItemClickListener, PatientsViewHolder.OnItemLongClickListener {
    /**
     * Patient rows use this view type; any other type, which getItemViewType returns as 0,
     * inflates a progress row.
     */
    private final int VIEW_ITEM = 1;
    private Context context;
    /**
     * The caller's list, held by reference: removeItem, clear, animateTo and the delete paths all
     * change that same list.
     */
    private ArrayList<User> patientList;
    private boolean swipeNameWithSurname;
    private OnLoadMoreListener onLoadMoreListener;
    /**
     * Set when onLoadMore fires and cleared only by setLoaded, so one page request goes out per
     * approach to the end.
     */
    private boolean loading;

    private int visibleThreshold = 5;
    private int lastVisibleItem, totalItemCount;


    public PatientsAdapter(Activity context, ArrayList<User> items, RecyclerView recyclerView, Boolean swipeNameWithSurname) {
        patientList = items;
        this.context = context;
        this.swipeNameWithSurname = swipeNameWithSurname;
        // Load-more works only with a LinearLayoutManager; with any other layout manager no scroll
        // listener is attached.
        if (recyclerView.getLayoutManager() instanceof LinearLayoutManager) {

            final LinearLayoutManager linearLayoutManager = (LinearLayoutManager) recyclerView.getLayoutManager();

            recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
                @Override
                public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                    super.onScrolled(recyclerView, dx, dy);

                    totalItemCount = linearLayoutManager.getItemCount();
                    lastVisibleItem = linearLayoutManager.findLastVisibleItemPosition();
                    // With 20 items and the last visible item at 15, 20 <= 15 + 5 triggers a load;
                    // at 14, 20 <= 19 is false and nothing fires.
                    if (!loading && totalItemCount <= (lastVisibleItem + visibleThreshold)) {
                        if (onLoadMoreListener != null) {
                            onLoadMoreListener.onLoadMore();
                        }
                        // This is set even when no listener is registered, so a listener added
                        // later gets no call until setLoaded runs.
                        loading = true;
                    }
                }
            });
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent,
                                                      int viewType) {
        RecyclerView.ViewHolder vh;
        if (viewType == VIEW_ITEM) {
            View v = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.item_clinic_patient_new, parent, false);
            vh = new PatientsViewHolder(v);
        } else {
            View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.progress_item, parent, false);

            vh = new ProgressViewHolder(v);


        }
        return vh;


    }

    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder holder, final int position) {

        if (holder instanceof PatientsViewHolder) {
            User patient = patientList.get(position);
            String source;
            String clinicPlan = Helper.getInstance().getClinicPlan(context);
            // The add-visit control is hidden for plans whose name contains "scheduler" or equals
            // "standard_year".
            if (clinicPlan.contains("scheduler") || clinicPlan.equals("standard_year")) {
                ((PatientsViewHolder) holder).addVisit.setVisibility(View.GONE);
            }
            // When false the row reads "name surname"; when true it reads "surname name".
            if (!swipeNameWithSurname) {
                source = patient.getName() + " " + patient.getSurname();
                ((PatientsViewHolder) holder).patientName.setText(source);
            } else {
                source = patient.getSurname() + " " + patient.getName();
                ((PatientsViewHolder) holder).patientName.setText(source);
            }
            String staffType = Helper.getInstance().getStaffType(context);
            // Staff types "d" and "a" never see the phone number. Everyone else sees it, prefixed
            // by the country code when one is set.
            if (staffType.equals("d") || staffType.equals("a")) {
                ((PatientsViewHolder) holder).patientPhone.setVisibility(View.GONE);
            } else {
                if (patient.getCountryCode() == null) {
                    ((PatientsViewHolder) holder).patientPhone.setText(patient.getPhone());
                } else {
                    // A country code stored as the text "null" counts as empty, which leaves the
                    // phone with a single leading space.
                    String code = patient.getCountryCode().equals("null") ? "" : patient.getCountryCode();
                    ((PatientsViewHolder) holder).patientPhone.setText(code + " " + patient.getPhone());
                }
            }

            ((PatientsViewHolder) holder).patientId.setText(patient.getUserId() + "");
            ((PatientsViewHolder) holder).patientImage.setImageResource(R.mipmap.icon_male);


            // A null gender, or "m" or "M", gives the male icon, and "f" or "F" gives the female
            // icon. Any other value keeps the male icon set just above.
            if (patient.getGender() == null) {
                ((PatientsViewHolder) holder).patientImage.setImageResource(R.mipmap.icon_male);
            } else {
                if (patient.getGender().equals("m") || patient.getGender().equals("M")) {
                    ((PatientsViewHolder) holder).patientImage.setImageResource(R.mipmap.icon_male);
                } else if (patient.getGender().equals("f") || patient.getGender().equals("F")) {
                    ((PatientsViewHolder) holder).patientImage.setImageResource(R.mipmap.icon_female);
                }
            }

            ((PatientsViewHolder) holder).setOnRecycleViewItemClickListener(this);

        } else {
            ((ProgressViewHolder) holder).progressBar.setIndeterminate(true);
        }

    }


    @Override
    public int getItemViewType(int position) {
        // Returns 0, the progress type, only when position equals patientList.size() + 1; every
        // other position is a patient row.
        return patientList.size() == position - 1 ? 0 : VIEW_ITEM;
    }

    @Override
    public int getItemCount() {
        // A null list shows no rows.
        return patientList != null ? patientList.size() : 0;
    }

    public void setOnLoadMoreListener(OnLoadMoreListener onLoadMoreListener) {
        this.onLoadMoreListener = onLoadMoreListener;
    }

    /**
     * Called by the host once a page's load has ended, so the next scroll near the end loads again.
     */
    public void setLoaded() {
        loading = false;
    }

    @Override
    public void onItemClick(View view, int viewId, int position) {
        // A tap on the add-visit control starts a new visit; a tap anywhere else in the row opens
        // the profile.
        if (viewId == R.id.txt_add_visit) {
            launchNewVisit(position);
        } else {
            launchClinicPatientProfileActivity(position);
        }

    }

    /**
     * The visit screen receives the patient id, the action "add_visit", treatment type 1 and the
     * full name.
     */
    private void launchNewVisit(int position) {
        Intent i = new Intent(context, VisitActivity.class);
        i.putExtra("patient_id", patientList.get(position).getUserId());
        i.putExtra("action", "add_visit");
        i.putExtra("treatment_type", 1);
        i.putExtra("user", patientList.get(position).getName() + " " + patientList.get(position).getSurname());
        context.startActivity(i);
    }


    private void launchClinicPatientProfileActivity(int position) {
        Intent i = new Intent(context, PatientProfile.class);
        i.putExtra("patient_fullname", getPatient(position).getName() + " " + getPatient(position).getSurname());
        i.putExtra("patient_id", getPatient(position).getUserId());
        // The whole User travels as an extra. patient_pos and Constants.PATIENT_PROFILE let the calling
        // Activity match the result to this row.
        i.putExtra("user", patientList.get(position));
        i.putExtra("patient_pos", position);
        ((Activity) context).startActivityForResult(i, Constants.PATIENT_PROFILE);
    }

    /**
     * Removals run first, so the insert indices count only the rows that stay; moves then put each
     * remaining row at its index in models. Matching uses User.equals through contains and
     * indexOf.
     */
    public void animateTo(ArrayList<User> models) {
        applyAndAnimateRemovals(models);
        applyAndAnimateAdditions(models);
        applyAndAnimateMovedItems(models);
    }

    private void applyAndAnimateRemovals(ArrayList<User> newModels) {
        // The loop walks backwards so each removal shifts only rows already checked.
        for (int i = patientList.size() - 1; i >= 0; i--) {
            final User model = patientList.get(i);
            if (!newModels.contains(model)) {
                removeItem(i);
            }
        }
    }

    private void applyAndAnimateAdditions(ArrayList<User> newModels) {
        // Each new model is inserted at its index in the new list. For old [A, C] and new [A, B,
        // C], B goes in at 1.
        for (int i = 0, count = newModels.size(); i < count; i++) {
            final User model = newModels.get(i);
            if (!patientList.contains(model)) {
                addItem(i, model);
            }
        }
    }

    private void applyAndAnimateMovedItems(ArrayList<User> newModels) {
        // For current [B, A] and new [A, B], toPosition 1 finds B at 0 and moves it, giving [A,
        // B]; at toPosition 0, A is already in place.
        for (int toPosition = newModels.size() - 1; toPosition >= 0; toPosition--) {
            final User model = newModels.get(toPosition);
            final int fromPosition = patientList.indexOf(model);
            if (fromPosition >= 0 && fromPosition != toPosition) {
                moveItem(fromPosition, toPosition);
            }
        }
    }

    public User removeItem(int position) {
        final User model = patientList.remove(position);
        notifyItemRemoved(position);
        return model;
    }

    /**
     * A full refresh, so nothing animates.
     */
    public void clear() {
        patientList.clear();
        notifyDataSetChanged();
    }


    private void addItem(int position, User model) {
        patientList.add(position, model);
        notifyItemInserted(position);
    }

    private void moveItem(int fromPosition, int toPosition) {
        // Remove then insert leaves every row between the two positions shifted by one, which is
        // what notifyItemMoved reports.
        final User model = patientList.remove(fromPosition);
        patientList.add(toPosition, model);
        notifyItemMoved(fromPosition, toPosition);
    }

    public String getPatientId(int position) {
        return patientList.get(position).getUserId();
    }

    public User getPatient(int position) {
        return patientList.get(position);
    }

    @Override
    public void onItemLongPress(View view, int viewId, int position) {

    }


    /**
     * Holder for the progress row; bind only sets its bar to indeterminate.
     */
    public static class ProgressViewHolder extends RecyclerView.ViewHolder {
        public ProgressBar progressBar;

        ProgressViewHolder(View v) {
            super(v);
            progressBar = (ProgressBar) v.findViewById(R.id.progressBar1);
        }
    }

}
