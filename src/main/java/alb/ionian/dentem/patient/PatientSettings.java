/*
 * Runs a patient settings screen that reads the stored user and preferences through the Helper
 * singleton and writes changes back through it. On creation it reflects the notification
 * preference in a switch that saves each toggle. It labels the Facebook button by whether a
 * Facebook id is stored and loads any stored Facebook and Google photos. Taps on the support item
 * open an email chooser. Taps on the language item open a dialog whose radio buttons save the
 * choice at once and record it in the locale field. Save then sets the app locale and recreates
 * the activity to apply it.
 */
package alb.ionian.dentem.patient;

import alb.ionian.dentem.R;
import alb.ionian.dentem.models.v2.User;
import alb.ionian.dentem.utils.Helper;

import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.ScrollView;
import android.widget.Switch;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.facebook.login.widget.LoginButton;
import com.google.android.gms.common.SignInButton;
import com.squareup.picasso.Picasso;

import java.util.Locale;
import java.util.Objects;

public class PatientSettings extends AppCompatActivity {
    @BindView(R.id.toolbar)
    Toolbar toolbar;
    @BindView(R.id.googleProfilePicture)
    ImageView googlePicture;
    @BindView(R.id.facebookProfilePicture)
    ImageView facebookPicture;
    @BindView(R.id.connectWithFacebook)
    LoginButton loginButton;
    @BindView(R.id.patientNotifications)
    Switch notifications;
    @BindView(R.id.support)
    TextView support;
    private Helper helper;
    /**
     * Shared between the language dialog's radio listeners, which overwrite it, and the Save
     * button, which passes it to restartInLocale.
     */
    private Locale locale;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_patient_settings);
        ButterKnife.bind(this);
        setSupportActionBar(toolbar);
        // requireNonNull throws at once if the theme gives no support action bar, rather than
        // failing on the next call.
        Objects.requireNonNull(getSupportActionBar()).setHomeAsUpIndicator(R.drawable.vector_arrow_left);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);

        helper = Helper.getInstance();
        User user = helper.getUser(this);
        // The Boolean is unboxed by setChecked, so a null result from likesNotifications would
        // throw here.
        Boolean campaignNotifications = helper.likesNotifications(this);
        notifications.setChecked(campaignNotifications);
        // Added after setChecked so that setting the initial state does not write the preference
        // back; each later toggle is saved immediately.
        notifications.setOnCheckedChangeListener((buttonView, isChecked) -> {
            helper.setLikesNotifications(getApplicationContext(), isChecked);
        });

        // setHeight takes pixels, so the button's on-screen size varies with screen density.
        loginButton.setHeight(100);
        loginButton.setTextColor(Color.WHITE);

        SignInButton googleSignInButton = findViewById(R.id.connectWithGoogle);

        // An empty Facebook id selects the connect label; any other value selects disconnect.
        if (user.getFacebookId().equals("")) {
            loginButton.setText("Connect with Facebook");
        } else {
            loginButton.setText("Disconnect Facebook");
        }

        // Empty photo URLs are skipped, leaving the ImageView's layout default in place.
        if (user.getFacebookPhoto().equals("") == false) {
            Picasso.with(this).load(user.getFacebookPhoto()).centerCrop().fit().into(facebookPicture);
        }

        if (user.getGooglePhoto().equals("") == false) {
            Picasso.with(this).load(user.getGooglePhoto()).centerCrop().fit().into(googlePicture);
        }
    }

    @OnClick(R.id.patientLanguage)
    void onLanguageClick() {
        setLanguage();
    }

    @OnClick(R.id.support)
    void onSupportClick() {
        // ACTION_SENDTO with a mailto URI limits the chooser to apps that handle email.
        Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.fromParts(
                "mailto", "support@clinic-app.example", null));
        intent.putExtra(Intent.EXTRA_SUBJECT, "Support Dentem Android");
        startActivity(Intent.createChooser(intent, getString(R.string.send_email)));
    }

    private void setLanguage() {
        final AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.MaterialDialog);
        View view = getLayoutInflater().inflate(R.layout.settings, null);
        builder.setTitle(R.string.language);
        LinearLayout linearLayout = view.findViewById(R.id.settingsLinear);
        ScrollView scrollView = new ScrollView(this);
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        RadioGroup radioGroup = new RadioGroup(this);
        RadioButton radioButton1 = new RadioButton(this);
        radioButton1.setText("English");
        // Starts as the current configuration locale, so Save keeps that locale when the stored
        // language matches none of the three buttons.
        locale = getResources().getConfiguration().locale;
        // Each listener saves the language the moment its button is checked, so closing the dialog
        // without Save keeps the new stored value but not the applied locale.
        radioButton1.setOnCheckedChangeListener((buttonView, isChecked) -> {
            if (isChecked) {
                helper.setLanguage(this, "en");
                locale = new Locale("en");
            }
        });
        RadioButton radioButton2 = new RadioButton(this);
        radioButton2.setText("Shqip");
        radioButton2.setOnCheckedChangeListener((buttonView, isChecked) -> {
            if (isChecked) {
                helper.setLanguage(this, "sq");
                locale = new Locale("sq");
            }
        });
        RadioButton radioButton3 = new RadioButton(this);
        radioButton3.setText("Italiano");
        radioButton3.setOnCheckedChangeListener((buttonView, isChecked) -> {
            if (isChecked) {
                helper.setLanguage(this, "it");
                locale = new Locale("it");
            }
        });
        // Putting the buttons in one RadioGroup makes checking one uncheck the others, so only the
        // last checked button's language remains in locale.
        radioGroup.addView(radioButton1);
        radioGroup.addView(radioButton2);
        radioGroup.addView(radioButton3);

        // Runs after the listeners are attached, so checking the stored language's button also
        // fires its listener; for a stored "it" this re-saves "it" and sets locale to Italian
        // before the dialog shows.
        switch (helper.getLanguage(this)) {
            case "en":
                radioButton1.setChecked(true);
                break;
            case "sq":
                radioButton2.setChecked(true);
                break;
            case "it":
                radioButton3.setChecked(true);
                break;
        }

        scrollView.addView(radioGroup);
        linearLayout.addView(scrollView);
        builder.setView(view);
        builder.setPositiveButton(R.string.save, (dialog, which) -> {
            restartInLocale(locale);
            dialog.dismiss();
        });
        AlertDialog dialog = builder.create();
        dialog.show();
    }

    /**
     * Sets both the JVM default locale and the resources' configuration, then recreate() rebuilds
     * the activity so its views reload strings for the new locale.
     */
    private void restartInLocale(Locale locale) {
        Locale.setDefault(locale);
        Configuration configuration = new Configuration();
        configuration.locale = locale;
        Resources resources = getResources();
        resources.updateConfiguration(configuration, resources.getDisplayMetrics());
        this.recreate();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            this.finish();
        }
        // Returns true for every item, so this activity consumes all options-menu selections, not
        // only the home button.
        return true;
    }
}
