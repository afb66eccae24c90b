// Stand-in for Capacitor's Android runtime (see README): the base of every plugin, with its bridge,
// its listeners and its permission requests.
package com.getcapacitor;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;

import com.getcapacitor.annotation.CapacitorPlugin;
import com.getcapacitor.annotation.Permission;

import java.lang.reflect.Method;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

public class Plugin {

    private static final AtomicInteger nextRequestCode = new AtomicInteger(1);

    protected Bridge bridge;
    private final Map<String, List<PluginCall>> listeners = new ConcurrentHashMap<>();
    private final Map<Integer, PermissionRequest> permissionRequests = new ConcurrentHashMap<>();

    private record PermissionRequest(PluginCall call, String callbackName) {}

    void setBridge(Bridge bridge) {
        this.bridge = bridge;
    }

    public void load() {}

    protected void handleOnDestroy() {}

    public Context getContext() {
        return bridge.getContext();
    }

    public Activity getActivity() {
        return bridge.getActivity();
    }

    /** Keeps the call open; each event named by its eventName resolves it once more. */
    @PluginMethod
    public void addListener(PluginCall call) {
        listeners.computeIfAbsent(call.getString("eventName", ""), k -> new CopyOnWriteArrayList<>())
            .add(call);
    }

    protected void notifyListeners(String eventName, JSObject data) {
        List<PluginCall> calls = listeners.get(eventName);
        if (calls == null) return;
        for (PluginCall call : calls) call.resolve(data);
    }

    private String[] permissionStrings(String alias) {
        for (Permission p : getClass().getAnnotation(CapacitorPlugin.class).permissions()) {
            if (p.alias().equals(alias)) return p.strings();
        }
        return new String[0];
    }

    public PermissionState getPermissionState(String alias) {
        for (String permission : permissionStrings(alias)) {
            if (getContext().checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) {
                // A permission the user denied also reads PROMPT here.
                return PermissionState.PROMPT;
            }
        }
        return PermissionState.GRANTED;
    }

    /** Asks the activity for the alias's permissions; the answer calls the named callback. */
    protected void requestPermissionForAlias(String alias, PluginCall call, String callbackName) {
        int requestCode = nextRequestCode.getAndIncrement() & 0xFFFF;
        permissionRequests.put(requestCode, new PermissionRequest(call, callbackName));
        getActivity().requestPermissions(permissionStrings(alias), requestCode);
    }

    /** Calls the callback waiting on requestCode, if this plugin asked for it. */
    void handlePermissionResult(int requestCode) {
        PermissionRequest request = permissionRequests.remove(requestCode);
        if (request == null) return;
        try {
            // Any declared method with this name and a PluginCall parameter is called, whether or
            // not it is marked @PermissionCallback; Capacitor only looks among methods with that
            // annotation.
            Method callback = getClass().getDeclaredMethod(request.callbackName(), PluginCall.class);
            callback.setAccessible(true);
            callback.invoke(this, request.call());
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("Permission callback failed: " + request.callbackName(), e);
        }
    }
}
