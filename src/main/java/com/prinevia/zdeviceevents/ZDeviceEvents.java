package com.prinevia.zdeviceevents;

import androidx.annotation.Keep;

import com.prinevia.zlog.ZLog;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Main class of the SDK with all the supported methods.
 */
@Keep
public class ZDeviceEvents implements DeviceEventsApi {
    private static final String TAG = "ZDeviceEvents";

    private static DeviceEventsApi singleton;
    /**
     * Cached pool: threads are created as needed for fire-and-forget submits.
     */
    private final ExecutorService jniThreads = Executors.newCachedThreadPool();

    public static DeviceEventsApi getInstance() {
        // Creates the instance lazily under the class lock. setInstance can replace it at any
        // time.
        synchronized (ZDeviceEvents.class) {
            if (singleton == null) {
                singleton = new ZDeviceEvents();
            }
            return singleton;
        }
    }

    public static void setInstance(DeviceEventsApi api) {
        synchronized (ZDeviceEvents.class) {
            singleton = api;
        }
    }

    //region Constructors/Finalize
    private ZDeviceEvents() {
        // A library that fails to load is only logged. If neither library provides the natives,
        // registerJava() throws UnsatisfiedLinkError.
        try {
            System.loadLibrary("zcloud");
            ZLog.i(TAG, "Loaded zcloud");
        } catch (Error e) {
            ZLog.i(TAG, "Cannot load zcloud");
        }
        try {
            System.loadLibrary("dd-sdk-lib");
            ZLog.i(TAG, "Loaded dd-sdk-lib");
        } catch (Error e) {
            ZLog.i(TAG, "Cannot load dd-sdk-lib");
        }
        registerJava();
    }

    // We should deregister
    @Override
    protected void finalize() throws Throwable {
        super.finalize();
        deregisterJava();
    }
    //endregion

    //region Public API
    /**
     * Notifies registered listeners about an event with an empty payload.
     *
     * @param topic describes what kind of event
     */
    @Override
    public void submit(String topic) {
        submit(topic, "{}");
    }

    /**
     * Notifies registered listeners about an event.
     *
     * @param topic describes what kind of event
     * @param payload JSON payload of the event
     */
    @Override
    public void submit(String topic, String payload) {
        submitForResponse(topic,payload,null);
    }

    @Override
    public void submitForResponse(String topic, String payload, final ZDeviceEventsCallback callback) {
        // getClass() makes a null argument fail here with NullPointerException instead of inside
        // native code.
        topic.getClass(); // topic cannot be null
        payload.getClass(); // payload cannot be null

        // With a callback, the native call runs on the caller's thread. Without one, it runs on
        // the pool and its boolean result is not returned to the caller.
        if (callback != null) {
            submitFromJavaForResponse(topic, payload, callback);
        } else {
            jniThreads.submit(new ResponseCallable(this, topic, payload));
        }
    }

    /**
     * Method to allow our Callable to run on a new thread
     */
    Boolean submitForResponseInternal(String topic, String payload) throws Exception {
        return submitFromJava(topic,payload);
    }


    @Override
    public ListenerHandle listen(String topic, DeviceEventListener listener) {
        listener.getClass(); // listener cannot be null

        long id = registerListenerJava(topic, listener);
        return new ListenerHandle(id);
    }

    public ListenerHandle listenAll(DeviceEventListener listener) {
        // Passes a null topic to the native registry, so it skips the null check that listener
        // gets.
        return listen(null,listener);
    }

    @Override
    public void unlisten(ListenerHandle handle) {
        remove(handle);
    }
    //endregion


    //region Internal helpers
    private void remove(ListenerHandle handle) {
        ZLog.i(TAG, "Removing listener");
        deregisterListenerJava(handle.id);
    }
    //endregion


    //region CallBacks from JNI
    @Keep
    private String submitToJava(Object listenerO, String topic, String payload) {
        DeviceEventListener listener = (DeviceEventListener) listenerO;
        String retStr = null;
        try {
            String[] retStrArray = new String[1];
            if (payload == null) {
                payload = "{}";
            }
            listener.onEvent(topic,payload,new ResultHolderCallback(retStrArray));
            // Stays null if the listener never stores a result through the callback.
            retStr = retStrArray[0];
        } catch (Exception e) {
            e.printStackTrace();
            // getMessage() may be null. In that case put drops the key and the result is "{}".
            retStr = JSON.put("error",e.getMessage()).toString();
        }
        return retStr;
    }
    //endregion


    //region JNI Methods (Native)
    private native boolean registerJava();
    private native boolean deregisterJava();

    private native boolean submitFromJava(String topic, String payload);
    private native boolean submitFromJavaForResponse(String topic, String payload, ZDeviceEventsCallback callback);

    private native long registerListenerJava(String topic, DeviceEventListener listener);
    private native boolean deregisterListenerJava(long id);

    static void storeResult(String [] results, String in) {
        results[0] = in;
    }
    //endregion
}
