/*
 * Binds YunDanHao entries to rows of the item_yundanhao layout for an AdapterView. Each row shows
 * four values without labels: the code, customer name, destination name and creation date. getView
 * inflates and looks up views only when no recycled row is offered, and otherwise it takes the
 * ViewHolder from the row's tag.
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

public class YunDanHaoAdapter extends BaseAdapter {
    private Context context;
    private ArrayList<YunDanHao> list;

    /**
     * The list is kept by reference and must not be null, because getCount, getItem and getView
     * all dereference it.
     */
    public YunDanHaoAdapter(Context context, ArrayList<YunDanHao> list) {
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
        // A null convertView means a fresh row. The four lookups happen only here, and their
        // results are cached in the tagged holder.
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.item_yundanhao, parent, false);
            viewHolder = new ViewHolder();
            viewHolder.yunDanHao = convertView.findViewById(R.id.yundanhao_textView);
            viewHolder.keHu = convertView.findViewById(R.id.kehu_textView);
            viewHolder.muDiDi = convertView.findViewById(R.id.mudidi_textView);
            viewHolder.shiJian = convertView.findViewById(R.id.shijian_textView);
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }

        // All four fields are rewritten on every bind, so a recycled row never keeps values from
        // an earlier entry.
        YunDanHao yunDanHao = list.get(position);
        viewHolder.yunDanHao.setText(yunDanHao.getWbcode());
        viewHolder.keHu.setText(yunDanHao.getCusName());
        viewHolder.muDiDi.setText(yunDanHao.getDestinationName());
        viewHolder.shiJian.setText(yunDanHao.getCreateDate());
        return convertView;
    }

    class ViewHolder {
        TextView yunDanHao;
        TextView keHu;
        TextView muDiDi;
        TextView shiJian;
    }
}
