/*
 * Stands in for the Android service lifecycle under Robolectric. start keeps one ServiceController
 * per service class and gives every intent a new, rising start id. settle loops over the main
 * looper and the queue of started services until each IntentService has stopped itself at its
 * latest id. A Host must be built before services start, and close must be called after each test
 * so no receiver or executor override carries over.
 */
package com.fenraro.martin;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Plays Android's part for the tests and the start: it delivers every service intent that the
 * app starts to one running instance per service class, waits for IntentService workers and
 * records the local broadcasts that it is asked to listen for.
 */
final class Host {
    final Application context = RuntimeEnvironment.getApplication();
    final List<Intent> broadcasts = new ArrayList<>();
    /**
     * One controller per class, so repeated starts reach the same instance and its state.
     */
    private final Map<Class<?>, ServiceController<? extends Service>> running = new HashMap<>();
    /**
     * The last start id given to each instance; workersIdle compares it with the id the service
     * last stopped itself with.
     */
    private final Map<Service, Integer> lastStartIds = new HashMap<>();
    /**
     * Shared by all services and never reset, so ids keep rising across the whole test.
     */
    private int startId;
    /** Prints each recorded broadcast with its extras as it arrives. */
    boolean echo;
    private final BroadcastReceiver recorder = new BroadcastReceiver() {
        @Override public void onReceive(Context c, Intent intent) {
            broadcasts.add(intent);
            if (echo) System.out.println(intent.getAction() + " " + intent.getExtras());
        }
    };

    Host(String... actions) {
        // Deletions run at once; their results still reach the main looper.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        IntentFilter filter = new IntentFilter();
        for (String action : actions) filter.addAction(action);
        // The default category is added because an intent filter rejects any intent carrying a
        // category the filter lacks.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(context).registerReceiver(recorder, filter);
    }

    /** Delivers an intent to the running instance of its service, creating one if needed. */
    @SuppressWarnings("unchecked")
    <T extends Service> T start(Class<T> type, Intent intent) {
        ServiceController<T> controller = (ServiceController<T>) running.get(type);
        // The service is built and created once, with the first intent it receives; later calls
        // reuse it.
        if (controller == null) running.put(type, controller = Robolectric.buildService(type, intent).create());
        // The id is recorded before startCommand, so workersIdle already expects it even if the
        // worker finishes at once.
        lastStartIds.put(controller.get(), ++startId);
        return controller.withIntent(intent).startCommand(0, startId).get();
    }

    /** Delivers started services and broadcasts until nothing is left to run. */
    void settle() {
        long deadline = System.currentTimeMillis() + 20000;
        while (true) {
            // Idling first delivers broadcasts and posted results, which may queue more service
            // starts.
            shadowOf(Looper.getMainLooper()).idle();
            Intent next = shadowOf(context).getNextStartedService();
            if (next != null) {
                try {
                    // Starts are delivered one at a time, and each pass idles the main looper
                    // again before the next.
                    start(Class.forName(next.getComponent().getClassName()).asSubclass(Service.class), next);
                } catch (ClassNotFoundException e) {
                    throw new IllegalStateException(e);
                }
            } else if (workersIdle() && shadowOf(Looper.getMainLooper()).isIdle()) {
                return;
            } else if (System.currentTimeMillis() > deadline) {
                throw new IllegalStateException("The services did not settle");
            } else {
                try {
                    // IntentService workers run on real threads, so the loop polls in short sleeps
                    // until the 20-second deadline.
                    Thread.sleep(2);
                } catch (InterruptedException e) {
                    throw new IllegalStateException(e);
                }
            }
        }
    }

    private boolean workersIdle() {
        for (Map.Entry<Service, Integer> entry : lastStartIds.entrySet())
            if (entry.getKey() instanceof IntentService && shadowOf(entry.getKey()).getStopSelfId() != entry.getValue())
                return false;
        return true;
    }

    /** The recorded broadcasts with the given action. */
    List<Intent> sent(String action) {
        List<Intent> found = new ArrayList<>();
        for (Intent intent : broadcasts) if (action.equals(intent.getAction())) found.add(intent);
        return found;
    }

    /** Destroys the running services, so that their receivers hear no later test. */
    void close() {
        // The receiver is unregistered before the services are destroyed, so their final
        // broadcasts are not recorded.
        LocalBroadcastManager.getInstance(context).unregisterReceiver(recorder);
        for (ServiceController<? extends Service> controller : running.values()) controller.destroy();
        ShadowPausedAsyncTask.reset();
    }
}
