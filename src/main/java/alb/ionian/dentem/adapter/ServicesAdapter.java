/*
 * Lists clinic services with a name and a formatted price, and opens ServiceInformation for the
 * tapped service. The edit button and a row tap both go through launchServiceActivity, which
 * passes the ServiceItem as the extra "ServiceItem".
 */
package alb.ionian.dentem.adapter;

import alb.ionian.dentem.R;
import alb.ionian.dentem.adapter.viewholder.ServicesViewHolder;
import alb.ionian.dentem.clinic.ServiceInformation;
import alb.ionian.dentem.models.ServiceItem;
import alb.ionian.dentem.utils.Utils;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

public class ServicesAdapter extends RecyclerView.Adapter<ServicesViewHolder> implements ServicesViewHolder.OnRecyclerViewItemClickListener {
    private List<ServiceItem> servicesList;
    private Context context;

    public ServicesAdapter(Context context, List<ServiceItem> servicesList) {
        this.servicesList = servicesList;
        this.context = context;
    }

    @Override
    public ServicesViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_clinic_service, parent, false);
        return new ServicesViewHolder(v);
    }

    @Override
    public void onBindViewHolder(ServicesViewHolder holder, int position) {

        ServiceItem service = servicesList.get(position);
        // Only spaces are stripped for this check, so a name of blanks hides the label but a name
        // made of tabs still shows.
        if (service.getName() != null && !service.getName().replaceAll(" ", "").equals("")) {
            holder.serviceName.setVisibility(View.VISIBLE);
            holder.serviceName.setText(service.getName());
        } else {
            holder.serviceName.setVisibility(View.GONE);
        }

        // The position is read at tap time, so the button follows the row if items shift.
        holder.editService.setOnClickListener(v -> launchServiceActivity(holder.getAdapterPosition()));


        // A whole-number price such as "1500" with currency "eur" goes through
        // Utils.getNumberWithComma and gets " EUR" added. A price Long.parseLong rejects, such as
        // "12.50", is shown as stored.
        if (service.getPrice() != null && !service.getPrice().equals("")) {
            holder.servicePrice.setVisibility(View.VISIBLE);
            try {
                if (service.getCurrency() != null) {
                    holder.servicePrice.setText(Utils.getNumberWithComma(Long.parseLong(service.getPrice())) + " " + service.getCurrency().toUpperCase());
                } else {
                    holder.servicePrice.setText(Utils.getNumberWithComma(Long.parseLong(service.getPrice())));
                }
            } catch (Exception e) {
                // Price is not a whole number; show it as it is
                holder.servicePrice.setText(service.getPrice() + (service.getCurrency() != null ? " " + service.getCurrency().toUpperCase() : ""));
            }
        } else {
            holder.servicePrice.setVisibility(View.GONE);
        }

        // Row taps reach onItemClick, which opens the same screen as the edit button.
        holder.setOnRecycleViewItemClickListener(this);

    }

    @Override
    public int getItemCount() {
        // A null list shows no rows.
        return servicesList != null ? servicesList.size() : 0;
    }

    @Override
    public void onItemClick(View view, int viewId, int position) {
        launchServiceActivity(position);
    }

    private void launchServiceActivity(int position) {
        Intent intent = new Intent(context, ServiceInformation.class);
        intent.putExtra("ServiceItem", servicesList.get(position));
        context.startActivity(intent);
    }
}
