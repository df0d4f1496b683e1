package cn.com.torsanix.app.adapters;

import android.content.Context;

import cn.com.torsanix.app.R;
import cn.com.torsanix.app.object.Company;

import java.util.ArrayList;

/**
 * Adapter for the company directory: one row per company, showing its short name.
 */
public class CompanyAdapter extends TextAdapter<Company> {

    /**
     * Rows show the short name alone, so companies sharing a short name look the same.
     */
    public CompanyAdapter(Context context, ArrayList<Company> list) {
        super(context, list, R.layout.item_list_text);
    }

    @Override
    protected String text(Company item) {
        return item.getNodeAbbName();
    }
}
