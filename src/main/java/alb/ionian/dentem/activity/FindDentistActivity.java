package alb.ionian.dentem.activity;

import alb.ionian.dentem.R;
import alb.ionian.dentem.patient.PatientSettings;

import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

/**
 * The public user's home: the clinic map (FindDentistMap, placed by the layout), and from its bar
 * the user's bookings (ClientPublicProfile) and settings (PatientSettings).
 */
public class FindDentistActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_find_dentist);
        findViewById(R.id.my_bookings).setOnClickListener(v -> startActivity(new Intent(this, ClientPublicProfile.class)));
        findViewById(R.id.public_settings).setOnClickListener(v -> startActivity(new Intent(this, PatientSettings.class)));
    }
}
