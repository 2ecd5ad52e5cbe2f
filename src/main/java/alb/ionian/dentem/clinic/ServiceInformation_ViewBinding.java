/*
 * Connects ServiceInformation's annotated fields to the views found by id in a source view and
 * sends clicks on the delete view to onDeleteServiceClick; unbind undoes both and can run only
 * once.
 */
package alb.ionian.dentem.clinic;

import alb.ionian.dentem.R;

import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

public class ServiceInformation_ViewBinding implements Unbinder {
  private ServiceInformation target;

  private View deleteServiceView;

  public ServiceInformation_ViewBinding(ServiceInformation target) {
    // With no source given, the lookup searches the activity window's decor view.
    this(target, target.getWindow().getDecorView());
  }

  public ServiceInformation_ViewBinding(final ServiceInformation target, View source) {
    this.target = target;

    // Each required lookup throws if the id is missing or the view has another type, so the layout
    // must contain all five views.
    target.categoriesSpinner = Utils.findRequiredViewAsType(source, R.id.service_categories_spinner, "field 'categoriesSpinner'", Spinner.class);
    target.currency = Utils.findRequiredViewAsType(source, R.id.currency_spinner, "field 'currency'", Spinner.class);
    target.serviceName = Utils.findRequiredViewAsType(source, R.id.service_name, "field 'serviceName'", EditText.class);
    target.servicePrice = Utils.findRequiredViewAsType(source, R.id.service_price, "field 'servicePrice'", EditText.class);
    // One lookup fills both the field and the click target, and the view is kept so unbind can
    // detach its listener.
    View view = Utils.findRequiredView(source, R.id.deleteService, "field 'delete' and method 'onDeleteServiceClick'");
    target.delete = Utils.castView(view, R.id.deleteService, "field 'delete'", TextView.class);
    deleteServiceView = view;
    // The debouncing listener ignores taps that come in quick succession, which limits duplicate
    // delete dialogs.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onDeleteServiceClick();
      }
    });
  }

  @Override
  public void unbind() {
    ServiceInformation target = this.target;
    // A second unbind finds target already null and throws instead of clearing again.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.categoriesSpinner = null;
    target.currency = null;
    target.serviceName = null;
    target.servicePrice = null;
    target.delete = null;

    deleteServiceView.setOnClickListener(null);
    deleteServiceView = null;
  }
}
