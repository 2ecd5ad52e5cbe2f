/*
 * Binds VisitActivity's spinners, text fields, tooth-row layouts and tab layout to the views of
 * its layout, and routes a click on the date field to the activity's onEditDateClicked. Lookups
 * are required and typed, so a missing or mistyped view fails when the binding is built. The date
 * view is also kept in this object so unbind can remove its listener after clearing the activity's
 * fields. unbind throws if it is called a second time.
 */
package alb.ionian.dentem.clinic;

import alb.ionian.dentem.R;

import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.google.android.material.tabs.TabLayout;

public class VisitActivity_ViewBinding implements Unbinder {
  private VisitActivity target;

  /**
   * Kept only so unbind can detach the click listener, because the activity's dateEdit field has
   * already been nulled by then.
   */
  private View dateEditView;

  public VisitActivity_ViewBinding(VisitActivity target) {
    this(target, target.getWindow().getDecorView());
  }

  /**
   * target is final because the anonymous click listener below captures it.
   */
  public VisitActivity_ViewBinding(final VisitActivity target, View source) {
    this.target = target;

    View view;
    target.service = Utils.findRequiredViewAsType(source, R.id.service_spinner, "field 'service'", Spinner.class);
    target.visitDoctor = Utils.findRequiredViewAsType(source, R.id.visit_doctor, "field 'visitDoctor'", Spinner.class);
    target.serviceCategory = Utils.findRequiredViewAsType(source, R.id.service_category, "field 'serviceCategory'", Spinner.class);
    target.startTimeSpinner = Utils.findRequiredViewAsType(source, R.id.start_time_spinner, "field 'startTimeSpinner'", Spinner.class);
    target.endTimeSpinner = Utils.findRequiredViewAsType(source, R.id.end_time_spinner, "field 'endTimeSpinner'", Spinner.class);
    target.priceEdit = Utils.findRequiredViewAsType(source, R.id.new_visit_price, "field 'priceEdit'", EditText.class);
    target.diagnosisEdit = Utils.findRequiredViewAsType(source, R.id.new_visit_diagnosis, "field 'diagnosisEdit'", EditText.class);
    // The raw view is fetched first because it is needed for the listener and for dateEditView;
    // castView then checks that it is an EditText before it is stored in dateEdit.
    view = Utils.findRequiredView(source, R.id.new_patient_birthday, "field 'dateEdit' and method 'onEditDateClicked'");
    target.dateEdit = Utils.castView(view, R.id.new_patient_birthday, "field 'dateEdit'", EditText.class);
    dateEditView = view;
    // DebouncingOnClickListener passes a click on to doClick but drops repeat clicks that arrive
    // in quick succession.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onEditDateClicked();
      }
    });
    target.serviceCode = Utils.findRequiredViewAsType(source, R.id.service_code, "field 'serviceCode'", AutoCompleteTextView.class);
    target.serviceCodeContainer = Utils.findRequiredViewAsType(source, R.id.service_code_container, "field 'serviceCodeContainer'", LinearLayout.class);
    target.clearButton = Utils.findRequiredViewAsType(source, R.id.clear_button, "field 'clearButton'", ImageView.class);
    target.treatmentEdit = Utils.findRequiredViewAsType(source, R.id.new_visit_treatment, "field 'treatmentEdit'", EditText.class);
    // The four tooth-row layouts and their two containers are bound as plain LinearLayouts; what
    // they hold is decided by the activity.
    target.upperMatureTeeth = Utils.findRequiredViewAsType(source, R.id.upper_mature_teeth, "field 'upperMatureTeeth'", LinearLayout.class);
    target.lowerMatureTeeth = Utils.findRequiredViewAsType(source, R.id.lower_mature_teeth, "field 'lowerMatureTeeth'", LinearLayout.class);
    target.upperChildTeeth = Utils.findRequiredViewAsType(source, R.id.upper_child_teeth, "field 'upperChildTeeth'", LinearLayout.class);
    target.lowerChildTeeth = Utils.findRequiredViewAsType(source, R.id.lower_child_teeth, "field 'lowerChildTeeth'", LinearLayout.class);
    target.matureTeethLinear = Utils.findRequiredViewAsType(source, R.id.mature_teeth_linear, "field 'matureTeethLinear'", LinearLayout.class);
    target.childTeethLinear = Utils.findRequiredViewAsType(source, R.id.child_teeth_linear, "field 'childTeethLinear'", LinearLayout.class);
    target.teethTabLayout = Utils.findRequiredViewAsType(source, R.id.teeth_tab_layout, "field 'teethTabLayout'", TabLayout.class);
    target.currencySpinner = Utils.findRequiredViewAsType(source, R.id.currency_spinner, "field 'currencySpinner'", Spinner.class);
  }

  @Override
  public void unbind() {
    VisitActivity target = this.target;
    // Guards against a second unbind, since target was set to null by the first one.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.service = null;
    target.visitDoctor = null;
    target.serviceCategory = null;
    target.startTimeSpinner = null;
    target.endTimeSpinner = null;
    target.priceEdit = null;
    target.diagnosisEdit = null;
    target.dateEdit = null;
    target.serviceCode = null;
    target.serviceCodeContainer = null;
    target.clearButton = null;
    target.treatmentEdit = null;
    target.upperMatureTeeth = null;
    target.lowerMatureTeeth = null;
    target.upperChildTeeth = null;
    target.lowerChildTeeth = null;
    target.matureTeethLinear = null;
    target.childTeethLinear = null;
    target.teethTabLayout = null;
    target.currencySpinner = null;

    // Removing the listener drops the view's reference to the anonymous listener, which holds the
    // activity.
    dateEditView.setOnClickListener(null);
    dateEditView = null;
  }
}
