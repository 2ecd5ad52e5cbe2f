/*
 * Shows a fixed list of settings and, on a tap, opens the matching dialog or action: language,
 * patient sort order, password change, feedback email, invite, or sign-out. Sort and language
 * choices are stored through Helper. A language change also updates the resource configuration and
 * recreates the activity so strings reload. A password change is sent through Communicator, and
 * its outcome arrives as a ResponseEvent or ErrorEvent on the Otto bus, which the activity listens
 * to only between onResume and onPause. The progressDialog built in onCreate is shown before a
 * request and dismissed by either event handler.
 */
package alb.ionian.dentem.clinic;

import alb.ionian.dentem.R;
import alb.ionian.dentem.adapter.SpinnerArrayAdapter;
import alb.ionian.dentem.bus.BusProvider;
import alb.ionian.dentem.communicator.Communicator;
import alb.ionian.dentem.event.v2.ErrorEvent;
import alb.ionian.dentem.event.v2.ResponseEvent;
import alb.ionian.dentem.utils.Helper;
import alb.ionian.dentem.utils.TextBarlow;
import alb.ionian.dentem.utils.Utils;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.google.android.gms.common.api.GoogleApiClient;
import com.squareup.otto.Subscribe;

import java.util.ArrayList;
import java.util.Locale;
import java.util.Objects;

/**
 * Acts as its own list click listener, so onItemClick forwards each tapped position straight to
 * onListClick.
 */
public class Settings extends AppCompatActivity implements AdapterView.OnItemClickListener{

    @BindView(R.id.toolbar_settings)
    Toolbar toolbar;
    @BindView(R.id.settingsListView)
    ListView settingsListView;
    @BindView(R.id.oldPassword)
    EditText oldPassword;
    @BindView(R.id.newPassword)
    EditText newPassword;
    /**
     * Row labels in display order; each label's index is the case number that onListClick switches
     * on.
     */
    private ArrayList<String> settings;
    private Boolean getNotified;
    private ProgressDialog progressDialog;
    /**
     * Connected in onCreate and handed to Utils.logout when the sign-out row is tapped.
     */
    private GoogleApiClient mGoogleApiClient;
    /**
     * Holds the password dialog from showResetPasswordDialog so the cancel listener can dismiss
     * it.
     */
    private Dialog dialog;
    private EditText confirmNew;
    /**
     * Shared by showLanguageDialog and its save handler: it starts as the current configuration
     * locale and is replaced by the chosen language before restartInLocale.
     */
    private Locale locale;
    /**
     * Last sort key written by one of the sort radio buttons.
     */
    private String selectedSort;
    private Helper helper;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);
        //Injecting the views with Butterknife library
        ButterKnife.bind(this);
        // Empty title so that only the custom TextBarlow title below shows in the toolbar.
        this.toolbar.setTitle("");
        setSupportActionBar(this.toolbar);
        TextBarlow toolbarTitle = findViewById(R.id.toolbar_title);
        toolbarTitle.setText(getString(R.string.settings));
        //Change the font
        oldPassword.setTypeface(Typeface.createFromAsset(getAssets(), "fonts/Barlow-Light.otf"));
        newPassword.setTypeface(Typeface.createFromAsset(getAssets(), "fonts/Barlow-Light.otf"));
        mGoogleApiClient = Utils.buildGoogleApiClient(this).build();
        mGoogleApiClient.connect();
        helper = Helper.getInstance();
        // Removing the focus from EditText
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        //Populate list
        settings = new ArrayList<>();
        // The order here fixes positions 0 to 5 used by onListClick; inserting a row shifts every
        // later case.
        settings.add(getString(R.string.language));
        settings.add(getString(R.string.sort));
        settings.add(getString(R.string.change_password));
        settings.add(getString(R.string.feedback));
        settings.add(getString(R.string.invite));
        settings.add(getString(R.string.sign_out));
        SpinnerArrayAdapter arrayAdapter = new SpinnerArrayAdapter(this,
                android.R.layout.simple_list_item_1, settings);
        // Set the adapter of the listView
        settingsListView.setOnItemClickListener(this);
        settingsListView.setAdapter(arrayAdapter);
        //Init progress dialog
        progressDialog = new ProgressDialog(this);
        progressDialog.setTitle("");
        progressDialog.setMessage("Loading...");
        progressDialog.setIndeterminate(true);
        progressDialog.setCancelable(true);
        getUserPreferences();
    }

    /**
     * Bound to the changePassword view; equal old and new text gives a toast, and any other input
     * shows the progress dialog.
     */
    @OnClick(R.id.changePassword)
    void onChangePasswordClick(){
        if (oldPassword.getText().toString().equals(newPassword.getText().toString())){
            Toast.makeText(getApplicationContext(), R.string.cannot_use_same_passwords, Toast.LENGTH_SHORT).show();
        } else {
            progressDialog.show();
        }
    }

    private void getUserPreferences() {
    }

    private void saveUserPreferences() {
    }

    /**
     * Builds a dialog builder titled with the tapped row and inflates the shared settings layout;
     * only the language and sort cases use these, while the other rows open their own dialog,
     * intent or helper call. For example, tapping the third row (position 2) opens the password
     * dialog.
     */
    private void onListClick(final Integer position) {
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this, R.style.MaterialDialog);
        View promptView = getLayoutInflater().inflate(R.layout.settings, null);
        alertDialogBuilder.setTitle(settings.get(position));
        LinearLayout settingsLinear = promptView.findViewById(R.id.settingsLinear);
        ScrollView scrollView = new ScrollView(Settings.this);
        LinearLayout linearLayout = new LinearLayout(Settings.this);
        linearLayout.setOrientation(LinearLayout.VERTICAL);
        switch (position){
            case 0:
                showLanguageDialog(alertDialogBuilder, promptView, settingsLinear, scrollView);
                break;
            case 1:
                showSortDialog(alertDialogBuilder, promptView, settingsLinear, scrollView);
                break;
            case 2:
                showResetPasswordDialog();
                break;
            case 3:
                // ACTION_SENDTO with a mailto Uri limits the chooser to email apps, and the
                // subject is prefilled.
                Intent emailIntent = new Intent(Intent.ACTION_SENDTO, Uri.fromParts(
                        "mailto","support@clinic.example", null));
                emailIntent.putExtra(Intent.EXTRA_SUBJECT, "Support Clinic Android");
                startActivity(Intent.createChooser(emailIntent, getString(R.string.send_email)));
                break;
            case 4:
                Utils.showInviteDialog(this);
                break;
            case 5:
                // Passes the connected client so Utils.logout can sign the user out through it.
                Utils.logout(this, mGoogleApiClient);
                break;
        }
    }

    /**
     * Each radio button saves its key through helper as soon as it becomes checked, so the Save
     * button only dismisses. The choice persists even if the dialog is closed some other way.
     */
    private void showSortDialog(AlertDialog.Builder alertDialogBuilder, View promptView,
                                LinearLayout settingsLinear, ScrollView scrollView) {
        String sortBy = helper.getPatientsSort(this);
        RadioGroup radioGroup = new RadioGroup(this);
        RadioButton sortNameAsc = new RadioButton(this);
        RadioButton sortNameDesc = new RadioButton(this);
        RadioButton sortSurnameAsc = new RadioButton(this);
        RadioButton sortSurnameDesc = new RadioButton(this);

        sortNameAsc.setTypeface(Typeface.createFromAsset(getAssets(), "fonts/Barlow-Light.otf"));
        sortNameDesc.setTypeface(Typeface.createFromAsset(getAssets(), "fonts/Barlow-Light.otf"));
        sortSurnameAsc.setTypeface(Typeface.createFromAsset(getAssets(), "fonts/Barlow-Light.otf"));
        sortSurnameDesc.setTypeface(Typeface.createFromAsset(getAssets(), "fonts/Barlow-Light.otf"));

        sortNameAsc.setText(R.string.name_asc);
        // Listeners are attached before the stored value is checked below, so restoring the
        // selection also fires one listener and rewrites the same key.
        sortNameAsc.setOnCheckedChangeListener((buttonView, isChecked) -> {
            if (isChecked) {
                selectedSort = "name ASC";
                helper.setPatientsSort(Settings.this, selectedSort);
            }
        });

        sortNameDesc.setText(R.string.name_desc);
        sortNameDesc.setOnCheckedChangeListener((buttonView, isChecked) -> {
            if (isChecked) {
                selectedSort = "name DESC";
                helper.setPatientsSort(Settings.this, selectedSort);
            }
        });

        sortSurnameAsc.setText(R.string.surname_asc);
        sortSurnameAsc.setOnCheckedChangeListener((buttonView, isChecked) -> {
            if (isChecked) {
                selectedSort = "surname ASC";
                helper.setPatientsSort(Settings.this, selectedSort);
            }
        });

        sortSurnameDesc.setText(R.string.surname_desc);
        sortSurnameDesc.setOnCheckedChangeListener((buttonView, isChecked) -> {
            if (isChecked) {
                selectedSort = "surname DESC";
                helper.setPatientsSort(Settings.this, selectedSort);
            }
        });
        // The buttons join the group before any setChecked call, so the group keeps at most one of
        // them checked.
        radioGroup.addView(sortNameAsc);
        radioGroup.addView(sortNameDesc);
        radioGroup.addView(sortSurnameAsc);
        radioGroup.addView(sortSurnameDesc);

        // A stored key that matches none of the four strings leaves every button unchecked.
        if (sortBy.equals("name ASC")){
            sortNameAsc.setChecked(true);
        }
        if (sortBy.equals("name DESC")){
            sortNameDesc.setChecked(true);
        }
        if (sortBy.equals("surname ASC")){
            sortSurnameAsc.setChecked(true);
        }
        if (sortBy.equals("surname DESC")){
            sortSurnameDesc.setChecked(true);
        }

        // The radio group sits in a scroll view placed inside the inflated layout, and that layout
        // becomes the dialog body.
        scrollView.addView(radioGroup);
        settingsLinear.addView(scrollView);
        alertDialogBuilder.setView(promptView);
        alertDialogBuilder.setPositiveButton(R.string.save, (dialog1, which) -> {
            dialog1.dismiss();
        });
        // create an alert dialog
        AlertDialog alertD = alertDialogBuilder.create();
        alertD.show();
    }

    /**
     * Unlike sort, nothing is stored until Save: the handler maps the checked button to a language
     * code, stores it, and restarts the activity in that locale.
     */
    private void showLanguageDialog(AlertDialog.Builder alertDialogBuilder, View promptView,
                                    LinearLayout settingsLinear, ScrollView scrollView) {
        RadioGroup radioGroup = new RadioGroup(this);
        RadioButton radioButtonEnglish = new RadioButton(this);
        RadioButton radioButtonGerman = new RadioButton(this);
        RadioButton radioButtonAlbanian = new RadioButton(this);
        RadioButton radioButtonItalian = new RadioButton(this);

        radioButtonEnglish.setTypeface(Typeface.createFromAsset(getAssets(), "fonts/Barlow-Light.otf"));
        radioButtonGerman.setTypeface(Typeface.createFromAsset(getAssets(), "fonts/Barlow-Light.otf"));
        radioButtonAlbanian.setTypeface(Typeface.createFromAsset(getAssets(), "fonts/Barlow-Light.otf"));
        radioButtonItalian.setTypeface(Typeface.createFromAsset(getAssets(), "fonts/Barlow-Light.otf"));

        // Acts as the fallback for the save handler, so Save with no button checked restarts in
        // the current locale.
        locale = getResources().getConfiguration().locale;
        // Hard-coded native names, so the labels read the same whatever language the app is in.
        radioButtonEnglish.setText("English");
        radioButtonGerman.setText("Deutsch");
        radioButtonAlbanian.setText("Shqip");
        radioButtonItalian.setText("Italiano");

        radioGroup.addView(radioButtonEnglish);
        radioGroup.addView(radioButtonGerman);
        radioGroup.addView(radioButtonAlbanian);
        radioGroup.addView(radioButtonItalian);

        // A null or unrecognised code leaves all four buttons unchecked.
        String language = helper.getLanguage(this);
        if (language != null){
            if (language.equals("sq")){
                radioButtonAlbanian.setChecked(true);
            }
            if (language.equals("de")){
                radioButtonGerman.setChecked(true);
            }
            if (language.equals("en")){
                radioButtonEnglish.setChecked(true);
            }
            if (language.equals("it")){
                radioButtonItalian.setChecked(true);
            }
        }

        scrollView.addView(radioGroup);
        settingsLinear.addView(scrollView);
        alertDialogBuilder.setView(promptView);

        alertDialogBuilder.setPositiveButton(R.string.save, (dialog1, which) -> {
            if (radioButtonEnglish.isChecked()){
                helper.setLanguage(this, "en");
                locale = new Locale("en");
            } else if (radioButtonGerman.isChecked()){
                helper.setLanguage(this, "de");
                locale = new Locale("de");
            } else if (radioButtonAlbanian.isChecked()){
                helper.setLanguage(this, "sq");
                locale = new Locale("sq");
            } else if (radioButtonItalian.isChecked()){
                helper.setLanguage(this, "it");
                locale = new Locale("it");
            }
            // Runs after the branch above, whether or not a language was picked.
            restartInLocale(locale);
            dialog1.dismiss();
        });
        // create an alert dialog
        AlertDialog alertD = alertDialogBuilder.create();
        alertD.show();
    }

    /**
     * Reassigns oldPassword and newPassword to the dialog's fields. From then on, the text
     * watcher, the submit check and onErrorEvent all use the dialog's fields instead of the bound
     * inline ones.
     */
    private void showResetPasswordDialog() {
        dialog = new Dialog(this, R.style.MaterialDialog);
        dialog.setContentView(R.layout.reset_password_dialog);
        oldPassword = dialog.findViewById(R.id.old_pass);
        newPassword = dialog.findViewById(R.id.new_pass);
        confirmNew = dialog.findViewById(R.id.confirm_pass);
        TextView changePass = dialog.findViewById(R.id.change_pass);
        TextView cancel = dialog.findViewById(R.id.cancel);
        oldPassword.setTypeface(Typeface.createFromAsset(getAssets(), "fonts/Barlow-Light.otf"));
        newPassword.setTypeface(Typeface.createFromAsset(getAssets(), "fonts/Barlow-Light.otf"));
        confirmNew.setTypeface(Typeface.createFromAsset(getAssets(), "fonts/Barlow-Light.otf"));
        // Compares on every keystroke against the current new-password text and flags a mismatch
        // on the confirm field.
        confirmNew.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (!s.toString().equals(newPassword.getText().toString())){
                    confirmNew.setError(getString(R.string.passwords_not_the_same));
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
        // Requires all three fields to be non-empty and the new and confirm entries to be equal
        // before sending. Both passwords are passed through Utils.md5, and the result comes back
        // later as a bus event rather than a return value.
        changePass.setOnClickListener(v -> {
            if (oldPassword.getText().toString().length() != 0
                    && newPassword.getText().toString().length() != 0
                    && confirmNew.getText().toString().length() != 0){
                if (newPassword.getText().toString().equals(confirmNew.getText().toString())){
                    progressDialog.show();
                    Communicator communicator = new Communicator();
                    communicator.changePassword(this, Utils.md5(oldPassword.getText().toString()),
                            Utils.md5(newPassword.getText().toString()));
                } else {
                    confirmNew.setError(getString(R.string.passwords_not_the_same));
                }
            } else {
                confirmNew.setError(getString(R.string.please_complete_all_fields));
            }
        });
        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        // Set after setContentView so the dialog spans the screen width and wraps its height.
        dialog.getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);
        // Keeps a stray tap outside from discarding typed passwords; only Cancel closes the
        // dialog.
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();
    }

    /**
     * Sets both the JVM default and the resource configuration to the given locale. recreate()
     * then rebuilds the activity so every string resource loads in the new language.
     */
    private void restartInLocale(Locale locale){
        Locale.setDefault(locale);
        Configuration config = new Configuration();
        config.locale = locale;
        Resources resources = getResources();
        resources.updateConfiguration(config, resources.getDisplayMetrics());
        recreate();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Pairs with the register call in onResume; Otto rejects unregistering an object that is
        // not registered.
        BusProvider.getInstance().unregister(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        BusProvider.getInstance().register(this);
        // Moves focus to the root layout so that no EditText grabs focus or opens the keyboard on
        // return.
        RelativeLayout relativeLayout = findViewById(R.id.settingsLayout);
        relativeLayout.requestFocus();
    }

    /**
     * Any ResponseEvent received while resumed is treated as a successful password change; closing
     * the alert finishes the activity.
     */
    @Subscribe
    public void onResponseEvent(ResponseEvent event){
        progressDialog.dismiss();
        new AlertDialog.Builder(this)
                .setTitle(R.string.success)
                .setMessage(R.string.password_changed)
                .setNegativeButton(R.string.close, (dialog, which) -> finish())
                .show();
    }

    /**
     * Keeps the activity open so the user can retry, and marks the current old-password field,
     * which is the dialog's field if the dialog was opened.
     */
    @Subscribe
    public void onErrorEvent(ErrorEvent event){
        progressDialog.dismiss();
        new AlertDialog.Builder(this)
                .setTitle(R.string.error)
                .setMessage(R.string.current_password_not_valid)
                .setNegativeButton(R.string.close, null)
                .show();
        // Guards the case where the field is null, for example after the binding's unbind clears
        // it.
        if (oldPassword != null){
            oldPassword.setError(getString(R.string.current_password_not_valid));
        }
    }

    /**
     * Only configures the up arrow; no items are inflated here, so the return value comes from
     * super.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        Objects.requireNonNull(getSupportActionBar()).setHomeAsUpIndicator(R.drawable.vector_arrow_left);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        return super.onCreateOptionsMenu(menu);
    }

    /**
     * Both home and savePreferences close the activity, and every item, including unknown IDs, is
     * reported as handled.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()){
            case android.R.id.home:
                finish();
                break;
            case R.id.savePreferences:
                finish();
                break;
        }
        return true;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The position comes from the list adapter, so it matches the index in settings.
        onListClick(position);
    }
}
