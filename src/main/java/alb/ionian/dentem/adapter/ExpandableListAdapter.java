/*
 * Shows a patient's anamnesis as an expandable list. Group titles come from headerTitles, and each
 * group's rows come from dataTitles under that same title. Each header has an add button that
 * opens a text dialog and reports the group position and text to the hosting Context, which must
 * implement AddedAnamnesisListener. Each row has edit and delete buttons; both work out the record
 * kind from the group title and read the server id from the patient's allergy, surgery or disease
 * list at the row's position. An edit writes the new text into the User model and then sends the
 * update through Communicator; a delete is sent through Communicator once the user confirms.
 */
package alb.ionian.dentem.adapter;

import alb.ionian.dentem.R;
import alb.ionian.dentem.communicator.Communicator;
import alb.ionian.dentem.interfaces.AddedAnamnesisListener;
import alb.ionian.dentem.models.v2.User;

import android.content.Context;
import android.graphics.Typeface;
import android.os.Build;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.BaseExpandableListAdapter;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TableRow;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class ExpandableListAdapter extends BaseExpandableListAdapter {

    private Context context;
    private List<String> headerTitles;
    private HashMap<String, ArrayList<String>> dataTitles;
    /**
     * Its allergy, surgery and disease lists are indexed by row position, so the row order in
     * dataTitles must match the order of those lists.
     */
    private User patient;
    /**
     * Decides whether an edit also sends the edited disease's own type; it starts false, so
     * updates pass an empty type.
     */
    private boolean disease = false;
    /**
     * Row and group of the most recent delete tap, read through the getters below; both stay -1
     * until a delete button is pressed.
     */
    private int deletedItem = -1;
    private int deletedType = -1;
    /**
     * Row and group of the most recent edit tap; the edit dialog's save handler reads these, not
     * its own parameters, to pick which model entry gets the new text.
     */
    private int editedItem = -1;
    private int editedType = -1;
    private int newType = -1;
    /**
     * Kind name ("allergy", "surgery" or "disease") set by the row handlers; the delete
     * confirmation reads it only when Yes is pressed.
     */
    private String type;
    /**
     * Server id of the row picked for deletion, kept as text for the confirmation callback.
     */
    private String anamnesisId;
    private String typeString;
    private String childText;

    /**
     * Keeps the caller's list, map and patient by reference, so whatever the caller later puts in
     * them is what the adapter reads.
     */
    public ExpandableListAdapter(Context context, List<String> headerTitles, HashMap<String, ArrayList<String>> dataTitles, User patient) {
        this.context = context;
        this.headerTitles = headerTitles;
        this.dataTitles = dataTitles;
        this.patient = patient;
    }

    @Override
    public int getGroupCount() {
        return this.headerTitles.size();
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        // Rows are looked up by the group's title, so every header title needs an entry in
        // dataTitles.
        return this.dataTitles.get(this.headerTitles.get(groupPosition)).size();
    }

    @Override
    public Object getGroup(int groupPosition) {
        return this.headerTitles.get(groupPosition);
    }

    @Override
    public Object getChild(int groupPosition, int childPosititon) {
        return this.dataTitles.get(this.headerTitles.get(groupPosition)).get(childPosititon);
    }

    @Override
    public long getGroupId(int groupPosition) {
        // Ids are plain positions and hasStableIds is false, so an item's id changes whenever
        // items move.
        return groupPosition;
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        return childPosition;
    }

    @Override
    public boolean hasStableIds() {
        return false;
    }

    @Override
    public View getGroupView(final int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
        String groupName = (String) getGroup(groupPosition);

        // A recycled header view is reused, and a new one is inflated only when the list hands
        // none back.
        if (convertView == null) {
            LayoutInflater infalInflater = (LayoutInflater) this.context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = infalInflater.inflate(R.layout.list_item_patient_profile_header, null);
        }

        TextView textView = convertView
                .findViewById(R.id.txt_patient_profile_list);
        textView.setText(groupName);

        ImageButton addAnamnesis = convertView.findViewById(R.id.addAnamnesis);

        // The listener is set again on every bind and replaces the one from an earlier group, so
        // the captured groupPosition always matches the header on screen.
        addAnamnesis.setOnClickListener(view -> {
            AlertDialog.Builder builder = new AlertDialog.Builder(context, R.style.MaterialDialog);
            final LinearLayout layout = new LinearLayout(context);
            LinearLayout.LayoutParams linLayoutParams = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT);
            layout.setOrientation(LinearLayout.VERTICAL);
            layout.setPadding(20, 0, 20, 0);
            layout.setLayoutParams(linLayoutParams);
            EditText input = new EditText(context);
            layout.addView(input);
            builder.setView(layout);
            // The group position is passed on as the anamnesis kind, so group order decides what
            // gets added. The host (PatientProfile) sends it and then tells the fragment.
            builder.setPositiveButton(R.string.add, (dialog, i) -> ((AddedAnamnesisListener) context).added(groupPosition, input.getText().toString()));
            builder.setNegativeButton(R.string.cancel, null);
            // The title suffix follows group order: 0 allergies, 1 surgeries, 2 diseases. Any
            // other position gets just the "add" text.
            switch (groupPosition) {
                case 0:
                    builder.setTitle(context.getString(R.string.add) + " " + context.getString(R.string.alergji));
                    break;

                case 1:
                    builder.setTitle(context.getString(R.string.add) + " " + context.getString(R.string.surgeries));
                    break;

                case 2:
                    builder.setTitle(context.getString(R.string.add) + " " + context.getString(R.string.semundje));
                    break;

                default:
                    builder.setTitle(context.getString(R.string.add));
                    break;
            }
            builder.show();
        });
        // Stops the button from taking focus, so a tap on the header row still expands and
        // collapses the group.
        addAnamnesis.setFocusable(false);

        return convertView;
    }

    @Override
    public View getChildView(final int groupPosition, final int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
        // Holds the text of the most recently bound row; the click handlers call getChild again
        // instead of reading this field.
        childText = (String) getChild(groupPosition, childPosition);
        if (convertView == null) {
            LayoutInflater infalInflater = (LayoutInflater) this.context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = infalInflater.inflate(R.layout.list_item_patient_profile, null);
        }

        TextView txtListChild = convertView
                .findViewById(R.id.txt_patient_profile_list);
        ImageView editAnamnesis = convertView.findViewById(R.id.edit_anamnesis);
        ImageView deleteAnamnesis = convertView.findViewById(R.id.delete_anamnesis);

        txtListChild.setText(childText);
        // Records which row and group are being edited, then maps the group title to a kind number
        // by substring match: 0 allergy, 1 surgery, 2 disease. It falls back to allergy when no
        // resource matches.
        editAnamnesis.setOnClickListener(view -> {

            Log.e("Disease", getChild(groupPosition, childPosition) + " " + getGroup(groupPosition));
            String name = (String) getGroup(groupPosition);
            int type = 0;
            this.type = "allergy";
            editedItem = childPosition;
            editedType = groupPosition;
            // This match is case-sensitive, while the delete handler and the save step lowercase
            // both sides first.
            if (name.contains(context.getString(R.string.alergji))) {
                type = 0;
                this.type = "allergy";
            } else if (name.contains(context.getString(R.string.surgerie))) {
                type = 1;
                this.type = "surgery";

            } else if (name.contains(context.getString(R.string.semundje))) {
                type = 2;
                this.type = "disease";

            }
            Log.e("childText", getChild(groupPosition, childPosition) + " " + childPosition + " " + groupPosition);
            editAnamnesis(type, (String) getChild(groupPosition, childPosition), childPosition, groupPosition);
        });
        // Finds the record kind and server id from the group title, stores them in fields and asks
        // for confirmation. deletedItem and deletedType are set at tap time, even if the user then
        // answers no.
        deleteAnamnesis.setOnClickListener(view -> {

            String name = (String) getGroup(groupPosition);
            type = "allergy";
            anamnesisId = "";
            deletedItem = childPosition;
            deletedType = groupPosition;

            if (name.toLowerCase().contains(context.getString(R.string.alergji).toLowerCase())) {
                type = "allergy";
                // Example: a tap on row 2 under the allergy title reads
                // patient.getAllergies().get(2), and an id of 17 is sent as "17".
                anamnesisId = "" + patient.getAllergies().get(childPosition).getAllergy_id();

            } else if (name.toLowerCase().contains(context.getString(R.string.surgeries).toLowerCase())) {
                type = "surgery";
                anamnesisId = "" + patient.getSurgeries().get(childPosition).getSurgeryId();

            } else if (name.toLowerCase().contains(context.getString(R.string.semundje).toLowerCase())) {
                type = "disease";
                anamnesisId = "" + patient.getDiseases().get(childPosition).getDisease_id();
            }

            AlertDialog alertDialog;
            // The framework Material alert theme is used only from API 21, where that style
            // exists; older versions get the default dialog.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                alertDialog = new AlertDialog.Builder(context, android.R.style.Theme_Material_Light_Dialog_Alert).create();
            } else {
                alertDialog = new AlertDialog.Builder(context).create();
            }

            alertDialog.setTitle("");
            alertDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            alertDialog.setMessage(context.getResources().getString(R.string.sure_to_delete_anamnesis));
            alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, context.getResources().getString(R.string.yes),
                    (dialog, which) -> new Communicator().deleteAnamnesis(context, anamnesisId, type));
            alertDialog.setButton(AlertDialog.BUTTON_NEGATIVE, context.getResources().getString(R.string.no),
                    (dialog, which) -> dialog.dismiss());
            alertDialog.show();
        });
        return convertView;
    }

    /**
     * Row index within its group of the most recent delete tap, or -1 if there has been none.
     */
    public int getDeletedItem() {
        return deletedItem;
    }

    public int getDeletedType() {
        return deletedType;
    }

    public User getPatient() {
        return patient;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        return true;
    }


    /**
     * Shows a text box filled with the current entry. On save it works out the kind and id again
     * from the group title, writes the text into the patient model at editedItem according to
     * editedType, then sends the update. The type parameter is not read in the body.
     */
    private void editAnamnesis(int type, String anamnesis, int childPosition, int groupPosition) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context, R.style.MaterialDialog);

        final LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setPadding(20, 0, 20, 0);

        final EditText input = new EditText(context);
        TableRow.LayoutParams lp = new TableRow.LayoutParams(
                TableRow.LayoutParams.MATCH_PARENT,
                TableRow.LayoutParams.WRAP_CONTENT);
        lp.setMargins(20, 0, 20, 0);
        input.setLayoutParams(lp);
        input.setTypeface(Typeface.createFromAsset(context.getAssets(), "fonts/Barlow-Light.otf"));

        input.setText(anamnesis);
        layout.addView(input);

        builder.setTitle(R.string.edit_anamnesis);
        builder.setView(layout);
        builder.setPositiveButton(R.string.edit, (dialog, which) -> {
            String name = (String) getGroup(groupPosition);
            String anamnesisId = "";
            typeString = "";

            if (name.toLowerCase().contains(context.getString(R.string.alergji).toLowerCase())) {
                typeString = "allergy";
                anamnesisId = "" + patient.getAllergies().get(childPosition).getAllergy_id();

            } else if (name.toLowerCase().contains(context.getString(R.string.surgeries).toLowerCase())) {
                typeString = "surgery";
                anamnesisId = "" + patient.getSurgeries().get(childPosition).getSurgeryId();

            } else if (name.toLowerCase().contains(context.getString(R.string.semundje).toLowerCase())) {
                typeString = "disease";
                anamnesisId = "" + patient.getDiseases().get(childPosition).getDisease_id();
            }

            String text = input.getText().toString();

            // The local patient model is changed first and the server call follows. Groups 0, 1
            // and 2 map to allergies, surgeries and diseases; any other group leaves the model
            // unchanged.
            switch (editedType) {
                case 0:
                    patient.getAllergies().get(editedItem).setAllergy(text);
                    break;

                case 1:
                    patient.getSurgeries().get(editedItem).setSurgery(text);
                    break;

                case 2:
                    patient.getDiseases().get(editedItem).setDisease(text);
                    break;
            }


            // An empty disease type is sent unless disease is true; in that case the edited
            // disease's own type goes along.
            if (!disease) {
                new Communicator().updateAnamnesis(context, anamnesisId, typeString, text, "");
            } else {
                new Communicator().updateAnamnesis(context, anamnesisId, typeString, text, patient.getDiseases().get(editedItem).getDisease_type());
            }
        });
        builder.setNegativeButton(R.string.cancel, null);

        builder.show();
    }
}
