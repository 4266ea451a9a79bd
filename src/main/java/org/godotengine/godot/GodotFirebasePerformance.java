/*
 * Lets Godot scripts run Firebase Performance traces by name. Global attributes are stored and
 * copied onto each trace when it starts, so an attribute added later affects only traces started
 * afterwards. Starting a name that is already running first stops the old trace. stopTrace stops
 * the trace and forgets it, and an unknown name is only logged.
 */
package org.godotengine.godot;

import android.app.Activity;
import android.util.Log;

import com.google.firebase.perf.FirebasePerformance;
import com.google.firebase.perf.metrics.Trace;

import java.util.HashMap;

public class GodotFirebasePerformance extends Godot.SingletonBase
{
    public static final String TAG = "GodotFirebasePerf";

    private static final Object[] EMPTY_PARAMS = new Object[0];

    /**
     * Holds only running traces, one per name, since stopTrace removes each entry it stops.
     */
    private final HashMap<String, Trace>  mTraces     = new HashMap<String, Trace>();
    private final HashMap<String, String> mAttributes = new HashMap<String, String>();


    public GodotFirebasePerformance(Godot godotActivity)
    {
        registerClass("FirebasePerformance", new String[]
        {
            "startTrace",
            "stopTrace",
            "addGlobalAttribute"
        });
    }


    public static Godot.SingletonBase initialize(Activity activity)
    {
        return new GodotFirebasePerformance((Godot)activity);
    }


    public void addGlobalAttribute(String attribute, String value)
    {
        mAttributes.put(attribute, value);
    }


    public void startTrace(final String name)
    {
        // Calling startTrace("load") twice closes the first "load" trace and replaces it, so the
        // second call never leaves two traces open under one name.
        if (mTraces.containsKey(name))
            mTraces.get(name).stop();

        Trace myTrace = FirebasePerformance.getInstance().newTrace(name);

        for (String attribute : mAttributes.keySet())
            myTrace.putAttribute(attribute, mAttributes.get(attribute));

        mTraces.put(name, myTrace);

        myTrace.start();
    }


    public void stopTrace(final String name)
    {
        if (mTraces.containsKey(name))
        {
            mTraces.get(name).stop();
            mTraces.remove(name);
        }
        else
            Log.e(TAG, "Error no trace for " + name);
    }
}
