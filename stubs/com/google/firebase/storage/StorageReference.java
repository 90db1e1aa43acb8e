// Stand-in for Firebase Storage's StorageReference: one object path, backed by the file at that path under the storage folder.
package com.google.firebase.storage;

import android.content.ContentResolver;
import android.database.Cursor;
import android.net.Uri;
import android.provider.OpenableColumns;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.nio.file.Files;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

public class StorageReference implements Comparable<StorageReference> {
    /** Name prefix of a file still being written; listings skip it. */
    static final String PARTIAL = ".uploading-";

    final FirebaseStorage storage;
    /** The object path without leading slash; "" for the root. */
    private final String path;

    StorageReference(FirebaseStorage storage, String path) {
        this.storage = storage;
        this.path = path;
    }

    public StorageReference child(String pathString) {
        if (pathString == null || pathString.isEmpty()) throw new IllegalArgumentException("childName cannot be null or empty");
        List<String> segs = new ArrayList<>();
        if (!path.isEmpty()) segs.addAll(Arrays.asList(path.split("/")));
        for (String s : pathString.split("/")) {
            if (s.isEmpty()) continue;
            if (s.equals(".") || s.equals("..")) throw new IllegalArgumentException("Invalid path segment '" + s + "' in " + pathString);
            segs.add(s);
        }
        return new StorageReference(storage, String.join("/", segs));
    }

    /** The folder that holds this object, or null for the root. */
    public StorageReference getParent() {
        if (path.isEmpty()) return null;
        int slash = path.lastIndexOf('/');
        return new StorageReference(storage, slash < 0 ? "" : path.substring(0, slash));
    }

    public StorageReference getRoot() {
        return new StorageReference(storage, "");
    }

    public String getPath() {
        return "/" + path;
    }

    public String getName() {
        return path.substring(path.lastIndexOf('/') + 1);
    }

    File file() {
        return path.isEmpty() ? storage.root : new File(storage.root, path);
    }

    StorageMetadata readMetadata() throws Exception {
        File f = file();
        if (!f.isFile()) throw StorageException.notFound();
        BasicFileAttributes attrs = Files.readAttributes(f.toPath(), BasicFileAttributes.class);
        return new StorageMetadata(getName(), path, attrs.size(), attrs.creationTime().toMillis(), attrs.lastModifiedTime().toMillis());
    }

    public UploadTask putBytes(byte[] bytes) {
        byte[] copy = bytes.clone();
        return started(new UploadTask(this, () -> new ByteArrayInputStream(copy), copy.length));
    }

    /** The stream's length is not known, so the total reads -1 until it is used up. */
    public UploadTask putStream(java.io.InputStream stream) {
        return started(new UploadTask(this, () -> stream, -1));
    }

    public UploadTask putFile(Uri uri) {
        if (uri.getScheme() == null || "file".equals(uri.getScheme())) {
            File f = new File(uri.getPath());
            return started(new UploadTask(this, () -> new FileInputStream(f), f.length()));
        }
        ContentResolver resolver = contentResolver();
        long size = -1;
        try (Cursor c = resolver.query(uri, new String[]{OpenableColumns.SIZE}, null, null, null)) {
            if (c != null && c.moveToFirst() && !c.isNull(0)) size = c.getLong(0);
        } catch (RuntimeException ignored) {
            // no size column: the total stays unknown
        }
        return started(new UploadTask(this, () -> resolver.openInputStream(uri), size));
    }

    private static ContentResolver contentResolver() {
        try {
            android.content.Context app = (android.content.Context) Class.forName("android.app.ActivityThread")
                    .getMethod("currentApplication").invoke(null);
            return app.getContentResolver();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("No application to read " + e, e);
        }
    }

    public FileDownloadTask getFile(File destinationFile) {
        return started(new FileDownloadTask(this, destinationFile));
    }

    /** Writes to a file Uri, or through the content resolver to a content Uri. */
    public FileDownloadTask getFile(Uri destinationUri) {
        if (destinationUri.getScheme() == null || "file".equals(destinationUri.getScheme())) {
            return getFile(new File(destinationUri.getPath()));
        }
        ContentResolver resolver = contentResolver();
        return started(new FileDownloadTask(this, () -> resolver.openOutputStream(destinationUri)));
    }

    public StreamDownloadTask getStream() {
        return started(new StreamDownloadTask(this, null));
    }

    public StreamDownloadTask getStream(StreamDownloadTask.StreamProcessor processor) {
        return started(new StreamDownloadTask(this, processor));
    }

    private <T extends StorageTask<?>> T started(T task) {
        task.start();
        return task;
    }

    public Task<byte[]> getBytes(long maxDownloadSizeBytes) {
        return background(() -> {
            File f = file();
            if (!f.isFile()) throw StorageException.notFound();
            if (f.length() > maxDownloadSizeBytes) {
                throw new StorageException(StorageException.ERROR_UNKNOWN, "An unknown error occurred, please check the HTTP result code and inner exception for server response.", 0,
                        new IndexOutOfBoundsException("the maximum allowed buffer size was exceeded."));
            }
            return Files.readAllBytes(f.toPath());
        });
    }

    public Task<StorageMetadata> getMetadata() {
        return background(this::readMetadata);
    }

    /**
     * Gives a local file Uri, where Firebase gives an https download link that carries an access
     * token.
     */
    public Task<Uri> getDownloadUrl() {
        return background(() -> {
            File f = file();
            if (!f.isFile()) throw StorageException.notFound();
            return Uri.fromFile(f.getAbsoluteFile());
        });
    }

    public Task<Void> delete() {
        return background(() -> {
            File f = file();
            if (!f.isFile() || !f.delete()) throw StorageException.notFound();
            for (File dir = f.getParentFile(); !dir.equals(storage.root) && dir.delete(); dir = dir.getParentFile()) {
                // an emptied folder goes too, as folders exist only through their objects
            }
            return null;
        });
    }

    public Task<ListResult> list(int maxResults) {
        return list(maxResults, null);
    }

    /** One page: up to maxResults objects and folders by name, after the pageToken's name. */
    public Task<ListResult> list(int maxResults, String pageToken) {
        if (maxResults <= 0 || maxResults > 1000) throw new IllegalArgumentException("maxResults must be greater than zero and at most 1000");
        return background(() -> listPage(maxResults, pageToken));
    }

    public Task<ListResult> listAll() {
        return background(() -> listPage(Integer.MAX_VALUE, null));
    }

    private ListResult listPage(int max, String after) {
        List<StorageReference> items = new ArrayList<>(), prefixes = new ArrayList<>();
        File[] entries = file().listFiles();
        String token = null;
        if (entries != null) {
            Arrays.sort(entries);
            int taken = 0;
            for (File e : entries) {
                String name = e.getName();
                if (name.startsWith(PARTIAL) || (after != null && name.compareTo(after) <= 0)) continue;
                if (e.isDirectory() && !holdsObjects(e)) continue;
                if (taken == max) {
                    // The page token is just the last name returned, readable by the caller,
                    // unlike Firebase's token, which its server makes and callers should treat as
                    // opaque.
                    token = (items.size() + prefixes.size() > 0) ? lastName(items, prefixes) : null;
                    break;
                }
                (e.isDirectory() ? prefixes : items).add(child(name));
                taken++;
            }
        }
        return new ListResult(items, prefixes, token);
    }

    private static String lastName(List<StorageReference> items, List<StorageReference> prefixes) {
        String a = items.isEmpty() ? "" : items.get(items.size() - 1).getName();
        String b = prefixes.isEmpty() ? "" : prefixes.get(prefixes.size() - 1).getName();
        return a.compareTo(b) > 0 ? a : b;
    }

    private static boolean holdsObjects(File dir) {
        File[] entries = dir.listFiles();
        if (entries == null) return false;
        for (File e : entries) {
            if (e.isFile() && !e.getName().startsWith(PARTIAL)) return true;
            if (e.isDirectory() && holdsObjects(e)) return true;
        }
        return false;
    }

    private <T> Task<T> background(Callable<T> work) {
        TaskCompletionSource<T> source = new TaskCompletionSource<>();
        storage.executor.execute(() -> {
            try {
                source.setResult(work.call());
            } catch (Exception e) {
                source.setException(StorageException.from(e));
            }
        });
        return source.getTask();
    }

    @Override
    public int compareTo(StorageReference other) {
        return path.compareTo(other.path);
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof StorageReference && path.equals(((StorageReference) o).path);
    }

    @Override
    public int hashCode() {
        return path.hashCode();
    }

    @Override
    public String toString() {
        return "gs://" + FirebaseStorage.BUCKET + "/" + path;
    }
}
