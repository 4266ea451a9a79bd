/*
 * Stand-in for the support library's LocalBroadcastManager: delivers each broadcast, on the main
 * thread, to the receivers registered through it whose filter matches, in this process only.
 */
package android.support.v4.content;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

public class LocalBroadcastManager {
    private static final Map<Context, LocalBroadcastManager> instances = new WeakHashMap<>();

    private final Context context;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final List<BroadcastReceiver> receivers = new ArrayList<>();
    private final List<IntentFilter> filters = new ArrayList<>();

    private LocalBroadcastManager(Context context) {
        this.context = context;
    }

    public static synchronized LocalBroadcastManager getInstance(Context context) {
        Context app = context.getApplicationContext();
        LocalBroadcastManager manager = instances.get(app);
        if (manager == null) {
            manager = new LocalBroadcastManager(app);
            instances.put(app, manager);
        }
        return manager;
    }

    public synchronized void registerReceiver(BroadcastReceiver receiver, IntentFilter filter) {
        receivers.add(receiver);
        filters.add(filter);
    }

    public synchronized void unregisterReceiver(BroadcastReceiver receiver) {
        int i;
        while ((i = receivers.indexOf(receiver)) >= 0) {
            receivers.remove(i);
            filters.remove(i);
        }
    }

    public synchronized boolean sendBroadcast(final Intent intent) {
        final List<BroadcastReceiver> matching = new ArrayList<>();
        for (int i = 0; i < receivers.size(); i++) {
            if (filters.get(i).match(context.getContentResolver(), intent, false, "LocalBroadcast") >= 0)
                matching.add(receivers.get(i));
        }
        handler.post(new Runnable() {
            @Override
            public void run() {
                for (BroadcastReceiver receiver : matching)
                    receiver.onReceive(context, intent);
            }
        });
        return !matching.isEmpty();
    }
}
