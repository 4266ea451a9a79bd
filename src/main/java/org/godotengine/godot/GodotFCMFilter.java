/*
 * Decides how an incoming message is handled by keeping a filter level per message type and a
 * capped record of message uids already seen, both in private SharedPreferences. setFilter stores
 * a level for a type. addMsgAndGetFilter reads that level, drops repeated uids and records new
 * ones. cleanReceivedUID empties the record. The uids live in a JSON array string with a separate
 * insert index, so once 100 are held the array works as a ring buffer.
 */
package org.godotengine.godot;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;
import android.util.Log;

import org.json.JSONArray;

public class GodotFCMFilter {

    /**
     * Levels stored per type; addMsgAndGetFilter also returns FILTER_ALL for a uid it has already
     * recorded, meaning the message is dropped.
     */
    public final static int FILTER_NONE = 0;
    public final static int FILTER_NOTIFICATION = 1;
    public final static int FILTER_ALL = 2;

    private static final String FILTER_STORAGE_NAME = "FCM_FILTER_STORAGE";
    private static final String TAG = "GodotFCMFilter";
    private final static String UID_JSON_ARR_KEY = "UID";
    /**
     * Position of the next overwrite once the uid array is full; it cycles through 0..99.
     */
    private final static String UID_JSON_ARR_INSERT_KEY = "UID_INS";

    private final static int MAX_UID_RETENTION = 100;

    private SharedPreferences filterStorage;

    /**
     * Preferences are opened by name under the application context, so every instance, whatever
     * context built it, shares the same stored levels and uids.
     */
    public GodotFCMFilter(Context context) {
        filterStorage = context.getApplicationContext()
                .getSharedPreferences(FILTER_STORAGE_NAME, Context.MODE_PRIVATE);
    }

    /**
     * Only the uid array is reset; the insert index keeps its stored value, so once the array
     * refills to 100 entries, overwrites resume from that old position.
     */
    public void cleanReceivedUID() {
        SharedPreferences.Editor editor = filterStorage.edit();
        editor.putString(UID_JSON_ARR_KEY, "[]");
        editor.apply();
    }

    /**
     * The type string itself is the preference key for its level, so a later call for the same
     * type replaces it.
     */
    public void setFilter(String type, int filter) {
        SharedPreferences.Editor editor = filterStorage.edit();
        editor.putInt(type, filter);
        editor.apply();
    }

    /**
     * An empty type returns FILTER_NONE without recording the uid. FILTER_ALL or an empty uid
     * returns the level unrecorded. A uid already in the array returns FILTER_ALL. Otherwise the
     * uid is recorded and the type's level is returned.
     */
    public int addMsgAndGetFilter(String uid, String type) {
        int filter = FILTER_NONE;
        if (!TextUtils.isEmpty(type)) {
            filter = filterStorage.getInt(type, FILTER_NONE);
        } else
            return filter;

        if (filter == FILTER_ALL || TextUtils.isEmpty(uid)) {
            Log.i(TAG, "Message filtered with type:" + type);
            return filter;
        }

        SharedPreferences.Editor editor = filterStorage.edit();
        try {
            String uid_array_str = filterStorage.getString(UID_JSON_ARR_KEY, "[]");
            JSONArray uidArray = new JSONArray(uid_array_str);
            for (int i = 0; i < uidArray.length(); ++i) {
                if (uid.equals(uidArray.get(i))) {
                    Log.i(TAG, "Message filtered with uid:" + uid);
                    return FILTER_ALL;
                }
            }
            // Example: with 100 stored uids and an insert index of 99, the new uid replaces
            // element 99 and the index wraps to 0.
            if (uidArray.length() >= MAX_UID_RETENTION) {
                int insert_idx = filterStorage.getInt(UID_JSON_ARR_INSERT_KEY, 0);
                uidArray.put(insert_idx, uid);
                ++insert_idx;
                if (insert_idx >= MAX_UID_RETENTION)
                    insert_idx = 0;
                editor.putInt(UID_JSON_ARR_INSERT_KEY, insert_idx);
            } else {
                uidArray.put(uid);
            }
            editor.putString(UID_JSON_ARR_KEY, uidArray.toString());
        } catch (Exception ex) {
            ex.printStackTrace();
            Log.i(TAG, "Error with uid process");
        } finally {
            editor.apply();
        }
        return filter;
    }
}
