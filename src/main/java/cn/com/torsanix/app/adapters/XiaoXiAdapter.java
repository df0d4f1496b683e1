/*
 * Lists pushed messages, one row per XiaoXi, with the message text above the date it was created.
 * getView inflates item_xiaoxi only when no recycled row is given and keeps the row's two
 * TextViews in a ViewHolder stored as the row's tag, so a reused row skips findViewById. The list
 * is held by reference, so a caller changes it and then calls notifyDataSetChanged.
 */
package cn.com.torsanix.app.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import cn.com.torsanix.app.R;
import cn.com.torsanix.app.object.XiaoXi;

import java.util.ArrayList;

/**
 * Adapter for pushed messages: the message text and the date it was sent.
 */
public class XiaoXiAdapter extends BaseAdapter {
    private Context context;
    /**
     * The caller's own list, not a copy: items added or removed outside appear after
     * notifyDataSetChanged.
     */
    private ArrayList<XiaoXi> list;

    public XiaoXiAdapter(Context context, ArrayList<XiaoXi> list) {
        this.context = context;
        this.list = list;
    }

    @Override
    public int getCount() {
        return list.size();
    }

    @Override
    public Object getItem(int position) {
        return list.get(position);
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder viewHolder;
        // A recycled row already carries its ViewHolder in its tag, so only a new row needs
        // inflating and looking up.
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.item_xiaoxi, parent, false);
            viewHolder = new ViewHolder();
            viewHolder.message = convertView.findViewById(R.id.message_textView);
            viewHolder.date = convertView.findViewById(R.id.date_textView);
            // The tag is what the else branch reads back, so each row built here must set it.
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }

        XiaoXi xiaoXi = list.get(position);
        // Both fields are set on every call, because a recycled row still shows the texts of the
        // item it showed before.
        viewHolder.message.setText(xiaoXi.getMessage());
        viewHolder.date.setText(xiaoXi.getCreateDate());
        return convertView;
    }

    /**
     * Holds the two TextViews of one row, so they are found once per inflated row rather than once
     * per bind.
     */
    class ViewHolder {
        TextView message;
        TextView date;
    }
}
