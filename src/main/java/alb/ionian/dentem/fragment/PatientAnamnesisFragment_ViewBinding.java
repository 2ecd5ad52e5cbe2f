/*
 * Binds the anamnesis ExpandableListView and the upgrade-notice TextView of a
 * PatientAnamnesisFragment by id, failing if either is missing or has the wrong type. unbind nulls
 * both fields again.
 */
package alb.ionian.dentem.fragment;

import alb.ionian.dentem.R;

import android.view.View;
import android.widget.ExpandableListView;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

public class PatientAnamnesisFragment_ViewBinding implements Unbinder {
  private PatientAnamnesisFragment target;

  public PatientAnamnesisFragment_ViewBinding(PatientAnamnesisFragment target, View source) {
    this.target = target;

    target.anamnesisListView = Utils.findRequiredViewAsType(source, R.id.anamnesis_list_view, "field 'anamnesisListView'", ExpandableListView.class);
    target.upgradeToUseText = Utils.findRequiredViewAsType(source, R.id.upgrade_to_use, "field 'upgradeToUseText'", TextView.class);
  }

  @Override
  public void unbind() {
    PatientAnamnesisFragment target = this.target;
    // A cleared target marks the bindings as already released, so a second unbind throws.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.anamnesisListView = null;
    target.upgradeToUseText = null;
  }
}
