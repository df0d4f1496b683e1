/*
 * Binds the activity's memo field to the view with id memo, failing when that view is absent, and
 * clears the field again on unbind.
 */
package cn.com.torsanix.app.ui.activities;

import android.view.View;
import android.widget.EditText;

import butterknife.ButterKnife;

import cn.com.torsanix.app.R;

public class QianShouActivity$$ViewBinder<T extends QianShouActivity> implements ButterKnife.ViewBinder<T> {
  @Override public void bind(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.memo, "field 'memo'");
    target.memo = finder.castView(view, R.id.memo, "field 'memo'");
  }

  @Override public void unbind(T target) {
    target.memo = null;
  }
}
