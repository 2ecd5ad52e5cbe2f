/*
 * Connects StaffProfile's view fields to the views in its layout and disconnects them again. The
 * one-argument constructor searches from the activity window's decor view. Each lookup is required
 * and typed, so a missing id or a view of the wrong class fails when the binding is built. unbind
 * nulls the same fields and may be called only once.
 */
package alb.ionian.dentem.clinic;

import alb.ionian.dentem.R;

import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

public class StaffProfile_ViewBinding implements Unbinder {
  /**
   * Cleared by unbind; a null value marks the bindings as already released.
   */
  private StaffProfile target;

  public StaffProfile_ViewBinding(StaffProfile target) {
    this(target, target.getWindow().getDecorView());
  }

  public StaffProfile_ViewBinding(StaffProfile target, View source) {
    this.target = target;

    // The string argument names the field in the error raised when the view is missing or has the
    // wrong type.
    target.name = Utils.findRequiredViewAsType(source, R.id.staffName, "field 'name'", EditText.class);
    target.surname = Utils.findRequiredViewAsType(source, R.id.staffSurname, "field 'surname'", EditText.class);
    target.email = Utils.findRequiredViewAsType(source, R.id.staffEmail, "field 'email'", EditText.class);
    target.password = Utils.findRequiredViewAsType(source, R.id.staffPassword, "field 'password'", EditText.class);
    target.roleSpinner = Utils.findRequiredViewAsType(source, R.id.staffRoleSpinner, "field 'roleSpinner'", Spinner.class);
    target.adminRole = Utils.findRequiredViewAsType(source, R.id.admin_role, "field 'adminRole'", TextView.class);
    target.deleteStaff = Utils.findRequiredViewAsType(source, R.id.delete_staff, "field 'deleteStaff'", Button.class);
  }

  @Override
  public void unbind() {
    StaffProfile target = this.target;
    // A second call finds target already null and throws instead of clearing again.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.name = null;
    target.surname = null;
    target.email = null;
    target.password = null;
    target.roleSpinner = null;
    target.adminRole = null;
    target.deleteStaff = null;
  }
}
