package alb.ionian.dentem.activity;

import alb.ionian.dentem.R;
import alb.ionian.dentem.bus.BusProvider;
import alb.ionian.dentem.communicator.Communicator;
import alb.ionian.dentem.event.response.LoginResponse;
import alb.ionian.dentem.event.v2.ErrorEvent;
import alb.ionian.dentem.event.v2.LoginEvent;
import alb.ionian.dentem.event.v2.ResponseEvent;
import alb.ionian.dentem.fragment.NameSurnameFragment;
import alb.ionian.dentem.models.v2.User;
import alb.ionian.dentem.patient.EmailRegister;
import alb.ionian.dentem.utils.Constants;
import alb.ionian.dentem.utils.Helper;
import alb.ionian.dentem.utils.Utils;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.ProgressBar;

import androidx.appcompat.app.AppCompatActivity;

import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.Profile;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.material.snackbar.Snackbar;
import com.squareup.otto.Subscribe;

import java.util.Arrays;

/**
 * Sign-in with e-mail and password. It stores the session the server answers and opens the home
 * screen the launcher would; from here a clinic or a patient registers.
 */
public class SignInActivity extends AppCompatActivity {

    private static final int GOOGLE_SIGN_IN = 9001;

    private EditText emailEditText, passwordEditText;
    private ProgressBar progressBar;
    private final CallbackManager callbackManager = CallbackManager.Factory.create();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sign_in);

        emailEditText = findViewById(R.id.sign_in_email);
        passwordEditText = findViewById(R.id.sign_in_password);
        progressBar = findViewById(R.id.sign_in_progress);
        // EmailRegister hands over the account it registered; "public_user" (RegisterClientActivity)
        // signs in on this same form.
        emailEditText.setText(getIntent().getStringExtra("email"));
        passwordEditText.setText(getIntent().getStringExtra("password"));
        if (isPublicUser()) {
            findViewById(R.id.register_clinic).setVisibility(View.GONE);
            findViewById(R.id.sign_up).setVisibility(View.GONE);
        }

        findViewById(R.id.sign_in_button).setOnClickListener(v -> signIn());
        findViewById(R.id.forgot_password).setOnClickListener(v -> {
            String email = emailEditText.getText().toString();
            if (!Utils.isEmailValid(email)) {
                emailEditText.setError(getString(R.string.email_not_valid));
            } else {
                progressBar.setVisibility(View.VISIBLE);
                new Communicator().forgotPassword(email);
            }
        });
        findViewById(R.id.register_clinic).setOnClickListener(v -> register("clinic"));
        findViewById(R.id.register_patient).setOnClickListener(v -> register("patient"));
        findViewById(R.id.find_dentist).setOnClickListener(v -> startActivity(new Intent(this, FindDentistActivity.class)));
        findViewById(R.id.sign_up).setOnClickListener(v -> getSupportFragmentManager().beginTransaction()
                .replace(R.id.sign_up_frame, new NameSurnameFragment())
                .addToBackStack(null)
                .commit());

        findViewById(R.id.facebook_sign_in).setOnClickListener(v ->
                LoginManager.getInstance().logInWithReadPermissions(this, Arrays.asList("public_profile", "email")));
        LoginManager.getInstance().registerCallback(callbackManager, new FacebookCallback<LoginResult>() {
            @Override
            public void onSuccess(LoginResult result) {
                Profile profile = Profile.getCurrentProfile();
                User user = socialUser(profile.getFirstName(), profile.getLastName(), "");
                user.setFacebookId(result.getAccessToken().getUserId());
                progressBar.setVisibility(View.VISIBLE);
                if (isPublicUser()) new Communicator().continueWithFacebook(user);
                else new Communicator().fbLogin(user.getFacebookId(), result.getAccessToken().getToken());
            }

            @Override
            public void onCancel() {
            }
        });
        findViewById(R.id.google_sign_in).setOnClickListener(v -> startActivityForResult(GoogleSignIn.getClient(this,
                new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN).requestEmail().build()).getSignInIntent(), GOOGLE_SIGN_IN));
    }

    /**
     * A public user signs up or in with the account (continueWith...); clinic staff sign in with the
     * account linked to theirs (fbLogin, gpLogin), behind the clinic's expiry check.
     */
    private boolean isPublicUser() {
        return getIntent().getBooleanExtra(Constants.PUBLIC_USER, false);
    }

    private static User socialUser(String name, String surname, String email) {
        User user = new User();
        user.setName(name);
        user.setSurname(surname);
        user.setEmail(email);
        return user;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        callbackManager.onActivityResult(requestCode, resultCode, data);
        if (requestCode == GOOGLE_SIGN_IN && resultCode == RESULT_OK) {
            GoogleSignInAccount account = GoogleSignIn.getSignedInAccountFromIntent(data).getResult();
            User user = socialUser(account.getGivenName(), account.getFamilyName(), account.getEmail());
            user.setGoogleId(account.getId());
            progressBar.setVisibility(View.VISIBLE);
            if (isPublicUser()) new Communicator().continueWithGooglePlus(user);
            else new Communicator().gpLogin(account.getId(), account.getIdToken());
        }
    }

    private void signIn() {
        String email = emailEditText.getText().toString();
        String password = passwordEditText.getText().toString();
        if (email.equals("") || password.equals("")) {
            Snackbar.make(emailEditText, R.string.please_complete_all_fields, Snackbar.LENGTH_SHORT).show();
        } else if (!Utils.isEmailValid(email)) {
            emailEditText.setError(getString(R.string.email_not_valid));
        } else {
            progressBar.setVisibility(View.VISIBLE);
            new Communicator().login(email, password);
        }
    }

    private void register(String registerAs) {
        Intent intent = new Intent(this, EmailRegister.class);
        intent.putExtra("register_as", registerAs);
        startActivity(intent);
    }

    /**
     * Stores a signed-in session from the server's answer: token and user, and for clinic staff
     * the clinic (with its id), the staff type, the staff list and the clinic's plan.
     */
    public static void storeSession(Context c, LoginResponse response) {
        Helper helper = Helper.getInstance();
        helper.setToken(c, response.getToken());
        helper.setUser(c, response.getUser());
        // A public user belongs to no clinic: the answer carries no staff_of.
        if (response.getStaffOf() != null) {
            helper.setClinic(c, response.getClinic());
            helper.setStaffType(c, response.getStaffOf().getStaffType());
            helper.setStaffList(c, response.getStaff());
            helper.setClinicPlan(c, response.getClinic().getPlan());
        }
    }

    @Subscribe
    public void onLoginEvent(LoginEvent event) {
        // While the sign-up pages show, the answer is their sign-up's (ClinicFragment takes it).
        if (getSupportFragmentManager().findFragmentById(R.id.sign_up_frame) != null) return;
        progressBar.setVisibility(View.GONE);
        storeSession(this, event.getResponse());
        startActivity(SplashActivity.home(this));
        finish();
    }

    @Subscribe
    public void onErrorEvent(ErrorEvent event) {
        progressBar.setVisibility(View.GONE);
        String message = event.getResponse().getMessage();
        Snackbar.make(emailEditText, message == null || message.equals("") ? getString(R.string.connection_problem) : message,
                Snackbar.LENGTH_LONG).show();
    }

    @Subscribe
    public void onResponseEvent(ResponseEvent event) {
        progressBar.setVisibility(View.GONE);
        Snackbar.make(emailEditText, event.getServerResponse().getMessage(), Snackbar.LENGTH_LONG).show();
    }

    @Override
    protected void onResume() {
        super.onResume();
        BusProvider.getInstance().register(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        BusProvider.getInstance().unregister(this);
    }
}
