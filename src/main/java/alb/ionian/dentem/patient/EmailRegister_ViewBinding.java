/*
 * Wires the email registration screen's views into an EmailRegister instance and detaches them
 * again. The constructor looks up each required view by id, stores it in the matching field of the
 * target, and attaches click handlers to the date input and the register button that call back
 * into the target. unbind() reverses this: it clears the fields and both listeners, and it may be
 * called only once per binding. The target and the two clickable views are held as fields so that
 * unbind() can reach them after construction.
 */
package alb.ionian.dentem.patient;

import alb.ionian.dentem.R;

import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.Spinner;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

public class EmailRegister_ViewBinding implements Unbinder {
  /**
   * Non-null between construction and the first unbind(); unbind() uses a null value to reject a
   * second call.
   */
  private EmailRegister target;

  /**
   * Kept only so unbind() can remove the click listener from the date view.
   */
  private View viewDateInput;

  private View viewRegisterButtonReg;

  /**
   * Uses the activity window's decor view as the root for every id lookup, so all bound views must
   * be in the activity's own hierarchy.
   */
  public EmailRegister_ViewBinding(EmailRegister target) {
    this(target, target.getWindow().getDecorView());
  }

  public EmailRegister_ViewBinding(final EmailRegister target, View source) {
    this.target = target;

    View view;
    // Each required lookup throws if the id is absent from the source hierarchy or the view is not
    // of the requested class, so a layout change surfaces at bind time rather than as a later null
    // field.
    target.scrollView = Utils.findRequiredViewAsType(source, R.id.scrollView, "field 'scrollView'", ScrollView.class);
    target.userInformationLayoutEmail = Utils.findRequiredViewAsType(source, R.id.userInfoEmailReg, "field 'userInformationLayoutEmail'", LinearLayout.class);
    target.registerName = Utils.findRequiredViewAsType(source, R.id.registerName, "field 'registerName'", EditText.class);
    target.registerSurname = Utils.findRequiredViewAsType(source, R.id.registerSurname, "field 'registerSurname'", EditText.class);
    target.registerEmail = Utils.findRequiredViewAsType(source, R.id.registerEmail, "field 'registerEmail'", EditText.class);
    // The registerPhone field is bound to the clinicPhoneEm view, while phoneET below gets
    // registerPhoneET; code that reads either field depends on this mapping.
    target.registerPhone = Utils.findRequiredViewAsType(source, R.id.clinicPhoneEm, "field 'registerPhone'", EditText.class);
    target.registerPassword = Utils.findRequiredViewAsType(source, R.id.registerPassword, "field 'registerPassword'", EditText.class);
    target.registerPassword2 = Utils.findRequiredViewAsType(source, R.id.registerPassword2, "field 'registerPassword2'", EditText.class);
    // A single lookup feeds both the birthdayEdit field and the click handler, and the description
    // string names both so a failed lookup reports each use.
    view = Utils.findRequiredView(source, R.id.dateInput, "field 'birthdayEdit' and method 'onDateClick'");
    target.birthdayEdit = Utils.castView(view, R.id.dateInput, "field 'birthdayEdit'", EditText.class);
    viewDateInput = view;
    // The debouncing listener drops rapid repeat clicks, so onDateClick is not run twice for a
    // double tap.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onDateClick();
      }
    });
    target.clinicName = Utils.findRequiredViewAsType(source, R.id.clinicNameEm, "field 'clinicName'", EditText.class);
    target.clinicAddress = Utils.findRequiredViewAsType(source, R.id.clinicAddressEm, "field 'clinicAddress'", EditText.class);
    target.clinicCityET = Utils.findRequiredViewAsType(source, R.id.clinicCityEm, "field 'clinicCityET'", EditText.class);
    target.clinicInformation = Utils.findRequiredViewAsType(source, R.id.clinicInformationEm, "field 'clinicInformation'", RelativeLayout.class);
    target.phoneET = Utils.findRequiredViewAsType(source, R.id.registerPhoneET, "field 'phoneET'", EditText.class);
    target.genderRadio = Utils.findRequiredViewAsType(source, R.id.genderRadio, "field 'genderRadio'", RadioGroup.class);
    target.countrySpinner = Utils.findRequiredViewAsType(source, R.id.stateSpinnerEm, "field 'countrySpinner'", Spinner.class);
    target.mapEmailRegister = Utils.findRequiredViewAsType(source, R.id.mapClinicEmailReg, "field 'mapEmailRegister'", RelativeLayout.class);
    target.currentLocation = Utils.findRequiredViewAsType(source, R.id.currentLocationEmail, "field 'currentLocation'", ImageView.class);
    // Same pattern as the date input: one view serves as the registerButtonReg field and as the
    // trigger for onRegisterClick.
    view = Utils.findRequiredView(source, R.id.registerButtonReg, "field 'registerButtonReg' and method 'onRegisterClick'");
    target.registerButtonReg = Utils.castView(view, R.id.registerButtonReg, "field 'registerButtonReg'", Button.class);
    viewRegisterButtonReg = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onRegisterClick();
      }
    });
  }

  @Override
  public void unbind() {
    EmailRegister target = this.target;
    // Reading into a local and nulling the field first makes a repeated unbind() fail fast instead
    // of clearing fields twice.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.scrollView = null;
    target.userInformationLayoutEmail = null;
    target.registerName = null;
    target.registerSurname = null;
    target.registerEmail = null;
    target.registerPhone = null;
    target.registerPassword = null;
    target.registerPassword2 = null;
    target.birthdayEdit = null;
    target.clinicName = null;
    target.clinicAddress = null;
    target.clinicCityET = null;
    target.clinicInformation = null;
    target.phoneET = null;
    target.genderRadio = null;
    target.countrySpinner = null;
    target.mapEmailRegister = null;
    target.currentLocation = null;
    target.registerButtonReg = null;

    // Removing the listeners drops the views' references to the anonymous handlers, which capture
    // the target activity.
    viewDateInput.setOnClickListener(null);
    viewDateInput = null;
    viewRegisterButtonReg.setOnClickListener(null);
    viewRegisterButtonReg = null;
  }
}
