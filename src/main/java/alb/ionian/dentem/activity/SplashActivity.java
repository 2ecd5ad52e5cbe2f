package alb.ionian.dentem.activity;

import alb.ionian.dentem.clinic.ClinicAgenda;
import alb.ionian.dentem.models.v2.User;
import alb.ionian.dentem.utils.Helper;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

/**
 * The launcher: opens the screen the stored session leads to and closes.
 */
public class SplashActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        startActivity(home(this));
        finish();
    }

    /**
     * No stored user: sign-in. A public user (type "c"): finding a dentist. Clinic staff: the agenda.
     */
    public static Intent home(Context c) {
        User user = Helper.getInstance().getUser(c);
        if (user == null || user.getUserId() == null) return new Intent(c, SignInActivity.class);
        return new Intent(c, "c".equals(user.getUserType()) ? FindDentistActivity.class : ClinicAgenda.class);
    }
}
