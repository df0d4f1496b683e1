/*
 * Lists QianShou records in rows of the item_genzong_qianshou layout, reusing rows through a
 * tagged ViewHolder. Each row shows the person and date with label prefixes. The abnormal line
 * appears only when getIsAbnormal equals the literal "是". The address text opens
 * Utils.showInBaiDuMap when tapped.
 */
package cn.com.torsanix.app.adapters;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import cn.com.torsanix.app.R;
import cn.com.torsanix.app.object.QianShou;
import cn.com.torsanix.app.utils.Utils;

import java.util.ArrayList;

public class QianshouAdapter extends BaseAdapter {

    private Context context;
    private ArrayList<QianShou> data;

    /**
     * The context must be an Activity, because the address click listener casts it to Activity and
     * a plain Context would throw ClassCastException on the first tap.
     */
    public QianshouAdapter(Context context, ArrayList<QianShou> data) {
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
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.item_genzong_qianshou, parent, false);
            viewHolder = new ViewHolder();
            viewHolder.signPerson = convertView.findViewById(R.id.sign_person);
            viewHolder.signDate = convertView.findViewById(R.id.sign_date);
            viewHolder.signAbnormal = convertView.findViewById(R.id.sign_abnormal);
            viewHolder.signAddress = convertView.findViewById(R.id.sign_address);
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }

        // It reads through getItem and casts back, which gives the same object as
        // data.get(position).
        final QianShou item = (QianShou) getItem(position);
        viewHolder.signPerson.setText("签收人：" + item.getSignForPer());
        viewHolder.signDate.setText("签收时间：" + item.getSignForDate());
        // Comparing from the literal means a null getIsAbnormal falls to the else branch instead
        // of throwing.
        if ("是".equals(item.getIsAbnormal())) {
            viewHolder.signAbnormal.setText("异常签收：" + item.getAbnormalTypeName());
            viewHolder.signAbnormal.setVisibility(View.VISIBLE);
        } else {
            // The view is hidden explicitly because a recycled row may still show the abnormal
            // line of an earlier item.
            viewHolder.signAbnormal.setVisibility(View.GONE);
        }
        viewHolder.signAddress.setText(item.getSignPosition());
        // The listener is replaced on each bind so that a tap uses the position of the record
        // currently shown in this row.
        viewHolder.signAddress.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Utils.showInBaiDuMap((Activity) context, item.getSignPosition());
            }
        });

        return convertView;
    }

    class ViewHolder {
        TextView signPerson;
        TextView signDate;
        TextView signAbnormal;
        TextView signAddress;
    }
}
