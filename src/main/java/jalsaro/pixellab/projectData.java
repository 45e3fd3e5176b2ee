/*
 * Saves and restores an editor state Bundle as JSON in a project folder. toJson writes each
 * supported value as a two-element array of a one-letter type tag and the value, recursing into
 * nested bundles, and fromJson reads the tags back into typed puts. save first round-trips the
 * state through JSON to get a copy it may change. It then copies absolute local pictures into the
 * folder, rewrites their paths to bare file names and writes UTF-8 JSON. load reads that JSON and
 * resolves the relative paths against the folder.
 */
package jalsaro.pixellab;

import android.content.Context;
import android.os.Bundle;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;

/**
 * The data.plab file of a project or a text style: a state bundle as JSON, each value tagged with
 * its type. The picture files a project uses are copied into its folder and named relative to it,
 * so the folder (or a .plp zip of it) holds everything.
 */
public class projectData {

    public static final String FILE_NAME = "data.plab";

    private projectData() {
    }

    static JSONObject toJson(Bundle b) throws JSONException {
        JSONObject o = new JSONObject();
        // Keys whose value is not one of the six handled types hit the continue below, so they are
        // left out of the file without any error.
        for (String key : b.keySet()) {
            Object v = b.get(key);
            JSONArray tagged = new JSONArray();
            // Example: an Integer 5 under "x" becomes "x": ["i", 5], and a nested bundle becomes
            // ["B", {...}] in this same format.
            if (v instanceof Bundle) tagged.put("B").put(toJson((Bundle) v));
            else if (v instanceof String) tagged.put("s").put(v);
            else if (v instanceof Integer) tagged.put("i").put(v);
            else if (v instanceof Boolean) tagged.put("b").put(v);
            else if (v instanceof int[]) {
                JSONArray a = new JSONArray();
                for (int i : (int[]) v) a.put(i);
                tagged.put("I").put(a);
            } else if (v instanceof ArrayList) tagged.put("L").put(new JSONArray((ArrayList<?>) v));
            else continue;
            o.put(key, tagged);
        }
        return o;
    }

    static Bundle fromJson(JSONObject o) throws JSONException {
        Bundle b = new Bundle();
        JSONArray keys = o.names();
        // names() is null for an empty object, and the null check turns that into an empty Bundle.
        for (int k = 0; keys != null && k < keys.length(); k++) {
            String key = keys.getString(k);
            JSONArray tagged = o.getJSONArray(key);
            // A tag other than the six cases matches nothing, so that key is not restored.
            switch (tagged.getString(0)) {
                case "B":
                    b.putBundle(key, fromJson(tagged.getJSONObject(1)));
                    break;
                case "s":
                    b.putString(key, tagged.getString(1));
                    break;
                case "i":
                    b.putInt(key, tagged.getInt(1));
                    break;
                case "b":
                    b.putBoolean(key, tagged.getBoolean(1));
                    break;
                case "I": {
                    JSONArray a = tagged.getJSONArray(1);
                    int[] ints = new int[a.length()];
                    for (int i = 0; i < ints.length; i++) ints[i] = a.getInt(i);
                    b.putIntArray(key, ints);
                    break;
                }
                case "L": {
                    JSONArray a = tagged.getJSONArray(1);
                    ArrayList<String> list = new ArrayList<>();
                    for (int i = 0; i < a.length(); i++) list.add(a.getString(i));
                    b.putStringArrayList(key, list);
                    break;
                }
            }
        }
        return b;
    }

    /**
     * Visits every picture source (an ImageSource bundle of a local file) in the state.
     */
    private interface SourceVisit {
        void local(Bundle source) throws IOException;
    }

    private static void eachLocalSource(Bundle b, SourceVisit visit) throws IOException {
        // The source check runs before the recursion, so the visitor can rewrite the path in
        // place; nested bundles are searched at every depth.
        if ("local_file".equals(b.getString("iSrcType")) && b.getString("iSrcPath") != null) visit.local(b);
        for (String key : b.keySet()) if (b.get(key) instanceof Bundle) eachLocalSource(b.getBundle(key), visit);
    }

    /**
     * Writes the state to dir/data.plab; pictures outside the folder are copied into it first.
     */
    public static void save(Bundle state, final File dir) throws IOException, JSONException {
        dir.mkdirs();
        // Because fromJson builds new bundles, the path rewriting below changes only this copy and
        // not the caller's state.
        Bundle copy = fromJson(toJson(state));
        eachLocalSource(copy, new SourceVisit() {
            public void local(Bundle source) throws IOException {
                File file = new File(source.getString("iSrcPath"));
                // A relative path is already a name inside the folder, so it is left as it is.
                if (!file.isAbsolute()) return;
                // Only the file name is kept, so a file of that name already in the folder is kept
                // and the picture is not copied over it.
                File inside = new File(dir, file.getName());
                if (!inside.exists()) commonFuncs.copyDirectory(file, inside);
                source.putString("iSrcPath", file.getName());
            }
        });
        try (OutputStream out = new FileOutputStream(new File(dir, FILE_NAME))) {
            // Encoded as UTF-8 to match the decoding in read.
            out.write(toJson(copy).toString().getBytes("UTF-8"));
        }
    }

    /**
     * Reads dir/data.plab; picture paths relative to the folder are made whole.
     */
    public static Bundle load(final File dir) throws IOException, JSONException {
        Bundle state;
        try (InputStream in = new FileInputStream(new File(dir, FILE_NAME))) {
            state = read(in);
        }
        eachLocalSource(state, new SourceVisit() {
            public void local(Bundle source) {
                String path = source.getString("iSrcPath");
                // Example: "pic.png" in folder /x/proj becomes "/x/proj/pic.png"; a path stored as
                // absolute is left unchanged.
                if (!new File(path).isAbsolute()) source.putString("iSrcPath", new File(dir, path).getAbsolutePath());
            }
        });
        return state;
    }

    /**
     * Reads the data.plab of a folder in the assets.
     */
    public static Bundle loadFromAssets(Context context, String assetDir) throws IOException, JSONException {
        // Unlike load, this does not resolve picture paths, so they stay exactly as stored in the
        // asset file.
        try (InputStream in = context.getAssets().open(assetDir + "/" + FILE_NAME)) {
            return read(in);
        }
    }

    private static Bundle read(InputStream in) throws IOException, JSONException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // The whole stream is gathered first, so the bytes are decoded as UTF-8 in a single piece.
        commonFuncs.copy(in, bytes);
        return fromJson(new JSONObject(bytes.toString("UTF-8")));
    }
}
