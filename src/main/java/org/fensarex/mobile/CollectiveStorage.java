/*
 * Wraps one connected space: the constructor parses the access key once into the space id, the
 * permission set and the mode flags, and the static request method carries out every HTTP
 * exchange. Keys starting with "cfs2." are sent to the local node's connection and all others to
 * the stored connection. The JSON helpers and the upload and replace methods all go through
 * request, with readJson as the handler that turns the body into a JSONObject. uniqueName lists
 * the target folder before a name is chosen, and nothing is shared between calls beyond the fields
 * set at construction.
 */
package org.fensarex.mobile;

import android.content.Context;
import android.os.CancellationSignal;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import kotlin.jvm.functions.Function1;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The HTTP client of a connected space. A key reads prefix.space.permissions.mode.signature:
 * permissions joined by "+" (read, create, update, delete) and mode flags joined by "+"
 * (indexed or path, canonical), so everything below but the requests is known from local data.
 * "cfs2." keys talk to the local node, which also wants its local key.
 */
public final class CollectiveStorage {
    public final Context context;
    public final JSONObject connection;
    public final JSONObject settings;
    public final String token;
    public final String spaceId;
    public final boolean indexed;
    public final boolean canonical;
    /**
     * Holds the third key part split on "+"; it is empty when the key does not have exactly five
     * parts, so allows then answers false for every permission.
     */
    public final Set<String> permissions;

    public CollectiveStorage(Context context) {
        // Loads the stored connection and delegates to the other constructor, where settings is
        // then read from the same loader.
        this(context, Participation.loadConnection(context));
    }

    public CollectiveStorage(Context context, JSONObject connection) {
        // Keeps the application context so that a long-lived instance does not hold on to an
        // activity.
        this.context = context.getApplicationContext();
        this.connection = connection;
        this.settings = Participation.loadConnection(context);
        // optString yields an empty string when the token is absent, and trim drops stray
        // whitespace; an empty token splits into a single part and so counts as invalid.
        this.token = connection.optString("token").trim();
        String[] parts = token.split("\\.");
        // Exactly five dot-separated parts are required: "cfs1.docs.read.indexed.sig" gives
        // spaceId "docs", permissions {read} and mode {indexed}, while a signature that contains a
        // dot makes six parts, which leaves spaceId empty and both flags false.
        boolean valid = parts.length == 5;
        this.spaceId = valid ? parts[1] : "";
        this.permissions = new HashSet<>(valid ? Arrays.asList(parts[2].split("\\+")) : Arrays.<String>asList());
        Set<String> mode = new HashSet<>(valid ? Arrays.asList(parts[3].split("\\+")) : Arrays.<String>asList());
        this.indexed = mode.contains("indexed");
        this.canonical = mode.contains("canonical");
    }

    public boolean allows(String permission) {
        return permissions.contains(permission);
    }

    public String rootDocumentId() {
        // With an invalid key spaceId is empty, so the result is just ":root".
        return spaceId + ":root";
    }

    /**
     * Sends one request and hands the open connection to the handler, whose result is returned.
     * The JSON body or the file is sent when given; revision goes as If-Match and requestId as
     * X-CFS-Request-Id. An error status throws with the server's message, 404 as
     * FileNotFoundException.
     */
    public static Object request(CollectiveStorage storage, String method, String path, CancellationSignal signal,
                                 JSONObject json, File file, String revision, String requestId, String contentType,
                                 Function1<HttpURLConnection, Object> handler) throws IOException, JSONException {
        // Cancellation is checked before any network work, so a cancelled operation throws
        // OperationCanceledException without opening a connection.
        if (signal != null) signal.throwIfCanceled();
        // For a "cfs2." key the local node's connection supplies the url and local_key; for every
        // other key the connection given at construction is used.
        JSONObject target = storage.token.startsWith("cfs2.")
            ? Participation.INSTANCE.getLocalConnection(storage.context)
            : storage.connection;
        String base = target.optString("url").replaceAll("/+$", "");
        // An absent or empty url means no space is set up, and this throws before any connection
        // is opened.
        if (base.isEmpty()) throw new IllegalStateException("Connect a space in FensaRex Settings");
        HttpURLConnection connection = (HttpURLConnection) new URL(base + path).openConnection();
        try {
            connection.setRequestMethod(method);
            // Redirects are not followed, so the key headers never go to another location, and a
            // 3xx status is below 400 and goes straight to the handler.
            connection.setInstanceFollowRedirects(false);
            // Connecting gives up after 15 s, and each read gives up after 60 s without data.
            connection.setConnectTimeout(15_000);
            connection.setReadTimeout(60_000);
            connection.setRequestProperty("X-CFS-Token", storage.token);
            if (target.has("local_key")) connection.setRequestProperty("X-CFS-Local-Key", target.getString("local_key"));
            // Null and empty strings both count as absent for revision and requestId, so callers
            // can pass either one.
            if (revision != null && !revision.isEmpty()) connection.setRequestProperty("If-Match", revision);
            if (requestId != null && !requestId.isEmpty()) connection.setRequestProperty("X-CFS-Request-Id", requestId);
            // A body is written only when json or file is given; json takes precedence when both
            // are set, and contentType applies only to a file body, with application/octet-stream
            // as the default.
            if (json != null || file != null) {
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type",
                    json != null ? "application/json" : contentType != null ? contentType : "application/octet-stream");
                // try-with-resources closes the output stream, which completes the body before the
                // status is read.
                try (OutputStream output = connection.getOutputStream()) {
                    if (json != null) {
                        output.write(json.toString().getBytes(StandardCharsets.UTF_8));
                    } else {
                        try (InputStream input = new FileInputStream(file)) {
                            // The file is streamed in 64 KiB chunks with cancellation checked
                            // after each chunk, so a large upload can be abandoned partway
                            // through.
                            copy(input, output, signal);
                        }
                    }
                }
            }
            // getResponseCode sends the request if it has not gone out yet and blocks until the
            // status line arrives.
            int status = connection.getResponseCode();
            if (status >= 400) {
                InputStream error = connection.getErrorStream();
                String message = "FensaRex answered " + status;
                if (error != null) {
                    try (InputStream input = error) {
                        // The server's JSON "error" field replaces the default text when present,
                        // so {"error":"Quota exceeded"} on a 507 throws with "Quota exceeded"; a
                        // body that is not JSON keeps the default message with the status number.
                        message = new JSONObject(readText(input)).optString("error", message);
                    } catch (JSONException ignored) {
                        // The status line then stands for the message.
                    }
                }
                // A 404 becomes FileNotFoundException so callers can tell a missing document apart
                // from other failures, which all become IllegalStateException.
                if (status == 404) throw new FileNotFoundException(message);
                throw new IllegalStateException(message);
            }
            // The handler has to finish reading the body before it returns, because the finally
            // block disconnects the connection right afterward.
            return handler.invoke(connection);
        } finally {
            connection.disconnect();
        }
    }

    public static JSONObject requestJson(CollectiveStorage storage, String method, String path, JSONObject body)
        throws IOException, JSONException {
        // This is a JSON round trip with no cancellation, revision or request id; the cast holds
        // because readJson always returns a JSONObject or throws.
        return (JSONObject) request(storage, method, path, null, body, null, null, null, null, CollectiveStorage::readJson);
    }

    public static JSONObject listFolder(CollectiveStorage storage, String path) throws IOException, JSONException {
        return requestJson(storage, "GET", "/api/folders?path=" + Companion.urlEncode(path), null);
    }

    public static JSONObject fetchFile(CollectiveStorage storage, String id) throws IOException, JSONException {
        // The id is encoded as a single path segment, so a "/" inside it becomes %2F rather than
        // starting a new segment.
        return requestJson(storage, "GET", "/api/files/" + Companion.urlEncode(id), null);
    }

    public static JSONObject documentStatus(CollectiveStorage storage, String id) throws IOException, JSONException {
        return requestJson(storage, "GET", "/api/files/" + Companion.urlEncode(id) + "/status", null);
    }

    /** Uploads a new file (empty when content is null); a repeated requestId returns the first upload. */
    public JSONObject uploadDocument(File content, String name, String folder, String requestId) throws IOException, JSONException {
        // A null content still needs a file to stream, so an empty temporary file is created in
        // the cache directory, sent, and deleted in the finally block.
        File body = content;
        if (body == null) {
            body = File.createTempFile("cfs-empty-", ".upload", context.getCacheDir());
        }
        try {
            return (JSONObject) request(this, "POST",
                "/api/files?folder=" + Companion.urlEncode(folder) + "&name=" + Companion.urlEncode(name),
                null, null, body, null, requestId, null, CollectiveStorage::readJson);
        } finally {
            // Only the temporary file is deleted; a caller's own content file is left in place
            // whether or not the upload succeeds.
            if (content == null) body.delete();
        }
    }

    /** Replaces a file's content; the space refuses it when the file moved past expectedRevision. */
    public JSONObject replaceDocument(File content, String id, String expectedRevision, String requestId)
        throws IOException, JSONException {
        // The content type falls back to request's octet-stream default, and expectedRevision
        // travels as the If-Match header.
        return (JSONObject) request(this, "PUT", "/api/files/" + Companion.urlEncode(id), null,
            null, content, expectedRevision, requestId, null, CollectiveStorage::readJson);
    }

    /** The name itself when the folder holds nothing of that name, else "name (n).ext" with the first free n. */
    public String uniqueName(String name, String folder) throws IOException, JSONException {
        // Folder names and file names go into one set, so a new file cannot take the name of a
        // subfolder either.
        Set<String> taken = new HashSet<>();
        JSONObject listing = listFolder(this, folder);
        for (String kind : new String[] {"folders", "files"}) {
            JSONArray entries = listing.optJSONArray(kind);
            // The entries != null test in the loop condition skips a kind that the listing does
            // not contain.
            for (int index = 0; entries != null && index < entries.length(); index++) {
                taken.add(entries.getJSONObject(index).optString("name"));
            }
        }
        // The test dot > 0 keeps a leading-dot name such as ".env" whole, so its copies become
        // ".env (1)" rather than " (1).env".
        int dot = name.lastIndexOf('.');
        String stem = dot > 0 ? name.substring(0, dot) : name;
        String extension = dot > 0 ? name.substring(dot) : "";
        String candidate = name;
        // Numbering counts up from 1 until a name is free; with "a.txt" and "a (1).txt" taken,
        // "a.txt" yields "a (2).txt".
        for (int copy = 1; taken.contains(candidate); copy++) {
            candidate = stem + " (" + copy + ")" + extension;
        }
        return candidate;
    }

    public String resolveTargetName(String name, String folder) throws IOException, JSONException {
        // The name is cleaned first, so uniqueness is checked on the cleaned form; for example
        // "a/b" is checked as "a_b".
        return uniqueName(Companion.sanitizeName(name), folder);
    }

    /**
     * This serves as the handler for every JSON call. An empty body yields an empty object, and
     * I/O or parse errors are wrapped in IllegalStateException because Function1.invoke cannot
     * throw checked exceptions.
     */
    static Object readJson(HttpURLConnection connection) {
        try (InputStream input = connection.getInputStream()) {
            String text = readText(input);
            return text.isEmpty() ? new JSONObject() : new JSONObject(text);
        } catch (IOException | JSONException error) {
            throw new IllegalStateException("Unreadable answer from FensaRex: " + error.getMessage(), error);
        }
    }

    static String readText(InputStream input) throws IOException {
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        copy(input, output, null);
        // The text is decoded only after the whole stream has been buffered, so a multibyte
        // character split across two chunks still decodes correctly.
        return output.toString("UTF-8");
    }

    static void copy(InputStream input, OutputStream output, CancellationSignal signal) throws IOException {
        byte[] buffer = new byte[65536];
        for (int read; (read = input.read(buffer)) != -1; ) {
            // Cancellation is checked after each read, so a cancelled copy throws before that
            // chunk is written; a null signal turns the check off.
            if (signal != null) signal.throwIfCanceled();
            output.write(buffer, 0, read);
        }
    }

    public static final class Companion {
        /** One path or query part, spaces as %20. */
        public static String urlEncode(String value) {
            try {
                // URLEncoder does form encoding and turns a space into "+", so the replace gives
                // %20 for path use; "my file" becomes "my%20file", and a literal "+" was already
                // encoded as %2B and is left untouched.
                return URLEncoder.encode(value, "UTF-8").replace("+", "%20");
            } catch (java.io.UnsupportedEncodingException error) {
                // The platform always supports UTF-8, so this branch exists only to satisfy the
                // checked exception.
                throw new IllegalStateException(error);
            }
        }

        /**
         * A name the space accepts: separators, reserved and control characters become "_",
         * outer spaces and dots go, at most 200 characters, and "document" when nothing is left.
         */
        public static String sanitizeName(String name) {
            // For " ..my:file?.txt.. " the reserved characters become "_", trim gives
            // "..my_file_.txt..", the outer dots are removed, and the final result is
            // "my_file_.txt".
            String clean = name.replaceAll("[\\\\/:*?\"<>|\\p{Cntrl}]", "_").trim().replaceAll("^\\.+|\\.+$", "").trim();
            // The name is trimmed again after the cut, because cutting at 200 characters can leave
            // a trailing space exposed.
            if (clean.length() > 200) clean = clean.substring(0, 200).trim();
            return clean.isEmpty() ? "document" : clean;
        }
    }
}
