/*
 * Shows a patient's images in a paged RecyclerView, loading each picture with Picasso from
 * Constants.IMAGES_BASE_URL plus the file name. While more pages may exist, a "show more" card is
 * appended after a full page of 20 images. Tapping an image opens DxVisionActivity through the
 * hosting fragment with the image, patient and, for type 1, its prediction data. setGraphImages
 * swaps the data lists without notifying, so a refresh call must follow it.
 */
package alb.ionian.dentem.adapter;

import alb.ionian.dentem.R;
import alb.ionian.dentem.adapter.viewholder.PatientImagesViewHolder;
import alb.ionian.dentem.clinic.DxVisionActivity;
import alb.ionian.dentem.models.DxPredictions;
import alb.ionian.dentem.models.v2.Image;
import alb.ionian.dentem.utils.Constants;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;

public class DxProfileImagesAdapter extends RecyclerView.Adapter implements PatientImagesViewHolder.OnRecyclerViewItemClickListener {

    /**
     * View types returned by getItemViewType; both are held by PatientImagesViewHolder, with
     * different layouts.
     */
    private static final int TYPE_SHOW_MORE = 0;
    private static final int TYPE_NORMAL = 1;
    private String patientId;
    private ArrayList<Image> graphArrayList;
    /**
     * Indexed in parallel with graphArrayList: when type is 1, onItemClick reads the entry at the
     * tapped image's position.
     */
    private ArrayList<DxPredictions> dxPredictions;
    private Context mContext;
    private Fragment fragment;
    private Integer currentPage;

    /**
     * Passed through unchanged as the "opened_type" extra; the value 1 also adds prediction extras
     * on click.
     */
    private int type;
    private boolean lastPage;

    public DxProfileImagesAdapter(Activity mContext, String patientId, ArrayList<Image> graphArrayList, Fragment fragment, int type, ArrayList<DxPredictions> dxPredictions, boolean lastPage, Integer currentPage) {
        this.graphArrayList = graphArrayList;
        this.mContext = mContext;
        this.patientId = patientId;
        this.fragment = fragment;
        this.dxPredictions = dxPredictions;
        this.type = type;
        this.lastPage = lastPage;
        this.currentPage = currentPage;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view;
        view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_graph, parent, false);
        switch (viewType) {
            case TYPE_NORMAL://Normal gallery
            default:
                view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_graph, parent, false);
                return new PatientImagesViewHolder(view);
            case TYPE_SHOW_MORE://Loads more images
                view = LayoutInflater.from(parent.getContext()).inflate(R.layout.show_more_cardview, parent, false);
                return new PatientImagesViewHolder(view);
        }

    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {

        // Only normal rows are bound; the show-more card keeps its layout content and gets no
        // click listener here.
        if (getItemViewType(position) == TYPE_NORMAL)
            //Normal Gallery view
            if (holder instanceof PatientImagesViewHolder) {
                PatientImagesViewHolder images = (PatientImagesViewHolder) holder;
                // The progress bar stays visible until Picasso reports back and is hidden on both
                // success and error, so a failed load does not leave it showing.
                images.progressBar.setVisibility(View.VISIBLE);
                images.setOnRecycleViewItemClickListener(this);
                Picasso.with(mContext).load(Constants.IMAGES_BASE_URL + graphArrayList.get(position).getFilename()).into(images.graph, new Callback() {
                    @Override
                    public void onSuccess() {
                        images.progressBar.setVisibility(View.GONE);
                    }

                    @Override
                    public void onError() {
                        images.progressBar.setVisibility(View.GONE);
                    }
                });
                images.description.setText(graphArrayList.get(position).getFilename());
            }

    }

    /**
     * Replaces the lists and the last-page flag but does not call notifyDataSetChanged, so the
     * caller must refresh the adapter afterwards.
     */
    public void setGraphImages(ArrayList<Image> graphImages, ArrayList<DxPredictions> dxPredictions, boolean lastPage) {
        this.graphArrayList = graphImages;
        this.dxPredictions = dxPredictions;
        this.lastPage = lastPage;
    }

    public ArrayList<DxPredictions> getPredictions() {
        return dxPredictions;
    }

    public ArrayList<Image> getGraphImages() {
        return graphArrayList;
    }


    /**
     * On a page that is not the last, a nonzero size that is a multiple of 20 counts as a full
     * page and gets one extra slot: 40 images give 41 items. A size such as 35 gives 35 with no
     * card, and an empty list gives 0.
     */
    @Override
    public int getItemCount() {
        if (lastPage)
            return graphArrayList.size();
        else {
            if (graphArrayList.size() == 0) {
                return 0;
            } else {
                if (graphArrayList.size() % 20 != 0 )
                    return graphArrayList.size();
                else
                    return graphArrayList.size() + 1;
            }
        }

    }

    @Override
    public int getItemViewType(int position) {
        if (lastPage)
            return TYPE_NORMAL;
        else {
            // The show-more slot is the position just past the last image, e.g. position 40 when
            // there are 40 images, matching the extra item counted in getItemCount.
            if (graphArrayList.size() % 20 == 0 && position == graphArrayList.size()) {
                return TYPE_SHOW_MORE;
            } else
                return TYPE_NORMAL;
        }

    }

    @Override
    public void onItemClick(View view, int id, final int position) {
        // Taps on txt_add_visit are ignored; any other view id opens the image viewer.
        switch (id) {
            case R.id.txt_add_visit:
                break;
            default:

                Intent intent = new Intent(mContext, DxVisionActivity.class);
                intent.putExtra("url", Constants.IMAGES_BASE_URL + graphArrayList.get(position).getFilename());
                intent.putExtra("file_name", graphArrayList.get(position).getFilename());
                intent.putExtra("patient_id", patientId);
                intent.putExtra("graph_position", position);
                intent.putExtra("tag", graphArrayList.get(position).getTags());
                intent.putExtra("opened_type", type);

                // For type 1, a null prediction entry skips the prediction extras; otherwise the
                // prediction id is sent, and only the first element of the nested predictions list
                // is passed as "predictions", after its detection boxes are logged.
                if (type == 1) {
                    if (dxPredictions.get(position) != null) {
                        intent.putExtra("prediction_id", dxPredictions.get(position).getPredictionId());
                        if (dxPredictions.get(position).getPredictions() != null)
                            if (dxPredictions.get(position).getPredictions().getPredictions() != null && !dxPredictions.get(position).getPredictions().getPredictions().isEmpty()) {
                                Log.e("Predictions", " " + dxPredictions.get(position).getPredictions().getPredictions().get(0).getDetectionBoxes().toString());
                                intent.putExtra("predictions", dxPredictions.get(position).getPredictions().getPredictions().get(0));
                            }
                    }
                }

                // The result is delivered to the fragment's onActivityResult with
                // Constants.DX_VISION.
                fragment.startActivityForResult(intent, Constants.DX_VISION);
        }

    }
}
