/*
 * Binds the views of the patient profile layout into fields of a PatientProfileFragment, and sends
 * clicks on the profile image and on the two gender radio buttons to the fragment's methods. The
 * constructor looks up each view inside the given source view, casts it and assigns it to the
 * fragment. It keeps the three clickable views in its own fields. unbind reverses this by clearing
 * the fragment's fields and detaching those listeners, and it works only once per binding.
 */
package alb.ionian.dentem.fragment;

import alb.ionian.dentem.R;

import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.Spinner;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

public class PatientProfileFragment_ViewBinding implements Unbinder {
  private PatientProfileFragment target;

  /**
   * Kept only so unbind can remove the click listener set on this view; the two radio fields below
   * serve the same purpose.
   */
  private View viewPatientProfileImage;

  private View viewPatientMaleRadio;

  private View viewPatientFemaleRadio;

  public PatientProfileFragment_ViewBinding(final PatientProfileFragment target, View source) {
    this.target = target;

    View view;
    // The library reports this description string if the id is missing from source or the view has
    // the wrong type, so a layout mismatch fails here at bind time.
    view = Utils.findRequiredView(source, R.id.patient_profile_image, "field 'profileImage' and method 'OnProfileImageClick'");
    target.profileImage = Utils.castView(view, R.id.patient_profile_image, "field 'profileImage'", ImageView.class);
    viewPatientProfileImage = view;
    // DebouncingOnClickListener drops a second click that arrives before the first one has been
    // handled, so a fast double tap yields one call.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.OnProfileImageClick();
      }
    });
    target.name = Utils.findRequiredViewAsType(source, R.id.patient_name, "field 'name'", EditText.class);
    target.surname = Utils.findRequiredViewAsType(source, R.id.patient_surname, "field 'surname'", EditText.class);
    target.email = Utils.findRequiredViewAsType(source, R.id.patient_email, "field 'email'", EditText.class);
    target.birthday = Utils.findRequiredViewAsType(source, R.id.patient_birthday, "field 'birthday'", EditText.class);
    target.phone = Utils.findRequiredViewAsType(source, R.id.patient_phone, "field 'phone'", EditText.class);
    view = Utils.findRequiredView(source, R.id.patient_male_radio, "field 'maleRadio' and method 'onRadioButtonClicked'");
    target.maleRadio = Utils.castView(view, R.id.patient_male_radio, "field 'maleRadio'", RadioButton.class);
    viewPatientMaleRadio = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        // Both radio buttons share this handler, and the clicked view is passed on cast to
        // RadioButton, so onRadioButtonClicked tells male from female by its argument.
        target.onRadioButtonClicked(Utils.castParam(p0, "doClick", 0, "onRadioButtonClicked", 0, RadioButton.class));
      }
    });
    view = Utils.findRequiredView(source, R.id.patient_female_radio, "field 'femaleRadio' and method 'onRadioButtonClicked'");
    target.femaleRadio = Utils.castView(view, R.id.patient_female_radio, "field 'femaleRadio'", RadioButton.class);
    viewPatientFemaleRadio = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onRadioButtonClicked(Utils.castParam(p0, "doClick", 0, "onRadioButtonClicked", 0, RadioButton.class));
      }
    });
    target.countryCodeSpinner = Utils.findRequiredViewAsType(source, R.id.country_code_spinner, "field 'countryCodeSpinner'", Spinner.class);
  }

  @Override
  public void unbind() {
    PatientProfileFragment target = this.target;
    // Clearing target first makes a second unbind throw here, before it reaches the view fields
    // that the first call already set to null.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.profileImage = null;
    target.name = null;
    target.surname = null;
    target.email = null;
    target.birthday = null;
    target.phone = null;
    target.maleRadio = null;
    target.femaleRadio = null;
    target.countryCodeSpinner = null;

    // Detaching the listeners drops the anonymous listeners' captured reference to the fragment,
    // so these views no longer keep it reachable.
    viewPatientProfileImage.setOnClickListener(null);
    viewPatientProfileImage = null;
    viewPatientMaleRadio.setOnClickListener(null);
    viewPatientMaleRadio = null;
    viewPatientFemaleRadio.setOnClickListener(null);
    viewPatientFemaleRadio = null;
  }
}
