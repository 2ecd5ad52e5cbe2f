/*
 * Wires the Settings activity's views into its fields and its changePassword view's click to
 * onChangePasswordClick, and unbind undoes both. unbind may run only once.
 */
package alb.ionian.dentem.clinic;

import alb.ionian.dentem.R;

import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import androidx.appcompat.widget.Toolbar;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

public class Settings_ViewBinding implements Unbinder {
  private Settings target;

  private View changePasswordView;

  public Settings_ViewBinding(Settings target) {
      // Searches the window's decor view, so every ID in the activity's content is reachable.
      this(target, target.getWindow().getDecorView());
  }

  public Settings_ViewBinding(final Settings target, View source) {
      this.target = target;

      View view;
      // Each lookup throws if the ID is missing or has the wrong type, and the quoted string names
      // the field in that message.
      target.toolbar = Utils.findRequiredViewAsType(source, R.id.toolbar_settings, "field 'toolbar'", Toolbar.class);
      target.settingsListView = Utils.findRequiredViewAsType(source, R.id.settingsListView, "field 'settingsListView'", ListView.class);
      target.oldPassword = Utils.findRequiredViewAsType(source, R.id.oldPassword, "field 'oldPassword'", EditText.class);
      target.newPassword = Utils.findRequiredViewAsType(source, R.id.newPassword, "field 'newPassword'", EditText.class);
      view = Utils.findRequiredView(source, R.id.changePassword, "method 'onChangePasswordClick'");
      changePasswordView = view;
      // DebouncingOnClickListener drops clicks that arrive right after one it has just handled.
      view.setOnClickListener(new DebouncingOnClickListener() {
          @Override
          public void doClick(View p0) {
              target.onChangePasswordClick();
          }
      });
  }

  @Override
  public void unbind() {
      Settings target = this.target;
      // The target is cleared first, so a second unbind throws instead of running again.
      if (target == null) throw new IllegalStateException("Bindings already cleared.");
      this.target = null;

      target.toolbar = null;
      target.settingsListView = null;
      target.oldPassword = null;
      target.newPassword = null;

      // The listener is detached so the view no longer holds a reference back to the activity.
      changePasswordView.setOnClickListener(null);
      changePasswordView = null;
  }
}
