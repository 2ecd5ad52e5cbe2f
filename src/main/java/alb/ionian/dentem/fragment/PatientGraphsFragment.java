/*
 * Lists a patient's images in a RecyclerView through PatientImagesAdapter, using the image list,
 * user id, opened type and predictions passed as arguments. Restricted clinic plans see an upgrade
 * message. An empty list, or one whose first filename is the "No t Found" placeholder, shows the
 * no-data text instead. A DX_VISION result that comes back OK removes the image at the returned
 * position from the list and the adapter. For type 1 the matching prediction is also removed, and
 * the host activity is told through a static interface when no items remain.
 */
package alb.ionian.dentem.fragment;

import alb.ionian.dentem.R;
import alb.ionian.dentem.adapter.PatientImagesAdapter;
import alb.ionian.dentem.interfaces.DxVisionImageDeleteInterface;
import alb.ionian.dentem.models.DxPredictions;
import alb.ionian.dentem.models.v2.Image;
import alb.ionian.dentem.utils.Constants;
import alb.ionian.dentem.utils.Helper;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;

public class PatientGraphsFragment extends Fragment {

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if(resultCode == Activity.RESULT_OK)
        {
            // DX_VISION returns the removed index in the "position" extra. A value of -1 removes
            // nothing, though the toast still shows.
            if(requestCode == Constants.DX_VISION)
            {
                int position=data.getIntExtra("position",-1);
                Toast.makeText(getActivity(),R.string.graph_deleted,Toast.LENGTH_SHORT).show();

                if(position!=-1)
                {
                    // The data lists shrink first, and only then does notifyItemRemoved tell the
                    // adapter which row left.
                    graphs.remove(position);

                    // For type 1 the predictions stay index-aligned with the images. Removing
                    // position 2 drops the third image and the third prediction.
                    if(type==1){
                        dxPredictions.remove(position);
                        // The count is taken after removal. Reaching zero tells the host to update
                        // its layout, and any exception from that call is printed rather than
                        // rethrown.
                        if(imagesAdapter.getItemCount()==0){
                            try{
                                dxVisionImageDeleteInterface.updateLayout(false);
                            }catch (Exception e){
                                e.printStackTrace();
                            }
                        }
                    }

                    imagesAdapter.notifyItemRemoved(position);
                }
            }
        }
    }

    private static final String GRAPHS = "graphs";
    private ArrayList<Image> graphs;
    private PatientImagesAdapter imagesAdapter;
    private String patientId;
    private int type;
    private ArrayList<DxPredictions> dxPredictions;
    /**
     * The interface is static and set from the host activity in onCreateView when type is 1, so
     * all instances share the last one set.
     */
    public static DxVisionImageDeleteInterface dxVisionImageDeleteInterface;

    public PatientGraphsFragment() {}

    public static PatientGraphsFragment newInstance(ArrayList<Image> graphs, String id, int type, ArrayList<DxPredictions> dxPredictions) {
        PatientGraphsFragment fragment = new PatientGraphsFragment();
        Bundle args = new Bundle();
        args.putString("userID", id);
        args.putInt("opened_type", type);
        args.putSerializable(GRAPHS, graphs);
        args.putSerializable("predictions",dxPredictions);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            // onCreateView calls size() on this list, so the graphs argument must be present.
            graphs = (ArrayList<Image>) getArguments().getSerializable(GRAPHS);
            patientId = getArguments().getString("userID");
        }

        // imagesAdapter is only assigned in onCreateView, so on a freshly built fragment this
        // refresh is skipped.
        if(imagesAdapter != null) {
            imagesAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_patient_graphs, container, false);
        setHasOptionsMenu(true);
        // Type defaults to 0. When it is 1, the host activity must implement
        // DxVisionImageDeleteInterface, or the cast throws.
        type = getArguments().getInt("opened_type", 0);
        dxPredictions = (ArrayList<DxPredictions>) getArguments().getSerializable("predictions");
        if (type == 1) {
            dxVisionImageDeleteInterface = (DxVisionImageDeleteInterface) getActivity();
        }
        TextView noDataText = view.findViewById(R.id.noDataText);

        String clinicPlan = Helper.getInstance().getClinicPlan(getActivity());

        // This returns before the adapter is built, so in this case imagesAdapter stays null.
        if (clinicPlan.contains("scheduler") || clinicPlan.equals("standard_year")){
            noDataText.setVisibility(View.VISIBLE);
            noDataText.setText(getResources().getString(R.string.upgrade_to_use));

            return view;
        }

        // The first image's filename must be non-null, since equals is called on it.
        if(graphs.size() == 0 || graphs.get(0).getFilename().equals("No t Found")) {
            noDataText.setVisibility(View.VISIBLE);

            return view;
        }

        RecyclerView graphsRecyclerView = view.findViewById(R.id.patientGraphs);
        graphsRecyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        // String concatenation turns a null patientId into the text "null" rather than passing
        // null.
        imagesAdapter = new PatientImagesAdapter(getActivity(), "" + patientId, graphs, this, type, dxPredictions);

        // The adapter may still report zero items for a non-empty list, in which case the no-data
        // text shows above it.
        if(imagesAdapter.getItemCount()==0){
            noDataText.setVisibility(View.VISIBLE);
        }

        graphsRecyclerView.setAdapter(imagesAdapter);
        imagesAdapter.notifyDataSetChanged();

        return view;
    }

}
