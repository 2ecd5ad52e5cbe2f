/*
 * Lists a patient's bills as cards, each showing date, total, paid state, kind (pre-bill or
 * invoice) and the number of invoice rows. Tapping a card depends on the clinic's state: for
 * "Canada" or any state containing "United States" it offers to mark the bill paid, and otherwise
 * it opens PreventiveActivity for a result. The delete icon asks for confirmation, removes the row
 * from the shared list, then sends the deletion through Communicator. Marking a bill paid sends an
 * edit through Communicator, then sets paid to "1" on the local copy and rebinds.
 */
package alb.ionian.dentem.adapter;

import alb.ionian.dentem.R;
import alb.ionian.dentem.communicator.Communicator;
import alb.ionian.dentem.fragment.PreventiveActivity;
import alb.ionian.dentem.models.Invoice;
import alb.ionian.dentem.models.v2.Treatment;
import alb.ionian.dentem.utils.Helper;

import android.app.Activity;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.Gson;

import java.util.ArrayList;

public class PreventiveRecyclerAdapter extends RecyclerView.Adapter<PreventiveRecyclerAdapter.PreventiveViewHolder> {

    private ArrayList<Invoice> invoices;
    private Activity context;
    private String patientId, patientName;
    private ArrayList<Treatment> treatments;
    /**
     * Passed on to PreventiveActivity. In saveInvoice, 0 and every other value send different flag
     * triples.
     */
    private int type;

    public PreventiveRecyclerAdapter(Activity context, ArrayList<Invoice> invoices, String patientId, int type, String patientName, ArrayList<Treatment> treatments) {
        this.context = context;
        this.invoices = invoices;
        this.patientId = patientId;
        this.patientName = patientName;
        this.treatments = treatments;
        this.type = type;
    }

    @Override
    public PreventiveViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.preventive_item, parent, false);

        return new PreventiveViewHolder(v);


    }

    @Override
    public void onBindViewHolder(PreventiveViewHolder holder, final int position) {

        String date = invoices.get(position).getDate();

        // Longer dates keep only their first 16 characters; a 19-character value loses its last 3.
        if (date != null && date.length() > 16) {
            date = date.substring(0, 16);
        }

        holder.date.setText(date);
        holder.total.setText(invoices.get(position).getTotal());


        // Only the exact text "1" counts as paid (green); null or anything else shows not paid in
        // red.
        if (invoices.get(position).getPaid() != null && invoices.get(position).getPaid().equals("1")) {
            holder.paid.setText(context.getResources().getString(R.string.paid));
            holder.paid.setTextColor(context.getResources().getColor(R.color.green));
        } else {
            holder.paid.setText(context.getResources().getString(R.string.not_paid));
            holder.paid.setTextColor(context.getResources().getColor(R.color.red));
        }


        // Only the text "1" marks a pre-bill; anything else, null included, is labeled an invoice.
        if (invoices.get(position).getPreventive() != null && invoices.get(position).getPreventive().equals("1")) {
            holder.type.setText("Pre-bill");
        } else {
            holder.type.setText("Invoice");
        }


        holder.quantity.setText(invoices.get(position).getInvoiceRows().size() + "");
        // Handlers read holder.getAdapterPosition() when tapped rather than the bound position, so
        // they still hit the right row after earlier rows are deleted.
        holder.container.setOnClickListener(v -> {


            // The clinic is looked up again on every tap, so a change to the clinic's state takes
            // effect without rebinding.
            String state = Helper.getInstance().getClinic(context).getState();

            // Clinics in Canada, or in a state containing "United States", only get the
            // mark-as-paid prompt instead of the editor, for the row's position at click time.
            if (state.equals("Canada")) {
                paidDialog(holder.getAdapterPosition());
            } else if (state.contains("United States")) {
                paidDialog(holder.getAdapterPosition());
            } else {
                Intent intent = new Intent(context, PreventiveActivity.class);
                intent.putExtra("invoiceRows", invoices.get(holder.getAdapterPosition()).getInvoiceRows());
                intent.putExtra("patientId", patientId);
                intent.putExtra("patientName", patientName);
                intent.putExtra("invoiceId", invoices.get(holder.getAdapterPosition()).getInvoiceId());
                intent.putExtra("paid", invoices.get(holder.getAdapterPosition()).getPaid());
                intent.putExtra("type", type);
                intent.putExtra("treatments", treatments);
                // The host Activity gets the result under request code 222.
                context.startActivityForResult(intent, 222);
            }
        });

        holder.delete.setOnClickListener(v -> {
            // The invoice id is read at tap time, so the dialog deletes the bill that row held
            // when tapped.
            String invoiceId = invoices.get(holder.getAdapterPosition()).getInvoiceId();
            deleteDialog(holder.getAdapterPosition(), invoiceId);
        });
    }


    @Override
    public int getItemCount() {
        return invoices.size();
    }

    public void deleteDialog(final int position, final String invoiceId) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setMessage(R.string.sure_to_delete)
                .setCancelable(false)
                .setPositiveButton(R.string.yes,
                        (dialog, id) -> {
                            // The position was fixed when the dialog opened. The row leaves the
                            // list and the screen first, then the deletion request is sent.
                            invoices.remove(position);
                            notifyItemRemoved(position);
                            new Communicator().deleteInvoice(context, invoiceId);

                        })
                .setNegativeButton(R.string.no, (dialog, id) -> {

                });
        final AlertDialog alert = builder.create();
        alert.show();
    }


    public void paidDialog(final int position) {

        // A bill already marked paid only shows a toast; no dialog opens and no request is sent.
        if ("1".equals(invoices.get(position).getPaid())) {
            Toast.makeText(context, context.getResources().getString(R.string.bill_paid), Toast.LENGTH_SHORT).show();
        } else {
            AlertDialog.Builder builder = new AlertDialog.Builder(context);
            builder.setMessage(R.string.invoice_paid)
                    .setCancelable(false)
                    .setPositiveButton(R.string.yes,
                            (dialog, id) -> saveInvoice(position))
                    .setNegativeButton(R.string.cancel, (dialog, id) -> {

                    });
            final AlertDialog alert = builder.create();
            alert.show();
        }

    }

    private void saveInvoice(int position) {
        Invoice invoice = invoices.get(position);
        // Type 0 sends "0", "1", "1" and other types send "1", "1", "0", along with the total as
        // text and the invoice rows as Gson JSON.
        if (type == 0) {

            new Communicator().editInvoice(context, invoice.getInvoiceId(), invoice.getTotal() + "", "0", "1", "1", new Gson().toJson(invoices.get(position).getInvoiceRows()));
        } else {
            new Communicator().editInvoice(context, invoice.getInvoiceId(), invoice.getTotal() + "", "1", "1", "0", new Gson().toJson(invoices.get(position).getInvoiceRows()));
        }
        // The local copy is marked paid after the request is sent, and notifyDataSetChanged
        // rebinds every card.
        invoices.get(position).setPaid("1");
        notifyDataSetChanged();
    }

    public class PreventiveViewHolder extends RecyclerView.ViewHolder {
        CardView container;
        TextView type;
        TextView date;
        TextView total;
        TextView paid;
        TextView quantity;
        ImageView delete;

        public PreventiveViewHolder(View v) {
            super(v);
            this.container = (CardView) v.findViewById(R.id.container);
            this.type = (TextView) v.findViewById(R.id.preventives_type);
            this.date = (TextView) v.findViewById(R.id.preventives_time);
            this.total = (TextView) v.findViewById(R.id.preventives_total);
            this.paid = (TextView) v.findViewById(R.id.preventives_paid);
            this.quantity = (TextView) v.findViewById(R.id.preventives_quantity);
            this.delete = (ImageView) v.findViewById(R.id.invoice_delete);
        }
    }
}
