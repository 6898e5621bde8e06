/*
 * Shows a two-column list of device or battery details, chosen by the TYPE_INFOS argument (0
 * device, 1 battery). onCreateView finds the ListView. onActivityCreated then reads the argument
 * and, only when arguments exist, registers a battery receiver, attaches InfoAdapter and starts
 * loadInfos. loadInfos fetches the list from DeviceInfoHelper on a new thread and posts it through
 * InfoHandler, which calls onInfosLoaded on the handler's thread to fill the adapter. On the
 * battery tab every battery or power broadcast repeats the load, and onDestroyView unregisters the
 * receiver.
 */
package com.leaf.filemaster.info;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.leaf.filemaster.info2.DeviceInfoHelper;
import com.leaf.filemaster.info.model.InfoItem;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import superfile.file.manager.R;

public class InfoFragment extends Fragment {

    private ListView listView;
    private InfoAdapter adapter;

    private List<InfoItem> infos = null;
    private int infoType = 0; //0表示设备信息 1表示电池信息

    private DeviceInfoHelper infoProvider;
    private BatteryReceiver receiver;
    /**
     * Created with the constructing thread's Looper, so loaded lists are applied on that thread
     * rather than on the worker thread.
     */
    private Handler handler = new InfoHandler(this);


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_infos, container, false);
        initViews(view);
        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        infoProvider = DeviceInfoHelper.getInstance();
        Bundle args = getArguments();
        if (args != null) {
            // The key matches what InfoPage puts in each tab's arguments.
            infoType = args.getInt("TYPE_INFOS", 0);
            // Registration also creates the adapter and starts the first load, so with no
            // arguments the list stays empty and no receiver exists.
            registerBatteryReceiver(infoType);
        }
    }

    @Override
    public void onDestroyView() {
        if (receiver != null) {
            // Pairs with the registration in registerBatteryReceiver; the null check covers
            // fragments that never registered.
            getActivity().unregisterReceiver(receiver);
            receiver = null;
        }
        super.onDestroyView();
    }

    private void initViews(View v) {
        listView = (ListView) v.findViewById(R.id.listview);
    }

    private void registerBatteryReceiver(final int type) {
        receiver = new BatteryReceiver();
        IntentFilter filter = new IntentFilter();
        filter.addAction(Intent.ACTION_BATTERY_CHANGED);
        filter.addAction(Intent.ACTION_BATTERY_LOW);
        filter.addAction(Intent.ACTION_BATTERY_OKAY);
        filter.addAction(Intent.ACTION_POWER_CONNECTED); // 插入充电插头
        filter.addAction(Intent.ACTION_POWER_DISCONNECTED);
        // ACTION_BATTERY_CHANGED is sticky, so the receiver fires right after registering; on the
        // battery tab that starts a second load alongside the one below.
        getActivity().registerReceiver(receiver, filter);

        adapter = new InfoAdapter();
        // listView is set in onCreateView, which runs before onActivityCreated.
        listView.setAdapter(adapter);
        loadInfos(type);

    }

    private void loadInfos(final int type) {
        // Captured once; if the fragment is detached it is null, and the thread posts nothing.
        final Context context = getActivity();
        infos = new ArrayList<InfoItem>();
        new Thread(new Runnable() {
            @Override
            public void run() {
                if (context != null) {
                    // infos is also written from this worker thread, while the UI takes the list
                    // only from the message.
                    infos = infoProvider.getInfoList(type);
                    Message msg = handler.obtainMessage();
                    msg.obj = infos;
                    msg.what = 1;

                    handler.sendMessage(msg);
                }
            }
        }).start();
    }

    /**
     * Drops the result when isAdded() is false. Only what == 1 updates the adapter.
     */
    public void onInfosLoaded(Message msg) {
        if (!isAdded()) {
            return;
        }
        switch (msg.what) {
            case 1:
                List<InfoItem> data = (List<InfoItem>) msg.obj;
                adapter.setItems(data);
                break;
            default:
                break;
        }
    }

    private static class InfoHandler extends Handler {

        /**
         * Weak, so a message still queued after the fragment goes away doesn't keep it alive.
         */
        private WeakReference<InfoFragment> fragmentRef;

        public InfoHandler(InfoFragment fragment) {
            fragmentRef = new WeakReference<>(fragment);
        }

        @Override
        public void handleMessage(Message msg) {
            if (fragmentRef.get() != null) {
                fragmentRef.get().onInfosLoaded(msg);
            }
        }
    }


    private class BatteryReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The device tab ignores broadcasts, and each battery broadcast starts another thread.
            if (infoType == 1) {
                InfoFragment.this.loadInfos(1);
            }
        }
    }

    private class InfoAdapter extends BaseAdapter {

        private List<InfoItem> items;

        @Override
        public int getCount() {
            // items is null until the first result arrives, so the list shows no rows until then.
            return items != null ? items.size() : 0;
        }


        public void setItems(List<InfoItem> items) {
            this.items = items;
            this.notifyDataSetChanged();
        }

        @Override
        public Object getItem(int i) {
            // Positions past the end return null rather than throwing.
            return i < items.size() ? items.get(i) : null;
        }

        @Override
        public long getItemId(int i) {
            return i;
        }

        @Override
        public View getView(int i, View view, ViewGroup viewGroup) {
            ViewHolder holder = null;
            // A new row is inflated only when none is recycled; the holder is kept in the tag so
            // that recycled rows skip findViewById.
            if (view == null) {
                holder = new ViewHolder();
                view = InfoFragment.this.getLayoutInflater(null).inflate(R.layout.fragment_infos_list_item, null);

                holder.keyView = (TextView) view.findViewById(R.id.item_key);
                holder.valueView = (TextView) view.findViewById(R.id.item_value);
                view.setTag(holder);

            } else {
                holder = (ViewHolder) view.getTag();
            }


            InfoItem item = items.get(i);
            holder.keyView.setText(item.key);
            holder.valueView.setText(item.value);

            return view;
        }
    }

    /**
     * Caches the two TextViews of one row.
     */
    static class ViewHolder {
        private TextView keyView;
        private TextView valueView;
    }


}
