/*
 * Collects a new client's name, surname, email, password and phone number, verifies the phone
 * through an Account Kit phone login, and submits a public sign-up once every check passes. The
 * verify button builds a PhoneNumber from the spinner's prefix and launches AccountKitActivity.
 * onActivityResult stores the outcome in verifiedPhoneToken, which proccessInput requires before
 * it calls Communicator.publicSignUp. Results arrive later as SignUpEvent or ErrorEvent on the
 * Otto bus. The activity registers with the bus in onResume and unregisters in onPause, so it gets
 * no events while paused. While a request is in flight the progress bar replaces the sign-up
 * button, and every result handler and onResume swaps them back.
 */
package alb.ionian.dentem.activity;

import alb.ionian.dentem.R;
import alb.ionian.dentem.bus.BusProvider;
import alb.ionian.dentem.communicator.Communicator;
import alb.ionian.dentem.event.v2.ErrorEvent;
import alb.ionian.dentem.event.v2.SignUpEvent;
import alb.ionian.dentem.utils.Constants;
import alb.ionian.dentem.utils.Helper;
import alb.ionian.dentem.utils.Utils;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import com.facebook.accountkit.AccountKitLoginResult;
import com.facebook.accountkit.PhoneNumber;
import com.facebook.accountkit.ui.AccountKitActivity;
import com.facebook.accountkit.ui.AccountKitConfiguration;
import com.facebook.accountkit.ui.LoginType;
import com.facebook.accountkit.ui.SkinManager;
import com.google.android.material.snackbar.Snackbar;
import com.squareup.otto.Subscribe;

public class RegisterClientActivity extends AppCompatActivity implements View.OnClickListener {

    /**
     * Holds the first space-separated token of the selected spinner entry and is updated by the
     * item listener. The click paths read the spinner directly into a local variable of the same
     * name.
     */
    private String countryCode = "";
    /**
     * Request code that lets onActivityResult match the result to the phone login started in
     * phoneLogin.
     */
    public static int APP_REQUEST_CODE = 99;
    public Activity context;
    public ProgressDialog progressDialog;
    private ProgressBar progressBar;
    /**
     * True while the password is displayed as plain text; flipped by the show/hide toggle.
     */
    private boolean shown = false;
    /**
     * Stays empty until a phone login succeeds. proccessInput refuses to sign up while it is
     * empty, and it is sent as the last argument of publicSignUp.
     */
    private String verifiedPhoneToken = "";

    private EditText nameEditText;
    private EditText surnameEditText;
    private EditText emailEditText;
    private EditText passwordEditText;
    private EditText phoneEditText;
    private Spinner countryCodeSpinner;
    private TextView showHideButton, signUpButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Android requires window features to be requested before setContentView installs the
        // content.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_register_client);

        nameEditText = (EditText) findViewById(R.id.new_patient_name);
        surnameEditText = (EditText) findViewById(R.id.new_patient_surname);
        emailEditText = (EditText) findViewById(R.id.new_patient_email);
        phoneEditText = (EditText) findViewById(R.id.new_patient_phone);
        passwordEditText = (EditText) findViewById(R.id.password);
        showHideButton = (TextView) findViewById(R.id.showHideText);
        signUpButton = (TextView) findViewById(R.id.sign_up_button);
        TextView toLoginButton = (TextView) findViewById(R.id.to_login_button);
        progressBar = (ProgressBar) findViewById(R.id.progressBar);
        countryCodeSpinner = (Spinner) findViewById(R.id.countryCodeSpinner);
        Button verifyNumberButton = (Button) findViewById(R.id.verify_number);

        // These listeners and the verify button all route to the shared onClick switch, keyed on
        // view id.
        toLoginButton.setOnClickListener(this);
        signUpButton.setOnClickListener(this);

        String[] codes = getResources().getStringArray(R.array.pcc);
        ArrayAdapter<String> adapter = new ArrayAdapter<>(this, R.layout.country_code_spinner_layout, codes);
        countryCodeSpinner.setAdapter(adapter);
        // Position 39 is what the user sees first, while countryCode is seeded from entry 0. The
        // listener below replaces it with the shown entry's prefix once it runs.
        countryCodeSpinner.setSelection(39);
        countryCode = codes[0].split(" ")[0];

        countryCodeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                ((TextView) adapterView.getChildAt(0)).setTextColor(getResources().getColor(R.color.blue));
                try {
                    // Reduces the shown row to its first token, so an entry "+30 Greece" would
                    // display as "+30". A row without text1, or a null view, ends in the caught
                    // NullPointerException.
                    TextView textView = (TextView) view.findViewById(R.id.text1);
                    countryCode = textView.getText().toString().split(" ")[0];
                    textView.setText(countryCode);
                } catch (NullPointerException ex) {
                    ex.printStackTrace();
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });

        // Switches between masked input and HideReturnsTransformationMethod, which shows the
        // characters and only hides line breaks. The label then offers the opposite action.
        showHideButton.setOnClickListener(view -> {
            if (shown) {
                passwordEditText.setTransformationMethod(PasswordTransformationMethod.getInstance());
                shown = false;
                showHideButton.setText(getString(R.string.show));
            } else {
                passwordEditText.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
                shown = true;
                showHideButton.setText(getString(R.string.hide));
            }
        });

        verifyNumberButton.setOnClickListener(this);
    }

    /**
     * Delegates to the shared Helper singleton; the View argument is unused.
     */
    public void showTermsDialog(View view) {
        Helper.getInstance().showTermsDialog(this);
    }

    /**
     * Starts Account Kit phone verification prefilled with the given number. TOKEN as the response
     * type asks for an access token rather than an authorization code. The result comes back
     * through onActivityResult under APP_REQUEST_CODE.
     */
    public void phoneLogin(final PhoneNumber phoneNumber) {
        final Intent intent = new Intent(this, AccountKitActivity.class);
        AccountKitConfiguration.AccountKitConfigurationBuilder configurationBuilder =
                new AccountKitConfiguration.AccountKitConfigurationBuilder(
                        LoginType.PHONE,
                        AccountKitActivity.ResponseType.TOKEN);
        configurationBuilder.setInitialPhoneNumber(phoneNumber);
        // Applies the app's blue as the primary color, with a white tint, to the verification
        // screens.
        final SkinManager manager = new SkinManager(SkinManager.Skin.CONTEMPORARY, ContextCompat.getColor(this, R.color.blue), R.color.white, SkinManager.Tint.WHITE, 15D);
        configurationBuilder.setUIManager(manager);

        intent.putExtra(AccountKitActivity.ACCOUNT_KIT_ACTIVITY_CONFIGURATION, configurationBuilder.build());
        startActivityForResult(intent, APP_REQUEST_CODE);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.to_login_button:
                Intent intent = new Intent(this, SignInActivity.class);
                intent.putExtra(Constants.PUBLIC_USER, true);
                startActivity(intent);
                // Finishing removes this screen, so Back from the sign-in screen does not return
                // here.
                finish();
                break;
            case R.id.sign_up_button:
                proccessInput();
                break;
            case R.id.verify_number:
                String phone = phoneEditText.getText().toString();
                // Reads the prefix from the selected item itself rather than from the field kept
                // by the listener.
                String countryCode = countryCodeSpinner.getSelectedItem().toString().split(" ")[0];

                // A phone made only of spaces counts as empty and shows a prompt instead of
                // starting verification.
                if (phone.replaceAll(" ", "").equals("")) {
                    Snackbar.make(phoneEditText, getResources().getString(R.string.enter_phone), Snackbar.LENGTH_SHORT).show();
                } else {
                    PhoneNumber phoneNumber = new PhoneNumber(countryCode, phone, null);
                    phoneLogin(phoneNumber);
                }
                break;
        }
    }

    /**
     * Checks run in a fixed order and only the first failure is reported: missing fields, then
     * email format, then password length, then phone verification.
     */
    private void proccessInput(){
        boolean can_login = true;
        String name = nameEditText.getText().toString();
        String surname = surnameEditText.getText().toString();
        String email = emailEditText.getText().toString();
        String password = passwordEditText.getText().toString();
        String phone = phoneEditText.getText().toString();
        String countryCode = countryCodeSpinner.getSelectedItem().toString().split(" ")[0];

        // Each field needs at least one non-space character. The length check below counts the raw
        // password, spaces included.
        if (!name.replaceAll(" ","").equals("") &&
                !surname.replaceAll(" ","").equals("") &&
                !email.replaceAll(" ","").equals("") &&
                !phone.replaceAll(" ","").equals("")  &&
                !password.replaceAll(" ","").equals("")){

            if (!Utils.isEmailValid(email)){
                can_login = false;
                Snackbar.make(nameEditText,getResources().getString(R.string.email_not_valid),Snackbar.LENGTH_SHORT).show();
            } else if (password.length() < 8){
                can_login = false;
                Snackbar.make(nameEditText,getResources().getString(R.string.password_is_too_short),Snackbar.LENGTH_SHORT).show();
            } else if (verifiedPhoneToken.equals("")) {
                can_login = false;
                Snackbar.make(nameEditText,getResources().getString(R.string.verify_phone),Snackbar.LENGTH_SHORT).show();
            }

        } else {
            can_login = false;
            Snackbar.make(nameEditText,getResources().getString(R.string.please_complete_all_fields),Snackbar.LENGTH_SHORT).show();
        }

        if (can_login){
            // Hiding the button during the request prevents a second submission until a result
            // handler restores it.
            if(progressBar != null){
                progressBar.setVisibility(View.VISIBLE);
                signUpButton.setVisibility(View.GONE);
            }
            // Only the MD5 digest of the password is sent, together with the spinner prefix and
            // the stored verification value.
            new Communicator().publicSignUp(name, surname, email, Utils.md5(password), countryCode, phone, verifiedPhoneToken);
        }
    }

    @Subscribe
    public void onSignUpEvent(SignUpEvent signUpEvent) {
        // Success requires the response text to equal "Success" exactly, case included.
        if (signUpEvent.getResponse().getResponse().equals("Success")) {
            try {
                Helper.getInstance().setToken(this, signUpEvent.getResponse().getToken());
                Helper.getInstance().setUser(this, signUpEvent.getResponse().getUser());
                // Token and user are saved for every success, but the profile screen opens only
                // for user type "c". Otherwise the activity stays where it is.
                if (signUpEvent.getResponse().getUser().getUserType().equals("c")) {
                    startActivity(new Intent(this, ClientPublicProfile.class));
                }
            } catch (Exception ex) {
                Snackbar.make(nameEditText, getResources().getString(R.string.connection_problem), Snackbar.LENGTH_SHORT).show();
            }
        } else if(signUpEvent.getResponse().getStatusCode() != null && signUpEvent.getResponse().getStatusCode() == 500){
            Snackbar.make(nameEditText, getResources().getString(R.string.user_already_exists), Snackbar.LENGTH_SHORT).show();
        }

        // Reached on every outcome, so the sign-up button always returns after a reply.
        if (progressBar != null) {
            progressBar.setVisibility(View.GONE);
            signUpButton.setVisibility(View.VISIBLE);
        }
    }

    @Subscribe
    public void onErrorEvent(ErrorEvent errorEvent) {
        // Logs the error message, then shows a generic connection message whatever the cause.
        Log.e("Error"," " + errorEvent.getResponse().getMessage());
        Snackbar.make(nameEditText, getResources().getString(R.string.connection_problem), Snackbar.LENGTH_SHORT).show();

        if(progressBar != null){
            progressBar.setVisibility(View.GONE);
            signUpButton.setVisibility(View.VISIBLE);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Results from any other request code are left to the superclass.
        if (requestCode == APP_REQUEST_CODE) { // confirm that this response matches your request
            AccountKitLoginResult loginResult = (AccountKitLoginResult) data.getParcelableExtra(AccountKitLoginResult.RESULT_KEY);
            // An error is shown as a toast. A cancelled login leaves verifiedPhoneToken unchanged,
            // so an earlier verification still counts.
            if (loginResult.getError() != null) {
                Toast.makeText(this, loginResult.getError().getErrorType().getMessage(), Toast.LENGTH_LONG).show();
            } else if (!loginResult.wasCancelled()) {
                // When an access token is present, its account id is stored as a string. Otherwise
                // the authorization-code branch is taken.
                verifiedPhoneToken = loginResult.getAccessToken() != null ? "" + loginResult.getAccessToken().getAccountId() : String.format("", loginResult.getAuthorizationCode().substring(0, 10));
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Registration lets the @Subscribe methods receive sign-up and error events. It is paired
        // with the unregister in onPause.
        BusProvider.getInstance().register(this);

        // Restores the sign-up button on return, since a result may have been posted while the
        // activity was unregistered.
        if(progressBar != null){
            progressBar.setVisibility(View.GONE);
            signUpButton.setVisibility(View.VISIBLE);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // After this the bus no longer delivers events to the paused activity.
        BusProvider.getInstance().unregister(this);
    }
}
