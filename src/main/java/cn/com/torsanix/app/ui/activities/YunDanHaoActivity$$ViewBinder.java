/*
 * Binds the activity's layout views to its fields by id and sends clicks on three of those views
 * to its onClick method. bind finds each view in the source, fails if a required id is missing,
 * and casts the view to the field's type. Each click listener is ButterKnife's
 * DebouncingOnClickListener, which drops rapid repeated taps. unbind is meant to follow bind: it
 * sets the five fields back to null but leaves the click listeners on the views.
 */
package cn.com.torsanix.app.ui.activities;

import android.view.View;

import butterknife.ButterKnife;
import butterknife.internal.DebouncingOnClickListener;

import cn.com.torsanix.app.R;

public class YunDanHaoActivity$$ViewBinder<T extends YunDanHaoActivity> implements ButterKnife.ViewBinder<T> {
  /**
   * The text passed with each lookup names the field or method, and it is used in the error raised
   * when that view is missing from the layout.
   */
  public void bind(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.swipeRefreshLayout, "field 'swipeRefreshLayout'");
    target.swipeRefreshLayout = finder.castView(view, R.id.swipeRefreshLayout, "field 'swipeRefreshLayout'");
    view = finder.findRequiredView(source, R.id.listView, "field 'listView'");
    target.listView = finder.castView(view, R.id.listView, "field 'listView'");
    view = finder.findRequiredView(source, R.id.search_edittext, "field 'editText'");
    target.editText = finder.castView(view, R.id.search_edittext, "field 'editText'");
    // The cancel button is both a field and a click target, so one lookup is used for the field
    // assignment and for the listener.
    view = finder.findRequiredView(source, R.id.cancel_imageButton, "field 'cancelButton' and method 'onClick'");
    target.cancelButton = finder.castView(view, R.id.cancel_imageButton, "field 'cancelButton'");
    view.setOnClickListener(
      new DebouncingOnClickListener() {
        @Override
        public void doClick(
          View p0
        ) {
          target.onClick(p0);
        }
      });
    view = finder.findRequiredView(source, R.id.sup_huoyuansousuo_textview, "field 'title'");
    target.title = finder.castView(view, R.id.sup_huoyuansousuo_textview, "field 'title'");
    // The back and search buttons have no field, so only a listener is set and unbind has nothing
    // to reset for them.
    view = finder.findRequiredView(source, R.id.back_button, "method 'onClick'");
    view.setOnClickListener(
      new DebouncingOnClickListener() {
        @Override
        public void doClick(
          View p0
        ) {
          target.onClick(p0);
        }
      });
    view = finder.findRequiredView(source, R.id.search_button, "method 'onClick'");
    view.setOnClickListener(
      new DebouncingOnClickListener() {
        @Override
        public void doClick(
          View p0
        ) {
          target.onClick(p0);
        }
      });
  }

  /**
   * Only the fields are reset, and the listeners still refer to the target for as long as the
   * views exist.
   */
  public void unbind(T target) {
    target.swipeRefreshLayout = null;
    target.listView = null;
    target.editText = null;
    target.cancelButton = null;
    target.title = null;
  }
}
