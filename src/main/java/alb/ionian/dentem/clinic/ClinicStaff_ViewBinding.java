/*
 * Fills ClinicStaff's four bound view fields by looking up their ids under a root view, and routes
 * clicks on the fab to onAddStaffClicked. A lookup throws an exception naming the field if its
 * view is missing or of the wrong type. unbind clears those fields and the click listener, and
 * works only once.
 */
package alb.ionian.dentem.clinic;

import alb.ionian.dentem.R;

import android.view.View;

import androidx.drawerlayout.widget.DrawerLayout;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.google.android.material.floatingactionbutton.FloatingActionButton;

public class ClinicStaff_ViewBinding implements Unbinder {
  private ClinicStaff target;

  private View fabView;

  public ClinicStaff_ViewBinding(ClinicStaff target) {
    // The activity's window decor view is the root for every lookup.
    this(target, target.getWindow().getDecorView());
  }

  public ClinicStaff_ViewBinding(final ClinicStaff target, View source) {
    this.target = target;

    View view;
    target.drawerLayout = Utils.findRequiredViewAsType(source, R.id.drawer_layout, "field 'drawerLayout'", DrawerLayout.class);
    target.staffRecyclerView = Utils.findRequiredViewAsType(source, R.id.staff_recyclerview, "field 'staffRecyclerView'", RecyclerView.class);
    target.swipeRefreshLayout = Utils.findRequiredViewAsType(source, R.id.swipe_refresh_patient_list, "field 'swipeRefreshLayout'", SwipeRefreshLayout.class);
    view = Utils.findRequiredView(source, R.id.fab, "field 'fab' and method 'onAddStaffClicked'");
    target.fab = Utils.castView(view, R.id.fab, "field 'fab'", FloatingActionButton.class);
    fabView = view;
    // Clicks pass through ButterKnife's debouncing listener, which drops repeated clicks in quick
    // succession.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View clickedView) {
        target.onAddStaffClicked();
      }
    });
  }

  @Override
  public void unbind() {
    ClinicStaff target = this.target;
    // A second call to unbind throws.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.drawerLayout = null;
    target.staffRecyclerView = null;
    target.swipeRefreshLayout = null;
    target.fab = null;

    fabView.setOnClickListener(null);
    fabView = null;
  }
}
