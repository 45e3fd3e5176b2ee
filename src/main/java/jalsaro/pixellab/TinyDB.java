package jalsaro.pixellab;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import org.json.JSONArray;
import org.json.JSONException;

import java.util.ArrayList;

/**
 * Lists of strings kept in the default shared preferences, each stored as a JSON array.
 */
public class TinyDB {
    private final SharedPreferences preferences;

    public TinyDB(Context context) {
        preferences = PreferenceManager.getDefaultSharedPreferences(context);
    }

    /**
     * An absent or unreadable key gives an empty list.
     */
    public ArrayList<String> getList(String key) {
        ArrayList<String> list = new ArrayList<>();
        try {
            JSONArray array = new JSONArray(preferences.getString(key, "[]"));
            for (int i = 0; i < array.length(); i++) list.add(array.getString(i));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return list;
    }

    public void putList(String key, ArrayList<String> list) {
        putList(key, list, false);
    }

    /**
     * With now set the list is written before this returns, otherwise in the background.
     */
    public void putList(String key, ArrayList<String> list, boolean now) {
        SharedPreferences.Editor editor = preferences.edit().putString(key, new JSONArray(list).toString());
        if (now) editor.commit();
        else editor.apply();
    }
}
