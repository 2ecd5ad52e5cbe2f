// Stand-in for Facebook Account Kit's AccountKitActivity (phone sign-in): a plain screen that asks for
// the phone number (filled in from the configuration) and returns it as the account, under
// AccountKitLoginResult.RESULT_KEY. No SMS is sent: there is no Account Kit service here. Leaving the
// screen without confirming returns a cancelled result.
package com.facebook.accountkit.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.InputType;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.facebook.accountkit.AccessToken;
import com.facebook.accountkit.AccountKitLoginResult;
import com.facebook.accountkit.PhoneNumber;

/**
 * The requested login and response types are ignored: it always asks for a phone number and
 * returns an access token whose account id is the typed country code plus digits, even for CODE,
 * where Account Kit returns an authorization code instead.
 */
public class AccountKitActivity extends Activity {
    public static final String ACCOUNT_KIT_ACTIVITY_CONFIGURATION = "AccountKitConfiguration";

    public enum ResponseType {
        CODE,
        TOKEN
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AccountKitConfiguration configuration = getIntent().getParcelableExtra(ACCOUNT_KIT_ACTIVITY_CONFIGURATION);
        PhoneNumber initial = configuration != null ? configuration.getInitialPhoneNumber() : null;

        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        final EditText countryCode = new EditText(this);
        countryCode.setHint("Country code");
        countryCode.setInputType(InputType.TYPE_CLASS_PHONE);
        final EditText phone = new EditText(this);
        phone.setHint("Phone number");
        phone.setInputType(InputType.TYPE_CLASS_PHONE);
        if (initial != null) {
            countryCode.setText(initial.getCountryCode());
            phone.setText(initial.getPhoneNumber());
        }
        Button confirm = new Button(this);
        confirm.setText("Confirm");
        layout.addView(countryCode);
        layout.addView(phone);
        layout.addView(confirm);
        setContentView(layout);

        finishWith(RESULT_CANCELED, new AccountKitLoginResult(null, null, null, true), false);
        confirm.setOnClickListener(v -> {
            String number = phone.getText().toString().replaceAll("\\s", "");
            if (number.isEmpty()) {
                phone.setError("Phone number");
                return;
            }
            String account = countryCode.getText().toString().trim() + number;
            finishWith(RESULT_OK, new AccountKitLoginResult(new AccessToken(account), null, null, false), true);
        });
    }

    private void finishWith(int resultCode, AccountKitLoginResult result, boolean finish) {
        setResult(resultCode, new Intent().putExtra(AccountKitLoginResult.RESULT_KEY, result));
        if (finish) {
            finish();
        }
    }
}
