/*
 * Butter Knife view binder for ShouYeActivity. bind looks up each required view by id in source
 * and stores it in the matching field of target, casting to the field's type. It then attaches
 * debounced click listeners to two more views, and both route to target.onClick. unbind clears the
 * stored fields so the activity no longer holds the views.
 */
package cn.com.torsanix.app.ui.activities;

import android.view.View;
import android.widget.TextView;

import butterknife.ButterKnife;
import butterknife.internal.DebouncingOnClickListener;

import cn.com.torsanix.app.R;
import cn.com.torsanix.app.utils.HomeButton;

public class ShouYeActivity$$ViewBinder<T extends ShouYeActivity> implements ButterKnife.ViewBinder<T> {
  /**
   * findRequiredView throws if an id is absent from source, using the quoted description in the
   * message, so every listed id must exist in the layout.
   */
  @Override public void bind(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.yundan_Bt, "field 'luRu'");
    target.luRu = finder.castView(view, R.id.yundan_Bt, "field 'luRu'");
    view = finder.findRequiredView(source, R.id.yundan_Bt2, "field 'tiHuo'");
    target.tiHuo = finder.castView(view, R.id.yundan_Bt2, "field 'tiHuo'");
    view = finder.findRequiredView(source, R.id.yundan_Bt3, "field 'paiSong'");
    target.paiSong = finder.castView(view, R.id.yundan_Bt3, "field 'paiSong'");
    view = finder.findRequiredView(source, R.id.yundan_Bt4, "field 'qianShou'");
    target.qianShou = finder.castView(view, R.id.yundan_Bt4, "field 'qianShou'");
    view = finder.findRequiredView(source, R.id.yundan_Bt5, "field 'saoMiao'");
    target.saoMiao = finder.castView(view, R.id.yundan_Bt5, "field 'saoMiao'");
    view = finder.findRequiredView(source, R.id.yundan_Bt6, "field 'genZong'");
    target.genZong = finder.castView(view, R.id.yundan_Bt6, "field 'genZong'");
    view = finder.findRequiredView(source, R.id.geng_duo_ying_yong, "field 'gengDuo'");
    target.gengDuo = finder.castView(view, R.id.geng_duo_ying_yong, "field 'gengDuo'");
    view = finder.findRequiredView(source, R.id.title_textView, "field 'title'");
    target.title = finder.castView(view, R.id.title_textView, "field 'title'");
    view = finder.findRequiredView(source, R.id.new_message, "field 'newMessage'");
    // newMessage is declared as a plain View, so it is assigned without a cast.
    target.newMessage = view;
    // These two views are not stored in fields; only their listeners keep a link to target. The
    // debouncing drops repeat clicks that arrive in quick succession.
    view = finder.findRequiredView(source, R.id.xiaoxi, "method 'onClick'");
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onClick(p0);
      }
    });
    view = finder.findRequiredView(source, R.id.shezhi_imbt, "method 'onClick'");
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onClick(p0);
      }
    });
  }

  /**
   * The click listeners set in bind are not removed here; only the field references are cleared.
   */
  @Override public void unbind(T target) {
    target.luRu = null;
    target.tiHuo = null;
    target.paiSong = null;
    target.qianShou = null;
    target.saoMiao = null;
    target.genZong = null;
    target.gengDuo = null;
    target.title = null;
    target.newMessage = null;
  }
}
