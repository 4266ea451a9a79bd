/*
 * Persists message payloads as numbered JSON strings in a SecureStorage and returns the unread
 * ones. Two counters set the window: MAX_NUM is the highest number written and LAST_NUM the
 * highest already read. appendMessage is called by the messaging service. readMessages returns
 * numbers LAST_NUM+1 through MAX_NUM, deletes them, and advances LAST_NUM to MAX_NUM.
 */
package org.godotengine.godot;

import android.content.Context;

import java.util.Map;

import org.godotengine.godot.utils.GDScriptBindingUtils;
import org.godotengine.godot.utils.SecureStorage;
import org.json.JSONException;
import org.json.JSONObject;

public class GodotFCMMessagesToProcess {

    private static final String STORAGE_NAME = "FCM";

    private static final String STORAGE_KEY_PREFIX = "FCM_NUM_";
    private static final String STORAGE_LAST_NUM_KEY = "LAST_NUM";
    private static final String STORAGE_MAX_NUM_KEY = "MAX_NUM";

    private SecureStorage storage;

    public GodotFCMMessagesToProcess(Context context) {
        storage = new SecureStorage(context.getApplicationContext(), STORAGE_NAME, "STORAGE_KEY_PLACEHOLDER");
    }

    /**
     * Example: with MAX_NUM 4, the payload goes under FCM_NUM_5 and MAX_NUM becomes 5. The counter
     * is saved only after the payload, and 0 is returned on failure.
     */
    public int appendMessage(Map<String, String> data) {
        int messageNum = storage.getInt(STORAGE_MAX_NUM_KEY) + 1;
        String key = STORAGE_KEY_PREFIX + String.valueOf(messageNum);
        try {
            JSONObject jsonData = new JSONObject(data);
            storage.saveString(key, jsonData.toString());
            storage.saveInt(STORAGE_MAX_NUM_KEY, messageNum);
        } catch (Exception e) {
            e.printStackTrace();
            messageNum = 0;
        }
        return messageNum;
    }

    /**
     * Example: with LAST_NUM 2 and MAX_NUM 5, an array of three holds messages 3, 4 and 5, each
     * key is removed, and LAST_NUM becomes 5. A missing key gives an empty Dictionary. A payload
     * that fails to parse leaves a null slot, but its key is still removed.
     */
    public Object[] readMessages() {
        Object[] messages;
        int maxMessageNum = storage.getInt(STORAGE_MAX_NUM_KEY);
        int minMessageNum = storage.getInt(STORAGE_LAST_NUM_KEY) + 1;
        String key;
        if (maxMessageNum >= minMessageNum) {
            messages = new Object[maxMessageNum - minMessageNum + 1];
            for (int i = minMessageNum; i <= maxMessageNum; ++i) {
                key = STORAGE_KEY_PREFIX + String.valueOf(i);
                String jsonDataStr = storage.getString(key);
                if (jsonDataStr != null) {
                    try {
                        Dictionary message = GDScriptBindingUtils.jsonToDictionary(new JSONObject(jsonDataStr));
                        messages[i - minMessageNum] = message;
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                } else {
                    messages[i - minMessageNum] = new Dictionary();
                }
                storage.removeKey(key);
            }
            storage.saveInt(STORAGE_LAST_NUM_KEY, maxMessageNum);
        } else {
            // When there is nothing new, the result is an empty array and both counters are left
            // unchanged.
            messages = new Dictionary[0];
        }
        return messages;
    }
}
