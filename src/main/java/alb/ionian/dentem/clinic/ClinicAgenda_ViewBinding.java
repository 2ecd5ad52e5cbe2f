/*
 * Each of ClinicAgenda's eight view fields is filled by looking up its id under a root view and
 * casting it to the field's type. findRequiredViewAsType fails when a view is missing or has the
 * wrong type, and the quoted field name identifies which one failed. unbind nulls the same eight
 * fields and can run only once.
 */
package alb.ionian.dentem.clinic;

import alb.ionian.dentem.R;

import android.view.View;
import android.widget.Spinner;

import androidx.appcompat.widget.Toolbar;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.alamkanak.weekview.WeekView;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.navigation.NavigationView;

/**
 * Assigns ClinicAgenda's eight view fields from activity_main. unbind clears them.
 */
public class ClinicAgenda_ViewBinding implements Unbinder {
  private ClinicAgenda target;

  public ClinicAgenda_ViewBinding(ClinicAgenda target) {
    // Without an explicit root, the activity window's decor view is used, so the layout must
    // already be set.
    this(target, target.getWindow().getDecorView());
  }

  public ClinicAgenda_ViewBinding(ClinicAgenda target, View source) {
    this.target = target;

    target.weekView = Utils.findRequiredViewAsType(source, R.id.week_view, "field 'weekView'", WeekView.class);
    target.toolbar = Utils.findRequiredViewAsType(source, R.id.timetable_toolbar, "field 'toolbar'", Toolbar.class);
    target.staffSpinner = Utils.findRequiredViewAsType(source, R.id.staffSpinner, "field 'staffSpinner'", Spinner.class);
    target.mNavigationView = Utils.findRequiredViewAsType(source, R.id.navigation, "field 'mNavigationView'", NavigationView.class);
    target.drawerLayout = Utils.findRequiredViewAsType(source, R.id.drawer_layout, "field 'drawerLayout'", DrawerLayout.class);
    target.fab = Utils.findRequiredViewAsType(source, R.id.fab_add_event, "field 'fab'", FloatingActionButton.class);
    target.dayViewRecycler = Utils.findRequiredViewAsType(source, R.id.agenda_recycler, "field 'dayViewRecycler'", RecyclerView.class);
    target.dateRecycler = Utils.findRequiredViewAsType(source, R.id.agenda_date_recycler, "field 'dateRecycler'", RecyclerView.class);
  }

  @Override
  public void unbind() {
    ClinicAgenda target = this.target;
    // A second unbind throws, because the first one clears target.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.weekView = null;
    target.toolbar = null;
    target.staffSpinner = null;
    target.mNavigationView = null;
    target.drawerLayout = null;
    target.fab = null;
    target.dayViewRecycler = null;
    target.dateRecycler = null;
  }
}
