package cn.com.torsanix.app.ui.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import cn.com.torsanix.app.R;
import cn.com.torsanix.app.adapters.YunDanGenZongAdapter;
import cn.com.torsanix.app.object.YunDanGenZong;

import java.util.ArrayList;

/**
 * 跟踪信息: the tracking entries of the waybill looked up, with their photos (paths relative to
 * baseUrl). The list is the activity's own; the activity fills it and then calls notifyData().
 */
public class GenZongFragment extends Fragment {

    private ArrayList<YunDanGenZong> data;
    private String baseUrl;
    private YunDanGenZongAdapter adapter;

    /**
     * The list is shared by reference, so the activity's later changes show after notifyData. Both
     * values live in fields, not the arguments Bundle, so they are set only through newInstance.
     */
    public static GenZongFragment newInstance(ArrayList<YunDanGenZong> data, String baseUrl) {
        GenZongFragment fragment = new GenZongFragment();
        fragment.data = data;
        fragment.baseUrl = baseUrl;
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_list, container, false);
        ListView listView = view.findViewById(R.id.listView);
        // This is the width of the whole screen in pixels, not of this view.
        int screenWidth = getResources().getDisplayMetrics().widthPixels;
        adapter = new YunDanGenZongAdapter(getActivity(), data, baseUrl, screenWidth);
        listView.setAdapter(adapter);
        return view;
    }

    /**
     * Shows the current content of the list; safe to call before the view exists.
     */
    public void notifyData() {
        // The adapter exists only after onCreateView.
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
    }
}
