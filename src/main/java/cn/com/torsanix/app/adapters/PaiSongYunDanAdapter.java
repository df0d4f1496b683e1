/*
 * Shows CheLiangRenWu records as rows of the item_paisongyundanxinxi layout, reusing recycled rows
 * through a tagged ViewHolder. Each row shows the code, contact person, phone and address as bare
 * values, and it has a map button. That button passes the row's address to Utils.showInBaiDuMap
 * with the Activity this adapter was built with.
 */
package cn.com.torsanix.app.adapters;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.TextView;

import cn.com.torsanix.app.R;
import cn.com.torsanix.app.object.CheLiangRenWu;
import cn.com.torsanix.app.utils.Utils;

import java.util.ArrayList;

public class PaiSongYunDanAdapter extends BaseAdapter {
    /**
     * Kept as an Activity rather than a Context because it is handed straight to
     * Utils.showInBaiDuMap from the click listener.
     */
    Activity context;
    ArrayList<CheLiangRenWu> lists;

    public PaiSongYunDanAdapter(Activity context, ArrayList<CheLiangRenWu> lists) {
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
        // A row is inflated and its views are looked up only when no recycled view is offered;
        // otherwise the holder comes back from the tag.
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.item_paisongyundanxinxi, parent, false);
            viewHolder = new ViewHolder();
            viewHolder.wdcodeTextView = convertView.findViewById(R.id.yundanhao_Tet);
            viewHolder.cltccuspersonTextView = convertView.findViewById(R.id.code_textViews);
            viewHolder.cltccusphoneTextView = convertView.findViewById(R.id.code_textViews2);
            viewHolder.cltccusoaddressTextView = convertView.findViewById(R.id.code_textViews3);
            viewHolder.mapButton = convertView.findViewById(R.id.map_button);
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }

        // It is final so the anonymous click listener below can capture the record for this
        // position.
        final CheLiangRenWu cheLiangRenWu = lists.get(position);
        // The values are set without label prefixes, so the item layout must supply any captions.
        viewHolder.wdcodeTextView.setText(cheLiangRenWu.getWBMCode());
        viewHolder.cltccuspersonTextView.setText(cheLiangRenWu.getCltccusperson());
        viewHolder.cltccusphoneTextView.setText(cheLiangRenWu.getCltccusphone());
        viewHolder.cltccusoaddressTextView.setText(cheLiangRenWu.getCltccusoaddress());
        // A new listener is set on every bind, so a recycled row's button always opens the address
        // of the record it now shows, not the one it was inflated for.
        viewHolder.mapButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Utils.showInBaiDuMap(context, cheLiangRenWu.getCltccusoaddress());
            }
        });

        return convertView;
    }
    class ViewHolder {
        private TextView wdcodeTextView;
        private TextView cltccuspersonTextView;
        private TextView cltccusphoneTextView;
        private TextView cltccusoaddressTextView;
        private ImageButton mapButton;

    }
}
