/*
 * Binds PatientSettings' views and click handlers, and unbinds them again. The constructor fills
 * each annotated field with its required view from the window's decor view, or from a given source
 * view. It routes clicks on the support view and the language item to the activity's handlers.
 * unbind() clears the fields and both listeners, and it throws if called a second time.
 */
package alb.ionian.dentem.patient;

import alb.ionian.dentem.R;

import android.view.View;
import android.widget.ImageView;
import android.widget.Switch;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.facebook.login.widget.LoginButton;

public class PatientSettings_ViewBinding implements Unbinder {
  private PatientSettings target;

  /**
   * Both click views are retained so unbind() can remove their listeners.
   */
  private View viewSupport;

  private View viewPatientLanguage;

  public PatientSettings_ViewBinding(PatientSettings target) {
    this(target, target.getWindow().getDecorView());
  }

  public PatientSettings_ViewBinding(final PatientSettings target, View source) {
    this.target = target;

    View view;
    target.toolbar = Utils.findRequiredViewAsType(source, R.id.toolbar, "field 'toolbar'", Toolbar.class);
    target.googlePicture = Utils.findRequiredViewAsType(source, R.id.googleProfilePicture, "field 'googlePicture'", ImageView.class);
    target.facebookPicture = Utils.findRequiredViewAsType(source, R.id.facebookProfilePicture, "field 'facebookPicture'", ImageView.class);
    target.loginButton = Utils.findRequiredViewAsType(source, R.id.connectWithFacebook, "field 'loginButton'", LoginButton.class);
    target.notifications = Utils.findRequiredViewAsType(source, R.id.patientNotifications, "field 'notifications'", Switch.class);
    // One lookup serves both the support field and its click handler.
    view = Utils.findRequiredView(source, R.id.support, "field 'support' and method 'onSupportClick'");
    target.support = Utils.castView(view, R.id.support, "field 'support'", TextView.class);
    viewSupport = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onSupportClick();
      }
    });
    // The language item is looked up only for its click handler; no field on the target receives
    // it, so unbind() has no field to clear for it.
    view = Utils.findRequiredView(source, R.id.patientLanguage, "method 'onLanguageClick'");
    viewPatientLanguage = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onLanguageClick();
      }
    });
  }

  @Override
  public void unbind() {
    PatientSettings target = this.target;
    // Nulling target before clearing fields makes a second unbind() throw rather than repeat the
    // work.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.toolbar = null;
    target.googlePicture = null;
    target.facebookPicture = null;
    target.loginButton = null;
    target.notifications = null;
    target.support = null;

    // Clearing listeners releases the handlers that capture the activity.
    viewSupport.setOnClickListener(null);
    viewSupport = null;
    viewPatientLanguage.setOnClickListener(null);
    viewPatientLanguage = null;
  }
}
