/*
 * Exposes Crashlytics to GDScript as the "Crashlytics" singleton. init records the callback
 * instance and starts Fabric with the Crashlytics kit on the UI thread. Only the success callback
 * sets isInitialized, which gates forceCrash and the logging of script errors. onError also
 * forwards each error's parts to the script whenever a callback id above 0 was given, whether or
 * not Fabric has started.
 */
package org.godotengine.godot;

import android.app.Activity;
import android.util.Log;

import com.crashlytics.android.Crashlytics;

import io.fabric.sdk.android.Fabric;
import io.fabric.sdk.android.InitializationCallback;

import org.godotengine.godot.utils.GDScriptBindingUtils;

public class GodotCrashlytics extends Godot.SingletonBase
{
    public static final String TAG = "GodotCrashlytics";

    private static final Object[] EMPTY_PARAMS = new Object[0];

    private Godot mGodotActivity    = null;
    /**
     * Written by the Fabric success callback and read by forceCrash and onError; stays false if
     * initialization fails.
     */
    private boolean isInitialized   = false;
    private int mCallbackInstanceId = 0;

    public GodotCrashlytics(Godot godotActivity)
    {
        String[] methodSignatures =
        {
            "init",
            "setUserIdentifier",
            "forceCrash"
        };

        registerClass("Crashlytics", methodSignatures);
        mGodotActivity = godotActivity;
    }

    public void init(final int callbackInstanceId)
    {
        // Stored before the UI-thread task runs, so onError can forward errors to the script
        // before Fabric reports success.
        mCallbackInstanceId = callbackInstanceId;
        mGodotActivity.runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                Fabric fabric = new Fabric.Builder(mGodotActivity).kits(new Crashlytics()).initializationCallback(new InitializationCallback<Fabric>()
                {
                    @Override
                    public void success(Fabric fabric)
                    {
                        isInitialized = true;
                        GodotLib.calldeferred(callbackInstanceId, "_callback_init_complete", EMPTY_PARAMS);
                    }

                    // A failure sends no callback and leaves isInitialized false, so forceCrash
                    // does nothing and errors are not logged to Crashlytics.
                    @Override
                    public void failure(Exception e)
                    {
                    }
                }).build();

                Fabric.with(fabric);
            }
        });
    }

    static public Godot.SingletonBase initialize(Activity activity) {
        return new GodotCrashlytics((Godot)activity);
    }

    public void setUserIdentifier(String identifier)
    {
        Crashlytics.setUserIdentifier(identifier);
    }

    /**
     * Does nothing until init has succeeded.
     */
    public void forceCrash()
    {
        if(isInitialized)
        {
            Log.e(TAG, "Crash forced");
            Crashlytics.getInstance().crash(); // Force a crash
        }
    }

    @Override protected void onError (final String type, final String descr, final String details, final String scriptFile, final int scriptLine)
    {
        if(isInitialized)
        {
            String msg = GDScriptBindingUtils.noNullString(type) + " in function " +
                         GDScriptBindingUtils.noNullString(descr) + " in file " +
                         GDScriptBindingUtils.noNullString(scriptFile) + ":" + String.valueOf(scriptLine) +
                         " >> " + GDScriptBindingUtils.noNullString(details);
            Crashlytics.log(1, "GDSCRIPT", msg);
        }
        // Id 0, the value before init, turns forwarding off; otherwise the script receives type,
        // descr, file, line and details in that order.
        if(mCallbackInstanceId > 0)
            GodotLib.calldeferred(mCallbackInstanceId, "_callback_on_error", new Object[]{
                                                                    GDScriptBindingUtils.noNullString(type),
                                                                    GDScriptBindingUtils.noNullString(descr),
                                                                    GDScriptBindingUtils.noNullString(scriptFile),
                                                                    scriptLine,
                                                                    GDScriptBindingUtils.noNullString(details)
                                                                });
    }
}
