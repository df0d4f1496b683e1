package cn.com.torsanix.app.adapters;

import android.content.Context;

import cn.com.torsanix.app.R;
import cn.com.torsanix.app.object.HuanJieSaoMiao;

import java.util.ArrayList;

/**
 * Adapter for the scan states grid: one cell per state, showing its name.
 */
public class HanJieSaoMiaoAdapter extends TextAdapter<HuanJieSaoMiao> {

    /**
     * Uses the grid cell layout; its root must be a TextView because TextAdapter casts the row to
     * one.
     */
    public HanJieSaoMiaoAdapter(Context context, ArrayList<HuanJieSaoMiao> list) {
        super(context, list, R.layout.item_grid_text);
    }

    @Override
    protected String text(HuanJieSaoMiao item) {
        return item.getDataName();
    }
}
