package cn.com.torsanix.app.ui.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import cn.com.torsanix.app.R;
import cn.com.torsanix.app.adapters.QianshouAdapter;
import cn.com.torsanix.app.object.QianShou;

import java.util.ArrayList;

/**
 * 签收信息: the sign-off records of the waybill looked up. The list is the activity's own; the
 * activity fills it and then calls notifyData().
 */
public class QianShouFragment extends Fragment {

    private ArrayList<QianShou> data;
    private QianshouAdapter adapter;

    /**
     * The list is shared by reference, and it is set only through newInstance, since nothing goes
     * into the arguments Bundle.
     */
    public static QianShouFragment newInstance(ArrayList<QianShou> data) {
        QianShouFragment fragment = new QianShouFragment();
        fragment.data = data;
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_list, container, false);
        ListView listView = view.findViewById(R.id.listView);
        // The adapter wraps the same list the activity fills, so notifyData is all a refresh
        // needs.
        adapter = new QianshouAdapter(getActivity(), data);
        listView.setAdapter(adapter);
        return view;
    }

    /**
     * Shows the current content of the list; before the view exists there is nothing to refresh,
     * and the view shows the list as it is when it is made.
     */
    public void notifyData() {
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
    }
}
