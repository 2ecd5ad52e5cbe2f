/*
 * Binds the four EditText fields of a NameSurnameFragment (name, surname, email, password) to
 * views found by id in a given root view, and nulls them again on unbind. The constructor does
 * every lookup at once and fails if a view is missing or has the wrong type.
 */
package alb.ionian.dentem.fragment;

import alb.ionian.dentem.R;

import android.view.View;
import android.widget.EditText;

import butterknife.Unbinder;
import butterknife.internal.Utils;

public class NameSurnameFragment_ViewBinding implements Unbinder {
  private NameSurnameFragment target;

  public NameSurnameFragment_ViewBinding(NameSurnameFragment target, View source) {
    this.target = target;

    target.nameEditText = Utils.findRequiredViewAsType(source, R.id.new_patient_name, "field 'nameEditText'", EditText.class);
    target.surnameEditText = Utils.findRequiredViewAsType(source, R.id.new_patient_surname, "field 'surnameEditText'", EditText.class);
    target.emailEditText = Utils.findRequiredViewAsType(source, R.id.new_patient_email, "field 'emailEditText'", EditText.class);
    target.passwordEditText = Utils.findRequiredViewAsType(source, R.id.password, "field 'passwordEditText'", EditText.class);
  }

  @Override
  public void unbind() {
    NameSurnameFragment target = this.target;
    // A null target means unbind already ran, so a second call throws instead of passing silently.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.nameEditText = null;
    target.surnameEditText = null;
    target.emailEditText = null;
    target.passwordEditText = null;
  }
}
