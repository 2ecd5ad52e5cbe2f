// Stand-in for the Play services Places API: its place data come from a directory that callers fill
// with addPlace (stand-in only); nothing is looked up anywhere else.
package com.google.android.gms.location.places;

import android.text.style.CharacterStyle;

import com.google.android.gms.common.api.Api;
import com.google.android.gms.maps.model.LatLng;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public final class Places {
    public static final Api GEO_DATA_API = new Api("Places.GEO_DATA_API");
    public static final Api PLACE_DETECTION_API = new Api("Places.PLACE_DETECTION_API");
    public static final GeoDataApi GeoDataApi = new GeoDataApi();

    static final List<Entry> directory = new CopyOnWriteArrayList<>();

    private Places() {
    }

    /** Stand-in only: puts a place into the directory the GeoDataApi answers from. */
    public static void addPlace(String placeId, String name, String address, LatLng latLng, String countryCode) {
        directory.add(new Entry(placeId, name, address, latLng, countryCode));
    }

    static final class Entry implements Place, AutocompletePrediction {
        final String id, name, address, country;
        final LatLng latLng;

        Entry(String id, String name, String address, LatLng latLng, String country) {
            this.id = id;
            this.name = name;
            this.address = address;
            this.latLng = latLng;
            this.country = country;
        }

        @Override public String getId() { return id; }
        @Override public CharSequence getName() { return name; }
        @Override public CharSequence getAddress() { return address; }
        @Override public LatLng getLatLng() { return latLng; }
        @Override public String getPlaceId() { return id; }
        @Override public CharSequence getPrimaryText(CharacterStyle matchStyle) { return name; }
        @Override public CharSequence getSecondaryText(CharacterStyle matchStyle) { return address; }
        @Override public CharSequence getFullText(CharacterStyle matchStyle) { return name + ", " + address; }
    }
}
