/*
 * Binds CheLiangRenWu records to rows of the item_tihuo layout for an AdapterView. getView reuses
 * a recycled row's ViewHolder when one is offered, and it inflates and looks up the views only for
 * a fresh row. It then writes the code, time, phone, contact, address and task name with fixed
 * label prefixes, and the state without one. The list is read directly on each call, so getCount
 * and getView always reflect its current contents.
 */
package cn.com.torsanix.app.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import cn.com.torsanix.app.R;
import cn.com.torsanix.app.object.CheLiangRenWu;

import java.util.ArrayList;

public class TiHuoAdapter extends BaseAdapter {
    private Context context;
    private ArrayList<CheLiangRenWu> data;

    /**
     * The data list is stored as given and is never copied, and it must not be null because every
     * adapter method dereferences it.
     */
    public TiHuoAdapter(Context context, ArrayList<CheLiangRenWu> data) {
        this.context = context;
        this.data = data;
    }

    @Override
    public int getCount() {
        return data.size();
    }

    @Override
    public Object getItem(int position) {
        return data.get(position);
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder viewHolder;
        // Inflating with attachToRoot false gives the row the parent's layout params, while
        // leaving the AdapterView to attach it.
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.item_tihuo, parent, false);
            viewHolder = new ViewHolder();
            viewHolder.codeTextView = convertView.findViewById(R.id.code_textView);
            viewHolder.timeTextView = convertView.findViewById(R.id.time_textView);
            viewHolder.phoneTextView = convertView.findViewById(R.id.phone_textView);
            viewHolder.linkmanTextView = convertView.findViewById(R.id.linkman_textView);
            viewHolder.statusTextView = convertView.findViewById(R.id.status_textView);
            viewHolder.addressTextView = convertView.findViewById(R.id.address_textView);
            viewHolder.tihuomingchengTextView = convertView.findViewById(R.id.tihuomingc_textView);
            convertView.setTag(viewHolder);
        } else {
            // A recycled view always carries the holder tagged at inflation, so it skips
            // findViewById.
            viewHolder = (ViewHolder) convertView.getTag();
        }

        CheLiangRenWu cheLiangRenWu = data.get(position);
        // Null getter values are concatenated as the text "null" instead of leaving the label
        // alone.
        viewHolder.codeTextView.setText("提货单号：" + cheLiangRenWu.getWBMCode());
        viewHolder.timeTextView.setText("提货时间：" + cheLiangRenWu.getPickupdate());
        viewHolder.phoneTextView.setText("电话：" + cheLiangRenWu.getCltccusphone());
        viewHolder.linkmanTextView.setText("联系人：" + cheLiangRenWu.getCltccusperson());
        viewHolder.addressTextView.setText("提货地址：" + cheLiangRenWu.getCltccusoaddress());
        // Every field is rewritten on each bind, so a recycled row never keeps text from the
        // record it showed before.
        viewHolder.statusTextView.setText(cheLiangRenWu.getWBMState());
        viewHolder.tihuomingchengTextView.setText("任务名称："+cheLiangRenWu.getTaskName());


        return convertView;
    }

    /**
     * Caches a row's views so that binding a recycled row needs no findViewById. getView assigns
     * seven of these fields.
     */
    class ViewHolder {
        TextView codeTextView;
        TextView fahuorenTextView;
        TextView timeTextView;
        TextView phoneTextView;
        TextView linkmanTextView;
        TextView statusTextView;
        TextView addressTextView;
        TextView zhongliangTextView;
        TextView tijiTextView;
        TextView shuliangTextView;
        TextView tihuomingchengTextView;
    }
}
