// Shared by the sign-in services' stand-in screens (Facebook's login, Google's sign-in): a plain form
// that asks for an account's login and name. No outside service is reached: the account id is derived
// from the service and the login, so the same login always gives the same id, and the token is new
// each time. Confirming answers RESULT_OK with the extras below; leaving without confirming cancels.
package standin;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

import java.util.UUID;

public abstract class AccountScreen extends Activity {
    public static final String ID = "id", TOKEN = "token", LOGIN = "login", FIRST_NAME = "first_name", LAST_NAME = "last_name";

    /** The service's name, which keeps its account ids apart from another's. */
    protected abstract String service();

    /** Whether the login typed is one the service takes. */
    protected abstract boolean accepts(String login);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        EditText login = field(layout, "E-mail");
        EditText firstName = field(layout, "First name");
        EditText lastName = field(layout, "Last name");
        Button confirm = new Button(this);
        confirm.setText("Sign in");
        layout.addView(confirm);
        setContentView(layout);

        setResult(RESULT_CANCELED);
        confirm.setOnClickListener(v -> {
            String account = login.getText().toString().trim().toLowerCase();
            if (!accepts(account)) {
                login.setError("E-mail");
                return;
            }
            long id = UUID.nameUUIDFromBytes((service() + ":" + account).getBytes()).getMostSignificantBits() & Long.MAX_VALUE;
            setResult(RESULT_OK, new Intent().putExtra(ID, String.valueOf(id)).putExtra(TOKEN, UUID.randomUUID().toString()).putExtra(LOGIN, account)
                    .putExtra(FIRST_NAME, firstName.getText().toString().trim()).putExtra(LAST_NAME, lastName.getText().toString().trim()));
            finish();
        });
    }

    private EditText field(LinearLayout layout, String hint) {
        EditText field = new EditText(this);
        field.setHint(hint);
        layout.addView(field);
        return field;
    }
}
