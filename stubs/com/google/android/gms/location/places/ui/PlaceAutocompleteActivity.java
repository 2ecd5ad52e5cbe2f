// Stand-in for the Play services place autocomplete screen: a search field (android.R.id.edit) and the
// places of the stand-in directory (Places.GeoDataApi) that match it (android.R.id.list); tapping one
// returns it to the caller with RESULT_OK, leaving returns RESULT_CANCELED.
package com.google.android.gms.location.places.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.google.android.gms.location.places.AutocompletePrediction;
import com.google.android.gms.location.places.Places;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

public class PlaceAutocompleteActivity extends Activity {
    static final String EXTRA_PLACE_ID = "place_id";

    private final List<AutocompletePrediction> found = new ArrayList<>();
    private ArrayAdapter<CharSequence> adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        EditText query = new EditText(this);
        query.setId(android.R.id.edit);
        ListView list = new ListView(this);
        list.setId(android.R.id.list);
        adapter = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, new ArrayList<>());
        list.setAdapter(adapter);
        root.addView(query);
        root.addView(list);
        setContentView(root);

        query.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                found.clear();
                adapter.clear();
                if (s.length() == 0) return;
                // Queries with no filter or bounds, where the real screen uses those given to its
                // intent builder.
                for (AutocompletePrediction p : Places.GeoDataApi.getAutocompletePredictions(null, s.toString(), null, null)
                        .await(0, TimeUnit.SECONDS)) {
                    found.add(p);
                    adapter.add(p.getFullText(null));
                }
            }
        });
        list.setOnItemClickListener((parent, view, position, id) -> {
            // Only RESULT_OK or the default RESULT_CANCELED come back; RESULT_ERROR, which the
            // real screen can return, is never set.
            setResult(RESULT_OK, new Intent().putExtra(EXTRA_PLACE_ID, found.get(position).getPlaceId()));
            finish();
        });
    }
}
