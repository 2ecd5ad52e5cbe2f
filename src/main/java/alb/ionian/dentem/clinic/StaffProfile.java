/*
 * Shows one staff member passed in the launching intent as a serialized User, lets the user switch
 * the form into edit mode, and sends updates or a delete request through Communicator. The enabled
 * flag is shared by setEnabled, the options menu and the saved instance state, so edit mode
 * survives recreation and the menu shows edit or save to match. Server replies arrive as
 * ResponseEvent on the bus, which is registered only between onResume and onPause. A "Staff
 * Deleted" reply finishes the screen with a deleted result, and other successful replies only show
 * a toast. The updated flag decides whether back or up navigation hands the edited User back to
 * the caller.
 */
package alb.ionian.dentem.clinic;

import alb.ionian.dentem.R;
import alb.ionian.dentem.adapter.SpinnerArrayAdapter;
import alb.ionian.dentem.bus.BusProvider;
import alb.ionian.dentem.communicator.Communicator;
import alb.ionian.dentem.event.v2.ResponseEvent;
import alb.ionian.dentem.models.v2.Pivot;
import alb.ionian.dentem.models.v2.User;
import alb.ionian.dentem.utils.TextBarlow;
import alb.ionian.dentem.utils.Utils;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.google.android.material.snackbar.Snackbar;
import com.squareup.otto.Subscribe;

import java.util.ArrayList;
import java.util.Objects;

public class StaffProfile extends AppCompatActivity {

    /**
     * These view fields are filled by StaffProfile_ViewBinding when ButterKnife.bind runs, so they
     * stay package-visible and are null until onCreate binds them.
     */
    @BindView(R.id.staffName)
    EditText name;
    @BindView(R.id.staffSurname)
    EditText surname;
    @BindView(R.id.staffEmail)
    EditText email;
    @BindView(R.id.staffPassword)
    EditText password;
    @BindView(R.id.staffRoleSpinner)
    Spinner roleSpinner;
    @BindView(R.id.admin_role)
    TextView adminRole;
    @BindView(R.id.delete_staff)
    Button deleteStaff;

    /**
     * Assigned only in onCreateOptionsMenu; the edit branch of onOptionsItemSelected and update
     * both rely on the menu having been created first.
     */
    private MenuItem edit;
    private MenuItem save;

    /**
     * Set once a save request has been sent; on back or up it causes the edited staff object to be
     * returned with RESULT_OK.
     */
    private boolean updated = false;

    /**
     * Read from the "staff_id" extra; update changes this same object before sending it, and it is
     * the object returned to the caller.
     */
    private User staff;

    private ProgressDialog dialog;

    /**
     * Tracks whether the form is editable and is saved under "enabled" so a recreated activity
     * restores edit mode.
     */
    private boolean enabled = false;

    private String staffType = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.staff_profile);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        // Binding must happen before the typeface calls below, because the view fields are null
        // until then.
        ButterKnife.bind(this);
        Objects.requireNonNull(getSupportActionBar()).setTitle("");
        TextBarlow toolbarTitle = findViewById(R.id.toolbar_title);
        Typeface tf = Typeface.createFromAsset(getAssets(), "fonts/Barlow-Light.otf");
        name.setTypeface(tf);
        surname.setTypeface(tf);
        email.setTypeface(tf);
        password.setTypeface(tf);
        // The extra is required: requireNonNull throws if the intent has no extras or the
        // "staff_id" entry is missing.
        staff = (User) Objects.requireNonNull(getIntent().getExtras()).getSerializable("staff_id");
        toolbarTitle.setText(String.format("%s %s", Objects.requireNonNull(staff).getName(), staff.getSurname()));
        // Indeterminate, cancelable loading dialog; displayData dismisses it, and onResume
        // dismisses it again.
        dialog = ProgressDialog.show(
                this,
                "",
                "Loading staff...",
                true,
                true);
        // initViews gives the spinner its adapter and disables the form, so displayData can then
        // select the role index.
        initViews();
        displayData(staff);
        // After recreation in edit mode, the form is re-enabled; onCreateOptionsMenu reads the
        // same flag to show save instead of edit.
        if (savedInstanceState != null && savedInstanceState.getBoolean("enabled", false)) {
            setEnabled(true);
            Utils.hideKeyboard(this);
        }

        // Deletion needs confirmation; only the positive button sends the request, and the screen
        // closes later, when onResponseEvent sees the server's reply.
        deleteStaff.setOnClickListener(v -> new AlertDialog.Builder(StaffProfile.this)
                .setTitle("")
                .setCancelable(true)
                .setMessage(getResources().getString(R.string.are_you_sure_you_want_to_delete_patient) + " " + staff.getName() + " " + staff.getSurname())
                .setPositiveButton(R.string.yes, (dialog, i) -> {
                    new Communicator().deleteStaff(StaffProfile.this, staff.getUserId());
                })
                .setNegativeButton(R.string.cancel, (dialog, i) -> dialog.cancel())
                .create()
                .show());
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.edit_save_menu, menu);
        Objects.requireNonNull(getSupportActionBar()).setHomeAsUpIndicator(R.drawable.vector_arrow_left);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        edit = menu.findItem(R.id.edit);
        save = menu.findItem(R.id.save);
        // Menu items follow the enabled flag, so a screen recreated in edit mode shows save rather
        // than edit.
        if (enabled) {
            edit.setVisible(false);
            save.setVisible(true);
        } else {
            edit.setVisible(true);
            save.setVisible(false);
        }
        return true;
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putBoolean("enabled", enabled);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // Up navigation behaves like onBackPressed: the result is set only when a save was
            // sent.
            case android.R.id.home:
                if (updated) {
                    Intent returnIntent = new Intent();
                    returnIntent.putExtra("staff_user", staff);
                    setResult(RESULT_OK, returnIntent);
                }
                finish();
                break;
            case R.id.edit:
                setEnabled(true);
                edit.setVisible(false);
                save.setVisible(true);
                break;
            case R.id.save:
                update();
                break;
        }
        // super is called for every item, including the ones handled above.
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        if (updated) {
            Intent returnIntent = new Intent();
            returnIntent.putExtra("staff_user", staff);
            setResult(RESULT_OK, returnIntent);
        }
        finish();
    }

    /**
     * Checks that name, surname and email are filled in, copies the form into staff, sends the
     * update and leaves edit mode. A blank or spaces-only password is sent as an empty string;
     * otherwise the typed text goes through Utils.md5.
     */
    private void update() {
        // Map the spinner position to the staff type code
        String staffType;
        // Spinner ids 0, 1 and 2 map to "d", "r" and "a", matching the order of the list built in
        // initViews; any other id falls back to "d". For example, choosing the third entry gives
        // id 2 and type "a".
        switch ((int) roleSpinner.getSelectedItemId()) {
            case 0:
            default:
                staffType = "d";
                break;
            case 1:
                staffType = "r";
                break;
            case 2:
                staffType = "a";
                break;

        }
        // If a required field is empty, a snackbar is shown and the method returns before staff is
        // changed.
        if(name.getText().toString().isEmpty() || surname.getText().toString().isEmpty() || email.getText().toString().isEmpty()){
            Snackbar.make(email, R.string.please_complete_all_required_fields, Snackbar.LENGTH_SHORT).show();
            return;
        }
        // Spaces are stripped only for the emptiness check; the hashed value uses the text as
        // typed, so " ab " is hashed with its spaces.
        if (!password.getText().toString().replaceAll(" ", "").equals("")) {
            staff.setPassword(Utils.md5(password.getText().toString()));
        }else{
            staff.setPassword("");
        }
        staff.setName(name.getText().toString());
        staff.setSurname(surname.getText().toString());
        staff.setEmail(email.getText().toString());
        // Staff of type "s" keep their pivot and user type. For any other staff member, a new
        // Pivot holding only the chosen type replaces the old one.
        if(!staff.getPivot().getStaffType().equals("s")) {
            Pivot pivot = new Pivot();
            pivot.setStaffType(staffType);
            staff.setPivot(pivot);
            staff.setUserType(staffType);
        }
        new Communicator().updateStaff(this, staff);
        // The flag and the switch out of edit mode happen as soon as the request is sent, before
        // any reply; the success toast arrives later through the bus.
        updated = true;
        edit.setVisible(true);
        save.setVisible(false);
        setEnabled(false);
    }

    private void initViews() {
        // The order of these entries must match the index mapping in update and displayData.
        ArrayList<String> list = new ArrayList<>();
        list.clear();
        list.add(getString(R.string.dentist));
        list.add(getString(R.string.receptionist));
        list.add(getString(R.string.assistant));
        SpinnerArrayAdapter dataAdapter = new SpinnerArrayAdapter(this, android.R.layout.simple_list_item_1, list);
        roleSpinner.setAdapter(dataAdapter);
        setEnabled(false);
    }

    /**
     * The delete button is visible only in edit mode, and never for staff of type "s".
     */
    private void setEnabled(boolean enabled) {
        this.enabled = enabled;
        name.setEnabled(enabled);
        surname.setEnabled(enabled);
        email.setEnabled(enabled);
        password.setEnabled(enabled);
        roleSpinner.setEnabled(enabled);
        if(enabled && !staff.getPivot().getStaffType().equals("s")){
            deleteStaff.setVisibility(View.VISIBLE);
        }else{
            deleteStaff.setVisibility(View.GONE);
        }
    }

    private void displayData(User staff) {
        name.setText(staff.getName());
        surname.setText(staff.getSurname());
        email.setText(staff.getEmail());
        // Type "s" hides the spinner and shows the admin label instead; an unmatched type leaves
        // the spinner on its first entry.
        switch (staff.getPivot().getStaffType()) {
            case "d":
                roleSpinner.setSelection(0);
                break;
            case "r":
                roleSpinner.setSelection(1);
                break;
            case "a":
                roleSpinner.setSelection(2);
                break;
            case "s":
                roleSpinner.setVisibility(View.GONE);
                adminRole.setVisibility(View.VISIBLE);
                break;
        }
        // Closes the loading dialog opened in onCreate.
        dialog.dismiss();
    }

    @Subscribe
    public void onResponseEvent(ResponseEvent event) {
        // Failed responses are ignored here. The message must equal "Staff Deleted" exactly; any
        // other successful reply, including one with no message, is treated as a completed save.
        if (event.getServerResponse().isSuccessful()) {
            if (event.getServerResponse().getMessage() != null && event.getServerResponse().getMessage().equals("Staff Deleted")) {
                Intent returnIntent = new Intent();
                returnIntent.putExtra("deleted", true);
                returnIntent.putExtra("staff_user", staff);
                setResult(RESULT_OK, returnIntent);
                finish();
            } else {
                Toast.makeText(this, R.string.staff_updated, Toast.LENGTH_SHORT).show();
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Registering here and unregistering in onPause means replies posted while the screen is
        // paused are not delivered to it.
        BusProvider.getInstance().register(this);
        // Dismissed here as well, in case the dialog is still showing on resume.
        dialog.dismiss();
    }

    @Override
    protected void onPause() {
        super.onPause();
        BusProvider.getInstance().unregister(this);
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
    }
}
