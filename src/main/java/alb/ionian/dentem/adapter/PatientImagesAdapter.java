/*
 * Shows a patient's images in RecyclerView rows, loading each with Picasso and using its file name
 * as the caption. The adapter registers itself as the click listener of every holder. A tap on
 * anything other than the add-visit view opens DxVisionActivity with the image's URL, file name,
 * tags and position. The activity is started from the given fragment, so the result comes back
 * there under Constants.DX_VISION. When type is 1, the matching prediction data is sent as well.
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
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;

public class PatientImagesAdapter extends RecyclerView.Adapter implements PatientImagesViewHolder.OnRecyclerViewItemClickListener {

    private Context mContext;
    private ArrayList<Image> graphArrayList;
    private String patientId;
    private Fragment fragment;
    /**
     * Sent to DxVisionActivity as opened_type; the value 1 also adds the prediction extras.
     */
    private int type;
    /**
     * Read only when type is 1, and then by the same index as the tapped image.
     */
    private ArrayList<DxPredictions> dxPredictions;

    public PatientImagesAdapter(Activity mContext, String patientId, ArrayList<Image> graphArrayList, Fragment fragment, int type, ArrayList<DxPredictions> dxPredictions) {
        this.graphArrayList = graphArrayList;
        this.mContext = mContext;
        this.patientId = patientId;
        this.fragment = fragment;
        this.dxPredictions = dxPredictions;
        this.type = type;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        final View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_graph, parent, false);
        return new PatientImagesViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder holder, int position) {

        // Only PatientImagesViewHolder instances are created here, so the check just guards the
        // cast.
        if (holder instanceof PatientImagesViewHolder) {

            final PatientImagesViewHolder graphViewHolder = (PatientImagesViewHolder) holder;
            // The progress bar shows while Picasso loads, and both the success and the error
            // callback hide it, so a failed load does not leave it spinning.
            graphViewHolder.progressBar.setVisibility(View.VISIBLE);
            graphViewHolder.setOnRecycleViewItemClickListener(this);

            // The URL is IMAGES_BASE_URL followed directly by the file name, with nothing inserted
            // between them.
            Picasso.with(mContext)
                    .load(Constants.IMAGES_BASE_URL + graphArrayList.get(position).getFilename())
                    .into(graphViewHolder.graph, new Callback() {
                        @Override
                        public void onSuccess() {
                            ((PatientImagesViewHolder) holder).progressBar.setVisibility(View.GONE);
                        }

                        @Override
                        public void onError() {
                            ((PatientImagesViewHolder) holder).progressBar.setVisibility(View.GONE);
                        }
                    });

            graphViewHolder.description.setText(graphArrayList.get(position).getFilename());
        }
    }

    @Override
    public int getItemCount() {
        // A null list counts as empty.
        return graphArrayList != null ? graphArrayList.size() : 0;
    }

    @Override
    public void onItemClick(View view, int viewId, int position) {

        switch (viewId) {
            // Taps on the add-visit view do nothing here.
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

                // With type 1, dxPredictions must line up by index with the images and hold at
                // least one prediction set. Only the first set is passed.
                if (type == 1) {
                    intent.putExtra("prediction_id", dxPredictions.get(position).getPredictionId());
                    intent.putExtra("predictions", dxPredictions.get(position).getPredictions().getPredictions().get(0));
                }
                // Started from the fragment rather than the activity, so the fragment's
                // onActivityResult receives the reply with request code DX_VISION.
                fragment.startActivityForResult(intent, Constants.DX_VISION);
                break;
        }
    }
}
