/*
 * Shows a spinner's strings in the Barlow-Light font loaded from assets, both in the closed
 * spinner and in its drop-down rows. Drop-down rows also get the theme's selectableItemBackground
 * and 20dp by 10dp padding.
 */
package alb.ionian.dentem.adapter;

import alb.ionian.dentem.R;
import alb.ionian.dentem.utils.Utils;

import android.content.Context;
import android.graphics.Typeface;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.List;

public class SpinnerArrayAdapter extends ArrayAdapter<String> {

    public SpinnerArrayAdapter(Context context, int textViewResourceId, List<String> objects) {
        super(context, textViewResourceId,
                objects);

    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        TextView textView = (TextView) super.getView(position, convertView, parent);


        // The font is loaded from assets again on every call.
        textView.setTypeface(Typeface.createFromAsset(getContext().getAssets(), "fonts/Barlow-Light.otf"));

        return textView;
    }

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        // Built from getView, not getDropDownView, so drop-down rows use the same layout resource
        // as the closed spinner.
        TextView textView = (TextView) super.getView(position, convertView, parent);

        TypedValue outValue = new TypedValue();

        getContext().getTheme().resolveAttribute(R.attr.selectableItemBackground, outValue, true);
        // A non-clickable, non-focusable TextView does not take the touch itself, so the drop-down
        // list receives it and selects the item.
        textView.setClickable(false);
        textView.setFocusable(false);
        textView.setBackgroundResource(outValue.resourceId);

        textView.setTypeface(Typeface.createFromAsset(getContext().getAssets(), "fonts/Barlow-Light.otf"));
        // Padding is given in dp and turned into pixels: 20 on the left and right, 10 on the top
        // and bottom.
        textView.setPadding((int) Utils.pxFromDp(getContext(), 20), (int) Utils.pxFromDp(getContext(), 10), (int) Utils.pxFromDp(getContext(), 20), (int) Utils.pxFromDp(getContext(), 10));

        return textView;
    }
}
