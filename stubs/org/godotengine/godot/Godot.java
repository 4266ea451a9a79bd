/*
 * Stand-in for the Godot engine's Android activity (the engine itself is not part of this
 * project). It does the engine's part that the modules rely on: it loads the modules that the
 * app's manifest lists, lets a script call their registered methods by name, and forwards the
 * activity's results, permission answers, lifecycle and script errors to them.
 */
package org.godotengine.godot;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.Log;
import android.util.SparseArray;
import android.widget.FrameLayout;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class Godot extends Activity {
    /** Manifest meta-data of the application that lists the module classes, comma separated. */
    public static final String MODULES_META_DATA = "godot.modules";

    public FrameLayout layout;

    private final List<SingletonBase> singletons = new ArrayList<>();
    private final SparseArray<ResultCallback> resultCallbacks = new SparseArray<>();
    private int lastRequestCode = 1000;

    public interface ResultCallback {
        void callback(int requestCode, int resultCode, Intent data);
    }

    /** Base of every module: it registers the methods a script may call. */
    public static class SingletonBase {
        private String name;
        private List<String> methods;

        /**
         * Only records the names, while Godot's own registerClass also registers the methods with
         * the engine.
         */
        protected void registerClass(String name, String[] methods) {
            this.name = name;
            this.methods = Arrays.asList(methods);
            Log.i("godot", "Singleton registered: " + name);
        }

        protected void onMainActivityResult(int requestCode, int resultCode, Intent data) {
        }

        protected void onMainPause() {
        }

        protected void onMainResume() {
        }

        protected void onMainDestroy() {
        }

        public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        }

        protected void onError(String type, String descr, String details, String scriptFile, int scriptLine) {
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        layout = new FrameLayout(this);
        setContentView(layout);
        try {
            Bundle metaData = getPackageManager()
                    .getApplicationInfo(getPackageName(), PackageManager.GET_META_DATA).metaData;
            for (String module : metaData.getString(MODULES_META_DATA).split(",")) {
                Method initialize = Class.forName(module.trim()).getMethod("initialize", Activity.class);
                singletons.add((SingletonBase) initialize.invoke(null, this));
            }
        } catch (Exception e) {
            throw new IllegalStateException("Can't load the modules", e);
        }
    }

    /** Calls a registered method of a singleton by name, as a game script does. */
    public Object call(String singleton, String method, Object... args) throws Throwable {
        for (SingletonBase s : singletons) {
            if (singleton.equals(s.name) && s.methods.contains(method)) {
                for (Method m : s.getClass().getMethods()) {
                    if (m.getName().equals(method) && m.getParameterTypes().length == args.length) {
                        try {
                            return m.invoke(s, args);
                        } catch (InvocationTargetException e) {
                            throw e.getCause();
                        }
                    }
                }
            }
        }
        throw new NoSuchMethodException(singleton + "." + method);
    }

    /** The engine reports a script error to every module. */
    public void reportScriptError(String type, String descr, String details, String scriptFile, int scriptLine) {
        for (SingletonBase s : singletons)
            s.onError(type, descr, details, scriptFile, scriptLine);
    }

    public int registerActivityResultCallback(ResultCallback callback) {
        int requestCode = ++lastRequestCode;
        resultCallbacks.put(requestCode, callback);
        return requestCode;
    }

    public int getRequestPermissionsRequestCode() {
        return ++lastRequestCode;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        ResultCallback callback = resultCallbacks.get(requestCode);
        if (callback != null) {
            resultCallbacks.remove(requestCode);
            callback.callback(requestCode, resultCode, data);
        }
        for (SingletonBase s : singletons)
            s.onMainActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        for (SingletonBase s : singletons)
            s.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    @Override
    protected void onPause() {
        super.onPause();
        for (SingletonBase s : singletons)
            s.onMainPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        for (SingletonBase s : singletons)
            s.onMainResume();
    }

    @Override
    protected void onDestroy() {
        for (SingletonBase s : singletons)
            s.onMainDestroy();
        super.onDestroy();
    }
}
