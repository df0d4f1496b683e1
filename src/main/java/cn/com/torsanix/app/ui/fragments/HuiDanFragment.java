package cn.com.torsanix.app.ui.fragments;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;

import cn.com.torsanix.app.R;
import cn.com.torsanix.app.ui.activities.PhotoViewActivity;

import com.koushikdutta.ion.Ion;

import java.util.ArrayList;

/**
 * 回单信息: the receipt images of the waybill looked up, as a grid; a tap shows one full screen.
 * The list holds paths relative to baseUrl and is the activity's own; the activity fills it and
 * then calls notifyData().
 */
public class HuiDanFragment extends Fragment {

    private ArrayList<String> data;
    private String baseUrl;
    private HuiDanAdapter adapter;

    /**
     * The list is shared by reference. The fields are set only through newInstance, because
     * nothing goes into the arguments Bundle.
     */
    public static HuiDanFragment newInstance(ArrayList<String> data, String baseUrl) {
        HuiDanFragment fragment = new HuiDanFragment();
        fragment.data = data;
        fragment.baseUrl = baseUrl;
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_huidan, container, false);
        GridView gridView = view.findViewById(R.id.gridView);
        adapter = new HuiDanAdapter(getActivity());
        gridView.setAdapter(adapter);
        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Intent intent = new Intent(getActivity(), PhotoViewActivity.class);
                // getItemAtPosition returns the adapter's getItem, which already prepends baseUrl,
                // so this extra is a full address.
                intent.putExtra("IMAGE_URL", (String) parent.getItemAtPosition(position));
                startActivity(intent);
            }
        });
        return view;
    }

    /**
     * Shows the current content of the list; safe to call before the view exists.
     */
    public void notifyData() {
        // The adapter exists only after onCreateView. It reads data directly, so the view shows
        // the list as it is when made.
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * One cell per receipt; the item is the full address of the image.
     */
    class HuiDanAdapter extends BaseAdapter {
        private Context context;

        HuiDanAdapter(Context context) {
            this.context = context;
        }

        @Override
        public int getCount() {
            return data.size();
        }

        @Override
        public Object getItem(int position) {
            // baseUrl and the path are joined with no separator added. For example, "img/" plus
            // "a.jpg" gives "img/a.jpg", but "img" plus "a.jpg" gives "imga.jpg".
            return baseUrl + data.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Every id is 0, so clicks go by position only.
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder viewHolder;
            // A recycled cell reuses its holder instead of looking up the ImageView again.
            if (convertView == null) {
                convertView = LayoutInflater.from(context).inflate(R.layout.item_huidan, parent, false);
                viewHolder = new ViewHolder();
                viewHolder.image = convertView.findViewById(R.id.imageView);
                convertView.setTag(viewHolder);
            } else {
                viewHolder = (ViewHolder) convertView.getTag();
            }

            // The image is loaded each time a cell is bound, including when a recycled cell shows
            // another receipt.
            Ion.with(viewHolder.image).load((String) getItem(position));
            return convertView;
        }

        class ViewHolder {
            ImageView image;
        }
    }
}
