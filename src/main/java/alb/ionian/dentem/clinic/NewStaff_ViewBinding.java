/*
 * Fills NewStaff's annotated view fields from a root view and wires the save and cancel buttons to
 * onSaveNewStaff and onCancelNewStaff through debounced click listeners. unbind reverses this
 * once: it nulls the fields and removes both listeners, and a second call throws.
 */
package alb.ionian.dentem.clinic;

import alb.ionian.dentem.R;

import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

public class NewStaff_ViewBinding implements Unbinder {
  private NewStaff target;

  private View saveNewStaffView;

  private View cancelNewStaffView;

  public NewStaff_ViewBinding(NewStaff target) {
    // Searches the whole window by starting from its decor view.
    this(target, target.getWindow().getDecorView());
  }

  public NewStaff_ViewBinding(final NewStaff target, View source) {
    this.target = target;

    View view;
    // Each lookup throws an exception naming the field if the id is missing or the view has the
    // wrong type.
    target.name = Utils.findRequiredViewAsType(source, R.id.new_staff_name, "field 'name'", EditText.class);
    target.surname = Utils.findRequiredViewAsType(source, R.id.new_staff_surname, "field 'surname'", EditText.class);
    target.email = Utils.findRequiredViewAsType(source, R.id.new_staff_email, "field 'email'", EditText.class);
    target.password = Utils.findRequiredViewAsType(source, R.id.new_staff_password, "field 'password'", EditText.class);
    target.confirm = Utils.findRequiredViewAsType(source, R.id.new_staff_confirm_password, "field 'confirm'", EditText.class);
    target.roleSpinner = Utils.findRequiredViewAsType(source, R.id.new_staff_role_spinner, "field 'roleSpinner'", Spinner.class);
    view = Utils.findRequiredView(source, R.id.save_new_staff, "method 'onSaveNewStaff'");
    // The button views have no field on the activity and are kept here only so unbind can remove
    // their listeners.
    saveNewStaffView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onSaveNewStaff();
      }
    });
    view = Utils.findRequiredView(source, R.id.cancel_new_staff, "method 'onCancelNewStaff'");
    cancelNewStaffView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onCancelNewStaff();
      }
    });
  }

  @Override
  public void unbind() {
    NewStaff target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.name = null;
    target.surname = null;
    target.email = null;
    target.password = null;
    target.confirm = null;
    target.roleSpinner = null;

    // Removing the listeners stops the buttons from holding a reference to the activity through
    // the listeners.
    saveNewStaffView.setOnClickListener(null);
    saveNewStaffView = null;
    cancelNewStaffView.setOnClickListener(null);
    cancelNewStaffView = null;
  }
}
