package cn.com.torsanix.app.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.List;

/**
 * Adapter whose rows (a row layout that is one TextView) show one text per item; the list is held
 * by reference, so callers call notifyDataSetChanged after changing it.
 */
public abstract class TextAdapter<T> extends BaseAdapter {
    private Context context;
    private List<T> list;
    private int rowLayout;

    public TextAdapter(Context context, List<T> list, int rowLayout) {
        this.context = context;
        this.list = list;
        this.rowLayout = rowLayout;
    }

    /** The text the item's row shows. */
    protected abstract String text(T item);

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
        // Every item has id 0, so ids cannot tell rows apart; callers go by position or
        // getItemAtPosition.
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A recycled row is reused as it is. The cast requires rowLayout's root view to be a
        // TextView; any other layout throws ClassCastException here.
        TextView row = (TextView) (convertView != null ? convertView
                : LayoutInflater.from(context).inflate(rowLayout, parent, false));
        // The text is set on every call, recycled or new, so a reused row never keeps an earlier
        // item's text.
        row.setText(text(list.get(position)));
        return row;
    }
}
