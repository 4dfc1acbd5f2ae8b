package com.zalnodor.ustadyusufmansur;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.IBinder;
import android.os.Looper;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowService;
import org.robolectric.util.ReflectionHelpers;

/**
 * Acts as the phone for the app's own services under Robolectric: runs the services that the app
 * starts (one instance per class, as Android keeps them) and answers its binds with the service's
 * own binder. A service that nothing binds and that calls stopSelf() while it takes a start is
 * destroyed, with the starts it still holds; the next start makes a new one.
 */
public class Phone {
    private final Map<Class<?>, Service> running = new HashMap<>();
    private final Set<Class<?>> bound = new HashSet<>();

    /** Creates the service and answers binds to it, with or without each of the actions. */
    public <T extends Service> T bindable(Class<T> cls, String... actions) {
        T service = service(cls);
        bound.add(cls);
        ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());
        ComponentName name = new ComponentName(RuntimeEnvironment.getApplication(), cls);
        IBinder binder = service.onBind(new Intent(RuntimeEnvironment.getApplication(), cls));
        app.setComponentNameAndServiceForBindServiceForIntent(new Intent().setComponent(name), name, binder);
        for (String action : actions) {
            app.setComponentNameAndServiceForBindServiceForIntent(new Intent(action).setComponent(name), name, binder);
        }
        return service;
    }

    @SuppressWarnings("unchecked")
    public <T extends Service> T service(Class<T> cls) {
        Service service = running.get(cls);
        if (service == null) {
            service = IntentService.class.isAssignableFrom(cls)
                    ? Robolectric.buildIntentService((Class<? extends IntentService>) cls).create().get()
                    : Robolectric.buildService(cls).create().get();
            running.put(cls, service);
        }
        return (T) service;
    }

    /**
     * Runs the main looper and every service start until nothing is left or the time is up;
     * background threads get the time between rounds.
     */
    public void settle(long millis) {
        long end = System.currentTimeMillis() + millis;
        ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Intent intent = app.getNextStartedService();
            if (intent == null) {
                try {
                    Thread.sleep(20);
                } catch (InterruptedException e) {
                    return;
                }
                continue;
            }
            start(intent);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Delivers one start to its service; an IntentService hands it to its own worker thread. */
    public void start(Intent intent) {
        Class<? extends Service> cls;
        try {
            cls = Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class);
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
        Service service = service(cls);
        ShadowService shadow = shadowOf(service);
        ReflectionHelpers.setField(shadow, "selfStopped", false);
        ReflectionHelpers.setField(shadow, "stopSelfId", 0); // a worker's stopSelf(startId) sets it
        service.onStartCommand(intent, 0, 1);
        if (shadow.isStoppedBySelf() && shadow.getStopSelfId() == 0 && !bound.contains(cls)) {
            running.remove(cls);
            service.onDestroy();
        }
    }

    /** The activity that the app started last, created and resumed. */
    public Activity nextActivity() {
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        if (intent == null) {
            return null;
        }
        try {
            Class<? extends Activity> cls = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
            return Robolectric.buildActivity(cls, intent).setup().get();
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }
}
