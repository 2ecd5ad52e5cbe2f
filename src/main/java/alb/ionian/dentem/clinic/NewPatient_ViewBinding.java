/*
 * Connects NewPatient's annotated fields and handlers to the views under a root view, and can
 * later undo this. The constructor finds each view by id, casts it and stores it in the activity's
 * fields. It then attaches a spinner item-selected listener that forwards to
 * onCountryCodeItemSelected, and a debounced click listener on the birthday field that calls
 * onDateClick. unbind clears those fields and listeners and may run only once.
 */
package alb.ionian.dentem.clinic;

import alb.ionian.dentem.R;

import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.RadioGroup;
import android.widget.Spinner;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

public class NewPatient_ViewBinding implements Unbinder {
  private NewPatient target;

  /**
   * Kept so unbind can detach the listener after the activity's own field is nulled.
   */
  private View countryCodeSpinnerView;

  private View birthdayView;

  public NewPatient_ViewBinding(NewPatient target) {
    // Uses the window's decor view as the root, so every id is searched in the whole activity
    // layout.
    this(target, target.getWindow().getDecorView());
  }

  public NewPatient_ViewBinding(final NewPatient target, View source) {
    this.target = target;

    View view;
    // Each lookup throws an exception naming the field if the id is absent from the layout or the
    // view has another type.
    target.name = Utils.findRequiredViewAsType(source, R.id.new_patient_name, "field 'name'", EditText.class);
    target.surname = Utils.findRequiredViewAsType(source, R.id.new_patient_surname, "field 'surname'", EditText.class);
    target.email = Utils.findRequiredViewAsType(source, R.id.new_patient_email, "field 'email'", EditText.class);
    target.cel = Utils.findRequiredViewAsType(source, R.id.new_patient_phone, "field 'cel'", EditText.class);
    view = Utils.findRequiredView(source, R.id.country_code_spinner, "field 'countryCodeSpinner' and method 'onCountryCodeItemSelected'");
    target.countryCodeSpinner = Utils.castView(view, R.id.country_code_spinner, "field 'countryCodeSpinner'", Spinner.class);
    countryCodeSpinnerView = view;
    ((AdapterView<?>) view).setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
      @Override
      public void onItemSelected(AdapterView<?> p0, View p1, int p2, long p3) {
        target.onCountryCodeItemSelected(p0, p1, p2, p3);
      }

      @Override
      public void onNothingSelected(AdapterView<?> p0) {
      }
    });
    target.radioGroupGender = Utils.findRequiredViewAsType(source, R.id.new_patient_gender_group, "field 'radioGroupGender'", RadioGroup.class);
    view = Utils.findRequiredView(source, R.id.new_patient_birthday, "field 'birthday' and method 'onDateClick'");
    target.birthday = Utils.castView(view, R.id.new_patient_birthday, "field 'birthday'", EditText.class);
    birthdayView = view;
    // The debounced listener drops a click that arrives right after another, so a quick double tap
    // opens a single date dialog.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onDateClick();
      }
    });
  }

  @Override
  public void unbind() {
    NewPatient target = this.target;
    // A second unbind throws, because the first one nulls target.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.name = null;
    target.surname = null;
    target.email = null;
    target.cel = null;
    target.countryCodeSpinner = null;
    target.radioGroupGender = null;
    target.birthday = null;

    ((AdapterView<?>) countryCodeSpinnerView).setOnItemSelectedListener(null);
    countryCodeSpinnerView = null;
    birthdayView.setOnClickListener(null);
    birthdayView = null;
  }
}
