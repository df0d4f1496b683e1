/*
 * Binds a list of CheLiangRenWu records to rows of the item_paisong layout for an AdapterView.
 * getView inflates a row only when no recycled view is offered, and it caches the row's seven
 * TextViews in a ViewHolder stored as the view's tag. It then fills those views from the record at
 * that position. The count and the items are read from the caller's list on every call, so the
 * list is never copied.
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

public class PaiSongAdapter extends BaseAdapter {

    private Context context;
    private ArrayList<CheLiangRenWu> lists;
    /**
     * The list must not be null, because getCount and getItem dereference it without a check.
     */
    public PaiSongAdapter(Context context, ArrayList<CheLiangRenWu> lists) {
        this.context = context;
        this.lists = lists;
    }

    @Override
    public int getCount() {
        return lists.size();
    }

    @Override
    public Object getItem(int position) {
        return lists.get(position);
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder viewHolder;
        // A null convertView means no recycled row is available. Inflating with attachToRoot false
        // applies the parent's layout params without adding the row, since the AdapterView adds
        // the row itself.
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.item_paisong, parent, false);
            viewHolder = new ViewHolder();
            viewHolder.codeTextView = convertView.findViewById(R.id.code_textView);
            viewHolder.timeTextView = convertView.findViewById(R.id.time_textView);
            viewHolder.phoneTextView = convertView.findViewById(R.id.phone_textView);
            viewHolder.linkmanTextView = convertView.findViewById(R.id.linkman_textView);
            viewHolder.statusTextView = convertView.findViewById(R.id.status_textView);
            viewHolder.addressTextView = convertView.findViewById(R.id.address_textView);
            viewHolder.taskName = convertView.findViewById(R.id.taskname_textView);
            convertView.setTag(viewHolder);
        } else {
            // A recycled row always carries the holder set when it was inflated, so findViewById
            // runs only once per row.
            viewHolder = (ViewHolder) convertView.getTag();
        }

        CheLiangRenWu cheLiangRenWu = lists.get(position);
        // Each text is a fixed label prefix followed by the field value. A null value is appended
        // as the text "null" by Java string concatenation.
        viewHolder.codeTextView.setText("派送单号：" + cheLiangRenWu.getWBMCode());
        viewHolder.timeTextView.setText("任务时间：" + cheLiangRenWu.getPickupdate());
        viewHolder.phoneTextView.setText("电话：" + cheLiangRenWu.getCltccusphone());
        viewHolder.linkmanTextView.setText("联系人：" + cheLiangRenWu.getCltccusperson());
        viewHolder.addressTextView.setText("派送地址：" + cheLiangRenWu.getCltccusoaddress());
        viewHolder.taskName.setText("任务名称：" + cheLiangRenWu.getTaskName());
        // Unlike the other fields, the state is shown without a label prefix.
        viewHolder.statusTextView.setText(cheLiangRenWu.getWBMState());

        return convertView;
    }

    class ViewHolder {
        TextView codeTextView;
        TextView timeTextView;
        TextView phoneTextView;
        TextView linkmanTextView;
        TextView statusTextView;
        TextView addressTextView;
        TextView taskName;
    }
}
