/*
 * Looks up the five views that ClinicServices binds, by id, and assigns them to the activity's
 * fields; unbind sets those fields back to null. A missing view or a view of the wrong type makes
 * findRequiredViewAsType fail during construction.
 */
package alb.ionian.dentem.clinic;

import alb.ionian.dentem.R;

import android.view.View;

import androidx.drawerlayout.widget.DrawerLayout;
import androidx.viewpager.widget.ViewPager;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.navigation.NavigationView;
import com.google.android.material.tabs.TabLayout;

public class ClinicServices_ViewBinding implements Unbinder {
    private ClinicServices target;

    public ClinicServices_ViewBinding(ClinicServices target) {
        // Uses the window's decor view as the root, so setContentView must run before binding, as
        // it does in onCreate.
        this(target, target.getWindow().getDecorView());
    }

    public ClinicServices_ViewBinding(ClinicServices target, View source) {
        this.target = target;

        target.viewPager = Utils.findRequiredViewAsType(source, R.id.viewpager, "field 'viewPager'", ViewPager.class);
        target.tabLayout = Utils.findRequiredViewAsType(source, R.id.tabs, "field 'tabLayout'", TabLayout.class);
        target.addServiceFab = Utils.findRequiredViewAsType(source, R.id.add_service_fab, "field 'addServiceFab'", FloatingActionButton.class);
        target.drawerLayout = Utils.findRequiredViewAsType(source, R.id.drawer_layout, "field 'drawerLayout'", DrawerLayout.class);
        target.navigationView = Utils.findRequiredViewAsType(source, R.id.navigation, "field 'navigationView'", NavigationView.class);
    }

    @Override
    public void unbind() {
        ClinicServices target = this.target;
        // The first unbind clears target, so a second call throws.
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        this.target = null;

        target.viewPager = null;
        target.tabLayout = null;
        target.addServiceFab = null;
        target.drawerLayout = null;
        target.navigationView = null;
    }
}
