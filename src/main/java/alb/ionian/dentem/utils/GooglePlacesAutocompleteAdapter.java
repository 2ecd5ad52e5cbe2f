/*
 * Filterable ArrayAdapter whose items come from the Places GeoDataApi instead of its own array.
 * performFiltering runs on the filter's worker thread and blocks on the prediction request;
 * publishResults, on the UI thread, swaps resultList and notifies the dropdown. getCount and
 * getItem read resultList, so the ArrayAdapter's internal list stays unused and super.getView only
 * supplies the row view.
 */
package alb.ionian.dentem.utils;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.places.AutocompleteFilter;
import com.google.android.gms.location.places.AutocompletePrediction;
import com.google.android.gms.location.places.AutocompletePredictionBuffer;
import com.google.android.gms.location.places.Places;
import com.google.android.gms.maps.model.LatLngBounds;

import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

/**
 * Address suggestions for FindDentistMap's search field. The typed text is sent to the Places API
 * with the bounds and filter given here (on the filter's background thread); a row shows the
 * prediction's full text, and getItem hands back the prediction itself.
 */
public class GooglePlacesAutocompleteAdapter extends ArrayAdapter<AutocompletePrediction> implements Filterable {

    /**
     * Starts empty so getCount is 0 before the first query; it is replaced as a whole on each
     * result, never edited in place.
     */
    private ArrayList<AutocompletePrediction> resultList = new ArrayList<>();
    private GoogleApiClient googleApiClient;
    private LatLngBounds bounds;
    private AutocompleteFilter autocompleteFilter;

    public GooglePlacesAutocompleteAdapter(Context context, GoogleApiClient googleApiClient, LatLngBounds bounds, AutocompleteFilter autocompleteFilter) {
        // Built-in one-line dropdown row; getView relies on its android.R.id.text1 text view.
        super(context, android.R.layout.simple_dropdown_item_1line, android.R.id.text1);
        this.googleApiClient = googleApiClient;
        this.bounds = bounds;
        this.autocompleteFilter = autocompleteFilter;
    }

    @Override
    public int getCount() {
        return resultList.size();
    }

    @Override
    public AutocompletePrediction getItem(int position) {
        return resultList.get(position);
    }

    @NonNull
    @Override
    public View getView(int position, View convertView, @NonNull ViewGroup parent) {
        // super.getView inflates or reuses the row and fills text1 from getItem's toString; the
        // next line overwrites that with the prediction's full text without style spans.
        View row = super.getView(position, convertView, parent);
        ((TextView) row.findViewById(android.R.id.text1)).setText(getItem(position).getFullText(null));
        return row;
    }

    @NonNull
    @Override
    public Filter getFilter() {
        return new Filter() {
            @Override
            protected FilterResults performFiltering(CharSequence constraint) {
                FilterResults results = new FilterResults();
                ArrayList<AutocompletePrediction> predictions = new ArrayList<>();
                // A null constraint yields an empty result with no network request.
                if (constraint != null) {
                    // await blocks this worker thread for up to 60 seconds; a timeout or failed
                    // status leaves predictions empty, so the dropdown shows nothing.
                    AutocompletePredictionBuffer buffer = Places.GeoDataApi
                            .getAutocompletePredictions(googleApiClient, constraint.toString(), bounds, autocompleteFilter)
                            .await(60, TimeUnit.SECONDS);
                    if (buffer.getStatus().isSuccess()) {
                        for (AutocompletePrediction prediction : buffer) {
                            predictions.add(prediction);
                        }
                    }
                }
                results.values = predictions;
                results.count = predictions.size();
                return results;
            }

            @SuppressWarnings("unchecked")
            @Override
            protected void publishResults(CharSequence constraint, FilterResults results) {
                // Swapping the reference here, on the UI thread, keeps getCount and getItem
                // consistent with the notification that follows.
                resultList = (ArrayList<AutocompletePrediction>) results.values;
                if (results.count > 0) {
                    notifyDataSetChanged();
                } else {
                    // With zero results the adapter reports its data as invalid rather than
                    // changed, so the dropdown is not left showing stale rows.
                    notifyDataSetInvalidated();
                }
            }

            @Override
            public CharSequence convertResultToString(Object resultValue) {
                // The text written into the field when a suggestion is picked: the same full text
                // the row shows.
                return ((AutocompletePrediction) resultValue).getFullText(null);
            }
        };
    }
}
