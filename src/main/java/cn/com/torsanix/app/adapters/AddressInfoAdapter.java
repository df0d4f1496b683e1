package cn.com.torsanix.app.adapters;

import android.content.Context;

import cn.com.torsanix.app.R;
import cn.com.torsanix.app.object.AddressInfo;

import java.util.List;

/**
 * Adapter for the province, city and district grids: one cell per place name.
 */
public class AddressInfoAdapter extends TextAdapter<AddressInfo> {

    /**
     * The grid shows this list by reference; after changing it, call notifyDataSetChanged.
     */
    public AddressInfoAdapter(Context context, List<AddressInfo> list) {
        super(context, list, R.layout.item_grid_text);
    }

    /**
     * A null name shows as an empty cell, since TextView.setText treats null as empty text.
     */
    @Override
    protected String text(AddressInfo item) {
        return item.getName();
    }
}
