/*
 * Shows scanned YunDanHao entries in rows of the item_yun_dan_sao_miao layout, with the code in
 * one text and a count in the other. The isWuLiao flag, fixed at construction, decides for the
 * whole list whether the count is shown or left blank. Rows are reused through a tagged
 * ViewHolder.
 */
package cn.com.torsanix.app.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import cn.com.torsanix.app.R;
import cn.com.torsanix.app.object.YunDanHao;

import java.util.ArrayList;

public class YunDanSaoMiaoAdapter extends BaseAdapter {
    private Context context;
    private ArrayList<YunDanHao> list;
    private boolean isWuLiao;

    /**
     * isWuLiao cannot be changed after construction. Switching the count display needs a new
     * adapter.
     */
    public YunDanSaoMiaoAdapter(Context context, ArrayList<YunDanHao> list, boolean isWuLiao) {
        this.context = context;
        this.list = list;
        this.isWuLiao = isWuLiao;
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public Object getItem(int position) {
        return list.get(position);
    }

    @Override
    public int getCount() {
        return list.size();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder viewHolder;
        // Views are inflated and looked up only for a fresh row, and recycled rows reuse the
        // holder from the tag.
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.item_yun_dan_sao_miao, parent, false);
            viewHolder = new ViewHolder();
            viewHolder.yunDanTextView = convertView.findViewById(R.id.yundan_textView);
            viewHolder.countTextView = convertView.findViewById(R.id.count_textView);
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }

        YunDanHao yunDanHao = list.get(position);
        viewHolder.yunDanTextView.setText(yunDanHao.getWbcode());
        // When isWuLiao is set, the count text is cleared instead of being hidden. This keeps the
        // row layout the same, and it stops a recycled row from showing an earlier entry's count.
        if (isWuLiao) {
            viewHolder.countTextView.setText("");
        } else {
            viewHolder.countTextView.setText(yunDanHao.getCasscount());
        }

        return convertView;
    }

    class ViewHolder {
        TextView yunDanTextView;
        TextView countTextView;
    }
}
