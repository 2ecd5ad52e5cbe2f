/*
 * Shows a patient's diagnostic images and their predictions in a vertical list, and loads more
 * pages from the server as the user scrolls to the end. The arguments built by newInstance supply
 * the first page of images, the patient id, the open type, the predictions, the next-page URL and
 * the page number. onCreateView builds the adapter unless the clinic plan blocks it or the list is
 * empty. The scroll listener calls nextPageRequest, whose callback parses each entry's prediction
 * JSON, adds it to the adapter's lists and moves pageUrl on. onActivityResult removes an item by
 * position after a delete elsewhere.
 */
package alb.ionian.dentem.fragment;

import alb.ionian.dentem.R;
import alb.ionian.dentem.adapter.DxProfileImagesAdapter;
import alb.ionian.dentem.bus.BusProvider;
import alb.ionian.dentem.communicator.TokenUpdateCommunicator;
import alb.ionian.dentem.event.response.DxVisionPredictionsResponse;
import alb.ionian.dentem.event.response.ErrorResponse;
import alb.ionian.dentem.event.v2.DxVisionPredictionsEvent;
import alb.ionian.dentem.event.v2.ErrorEvent;
import alb.ionian.dentem.interfaces.DxVisionImageDeleteInterface;
import alb.ionian.dentem.interfaces.TokenUpdateListener;
import alb.ionian.dentem.models.DxPredictions;
import alb.ionian.dentem.models.PredictionsArray;
import alb.ionian.dentem.models.v2.Image;
import alb.ionian.dentem.utils.Constants;
import alb.ionian.dentem.utils.Helper;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.squareup.otto.Produce;

import java.net.HttpURLConnection;
import java.util.ArrayList;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class DxProfileGraphsFragment extends Fragment {

    /**
     * Static, so every instance shares it; onCreateView sets it from the hosting activity only
     * when type is 1, and onActivityResult uses it to report that the list has become empty.
     */
    public static DxVisionImageDeleteInterface dxVisionImageDeleteInterface;
    private static final String GRAPHS = "graphs";
    private ArrayList<Image> graphs;
    private String patientId;
    private ArrayList<DxPredictions> dxPredictions;
    /**
     * URL of the next page to fetch; null or empty means there are no more pages. Each successful
     * page response overwrites it.
     */
    private String pageUrl = null;
    /**
     * Blocks overlapping page requests: the scroll listener sets it before a request, and only the
     * success branches of the response handlers clear it.
     */
    private boolean loadingMore = false;
    private Integer currentPage;
    /**
     * When 1, deletes also drop the matching prediction and may notify the activity; the value is
     * read from the "opened_type" argument, defaulting to 0.
     */
    private int type;

    private DxProfileImagesAdapter imagesAdapter;

    public DxProfileGraphsFragment() {
    }

    /**
     * Packs the inputs into the argument Bundle under keys that onCreate and onCreateView read
     * back. Those keys must stay in step with the readers. type and predictions are read in
     * onCreateView, and the rest in onCreate.
     */
    public static DxProfileGraphsFragment newInstance(ArrayList<Image> graphs, String patientId , int type,ArrayList<DxPredictions> dxPredictions, String pageUrl,int currentPage) {
        DxProfileGraphsFragment fragment = new DxProfileGraphsFragment();
        Bundle args = new Bundle();
        args.putString("userID" , patientId);
        args.putInt("opened_type", type);
        args.putSerializable(GRAPHS, graphs);
        args.putSerializable("predictions", dxPredictions);
        args.putSerializable("page_url", pageUrl);
        args.putSerializable("currentPage", currentPage);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            // Unchecked cast of the serialized list; onCreateView later calls size() on it, so a
            // missing "graphs" argument fails there.
            graphs = (ArrayList<Image>) getArguments().getSerializable(GRAPHS);
            patientId = getArguments().getString("userID");
            pageUrl =  getArguments().getString("page_url");
            currentPage = getArguments().getInt("currentPage");
            Log.e("LastPage", " " + pageUrl);
        }
        // imagesAdapter is only assigned in onCreateView, so on a first create this is skipped.
        if (imagesAdapter!=null) {
            imagesAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_patient_graphs, container, false);

        setHasOptionsMenu(true);

        type = getArguments().getInt("opened_type",0);
        dxPredictions = (ArrayList<DxPredictions>) getArguments().getSerializable("predictions");

        if (type==1){
            // The hosting activity must implement DxVisionImageDeleteInterface when type is 1, or
            // this cast throws ClassCastException.
            dxVisionImageDeleteInterface=(DxVisionImageDeleteInterface)getActivity();
        }

        final TextView noDataText=(TextView)view.findViewById(R.id.noDataText);

        String clinicPlan = Helper.getInstance().getClinicPlan(getActivity());
        // A plan whose name contains "scheduler", or equals "standard_year", gets the upgrade
        // message instead of the list. No adapter is created then, so imagesAdapter stays null.
        if (clinicPlan.contains("scheduler") || clinicPlan.equals("standard_year")) {
            noDataText.setVisibility(View.VISIBLE);
            noDataText.setText(getResources().getString(R.string.upgrade_to_use));
        } else {

            // Shows the no-data text when the first page is empty or its first filename equals
            // that marker string; the list is not set up in that case.
            if (graphs.size() == 0 || graphs.get(0).getFilename().equals("No t Found")) {
                noDataText.setVisibility(View.VISIBLE);
            } else {
                RecyclerView graphsRecycler = (RecyclerView) view
                        .findViewById(R.id.patientGraphs);
                final LinearLayoutManager linearLayoutManager = new LinearLayoutManager(getContext());
                graphsRecycler.setLayoutManager(linearLayoutManager);
                // The last argument tells the adapter whether this is the final page, true when no
                // next-page URL was passed in.
                imagesAdapter = new DxProfileImagesAdapter(getActivity(), patientId +"",
                        graphs, this, type,dxPredictions, ( this.pageUrl == null || this.pageUrl.equals("") ), currentPage);
                graphsRecycler.addOnScrollListener(new RecyclerView.OnScrollListener() {
                    @Override
                    public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                        super.onScrollStateChanged(recyclerView, newState);

                        int firstVisibleItem = linearLayoutManager.findFirstVisibleItemPosition();
                        int lastVisibleItem = linearLayoutManager.findLastVisibleItemPosition();

                        // Load the next page once the last item is reached and more pages remain
                        if ( (lastVisibleItem == (imagesAdapter.getItemCount() - 1)) && (lastVisibleItem % 20 == 0) && ( pageUrl != null && !pageUrl.equals("") && !loadingMore ) ) {
                            // Set before the call so that further scroll-state changes cannot
                            // start a second request for the same page.
                            loadingMore = true;
                            nextPageRequest(imagesAdapter.getGraphImages(), imagesAdapter.getPredictions());
                        }
                    }
                });
                // The list is still attached below even when the adapter reports no items; only
                // the text becomes visible.
                if (imagesAdapter.getItemCount() == 0) {
                    noDataText.setVisibility(View.VISIBLE);
                }
                graphsRecycler.setAdapter(imagesAdapter);
                imagesAdapter.notifyDataSetChanged();
            }
        }

        return view;
    }

    /**
     * Fetches pageUrl and appends the results in place to the adapter's own lists passed in. It
     * returns that predictions list at once, before the asynchronous response has filled it.
     */
    private ArrayList<DxPredictions> nextPageRequest(final ArrayList<Image> graphImages, final ArrayList<DxPredictions> predictions){

        Callback responseCallback = new Callback<DxVisionPredictionsResponse>() {
            @Override
            public void onResponse(Call<DxVisionPredictionsResponse> call,
                    retrofit2.Response<DxVisionPredictionsResponse> response) {
                try {
                    // A missing body counts as a failure even when the HTTP status is a success
                    // code.
                    if (response.body() == null || !response.isSuccessful()) {
                        if (response.code() == HttpURLConnection.HTTP_UNAUTHORIZED) {
                            // On 401, asks for a fresh token and retries the same request once
                            // with it. If the token refresh fails, an error event is posted.
                            new TokenUpdateCommunicator().getToken(getActivity(), new TokenUpdateListener() {
                                @Override
                                public void onTokenReady(String token) {
                                    // The retry reads pageUrl when the token arrives, which is
                                    // still the URL that failed, since no success has changed it.
                                    Helper.getInstance()
                                        .createNetworkInterface(token)
                                        .dxVisionPredictions(pageUrl)
                                        .enqueue(new Callback<DxVisionPredictionsResponse>() {
                                            @Override
                                            public void onResponse(Call<DxVisionPredictionsResponse> Call,
                                                    retrofit2.Response<DxVisionPredictionsResponse> response) {
                                                try {
                                                    if (response.body() == null || !response.isSuccessful()) {
                                                        // A second 401 means the new token was also refused,
                                                        // so the user is told it expired and an error is
                                                        // posted. A 400 posts nothing, and any other code
                                                        // posts a generic error.
                                                        if (response.code() == HttpURLConnection.HTTP_UNAUTHORIZED) {
                                                            Toast.makeText(DxProfileGraphsFragment.this.getActivity(), R.string.token_expired, Toast.LENGTH_LONG).show();
                                                            BusProvider.getInstance().post(produceErrorEvent(new ErrorResponse("")));
                                                        } else if (response.code() != HttpURLConnection.HTTP_BAD_REQUEST) {
                                                            BusProvider.getInstance().post(produceErrorEvent(new ErrorResponse("")));
                                                        }
                                                    } else {
                                                        // Same handling as the first-attempt success branch
                                                        // below: parse, append, move pageUrl, refresh the
                                                        // adapter.
                                                        loadingMore = false;
                                                        ArrayList<DxPredictions> dxPredictions = response.body().getPagination().getData();

                                                        for (int i = 0; i<dxPredictions.size(); i++) {
                                                            try {
                                                                String jsonPredictions = dxPredictions.get(i).getPrediction();
                                                                Gson gson = new Gson();
                                                                TypeToken<PredictionsArray> predictionsTypeToken = new TypeToken<PredictionsArray>() { };
                                                                // Each entry carries its predictions as a JSON
                                                                // string, parsed here into PredictionsArray; one
                                                                // that fails to parse is kept without findings.
                                                                PredictionsArray predictionsArray = gson.fromJson(jsonPredictions, predictionsTypeToken.getType());
                                                                dxPredictions.get(i).setPredictions(predictionsArray);
                                                            } catch (Exception e) {
                                                                Log.e("Exception", "" + e.getMessage());
                                                            }

                                                            Image image = new Image();
                                                            // One Image per entry with only its filename set, so
                                                            // graphImages and predictions grow together and
                                                            // index i refers to the same item in both.
                                                            image.setFilename(dxPredictions.get(i).getFilename());

                                                            graphImages.add(image);
                                                        }

                                                        // Appended after the loop, so the parsed
                                                        // PredictionsArray set above is already attached to
                                                        // each entry.
                                                        predictions.addAll(dxPredictions);

                                                        // An empty next-page URL is treated the same as
                                                        // null, which stops further paging.
                                                        if (response.body().getPagination().getNextPageUrl() != null && !response.body().getPagination().getNextPageUrl().equals("")) {
                                                            pageUrl = response.body().getPagination().getNextPageUrl();
                                                        } else {
                                                            pageUrl = null;
                                                        }

                                                        imagesAdapter.setGraphImages(graphImages, predictions, ( pageUrl == null || pageUrl.equals("") ));
                                                        imagesAdapter.notifyDataSetChanged();
                                                    }
                                                } catch (Exception e) {
                                                    BusProvider.getInstance().post(produceErrorEvent(new ErrorResponse("")));
                                                }
                                            }

                                            @Override
                                            public void onFailure(Call<DxVisionPredictionsResponse> Call, Throwable t) {
                                                try {
                                                    // Network or conversion failures carry the
                                                    // throwable's text; if building that event throws, a
                                                    // generic one is posted instead.
                                                    BusProvider.getInstance().post(produceErrorEvent(new ErrorResponse(t.toString())));
                                                } catch (Exception e) {
                                                    BusProvider.getInstance().post(produceErrorEvent(new ErrorResponse("")));
                                                }
                                            }
                                        });
                                }

                                @Override
                                public void onTokenUpdateFailed() {
                                    BusProvider.getInstance().post(produceErrorEvent(new ErrorResponse("")));
                                }
                            });
                        } else if (response.code() != HttpURLConnection.HTTP_BAD_REQUEST) {
                            // A 400 on the first attempt is silent; other non-401 failures post a
                            // generic error.
                            BusProvider.getInstance().post(produceErrorEvent(new ErrorResponse("")));
                        }
                    } else {
                        loadingMore = false;
                        // The page's entries come from the pagination wrapper; an empty list still
                        // moves pageUrl on.
                        ArrayList<DxPredictions> dxPredictions = response.body().getPagination().getData();

                        for (int i = 0; i<dxPredictions.size(); i++) {
                            try {
                                String jsonPredictions = dxPredictions.get(i).getPrediction();
                                Gson gson = new Gson();
                                TypeToken<PredictionsArray> predictionsTypeToken = new TypeToken<PredictionsArray>() { };
                                // Each entry's prediction is a JSON string. A parse failure is
                                // logged and the entry is still added, without predictions.
                                PredictionsArray predictionsArray = gson.fromJson(jsonPredictions, predictionsTypeToken.getType());
                                dxPredictions.get(i).setPredictions(predictionsArray);
                            } catch (Exception e) {
                                Log.e("Exception", "" + e.getMessage());
                            }

                            Image image = new Image();
                            image.setFilename(dxPredictions.get(i).getFilename());

                            graphImages.add(image);
                        }

                        // Keeps predictions index-aligned with graphImages for the adapter.
                        predictions.addAll(dxPredictions);

                        if (response.body().getPagination().getNextPageUrl() != null && !response.body().getPagination().getNextPageUrl().equals("")) {
                            pageUrl = response.body().getPagination().getNextPageUrl();
                        } else {
                            pageUrl = null;
                        }

                        // Hands the grown lists back along with whether this was the last page,
                        // then redraws the whole list.
                        imagesAdapter.setGraphImages(graphImages, predictions, ( pageUrl == null || pageUrl.equals("") ));
                        imagesAdapter.notifyDataSetChanged();
                    }
                } catch (Exception e) {
                    BusProvider.getInstance().post(produceErrorEvent(new ErrorResponse("")));
                }
            }

            @Override
            public void onFailure(Call<DxVisionPredictionsResponse> Call, Throwable t) {
                try {
                    BusProvider.getInstance().post(produceErrorEvent(new ErrorResponse(t.toString())));
                } catch (Exception e) {
                    BusProvider.getInstance().post(produceErrorEvent(new ErrorResponse("")));
                }
            }
        };
        // The first attempt uses the token stored by Helper for this activity and the current
        // pageUrl. The callback above runs when the call completes.
        Helper.getInstance()
                .createNetworkInterface(Helper.getInstance().getToken(getActivity()))
                .dxVisionPredictions(pageUrl)
                .enqueue(responseCallback);
        return predictions;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Handles DX_VISION results only. A position of -1 means the result carried no
        // "position" extra, and nothing is removed.
        if (resultCode == Activity.RESULT_OK && requestCode == Constants.DX_VISION) {
            // Defaults to -1 when the result has no "position" extra.
            int position = data.getIntExtra("position",-1);
            Toast.makeText(getActivity(), R.string.graph_deleted, Toast.LENGTH_SHORT).show();
            if (position!=-1){
                // position must be a valid index into graphs, otherwise remove throws
                // IndexOutOfBoundsException.
                graphs.remove(position);
                if (type==1){
                    // Predictions are only trimmed for type 1, keeping them aligned with graphs in
                    // that mode.
                    dxPredictions.remove(position);
                    // When the last item is gone, the activity is told through
                    // updateLayout(false); any exception, such as a null interface, is printed and
                    // ignored.
                    if (imagesAdapter.getItemCount()==0){
                        try {

                            dxVisionImageDeleteInterface.updateLayout(false);
                        }catch (Exception e){e.printStackTrace();}
                    }
                }
                // Notifies only the removed row rather than the whole data set, so the list
                // animates the removal.
                imagesAdapter.notifyItemRemoved(position);
            }
        }
    }

    @Produce
    private DxVisionPredictionsEvent produceDxVisionPredictionsEvent(DxVisionPredictionsResponse response) {
        return new DxVisionPredictionsEvent(response);
    }

    /**
     * Wraps an ErrorResponse in the event that every failure path in this class posts on the
     * shared Otto bus from BusProvider.
     */
    @Produce
    private ErrorEvent produceErrorEvent(ErrorResponse response) {
        return new ErrorEvent(response);
    }
}
