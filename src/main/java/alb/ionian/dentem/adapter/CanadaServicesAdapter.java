/*
 * Renders a flat list of dental service names in which some rows are section headers and the rest
 * are priced services, telling them apart from the name and the clinic's region. onBindViewHolder
 * styles each row as a header or calls initServiceItem, which also wires the row's price button to
 * a dialog. Saving in that dialog stores the entered values in adapter fields and sends them
 * through Communicator.addService. The list itself only changes when updatePrice is called
 * afterwards, which copies those stored values into the edited item.
 */
package alb.ionian.dentem.adapter;

import alb.ionian.dentem.R;
import alb.ionian.dentem.communicator.Communicator;
import alb.ionian.dentem.models.CanadaServices;
import alb.ionian.dentem.models.ServiceItem;
import alb.ionian.dentem.utils.Helper;
import alb.ionian.dentem.utils.Utils;

import android.app.Dialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.Arrays;

public class CanadaServicesAdapter extends RecyclerView.Adapter<CanadaServicesAdapter.ServicesViewHolder> {

    private Context context;
    private ArrayList<CanadaServices> serviceItems;
    /**
     * Written on every Set click in the dialog, even one rejected for an empty price, and read by
     * updatePrice, so only the most recent save is remembered and a second save before updatePrice
     * overwrites the first.
     */
    private String priceText, currencyText;
    private int updatedPosition;
    /**
     * Compared against exactly "Canada" and checked for containing "United States"; it picks the
     * header rules in onBindViewHolder and the default currency in the dialog.
     */
    private String clinicState;

    public CanadaServicesAdapter(Context context, ArrayList<CanadaServices> serviceItems, String clinicState) {
        this.context = context;
        this.serviceItems = serviceItems;
        this.clinicState = clinicState;
    }

    @Override
    public ServicesViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.canada_service_item, parent, false);
        return new ServicesViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(final ServicesViewHolder holder, int position) {

        // The service code is the name up to its first space, or the whole name when it has no
        // space.
        String text = serviceItems.get(position).getServiceName();
        // A clinicState that is neither exactly "Canada" nor contains "United States" skips both
        // styling branches, so such rows keep whatever look the recycled holder last had.
        if (clinicState.equals("Canada")) {
            String code;
            if (text.contains(" ")) {
                code = text.substring(0, text.indexOf(" "));
            } else {
                code = text;
            }

            // Canadian codes ending in zero are headers: "0100" ends in two zeros and becomes a
            // top-level header (size 18, 20dp indent); "0110" ends in a single zero and becomes a
            // sub-header indented 25dp; "0111" ends in 1 and is a service row. Headers hide the
            // price and its button.
            if (code.charAt(code.length() - 1) == '0') {
                if (code.charAt(code.length() - 2) == '0') {    //  [ XY00 ]
                    holder.text.setTextSize(18);
                    holder.text.setPadding((int) Utils.pxFromDp(context, 20), (int) Utils.pxFromDp(context, 5), (int) Utils.pxFromDp(context, 20), (int) Utils.pxFromDp(context, 5));
                } else {    //  [ XY0Z ]
                    holder.text.setTextSize(17);
                    holder.text.setPadding((int) Utils.pxFromDp(context, 25), (int) Utils.pxFromDp(context, 5), (int) Utils.pxFromDp(context, 20), (int) Utils.pxFromDp(context, 5));
                }
                holder.text.setTextColor(context.getResources().getColor(R.color.black));
                holder.text.setBackgroundColor(context.getResources().getColor(R.color.lighter_blue));
                holder.price.setVisibility(View.GONE);
                holder.addPrice.setVisibility(View.GONE);
            } else {
                initServiceItem(holder);
            }
        } else if (clinicState.contains("United States")) {
            // Codes like "D1234" are services; everything else is a section header
            if (text.charAt(0) == 'D' && !Character.isLetter(text.charAt(1))) {
                initServiceItem(holder);
            } else {
                // A name such as "Diagnostic" lands here because its second character is a letter,
                // while "D0120" passes the test and is a service row; these headers get the same
                // look as Canadian top-level headers.
                holder.text.setTextSize(18);
                holder.text.setPadding((int) Utils.pxFromDp(context, 20), (int) Utils.pxFromDp(context, 5), (int) Utils.pxFromDp(context, 20), (int) Utils.pxFromDp(context, 5));
                holder.text.setTextColor(context.getResources().getColor(R.color.black));
                holder.text.setBackgroundColor(context.getResources().getColor(R.color.lighter_blue));
                holder.price.setVisibility(View.GONE);
                holder.addPrice.setVisibility(View.GONE);
            }
        }

        // This runs for header rows too, where the price text and button are already hidden. A
        // null or empty price shows a plus icon and blank text; otherwise the button becomes an
        // edit icon.
        if (serviceItems.get(position).getPrice() == null || serviceItems.get(position).getPrice().equals("")) {
            holder.addPrice.setImageResource(R.drawable.vector_plus_circle);
            holder.addPrice.setColorFilter(context.getResources().getColor(R.color.blue));
            holder.price.setText("");
        } else {
            // A price that parses as an int is formatted by Utils.getNumberWithComma; anything
            // else, such as "12.50", makes parseInt throw and is shown unchanged, followed by the
            // currency.
            try {
                holder.price.setText(Utils.getNumberWithComma(Integer.parseInt(serviceItems.get(position).getPrice())) + " " + serviceItems.get(position).getCurrency());

            } catch (Exception e) {
                holder.price.setText(serviceItems.get(position).getPrice() + " " + serviceItems.get(position).getCurrency());
            }
            holder.addPrice.setImageResource(R.drawable.vector_edit);
            holder.addPrice.setColorFilter(context.getResources().getColor(R.color.blue));
        }

        holder.text.setText(text);
    }

    /**
     * Resets every property that header styling changes (visibility, padding, size, colours),
     * because RecyclerView reuses holders and a row last bound as a header would otherwise keep
     * its hidden price and header look.
     */
    private void initServiceItem(final ServicesViewHolder holder) {
        holder.price.setVisibility(View.VISIBLE);
        holder.addPrice.setVisibility(View.VISIBLE);

        holder.text.setPadding((int) Utils.pxFromDp(context, 30), (int) Utils.pxFromDp(context, 5), (int) Utils.pxFromDp(context, 20), (int) Utils.pxFromDp(context, 5));
        holder.text.setTextColor(context.getResources().getColor(R.color.default_text_color));
        holder.text.setTextSize(16);
        holder.text.setBackgroundColor(context.getResources().getColor(R.color.white));
        holder.price.setBackgroundColor(context.getResources().getColor(R.color.white));

        holder.addPrice.setVisibility(View.VISIBLE);
        // The listener reads holder.getAdapterPosition() at click time instead of a captured
        // position, so it edits whichever item the holder shows when tapped.
        holder.addPrice.setOnClickListener(v -> {
            final Dialog data = new Dialog(context);
            data.setContentView(R.layout.service_price);
            data.setCanceledOnTouchOutside(true);
            data.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);

            final Spinner currency = data.findViewById(R.id.service_currency);
            final EditText price = data.findViewById(R.id.new_service_price);
            ArrayList<String> coinList = new ArrayList<>(Arrays.asList(context.getResources().getStringArray(R.array.currencies)));

            currency.setAdapter(new ArrayAdapter(context, android.R.layout.select_dialog_item, coinList));
            // Canadian clinics start at the fifth entry of R.array.currencies; an existing price
            // then overrides this with the index of its own currency.
            if (clinicState.equals("Canada")) {
                currency.setSelection(4);
            }
            if (serviceItems.get(holder.getAdapterPosition()).getPrice() != null && !serviceItems.get(holder.getAdapterPosition()).getPrice().equals("")) {
                price.setText(serviceItems.get(holder.getAdapterPosition()).getPrice());
                currency.setSelection(coinList.indexOf(serviceItems.get(holder.getAdapterPosition()).getCurrency()));
            }
            TextView name = data.findViewById(R.id.service_name);
            name.setText(serviceItems.get(holder.getAdapterPosition()).getServiceName());

            data.findViewById(R.id.set).setOnClickListener(v1 -> {
                priceText = price.getText().toString();
                currencyText = currency.getSelectedItem().toString();
                updatedPosition = holder.getAdapterPosition();

                // An empty price keeps the dialog open with a toast and sends nothing.
                if (priceText.equals("")) {
                    Toast.makeText(context, R.string.set_price, Toast.LENGTH_SHORT).show();
                } else {
                    String text = serviceItems.get(holder.getAdapterPosition()).getServiceName();
                    // Only the code part of the name goes out as the service id, e.g. "0111" from
                    // "0111 Something".
                    String code = text.contains(" ") ? text.substring(0, text.indexOf(" ")) : text;
                    ServiceItem serviceItem = new ServiceItem();
                    serviceItem.setCurrency(currencyText);
                    serviceItem.setPrice(priceText);
                    serviceItem.setClinicId(Helper.getInstance().getClinicId(context));
                    serviceItem.setServiceId(code);

                    // Nothing in the list changes here; the row shows the new price only after
                    // updatePrice is called.
                    new Communicator().addService(context, serviceItem, code);
                    data.dismiss();
                }
            });
            data.findViewById(R.id.cancel).setOnClickListener(v12 -> data.dismiss());
            data.show();
        });
    }

    /**
     * Copies the values saved by the last Set click into the item at updatedPosition and redraws
     * all rows; called before any Set click, it writes a null price and currency into item 0.
     */
    public void updatePrice() {
        serviceItems.get(updatedPosition).setPrice(priceText);
        serviceItems.get(updatedPosition).setCurrency(currencyText);
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        return serviceItems.size();
    }

    class ServicesViewHolder extends RecyclerView.ViewHolder {

        TextView text;
        TextView price;
        ImageView addPrice;

        ServicesViewHolder(View itemView) {
            super(itemView);
            text = itemView.findViewById(R.id.service_text);
            addPrice = itemView.findViewById(R.id.add_price);
            price = itemView.findViewById(R.id.service_price);
        }
    }
}
