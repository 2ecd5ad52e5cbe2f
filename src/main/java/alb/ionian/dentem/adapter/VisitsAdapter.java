/*
 * Shows one of three patient record lists in a RecyclerView: pending treatments, visit history or
 * archived visits, chosen once by the type given to the constructor. Each bind dispatches on that
 * type to treatments, history or archive, which fill the shared item_visit row, label the service
 * from the clinic's catalogue (or show the raw code for Canada and United States clinics) and draw
 * one tooth image per comma-separated tooth. Confirm, remove and archive buttons ask in a dialog,
 * send the request through Communicator and store the moved copy and its row position in fields;
 * treatmentUpdated later reads them to drop that row and prepend the copy to the next list. A long
 * press, allowed only for those clinics with consent form flag 1, turns on a static selection mode
 * that collects InvoiceRows until unselectAllViews clears it, while a plain tap opens
 * VisitActivity for a result.
 */
package alb.ionian.dentem.adapter;

import alb.ionian.dentem.R;
import alb.ionian.dentem.activity.PatientProfile;
import alb.ionian.dentem.adapter.viewholder.VisitsViewHolder;
import alb.ionian.dentem.clinic.VisitActivity;
import alb.ionian.dentem.communicator.Communicator;
import alb.ionian.dentem.interfaces.TreatmentFragmentUpdateInteface;
import alb.ionian.dentem.interfaces.VisitsSelectInterface;
import alb.ionian.dentem.models.InvoiceRow;
import alb.ionian.dentem.models.ServiceItem;
import alb.ionian.dentem.models.v2.Archived;
import alb.ionian.dentem.models.v2.Clinic;
import alb.ionian.dentem.models.v2.Treatment;
import alb.ionian.dentem.models.v2.Visit;
import alb.ionian.dentem.utils.Constants;
import alb.ionian.dentem.utils.Helper;
import alb.ionian.dentem.utils.Utils;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;

/**
 * Acts as its own row click listener and, through the constructor, as the
 * TreatmentFragmentUpdateInteface held by PatientProfile, so list updates from outside arrive in
 * treatmentUpdated.
 */
public class VisitsAdapter extends RecyclerView.Adapter implements VisitsViewHolder.OnRecyclerViewItemClickListener, TreatmentFragmentUpdateInteface {

    /**
     * Static, so it is shared by every adapter instance and points at the context of whichever
     * adapter was built last.
     */
    public static VisitsSelectInterface visitsSelectInterface;
    /**
     * The type passed to the constructor should be one of these three values; the same value is
     * also sent to VisitActivity as "treatment_type" and is compared in treatmentUpdated.
     */
    private static final int TREATMENTS = 0;
    private static final int HISTORY = 1;
    private static final int ARCHIVE = 2;
    /**
     * Static selection-mode flag shared by all instances; only onItemLongClick sets it and only
     * unselectAllViews clears it.
     */
    private static boolean longPressed;

    private ArrayList<Visit> visitList;
    private ArrayList<Treatment> treatmentList;
    private ArrayList<Archived> archivedList;
    private Context context;
    private String clientName;
    /**
     * Copy of a confirmed treatment, waiting to be prepended to visitList by treatmentUpdated; the
     * remove dialog sets it to null so that nothing gets prepended.
     */
    private Visit movedVisit;
    /**
     * Copy of an archived history visit, waiting to be prepended to archivedList by
     * treatmentUpdated.
     */
    private Archived movedArchived;
    private String clinicState;
    /**
     * Compared with 1 in onItemLongClick; together with a Canada or United States state, it turns
     * on selection.
     */
    private int consentForm;
    private int type;
    private ArrayList<ServiceItem> services;
    private String[] serviceCategories;
    /**
     * Adapter position of the row whose dialog was last confirmed; all three dialogs write it, and
     * treatmentUpdated removes that index.
     */
    private int movedVisitPosition;
    /**
     * Kept in step with selectedItems: each selected item has one InvoiceRow here, added or
     * removed in the same selectItem call.
     */
    private ArrayList<InvoiceRow> selectedTreatments;
    private ArrayList<Object> selectedItems;

    /**
     * The context must implement VisitsSelectInterface, or the cast below throws, and the clinic
     * from Helper must have a non-null state, since clinicState.equals is called on it.
     */
    public VisitsAdapter(Context context, ArrayList<Visit> visitList, ArrayList<Treatment> treatmentList, ArrayList<Archived> archivedList, String clientName, int type) {
        this.visitList = visitList;
        this.context = context;
        this.clientName = clientName;
        this.treatmentList = treatmentList;
        this.archivedList = archivedList;
        Clinic clinic = Helper.getInstance().getClinic(context);
        this.clinicState = clinic.getState();
        this.consentForm = clinic.getConsentForm();
        this.type = type;
        // Static registration, so the adapter built most recently is the one that receives
        // treatmentUpdated calls.
        PatientProfile.treatmentFragmentUpdateInteface = this;
        visitsSelectInterface = (VisitsSelectInterface) context;
        // The state must equal "Canada" exactly, while any state that contains "United States"
        // qualifies; these clinics get an empty catalogue, so the bind methods show raw codes and
        // never index serviceCategories.
        if (clinicState.equals("Canada") || clinicState.contains("United States")) {
            services = new ArrayList<>();
            serviceCategories = new String[]{};
        } else {
            services = Helper.getInstance().getServices(context);
            // Each service's type id is later parsed as an index into this resource array.
            serviceCategories = context.getResources().getStringArray(R.array.services);
        }
        selectedTreatments = new ArrayList<>();
        selectedItems = new ArrayList<>();
    }

    /**
     * All three list types use the same layout; viewType is ignored, and getItemViewType always
     * returns the default.
     */
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent,
                                                      int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_visit, parent, false);

        return new VisitsViewHolder(v);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // Only the matching binder fills the row; every binder sets the visibility of the parts it
        // uses, because a recycled row may still show another type's state.
        if (type == TREATMENTS)
            treatments((VisitsViewHolder) holder, position);
        else if (type == HISTORY)
            history((VisitsViewHolder) holder, position);
        else if (type == ARCHIVE)
            archive((VisitsViewHolder) holder, position);
        ((VisitsViewHolder) holder).setOnRecycleViewItemClickListener(this);
        // Row views are recycled for other items, so each is painted as its own item's selection.
        Object item = type == TREATMENTS ? treatmentList.get(position) : type == HISTORY ? visitList.get(position) : null;
        ((CardView) holder.itemView).setCardBackgroundColor(context.getResources().getColor(selectedItems.contains(item) ? R.color.selected_blue : R.color.white));
    }

    /**
     * Binds a pending treatment: time range, date, price, service label, doctor, teeth, and the
     * confirm and remove buttons.
     */
    private void treatments(VisitsViewHolder holder, int position) {
        Treatment item = treatmentList.get(position);
        // Drops the last three characters from each time when the start time is longer than six
        // characters, so "09:30:00" shows as "09:30"; the end time is trimmed by the same rule
        // without its own length check.
        if (item.getStartTime() != null && item.getStartTime().length() > 6)
            holder.time.setText(String.format("%s - %s",
                    item.getStartTime().substring(0, item.getStartTime().length() - 3),
                    item.getEndTime().substring(0, item.getEndTime().length() - 3)));
        else
            holder.time.setText(String.format("%s - %s", item.getStartTime(), item.getEndTime()));
        // Dashes become slashes; the date must not be null.
        holder.date.setText(item.getTreatmentDate().replaceAll("-", "/"));
        // A null currency leaves only the price followed by a space.
        holder.price.setText(String.format("%s %s", String.format("%s", item.getPrice()), item.getCurrency() != null ? item.getCurrency() : ""));
        if (item.getServiceCode() != null && !item.getServiceCode().equals("")) {
            holder.typeContainer.setVisibility(View.VISIBLE);
            if (clinicState.equals("Canada") || clinicState.contains("United States"))
                holder.type.setText(item.getServiceCode() + "");
            else {
                // Linear search for the first catalogue entry whose id equals the treatment's
                // service code; later duplicates are never reached.
                for (int i = 0; i < services.size(); i++) {
                    if (services.get(i).getServiceId().equals(item.getServiceCode())) {
                        try {
                            // A service type id of "2" picks serviceCategories[2]; a non-numeric
                            // or out-of-range id throws, and the catch shows the raw service code
                            // instead.
                            holder.type.setText(serviceCategories[Integer.parseInt(services.get(i).getServiceTypeId())] + " - " + services.get(i).getName());
                        } catch (Exception e) {
                            holder.type.setText(item.getServiceCode() + "");
                            break;
                        }
                        break;
                    }
                }
            }
        } else {
            holder.typeContainer.setVisibility(View.GONE);
        }
        // The doctor row is hidden only when both names are null; if just one is null,
        // String.format prints it as "null".
        if (item.getName() == null && item.getSurname() == null) {
            holder.doctorContainer.setVisibility(View.GONE);
        } else {
            holder.doctorContainer.setVisibility(View.VISIBLE);
            holder.doctor.setText(String.format("%s %s", item.getName(), item.getSurname()));
        }
        // Treatment rows never show the diagnosis, treatment or archive parts, but they do show
        // the confirm and remove buttons.
        holder.diagnosisContainer.setVisibility(View.GONE);
        holder.treatmentContainer.setVisibility(View.GONE);
        holder.treatmentButtons.setVisibility(View.VISIBLE);
        holder.sendToArchived.setVisibility(View.GONE);
        // On Lollipop and later the dialog uses the Material light alert theme; before that, the
        // context's default theme.
        holder.sendToHistory.setOnClickListener(v -> {
            AlertDialog.Builder dialog;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                dialog = new AlertDialog.Builder(context, android.R.style.Theme_Material_Light_Dialog_Alert);
            } else {
                dialog = new AlertDialog.Builder(context);
            }

            // On yes, asks the server to confirm the treatment and builds a history Visit from it,
            // reusing the treatment id as the visit id and the service code as both type and
            // service id; the list itself changes only when treatmentUpdated runs.
            dialog.setCancelable(true).setPositiveButton(android.R.string.yes, (dialog1, which) -> {
                Communicator communicator = new Communicator();
                communicator.confirmTreatment(context, item.getTreatmentId());
                movedVisit = new Visit();
                movedVisit.setVisitId(item.getTreatmentId());
                movedVisit.setName(item.getName());
                movedVisit.setSurname(item.getSurname());
                movedVisit.setCurrency(item.getCurrency());
                movedVisit.setPrice(item.getPrice());
                movedVisit.setTeeth(item.getTooth());
                movedVisit.setDate(item.getTreatmentDate());
                movedVisit.setType(item.getServiceCode());
                movedVisit.setServiceId(item.getServiceCode());
                // The position is read when yes is tapped, not when the row was bound, so earlier
                // inserts or removals are taken into account.
                movedVisitPosition = holder.getAdapterPosition();
            }).setNegativeButton(android.R.string.cancel, null).setMessage(context.getResources().getString(R.string.confirm_treatment));
            final AlertDialog alert = dialog.create();
            alert.requestWindowFeature(Window.FEATURE_NO_TITLE);
            alert.show();
        });
        holder.remove.setOnClickListener(v -> {
            AlertDialog.Builder dialog;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                dialog = new AlertDialog.Builder(context, android.R.style.Theme_Material_Light_Dialog_Alert);
            } else {
                dialog = new AlertDialog.Builder(context);
            }

            dialog.setCancelable(true).setPositiveButton(android.R.string.yes, (dialog1, which) -> {
                Communicator communicator = new Communicator();
                communicator.removeTreatment(context, item.getTreatmentId());
                // treatmentUpdated drops the row once the server removed it; no copy goes to history.
                movedVisit = null;
                movedVisitPosition = holder.getAdapterPosition();
            }).setNegativeButton(android.R.string.cancel, null).setMessage(context.getResources().getString(R.string.remove_treatment));
            final AlertDialog alert = dialog.create();
            alert.requestWindowFeature(Window.FEATURE_NO_TITLE);
            alert.show();
        });

        // A single 150 by 150 pixel params object with weight 100 is shared by every tooth image
        // in this row.
        int weightSum = 100;
        LinearLayout.LayoutParams itemPageParam = new LinearLayout.LayoutParams(150,
                150);
        itemPageParam.gravity = Gravity.CENTER;
        itemPageParam.weight = weightSum;
        // Clears tooth views left over from the item this recycled row showed before.
        holder.teethLayout.removeAllViews();
        if (item.getTooth() != null && !item.getTooth().equals("")) {
            String[] teeth = item.getTooth().split(",");
            // With one to three teeth the container wraps its content; with four or more, as in
            // "11,12,13,14", it gets a fixed 155 dp width.
            if (teeth.length < 4)
                wrapContantTeeth(holder, true);
            else
                wrapContantTeeth(holder, false);
            // Nothing is drawn for a lone "0", or for a string such as "," that splits into no
            // parts, because split drops trailing empty strings.
            if (teeth.length == 0 || (teeth.length == 1 && teeth[0].equals("0")))
                return;
            // Each tooth becomes a vertical column: its number on top, its drawable below.
            for (String s : teeth) {
                LinearLayout test = new LinearLayout(context);
                test.setOrientation(LinearLayout.VERTICAL);

                TextView tv = new TextView(context);
                tv.setTextSize(12);
                tv.setText(s);
                LinearLayout.LayoutParams itemPageParam2 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                itemPageParam2.gravity = Gravity.CENTER;
                itemPageParam2.weight = 1;
                tv.setLayoutParams(itemPageParam2);
                test.addView(tv);
                ImageView image = new ImageView(context);
                // An unknown tooth name gives id 0 from getIdentifier, and the image stays empty.
                image.setImageResource(getResourceId("teeth_" + s));//teeth_16
                image.setLayoutParams(itemPageParam);
                test.addView(image);
                holder.teethLayout.addView(test);
            }
        } else
            wrapContantTeeth(holder, true);
    }

    /**
     * Binds a history visit: no time or treatment buttons, but an archive button, plus diagnosis
     * and treatment text when present.
     */
    private void history(VisitsViewHolder holder, int position) {
        Visit item = visitList.get(position);
        holder.treatmentButtons.setVisibility(View.GONE);
        holder.timeContaienr.setVisibility(View.GONE);
        // Overwritten with the labelled form below when the description is non-empty; otherwise
        // its container is hidden.
        holder.diagnosis.setText(item.getDescription());
        holder.date.setText(item.getDate().replaceAll("-", "/"));
        holder.price.setText(String.format("%s %s", String.format("%s", item.getPrice()), item.getCurrency() != null ? item.getCurrency() : ""));
        if (item.getServiceId() != null && !item.getServiceId().equals("")) {
            holder.typeContainer.setVisibility(View.VISIBLE);
            if (clinicState.equals("Canada") || clinicState.contains("United States"))
                holder.type.setText(item.getType() + "");
            else {
                for (int i = 0; i < services.size(); i++) {
                    if (services.get(i).getServiceId().equals(item.getServiceId())) {
                        try {
                            holder.type.setText(serviceCategories[Integer.parseInt(services.get(i).getServiceTypeId())] + " - " + services.get(i).getName());
                        } catch (Exception e) {
                            holder.type.setText(item.getServiceId() + "");
                            break;
                        }
                        break;
                    }
                }
            }
        } else {
            holder.typeContainer.setVisibility(View.GONE);
        }
        if (item.getName() == null && item.getSurname() == null) {
            // Here the doctor TextView itself is toggled, not doctorContainer as in treatments.
            holder.doctor.setVisibility(View.GONE);
        } else {
            holder.doctor.setVisibility(View.VISIBLE);
            holder.doctor.setText(item.getName() + " " + item.getSurname());
        }
        holder.sendToArchived.setVisibility(View.VISIBLE);
        holder.sendToArchived.setOnClickListener(v -> {
            AlertDialog.Builder dialog;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                dialog = new AlertDialog.Builder(context, android.R.style.Theme_Material_Light_Dialog_Alert);
            } else {
                dialog = new AlertDialog.Builder(context);
            }

            // On yes, asks the server to archive the visit and builds an Archived copy of every
            // shown field, with the visit's date as the visit date, for treatmentUpdated to
            // prepend.
            dialog.setCancelable(true).setPositiveButton(android.R.string.yes, (dialog1, which) -> {
                Communicator communicator = new Communicator();
                communicator.archiveVisit(context, item.getVisitId());
                movedArchived = new Archived();
                movedArchived.setName(item.getName());
                movedArchived.setSurname(item.getSurname());
                movedArchived.setCurrency(item.getCurrency());
                movedArchived.setPrice(item.getPrice());
                movedArchived.setDescription(item.getDescription());
                movedArchived.setVisitDate(item.getDate());
                movedArchived.setVisitId(item.getVisitId());
                movedArchived.setServiceId(item.getServiceId());
                movedArchived.setTeeth(item.getTeeth());
                movedArchived.setType(item.getType());
                movedArchived.setTreatment(item.getTreatment());
                movedVisitPosition = holder.getAdapterPosition();
            }).setNegativeButton(android.R.string.cancel, null).setMessage(context.getResources().getString(R.string.archive_treatment));
            final AlertDialog alert = dialog.create();
            alert.requestWindowFeature(Window.FEATURE_NO_TITLE);
            alert.show();
        });
        // An empty or null description hides the whole diagnosis block.
        if (item.getDescription() != null && !item.getDescription().equals("")) {
            holder.diagnosisContainer.setVisibility(View.VISIBLE);
            holder.diagnosis.setText(String.format("%s : %s", context.getString(R.string.diagnosis), item.getDescription()));
        } else {
            holder.diagnosisContainer.setVisibility(View.GONE);
        }

        if (item.getTreatment() != null && !item.getTreatment().equals("")) {
            holder.treatmentContainer.setVisibility(View.VISIBLE);
            holder.treatment.setText(String.format("%s : %s", context.getString(R.string.treatment), item.getTreatment()));
        } else {
            holder.treatmentContainer.setVisibility(View.GONE);
        }

        // Same tooth layout as in treatments, using the visit's teeth string.
        int weightSum = 100;
        LinearLayout.LayoutParams itemPageParam = new LinearLayout.LayoutParams(150,
                150);
        itemPageParam.gravity = Gravity.CENTER;
        itemPageParam.weight = weightSum;
        holder.teethLayout.removeAllViews();
        if (item.getTeeth() != null && !item.getTeeth().equals("")) {
            String[] teeth = item.getTeeth().split(",");
            if (teeth.length < 4)
                wrapContantTeeth(holder, true);
            else
                wrapContantTeeth(holder, false);
            if (teeth.length == 0 || (teeth.length == 1 && teeth[0].equals("0")))
                return;
            for (String s : teeth) {
                LinearLayout test = new LinearLayout(context);
                test.setOrientation(LinearLayout.VERTICAL);

                TextView tv = new TextView(context);
                tv.setTextSize(12);
                tv.setText(s);
                LinearLayout.LayoutParams itemPageParam2 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                itemPageParam2.gravity = Gravity.CENTER;
                itemPageParam2.weight = 1;
                tv.setLayoutParams(itemPageParam2);
                test.addView(tv);
                ImageView image = new ImageView(context);
                image.setImageResource(getResourceId("teeth_" + s));//teeth_16
                image.setLayoutParams(itemPageParam);
                test.addView(image);
                holder.teethLayout.addView(test);
            }
        } else
            wrapContantTeeth(holder, true);
    }

    /**
     * Binds a read-only archived visit: the time, treatment buttons and archive button are all
     * hidden.
     */
    private void archive(VisitsViewHolder holder, int position) {
        Archived item = archivedList.get(position);
        holder.treatmentButtons.setVisibility(View.GONE);
        holder.sendToArchived.setVisibility(View.GONE);
        holder.timeContaienr.setVisibility(View.GONE);
        holder.diagnosis.setText(item.getDescription());
        // Uses the stored visit date; it must not be null.
        holder.date.setText(item.getVisitDate().replaceAll("-", "/"));
        holder.price.setText(String.format("%s %s", String.format("%s", item.getPrice()), item.getCurrency() != null ? item.getCurrency() : ""));
        if (item.getServiceId() != null && !item.getServiceId().equals("")) {
            holder.typeContainer.setVisibility(View.VISIBLE);
            // For Canada and United States clinics the raw service id is shown.
            if (clinicState.equals("Canada") || clinicState.contains("United States"))
                holder.type.setText(item.getServiceId() + "");
            else {
                for (int i = 0; i < services.size(); i++) {
                    if (services.get(i).getServiceId().equals(item.getServiceId())) {
                        try {
                            holder.type.setText(serviceCategories[Integer.parseInt(services.get(i).getServiceTypeId())] + " - " + services.get(i).getName());
                        } catch (Exception e) {
                            holder.type.setText(item.getServiceId() + "");
                            break;
                        }
                        break;
                    }
                }
            }
        } else {
            holder.typeContainer.setVisibility(View.GONE);
        }
        if (item.getName() == null && item.getSurname() == null) {
            holder.doctor.setVisibility(View.GONE);
        } else {
            holder.doctor.setVisibility(View.VISIBLE);
            holder.doctor.setText(item.getName() + " " + item.getSurname());
        }

        if (item.getDescription() != null && !item.getDescription().equals("")) {
            holder.diagnosisContainer.setVisibility(View.VISIBLE);
            holder.diagnosis.setText(String.format("%s : %s", context.getString(R.string.diagnosis), item.getDescription()));
        } else {
            holder.diagnosisContainer.setVisibility(View.GONE);
        }

        if (item.getTreatment() != null && !item.getTreatment().equals("")) {
            holder.treatmentContainer.setVisibility(View.VISIBLE);
            holder.treatment.setText(String.format("%s : %s", context.getString(R.string.treatment), item.getTreatment()));
        } else {
            holder.treatmentContainer.setVisibility(View.GONE);
        }

        int weightSum = 100;
        LinearLayout.LayoutParams itemPageParam = new LinearLayout.LayoutParams(150,
                150);
        itemPageParam.gravity = Gravity.CENTER;
        itemPageParam.weight = weightSum;
        holder.teethLayout.removeAllViews();
        // Same tooth rendering as the other two binders; "0" alone still draws nothing.
        if (item.getTeeth() != null && !item.getTeeth().equals("")) {
            String[] teeth = item.getTeeth().split(",");
            if (teeth.length < 4)
                wrapContantTeeth(holder, true);
            else
                wrapContantTeeth(holder, false);
            if (teeth.length == 0 || (teeth.length == 1 && teeth[0].equals("0")))
                return;
            for (String s : teeth) {
                LinearLayout test = new LinearLayout(context);
                test.setOrientation(LinearLayout.VERTICAL);

                TextView tv = new TextView(context);
                tv.setTextSize(12);
                tv.setText(s);
                LinearLayout.LayoutParams itemPageParam2 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                itemPageParam2.gravity = Gravity.CENTER;
                itemPageParam2.weight = 1;
                tv.setLayoutParams(itemPageParam2);
                test.addView(tv);
                ImageView image = new ImageView(context);
                image.setImageResource(getResourceId("teeth_" + s));//teeth_16
                image.setLayoutParams(itemPageParam);
                test.addView(image);
                holder.teethLayout.addView(test);
            }
        } else
            wrapContantTeeth(holder, true);

    }

    /**
     * Replaces the container's layout params on every bind: either wrap content or 155 dp
     * converted to pixels wide, always wrap content high and aligned to the parent's right edge.
     */
    private void wrapContantTeeth(VisitsViewHolder holder, boolean wrap) {
        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(
                wrap ? LinearLayout.LayoutParams.WRAP_CONTENT : (int) Utils.pxFromDp(context, 155), LinearLayout.LayoutParams.WRAP_CONTENT
        );
        layoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        holder.teethContainer.setLayoutParams(layoutParams);
    }

    @Override
    public void onItemClick(View view, int viewId, int position) {
        // While selection mode is on, a tap toggles the row's selection instead of opening it.
        // position indexes the active list; viewId is only passed along.
        if (longPressed)
            selectItem(view, viewId, position);
        else
            launchVisitViewActivity(position);
    }

    /**
     * Outside Canada and United States clinics with consent form flag 1, a long press does
     * nothing.
     */
    @Override
    public void onItemLongClick(View view, int viewId, int position) {
        if ((clinicState.equals("Canada") || clinicState.contains("United States")) && consentForm == 1) {
            longPressed = true;
            // Tells the host activity that selection mode has started before the pressed row is
            // toggled.
            visitsSelectInterface.visitSelected(true);
            selectItem(view, viewId, position);
        }
    }

    /**
     * Toggles the item at position in and out of the selection while selection mode is on.
     */
    private void selectItem(View view, int viewId, int position) {
        if (type == TREATMENTS) {
            Treatment item = treatmentList.get(position);
            // The InvoiceRow is built from the service code, price, currency and teeth, with a
            // fixed "" and "1"; removal later relies on InvoiceRow equality with a row built the
            // same way.
            InvoiceRow invoiceRow = new InvoiceRow("", item.getServiceCode(), item.getPrice(), item.getCurrency(), "1", item.getTooth());
            // Selection is keyed on the item, as row views are recycled for other items; binding
            // paints it.
            if (selectedItems.contains(item)) {
                selectedTreatments.remove(invoiceRow);
                selectedItems.remove(item);
            } else {

                selectedTreatments.add(invoiceRow);
                selectedItems.add(item);
            }
        } else if (type == HISTORY) {
            Visit item = visitList.get(position);
            // History visits give their service id and teeth in place of a treatment's service
            // code and tooth.
            InvoiceRow invoiceRow = new InvoiceRow("", item.getServiceId(), item.getPrice(), item.getCurrency(), "1", item.getTeeth());
            if (selectedItems.contains(item)) {
                selectedTreatments.remove(invoiceRow);
                selectedItems.remove(item);
            } else {
                selectedTreatments.add(invoiceRow);
                selectedItems.add(item);
            }
        } else if (type == ARCHIVE) {
            // Archived rows are never selected: as a plain tap, they only say they can't be changed.
            launchVisitViewActivity(position);
        }
        // Rebinding this one row repaints its background from selectedItems.
        notifyItemChanged(position);
    }

    /**
     * Returns the adapter's own list, not a copy, so later selections and unselectAllViews change
     * what the caller holds.
     */
    public ArrayList<InvoiceRow> getSelectedTreatments() {
        return selectedTreatments;
    }

    /**
     * Leaves selection mode for every adapter instance, since the flag is static, clears both
     * selection lists and rebinds all rows so they turn white again; the host is not called back
     * here.
     */
    public void unselectAllViews() {
        longPressed = false;
        selectedTreatments.clear();
        selectedItems.clear();
        notifyDataSetChanged();
    }

    @Override
    public int getItemViewType(int position) {
        return super.getItemViewType(position);
    }

    /**
     * Archived rows only show a toast; the other types pass their whole item under "visit_id",
     * along with the client name and the list type.
     */
    private void launchVisitViewActivity(Integer position) {
        if (type == ARCHIVE) {
            Toast.makeText(context, context.getResources().getString(R.string.cant_change_archived), Toast.LENGTH_SHORT).show();
        } else {
            // The context must be an Activity, because the result comes back through
            // startActivityForResult with Constants.VISIT_REQUEST.
            Intent visitViewIntent = new Intent(context, VisitActivity.class);
            visitViewIntent.putExtra("action", "view_visit");
            visitViewIntent.putExtra("user", clientName);
            visitViewIntent.putExtra("type", "view_visit_from_profile");
            if (type == TREATMENTS) {
                visitViewIntent.putExtra("visit_id", treatmentList.get(position));
            } else if (type == HISTORY) {
                visitViewIntent.putExtra("visit_id", visitList.get(position));
            } else if (type == ARCHIVE) {
                visitViewIntent.putExtra("visit_id", archivedList.get(position));
            }

            visitViewIntent.putExtra("treatment_type", type);
            // The position lets the result handler know which row the opened visit came from.
            visitViewIntent.putExtra("visit_position", position);
            ((Activity) context).startActivityForResult(visitViewIntent, Constants.VISIT_REQUEST);
        }
    }

    /**
     * Any type other than TREATMENTS or HISTORY counts the archived list.
     */
    @Override
    public int getItemCount() {
        if (type == TREATMENTS)
            return treatmentList.size();
        else if (type == HISTORY)
            return visitList.size();
        else
            return archivedList.size();
    }

    /**
     * Looks up a drawable by name in this app's package; getIdentifier returns 0 when nothing
     * matches, so -1 comes back only if the lookup throws.
     */
    private int getResourceId(String pVariableName) {
        try {
            return context.getResources().getIdentifier(pVariableName, "drawable", context.getPackageName());
        } catch (Exception e) {
            e.printStackTrace();
            return -1;
        }
    }

    /**
     * The parameter hides the type field and says which list the last confirmed dialog acted on.
     */
    @Override
    public void treatmentUpdated(int type) {
        // A confirmed treatment leaves the list and its copy goes to the top of history; a removed
        // one (movedVisit null) just leaves the list.
        if (type == TREATMENTS) {
            treatmentList.remove(movedVisitPosition);
            if (movedVisit != null)
                visitList.add(0, movedVisit);
        } else if (type == HISTORY) {
            // An archived visit leaves history and its copy goes to the top of the archive list;
            // an ARCHIVE type changes no list and only refreshes.
            visitList.remove(movedVisitPosition);
            if (movedArchived != null)
                archivedList.add(0, movedArchived);
        }
        // Rebinds every row, because an index was removed and an item inserted.
        notifyDataSetChanged();
    }
}
