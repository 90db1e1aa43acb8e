// Stand-in for Firestore's local store: the documents in memory, their starting copies from the seed folder, and the snapshot listeners.
package com.google.firebase.firestore;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import org.json.JSONObject;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Holds each document as a field map keyed by its full path; reads and stored writes go through
 * Values copies. Each write, each update of an existing document and each delete that removes a
 * document runs every registered watcher at once, on the calling thread and under the store lock.
 * watch() also runs a new watcher once as soon as it is added.
 */
final class DocumentStore {
    private static final String TAG = "FirestoreStandIn";

    /** Document path ("users/u1/jobs/j1") to its fields. */
    private final TreeMap<String, Map<String, Object>> documents = new TreeMap<>();
    /** Each live snapshot listener; run after every write to fire if its result changed. */
    private final List<Runnable> watchers = new CopyOnWriteArrayList<>();

    static void postToMain(Runnable r) {
        new Handler(Looper.getMainLooper()).post(r);
    }

    /** Splits a path into its segments; leading and trailing slashes are ignored. */
    static List<String> segments(String path) {
        if (path == null || path.isEmpty()) throw new IllegalArgumentException("Provided path must not be empty.");
        if (path.contains("//")) throw new IllegalArgumentException("Invalid path (" + path + "). Paths must not contain // in them.");
        List<String> out = new ArrayList<>();
        for (String s : path.split("/")) if (!s.isEmpty()) out.add(s);
        if (out.isEmpty()) throw new IllegalArgumentException("Provided path must not be empty.");
        return out;
    }

    synchronized Map<String, Object> read(String path) {
        return Values.copyMap(documents.get(path));
    }

    /** The documents directly in a collection, ordered by id. */
    synchronized List<Map.Entry<String, Map<String, Object>>> readCollection(String collectionPath) {
        String prefix = collectionPath + "/";
        List<Map.Entry<String, Map<String, Object>>> out = new ArrayList<>();
        for (Map.Entry<String, Map<String, Object>> e : documents.tailMap(prefix).entrySet()) {
            // The keys are sorted, so all paths with this prefix sit together and the first one
            // without it ends the collection; a deeper path such as users/u1/jobs/j1 is skipped
            // when listing users.
            if (!e.getKey().startsWith(prefix)) break;
            String rest = e.getKey().substring(prefix.length());
            if (rest.contains("/")) continue;
            out.add(new java.util.AbstractMap.SimpleImmutableEntry<>(rest, Values.copyMap(e.getValue())));
        }
        return out;
    }

    synchronized void write(String path, Map<String, Object> data, boolean merge) {
        Map<String, Object> current = documents.get(path);
        if (merge && current != null) {
            Values.merge(current, data);
        } else {
            documents.put(path, Values.copyMap(data));
        }
        changed();
    }

    /** update(): false when the document does not exist. */
    synchronized boolean update(String path, Map<FieldPath, Object> fields) {
        Map<String, Object> current = documents.get(path);
        if (current == null) return false;
        for (Map.Entry<FieldPath, Object> e : fields.entrySet()) Values.setPath(current, e.getKey(), Values.copy(e.getValue()));
        changed();
        return true;
    }

    synchronized void delete(String path) {
        if (documents.remove(path) != null) changed();
    }

    synchronized void watch(Runnable watcher) {
        watchers.add(watcher);
        watcher.run();
    }

    void unwatch(Runnable watcher) {
        watchers.remove(watcher);
    }

    private void changed() {
        for (Runnable w : watchers) w.run();
    }

    /** Loads one JSON file per document: <collection>/<id>.json, sub-collections under <collection>/<id>/<sub>/. */
    synchronized void load(File root) {
        File[] collections = root.listFiles(File::isDirectory);
        if (collections == null) {
            Log.i(TAG, "no seed folder at " + root.getAbsolutePath());
            return;
        }
        for (File c : collections) loadCollection(c, c.getName());
        Log.i(TAG, "loaded " + documents.size() + " documents from " + root.getAbsolutePath());
    }

    @SuppressWarnings("unchecked")
    private void loadCollection(File dir, String path) {
        File[] entries = dir.listFiles();
        if (entries == null) return;
        Arrays.sort(entries);
        for (File f : entries) {
            if (f.isFile() && f.getName().endsWith(".json")) {
                String id = f.getName().substring(0, f.getName().length() - ".json".length());
                try {
                    String text = new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8);
                    documents.put(path + "/" + id, (Map<String, Object>) Values.fromJson(new JSONObject(text)));
                } catch (Exception e) {
                    throw new IllegalStateException("Bad seed document " + f.getAbsolutePath(), e);
                }
            } else if (f.isDirectory()) {
                File[] subs = f.listFiles(File::isDirectory);
                if (subs == null) continue;
                for (File sub : subs) loadCollection(sub, path + "/" + f.getName() + "/" + sub.getName());
            }
        }
    }
}
