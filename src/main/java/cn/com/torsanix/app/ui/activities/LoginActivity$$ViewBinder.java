/*
 * Binds the login screen's views into LoginActivity's fields and routes two clickable views to its
 * onClick. bind looks up each view by resource id, casts it to the field's type and installs
 * debouncing click listeners on the login button and the company-selection view. unbind nulls the
 * same six field references but leaves the click listeners attached to the views.
 */
package cn.com.torsanix.app.ui.activities;

import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;

import butterknife.ButterKnife;
import butterknife.internal.DebouncingOnClickListener;

import cn.com.torsanix.app.R;

public class LoginActivity$$ViewBinder<T extends LoginActivity> implements ButterKnife.ViewBinder<T> {
  @Override public void bind(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    // The description string goes into the error findRequiredView reports when the id is absent
    // from the layout, so a missing view fails during bind rather than later as a null field.
    view = finder.findRequiredView(source, R.id.denglu_button, "field 'dengLuButton' and method 'onClick'");
    target.dengLuButton = finder.castView(view, R.id.denglu_button, "field 'dengLuButton'");
    // A debouncing listener drops rapid repeat taps, so a burst of taps on the login button
    // produces one onClick call.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onClick(p0);
      }
    });
    view = finder.findRequiredView(source, R.id.login_edt3, "field 'gongSiEditText'");
    target.gongSiEditText = finder.castView(view, R.id.login_edt3, "field 'gongSiEditText'");
    view = finder.findRequiredView(source, R.id.edt_username, "field 'usernameEditText'");
    target.usernameEditText = finder.castView(view, R.id.edt_username, "field 'usernameEditText'");
    view = finder.findRequiredView(source, R.id.edt_password, "field 'passwordEditText'");
    target.passwordEditText = finder.castView(view, R.id.edt_password, "field 'passwordEditText'");
    view = finder.findRequiredView(source, R.id.background, "field 'backgroundImageView'");
    target.backgroundImageView = finder.castView(view, R.id.background, "field 'backgroundImageView'");
    view = finder.findRequiredView(source, R.id.loadingView, "field 'loadingView'");
    // loadingView is declared as a plain View, so no cast is needed.
    target.loadingView = view;
    // Only a listener is installed here; no field keeps this view, which is why unbind has nothing
    // to clear for it.
    view = finder.findRequiredView(source, R.id.yundan_cha_xun, "method 'onClick'");
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onClick(p0);
      }
    });
  }

  @Override public void unbind(T target) {
    target.dengLuButton = null;
    target.gongSiEditText = null;
    target.usernameEditText = null;
    target.passwordEditText = null;
    target.backgroundImageView = null;
    target.loadingView = null;
  }
}
