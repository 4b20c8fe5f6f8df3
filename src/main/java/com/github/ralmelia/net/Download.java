/*
 * Downloads an HTTP resource into a target file through OkHttp, keeping a ".part" data file and a
 * ".part.properties" record of offsets, validators and request identities in a cache directory, so
 * an interrupted transfer can resume with Range and If-Range requests. request() claims the
 * partial path, loads and checks the saved state and builds the first request. write() then
 * validates the response and either streams it sequentially or splits the remaining length into up
 * to four byte ranges, which worker threads write into one shared file before an atomic move
 * publishes the target. close() must follow to release the claim and drop data that cannot be
 * resumed. The static ACTIVE and RETAINED sets coordinate instances, migration and cache cleanup,
 * and start() runs the whole sequence as a task that reports to a Callback on the Android main
 * thread.
 */
package com.github.ralmelia.net;

import android.os.CancellationSignal;
import android.os.Handler;
import android.os.Looper;

import com.github.ralmelia.utils.Crypto;
import com.github.ralmelia.utils.Path;
import com.github.ralmelia.utils.Task;

import java.io.BufferedInputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.RandomAccessFile;
import java.io.UncheckedIOException;
import java.net.SocketTimeoutException;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.StandardCopyOption;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletionService;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorCompletionService;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.AtomicLongArray;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BiConsumer;
import java.util.function.Consumer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import okhttp3.Call;
import okhttp3.Headers;
import okhttp3.Request;
import okhttp3.Response;

public final class Download implements AutoCloseable {

    /**
     * Parses a Content-Range value such as "bytes 0-2500000/10000001" into start, end and total;
     * the digit groups can overflow Long.parseLong, which callers catch as NumberFormatException
     * or IllegalArgumentException.
     */
    private static final Pattern CONTENT_RANGE = Pattern.compile("bytes (\\d+)-(\\d+)/(\\d+)");
    /**
     * Matches cache file names: a 64-digit lowercase hex name or a UUID, then ".part", then
     * optionally ".properties", ".properties.tmp" or ".0" to ".3". Group 1 is always the ".part"
     * data name, so every related file maps back to one entry.
     */
    private static final Pattern CACHE_FILE = Pattern.compile("((?:[0-9a-f]{64}|[0-9a-f]{8}(?:-[0-9a-f]{4}){3}-[0-9a-f]{12})\\.part)(?:\\.properties(?:\\.tmp)?|\\.[0-3])?");
    /**
     * Suffixes of the files that make up one partial download, copied and deleted together by
     * migratePartial; the empty suffix is the ".part" file itself.
     */
    private static final String[] PART_SUFFIXES = {"", ".0", ".1", ".2", ".3", ".properties"};
    /**
     * Upper bound on parallel ranges, shared by threads(), saved metadata checks and the ".0" to
     * ".3" part file suffixes.
     */
    private static final int MAX_PARTS = 4;
    /**
     * One MiB: the unit for deriving part counts, the smallest length that gets its own part, and
     * the size of the sequential sample copy() reads before it may split.
     */
    private static final long MIN_PART_BYTES = 1024L * 1024L;
    /**
     * The sequential sample must take at least this long before its rate is trusted for a split
     * decision.
     */
    private static final long MIN_SAMPLE_NANOS = TimeUnit.MILLISECONDS.toNanos(500);
    /**
     * Splitting is only worth it when the sampled rate predicts at least this much transfer time
     * left.
     */
    private static final long MIN_REMAINING_NANOS = TimeUnit.SECONDS.toNanos(5);
    /**
     * Cache entries whose newest file is older than seven days are deleted by clearExpired.
     */
    private static final long MAX_AGE = TimeUnit.DAYS.toMillis(7);
    /**
     * Canonical paths of ".part" files owned by an instance, a migration or a cleanup pass; add()
     * returning false means another owner holds the entry, so no two owners touch the same files.
     */
    private static final Set<String> ACTIVE = ConcurrentHashMap.newKeySet();
    /**
     * Reference counts of canonical paths that clearCache must not delete, changed only under the
     * class lock by retain() and its returned Closeable.
     */
    private static final Map<String, Integer> RETAINED = new HashMap<>();
    /**
     * Headers that make a request conditional or partial; a request carrying any of them is not
     * resumed, since a stored partial would not answer what it asks for.
     */
    private static final Set<String> CONDITIONAL = Set.of(
            "Range",
            "If-Range",
            "If-Match",
            "If-None-Match",
            "If-Modified-Since",
            "If-Unmodified-Since"
    );
    private final File target;
    /**
     * Child calls created for range requests, kept so cancelParts can cancel them from any thread
     * and releaseCalls can hand them over.
     */
    private final Set<Call> requests = ConcurrentHashMap.newKeySet();
    /**
     * Request as configured by the caller; its identity() names the cache file and is stored as
     * "request" in the metadata.
     */
    private Request original;
    /**
     * The request as sent on the network for the latest response, reused as the template for
     * follow-up range requests.
     */
    private Request transferRequest;
    /**
     * Factory for child calls; null when request() was called without one, which turns off the
     * initial range split, the split in copy() and resumed parts.
     */
    private Call.Factory factory;
    /**
     * Current top-level call, volatile so cancel() and pause() on another thread can abort it.
     */
    private volatile Call call;
    private volatile boolean canceled;
    private volatile boolean paused;
    /**
     * Bytes per second from the latest reportProgress sample, read by getSpeed on any thread.
     */
    private volatile long speed;
    private long sampleTime;
    private long sampleBytes;
    private long callbackTime;
    private Callback callback;
    /**
     * Token of the latest start(); postCallback drops events tied to any other token.
     */
    private volatile Object run;
    private Future<?> future;
    /**
     * Last integer percent passed to progress(int); start() sets it to -1 so 0 percent still
     * counts as a change.
     */
    private int lastProgress;

    /**
     * Cache directory holding partial files; defaults to ".downloads" beside the target.
     */
    private File directory;
    /**
     * Older cache location whose matching partial migratePartial moves into directory.
     */
    private File previousDirectory;
    private File partial;
    private File metadata;
    /**
     * Canonical path of partial claimed in ACTIVE; non-null from request() until close(), and
     * checked to refuse a second concurrent download.
     */
    private String key;
    /**
     * Closeable from retain() protecting the target and cache directories from clearCache until
     * close().
     */
    private Closeable retained;
    /**
     * Strong ETag or Last-Modified value sent as If-Range; empty means saved data cannot be tied
     * to one version of the resource and is discarded.
     */
    private String validator = "";
    /**
     * identity() of the network request that produced the saved data; responses to a differently
     * identified request invalidate it.
     */
    private String responseIdentity = "";
    /**
     * Sequential mode: bytes already in partial and the start of the next Range; always 0 while
     * parts is positive.
     */
    private long offset;
    /**
     * Full resource length, or -1 when unknown.
     */
    private long length = -1L;
    private long maxBytes = Long.MAX_VALUE;
    /**
     * Length the caller promised via size(); -1 when not given.
     */
    private long expectedSize = -1L;
    /**
     * Length of the first range requested when initialRange is set.
     */
    private long initialBytes;
    private boolean resume = true;
    private boolean strictStatus = true;
    private boolean allowEmpty;
    /**
     * 0 for a sequential transfer; 1 to MAX_PARTS for a split one, with positions holding the
     * bytes done in each range.
     */
    private int parts;
    /**
     * System.nanoTime() at request(); remainingTime measures the parent call's timeout budget from
     * here.
     */
    private long startedAt;
    /**
     * Set by worker and validation code when received data cannot be trusted; finishParts and
     * close() then delete the partial.
     */
    private volatile boolean invalidPartial;
    /**
     * Set by cancelParts so newCall cancels any child call created afterwards.
     */
    private volatile boolean partsCanceled;
    /**
     * True when the first request asks for only the first range, so the rest can be fetched in
     * parallel.
     */
    private boolean initialRange;
    /**
     * Bytes written per part, updated by worker threads; part i's data sits in partial from
     * partStart(i) onward.
     */
    private AtomicLongArray positions;
    /**
     * True when the metadata lacked "offset.i" keys, so positions came from the ".0" to ".3" files
     * that mergePartial copies into partial.
     */
    private boolean separateParts;
    /**
     * 0 lets copy() decide on a split after sampling; 1 forces a sequential transfer; 2 to 4
     * request an initial range split.
     */
    private int threads;
    /**
     * Set after a range request got a full 200 reply, so copy() does not try splitting again in
     * this download.
     */
    private boolean rangeUnsupported;

    public static Download create(String url, File target) {
        return new Download(url, target);
    }

    public Download(String url, File target) {
        // The URL string becomes the request tag until tag() replaces it.
        this(new Request.Builder().url(url).tag(url).build(), target);
    }

    public Download(Request request, File target) {
        this.original = request;
        this.target = target;
        // getAbsoluteFile gives a bare relative name such as "file.bin" a parent directory to hold
        // the cache.
        this.directory = new File(target.getAbsoluteFile().getParentFile(), ".downloads");
    }

    public Download tag(String tag) {
        // Requests are immutable, so a new one is built; it only takes effect before request()
        // reads original.
        this.original = original.newBuilder().tag(tag).build();
        return this;
    }

    public Download directory(File directory) {
        this.directory = directory;
        return this;
    }

    public Download previousDirectory(File directory) {
        this.previousDirectory = directory;
        return this;
    }

    /**
     * Canonical paths are deduplicated so one call adds one count per path. The returned Closeable
     * subtracts those counts, removing entries that reach zero, and empties its own set so a
     * second close changes nothing.
     */
    public static synchronized Closeable retain(File... files) throws IOException {
        Set<String> paths = new HashSet<>();
        for (File file : files) paths.add(file.getCanonicalPath());
        for (String path : paths) RETAINED.merge(path, 1, Integer::sum);
        return () -> {
            synchronized (Download.class) {
                for (String path : paths) RETAINED.computeIfPresent(path, (ignored, count) -> count == 1 ? null : count - 1);
                paths.clear();
            }
        };
    }

    /**
     * Recursively deletes the given file or directory, skipping retained paths and the directories
     * that contain them.
     */
    public static synchronized void clearCache(File file) throws IOException {
        String path = file.getCanonicalPath();
        for (String retained : RETAINED.keySet()) {
            if (path.equals(retained) || path.startsWith(retained + File.separator)) return;
        }
        // With NOFOLLOW_LINKS a symbolic link to a directory is deleted as a link rather than
        // walked into.
        if (Files.isDirectory(file.toPath(), LinkOption.NOFOLLOW_LINKS)) {
            File[] children = file.listFiles();
            if (children == null) throw new IOException("Unable to list " + file);
            for (File child : children) clearCache(child);
        }
        // Checked after the children: a directory containing a retained path is kept, though its
        // other children have already been deleted.
        for (String retained : RETAINED.keySet()) {
            if (retained.startsWith(path + File.separator)) return;
        }
        Files.deleteIfExists(file.toPath());
    }

    public Download maxBytes(long maxBytes) {
        // Zero or a negative value removes the limit.
        this.maxBytes = maxBytes > 0 ? maxBytes : Long.MAX_VALUE;
        return this;
    }

    public Download size(long size) {
        // The expected length is enforced by requireSpace and checkSize, and sizes the initial
        // range.
        if (size <= 0) throw new IllegalArgumentException("Invalid download size");
        this.expectedSize = size;
        return this;
    }

    public Download threads(int threads) {
        // 0 means automatic; more than MAX_PARTS would need part suffixes beyond ".3".
        if (threads < 0 || threads > MAX_PARTS) throw new IllegalArgumentException("Invalid download threads");
        this.threads = threads;
        return this;
    }

    public Download resume(boolean resume) {
        this.resume = resume;
        return this;
    }

    public Download allowEmpty(boolean allowEmpty) {
        this.allowEmpty = allowEmpty;
        return this;
    }

    public Download strictStatus(boolean strictStatus) {
        this.strictStatus = strictStatus;
        return this;
    }

    /**
     * Runs on the calling thread. With no callback set, a failure escapes as a RuntimeException
     * from handleError; with a callback from an earlier start(), events are posted as for that
     * run.
     */
    public File get() {
        doInBackground(run);
        return target;
    }

    public File get(CancellationSignal cancellation, ProgressListener progress) throws IOException {
        cancellation.throwIfCanceled();
        // The listener marks this download canceled and aborts in-flight calls so blocked reads
        // fail promptly.
        cancellation.setOnCancelListener(() -> {
            canceled = true;
            cancelRequests();
        });
        try {
            download(cancellation, progress);
            // A cancel that lands after the transfer finished still makes this call fail with
            // OperationCanceledException.
            cancellation.throwIfCanceled();
            return target;
        } finally {
            // Detaching the listener keeps a later cancel of the same signal from touching this
            // instance.
            cancellation.setOnCancelListener(null);
        }
    }

    public void start(Callback callback) {
        this.lastProgress = -1;
        this.canceled = false;
        this.paused = false;
        this.callback = callback;
        // A fresh token makes events from any earlier run stale in postCallback.
        Object run = this.run = new Object();
        this.future = Task.submit(() -> doInBackground(run));
    }

    public Download cancel() {
        canceled = true;
        // Interrupting the task and canceling calls stops both blocking waits and network reads;
        // canceled also suppresses callbacks still queued.
        if (future != null) future.cancel(true);
        try {
            cancelRequests();
        } finally {
            future = null;
        }
        return this;
    }

    public Download pause() {
        // paused stays set until the next start(), so download() refuses to run and doInBackground
        // reports paused instead of an error; the saved partial is left for resuming.
        paused = true;
        cancelRequests();
        return this;
    }

    public long getSpeed() {
        return speed;
    }

    private void doInBackground(Object run) {
        try {
            download(null, null);
            postCallback(run, callback -> callback.success(target));
        } catch (Exception e) {
            // An exception caused by pause() is reported as paused rather than as an error when a
            // callback exists.
            if (paused && callback != null) postCallback(run, Callback::paused);
            else handleError(run, e);
        }
    }

    private synchronized void download(CancellationSignal cancellation, ProgressListener progress) throws IOException {
        // Stops before claiming any files when a cancel, pause or interrupt came first.
        if (Thread.currentThread().isInterrupted() || canceled || paused) throw new InterruptedIOException();
        // A non-null key means this instance already holds a prepared download.
        if (key != null) throw new IOException("Download already in progress");
        // Closing this instance through try-with-resources runs close() after success or failure,
        // releasing the ACTIVE claim and dropping partial data that cannot be resumed.
        try (Download download = this) {
            Call.Factory client = OkHttp.client();
            this.call = client.newCall(request(client));
            // A cancel that arrived while request() prepared files cancels the new call so
            // execute() fails instead of starting a transfer.
            if (canceled || paused) call.cancel();
            if (cancellation != null) cancellation.throwIfCanceled();
            write(call, call.execute(), (length, bytes) -> {
                // Percent is -1 when the length is unknown; for example 1,500 of 3,000 bytes gives
                // 50.
                if (progress != null) progress.onProgress(length, bytes, length > 0 ? (100f * bytes / length) : -1f);
                updateProgress(bytes, length);
            });
        } finally {
            call = null;
        }
    }

    private void updateProgress(long bytes, long length) {
        // Capped at 100 and -1 for unknown length; 1,500 of 3,000 bytes gives 50.
        int progress = length > 0 ? (int) Math.min(100, (bytes * 100.0 / length)) : -1;
        boolean changed = progress >= 0 && progress != lastProgress;
        long now = System.nanoTime();
        long currentSpeed = speed;
        // Posts only when the percent changed or at least 500 ms passed since the last post,
        // throttling main-thread traffic.
        if (!changed && now - callbackTime < TimeUnit.MILLISECONDS.toNanos(500)) return;
        callbackTime = now;
        if (changed) lastProgress = progress;
        // currentSpeed was read before posting because the callback runs later on the main thread.
        postCallback(run, callback -> {
            callback.progress(length, bytes, currentSpeed);
            if (changed) callback.progress(progress);
        });
    }

    private void handleError(Object run, Exception e) {
        // With no callback, the failure goes to the caller of get() wrapped in a RuntimeException.
        if (callback == null) throw new RuntimeException(e.getMessage(), e);
        else postCallback(run, callback -> callback.error(e.getMessage()));
    }

    private void postCallback(Object run, Consumer<Callback> action) {
        Callback callback = this.callback;
        // The callback and run are checked again on the main thread, so events queued before a
        // cancel or a new start are dropped, and a run that a new start replaced reports nothing.
        if (callback == null || canceled || this.run != run) return;
        // The main-thread recheck means events queued before a cancel or a replacing start() are
        // dropped there.
        MainThread.handler.post(() -> {
            if (!canceled && this.callback == callback && this.run == run) action.accept(callback);
        });
    }

    public Request request() throws IOException {
        // Without a child call factory the download never splits into parallel ranges.
        return request(null);
    }

    public Request request(Call.Factory factory) throws IOException {
        if (key != null) throw new IllegalStateException("Download already prepared");
        this.factory = factory;
        // Per-attempt state from an earlier request() is cleared before files are chosen.
        requests.clear();
        invalidPartial = false;
        partsCanceled = false;
        rangeUnsupported = false;
        // Only a plain GET without body or conditional headers can be resumed, because the partial
        // must answer the same unconditional request.
        resume = resume
                && original.method().equals("GET")
                && original.body() == null
                && CONDITIONAL.stream().noneMatch(header -> original.header(header) != null);
        // Byte offsets only line up with the saved file when the body is not content-encoded, so a
        // caller asking for compression disables resuming.
        String encoding = original.header("Accept-Encoding");
        resume = resume
                && (encoding == null || encoding.equalsIgnoreCase("identity"));

        // A resumable download hashes URL and request identity, so a repeated identical request
        // finds the same partial; others get a random name that is never reused.
        String name = resume
                ? Crypto.sha256(original.url() + "\n" + identity(original))
                : UUID.randomUUID().toString();
        this.partial = new File(directory, name + ".part");
        this.metadata = new File(directory, name + ".part.properties");
        String path = partial.getCanonicalPath();
        // Claiming the path first makes a second instance with the same request fail, and makes
        // clearExpired below skip this entry.
        if (!ACTIVE.add(path)) throw new IOException("Download already in progress");
        key = path;
        // Retaining the target and cache directories keeps a concurrent clearCache from deleting
        // files while this download uses them.
        retained = previousDirectory == null
                ? retain(target, directory)
                : retain(target, directory, previousDirectory);
        clearExpired(directory);
        prepare();
        // Migration runs after the local load and only when prepare found no usable validator
        // here.
        migratePartial();
        // An initial range split needs a factory for follow-up calls, a resumable request, two or
        // more threads and no saved validator.
        initialRange = factory != null && resume && threads > 1 && validator.isEmpty();
        // Part count from the expected size: 10,000,001 bytes gives min(4, 9) = 4, so initialBytes
        // = 2,500,000 + 1 = 2,500,001, matching partStart(1); with no size given the first range
        // is 1 MiB, both capped by maxBytes.
        long count = Math.min(threads > 0 ? threads : MAX_PARTS, Math.max(1L, expectedSize / MIN_PART_BYTES));
        initialBytes = Math.min(maxBytes, expectedSize > 0
                ? expectedSize / count + Math.min(expectedSize % count, 1L)
                : MIN_PART_BYTES);

        Request.Builder builder = original.newBuilder();
        // Setting identity explicitly keeps OkHttp from asking for a compressed body, whose bytes
        // would not match Range offsets.
        if (resume) builder.header("Accept-Encoding", "identity");
        if (!validator.isEmpty()) {
            // With saved parts a one-byte probe checks the validator before workers start;
            // otherwise the request resumes at offset. If-Range makes a changed resource come back
            // as a full 200.
            builder.header("Range", parts > 0 ? "bytes=0-0" : "bytes=" + offset + "-")
                    .header("If-Range", validator);
        } else if (initialRange) builder.header("Range", "bytes=0-" + (initialBytes - 1));
        // The speed baseline counts bytes already saved, so resumed data does not inflate the
        // first sample.
        startedAt = System.nanoTime();
        sampleTime = startedAt;
        sampleBytes = offset;
        if (positions != null) for (int i = 0; i < parts; i++) sampleBytes += positions.get(i);
        speed = 0;
        callbackTime = 0;
        return builder.build();
    }

    private void migratePartial() throws IOException {
        // Local saved state takes precedence over the previous directory.
        if (previousDirectory == null || !validator.isEmpty()) return;
        File previous = new File(previousDirectory, partial.getName());
        String path = previous.getCanonicalPath();
        // The previous entry must have metadata and must be claimable, so an entry in use
        // elsewhere is not moved.
        if (!new File(previous.getPath() + ".properties").isFile() || !ACTIVE.add(path)) return;
        try {
            for (String suffix : PART_SUFFIXES) {
                File source = new File(previous.getPath() + suffix);
                // Files.copy without REPLACE_EXISTING fails if the name exists; prepare has just
                // deleted this entry's files because its validator was empty.
                if (source.isFile()) Files.copy(
                        source.toPath(),
                        new File(partial.getPath() + suffix).toPath()
                );
            }
            // The copied metadata is loaded through the same checks, and the previous files are
            // deleted only after every copy succeeded.
            prepare();
            for (String suffix : PART_SUFFIXES) {
                Files.deleteIfExists(new File(previous.getPath() + suffix).toPath());
            }
        } finally {
            ACTIVE.remove(path);
        }
    }

    public static void clearExpired(File directory) throws IOException {
        // listFiles returns null when the directory is missing, leaving nothing to clear.
        File[] files = directory.listFiles((ignored, name) -> CACHE_FILE.matcher(name).matches());
        if (files == null) return;
        long cutoff = System.currentTimeMillis() - MAX_AGE;
        for (File file : files) clearExpiredFile(directory, file, cutoff);
    }

    private static void clearExpiredFile(File directory, File file, long cutoff) throws IOException {
        Matcher name = CACHE_FILE.matcher(file.getName());
        // A file already deleted along with an earlier file of the same entry is skipped here.
        if (!name.matches() || !file.isFile()) return;
        File data = new File(directory, name.group(1));
        File info = new File(data.getPath() + ".properties");
        String path = data.getCanonicalPath();
        // An entry claimed by a running download or another cleanup is left alone.
        if (!ACTIVE.add(path)) return;
        try {
            clearExpiredFiles(data, info, cutoff);
        } finally {
            ACTIVE.remove(path);
        }
    }

    private static void clearExpiredFiles(File data, File info, long cutoff) throws IOException {
        // lastModified is 0 for a missing file, so the newest time across all related files
        // decides the age.
        long modified = Math.max(data.lastModified(), info.lastModified());
        modified = Math.max(modified, new File(info.getPath() + ".tmp").lastModified());
        for (int i = 0; i < MAX_PARTS; i++) {
            modified = Math.max(modified, new File(data.getPath() + "." + i).lastModified());
        }
        if (modified >= cutoff) return;
        Files.deleteIfExists(info.toPath());
        Files.deleteIfExists(data.toPath());
        Files.deleteIfExists(new File(info.getPath() + ".tmp").toPath());
        for (int i = 0; i < MAX_PARTS; i++) Files.deleteIfExists(new File(data.getPath() + "." + i).toPath());
    }

    private void prepare() throws IOException {
        // State from any earlier load is reset so a rejected metadata file leaves nothing behind.
        validator = "";
        responseIdentity = "";
        offset = 0;
        length = -1;
        parts = 0;
        positions = null;
        separateParts = false;

        if (resume && metadata.isFile()) {
            Properties info = new Properties();
            try (InputStream input = new FileInputStream(metadata)) {
                info.load(input);
                // Saved values are used only when the stored request identity equals this
                // request's identity.
                if (identity(original).equals(info.getProperty("request"))) {
                    validator = info.getProperty("validator", "");
                    responseIdentity = info.getProperty("response", "");
                    length = Long.parseLong(info.getProperty("length", "-1"));
                    parts = Integer.parseInt(info.getProperty("parts", "0"));
                    // In sequential mode the saved offset is simply the partial file's length.
                    offset = parts == 0 ? partial.length() : 0;
                    if (parts > 0 && parts <= MAX_PARTS) {
                        positions = new AtomicLongArray(parts);
                        // Without "offset.0" the saved layout has one file per part, so each
                        // part's progress is its file length.
                        separateParts = !info.containsKey("offset.0");
                        for (int i = 0; i < parts; i++) positions.set(
                                i,
                                separateParts
                                        ? part(i).length()
                                        : Long.parseLong(info.getProperty("offset." + i))
                        );
                    }
                }
            } catch (IllegalArgumentException ignored) {
                validator = "";
            }
        }
        // A length from size() stands in when the metadata gave none.
        if (length < 0 && expectedSize > 0) length = expectedSize;
        // Rejects part counts outside 1 to MAX_PARTS, a length too short to split and a saved
        // length differing from size().
        if (parts < 0
                || parts > MAX_PARTS
                || (parts > 0 && length < parts)
                || (expectedSize > 0 && length >= 0 && length != expectedSize)) {
            validator = "";
        }
        // Each saved position must fit its part; with length 10 and 4 parts the part lengths are
        // 3, 3, 2, 2, so 3 saved bytes in part 2 is rejected. In the combined layout the file must
        // also reach partStart(i) plus the saved count.
        if (parts > 0 && !validator.isEmpty()) {
            for (int i = 0; i < parts; i++) {
                long saved = positions.get(i);
                if (saved < 0
                        || saved > partStart(i + 1) - partStart(i)
                        || !separateParts
                        && saved > 0
                        && partial.length() < partStart(i) + saved) {
                    validator = "";
                }
            }
        }
        // Discards when nothing verifiable or nothing useful is saved: no validator, no response
        // identity, an empty sequential partial, or an offset beyond the length.
        if (validator.isEmpty()
                || responseIdentity.isEmpty()
                || parts == 0 && offset == 0
                || (length >= 0 && offset > length)) {
            discardPartial();
            offset = 0;
            length = -1;
            validator = "";
            parts = 0;
        }
        // Merging comes first so flattenPartial and the workers only deal with the combined
        // layout.
        if (parts > 0 && separateParts) mergePartial();
        // Without a factory, or with one thread, saved parts are turned into a sequential prefix.
        if (parts > 0 && (factory == null || threads == 1)) flattenPartial();
        // Saved data already over maxBytes or the expected size fails the download now.
        checkSize(offset);
        // Keep the resume range satisfiable by fetching the last byte again.
        if (parts == 0 && offset > 0 && offset == length) offset--;
        // The directory must exist before any partial or metadata file is written.
        Files.createDirectories(directory.toPath());
    }

    public void write(Call call, Response response, BiConsumer<Long, Long> progress) throws IOException {
        // Recording the call lets cancelRequests reach it; the response is closed whatever
        // happens.
        this.call = call;
        try (response) {
            writeResponse(call, response, progress);
        } finally {
            this.call = null;
        }
    }

    private void writeResponse(Call call, Response response, BiConsumer<Long, Long> progress) throws IOException {
        // A cancel between prepare and this point cancels the call so checkCanceled fails at once.
        if (canceled || paused) call.cancel();
        checkCanceled(call);
        long responseLength = validateResponse(response);
        requireSpace();
        // The server honored the first range and the resource is longer than it, so the rest is
        // still missing.
        boolean initialPartial = initialRange
                && response.code() == 206
                && responseLength < length;
        // With no validator the remaining ranges could come from a different version, so the
        // transfer restarts as one full GET.
        if (initialPartial && validator.isEmpty()) {
            restartSequential(call, response, progress);
            return;
        }
        // Returns the response to reuse as part 0 after a new split, or null when resumed parts
        // start from a probe.
        Response first = prepareParts(response, initialPartial);

        if (parts > 0) writeParts(call, first, responseLength, progress);
        else writeSequential(call, response, responseLength, progress);
    }

    private Response prepareParts(Response response, boolean initialPartial) throws IOException {
        if (initialPartial) {
            // Parts derive from the real length: 10,000,001 bytes with 4 threads gives min(4, 9) =
            // 4. Metadata is saved at once so an interruption resumes in parts.
            parts = (int) Math.min(threads, Math.max(1L, length / MIN_PART_BYTES));
            positions = new AtomicLongArray(parts);
            saveMetadata();
            return response;
        }
        if (parts > 0) {
            // For resumed parts the probe must carry exactly one byte; the probe body is then
            // closed unused.
            validatePartial();
            readProbe(response);
            response.close();
        }
        return null;
    }

    private void writeParts(Call call, Response first, long responseLength, BiConsumer<Long, Long> progress) throws IOException {
        downloadParts(call, first, 0, responseLength, progress);
        publish(call);
    }

    private void restartSequential(Call call, Response response, BiConsumer<Long, Long> progress) throws IOException {
        response.close();
        // Clearing initialRange makes the new response take the 200 path in validateResponse.
        initialRange = false;
        Call full = newCall(call, transferRequest.newBuilder()
                .removeHeader("Range")
                .removeHeader("If-Range")
                .build());
        write(full, full.execute(), progress);
    }

    private void requireSpace() throws IOException {
        // A length from size() stands in when the response gave none.
        if (expectedSize > 0 && length < 0) length = expectedSize;
        checkSize(length);
        if (expectedSize > 0 && length != expectedSize) throw new IOException("Download length mismatch");
        // Space needed is the length minus bytes already saved; 10 MiB with 4 MiB saved needs 6
        // MiB.
        long saved = offset;
        if (parts > 0) for (int i = 0; i < parts; i++) saved += positions.get(i);
        Path.requireSpace(directory, length - saved);
    }

    private void writeSequential(
            Call call,
            Response response,
            long responseLength,
            BiConsumer<Long, Long> progress
    ) throws IOException {
        try (RandomAccessFile output = new RandomAccessFile(partial, "rw")) {
            // Truncating to offset makes the appended body land right after the saved bytes and
            // drops any tail, such as the last byte prepare chose to fetch again.
            output.setLength(offset);
        }
        // Metadata is written before the body so an interruption leaves a resumable record; the
        // offset itself comes from the file length.
        if (resume) saveMetadata();
        // An "Accept-Ranges: bytes" header is what permits copy() to split after its sample.
        if (!copy(
                call,
                response.body().byteStream(),
                responseLength,
                response.header("Accept-Ranges", "").equalsIgnoreCase("bytes"),
                progress
        )) {
            // copy() stopped after the 1 MiB sample and set up parts, so the parts are saved and
            // the remainder fetched in parallel.
            response.close();
            saveMetadata();
            downloadRemainingParts(call, progress);
            return;
        }
        publish(call);
    }

    private long validateResponse(Response response) throws IOException {
        if (!response.isSuccessful()) {
            // 416 means the saved range is unsatisfiable, so the partial is dropped and the next
            // attempt starts fresh.
            if (response.code() == 416) discardPartial();
            throw new IOException("HTTP " + response.code() + " " + response.message());
        }
        // A HEAD response has no body, so its length is unknown.
        long responseLength = original.method().equals("HEAD")
                ? -1
                : response.body().contentLength();
        // Non-resumable downloads skip all range and identity checks.
        if (!resume) {
            length = responseLength;
            return responseLength;
        }
        // When OkHttp has no network response, for example on a cache hit, the response itself is
        // used.
        Response network = response.networkResponse() == null ? response : response.networkResponse();
        Request request = network.request();
        // Follow-up ranges reuse the request as sent, so headers added on the way stay the same.
        transferRequest = request;
        // Offsets count body bytes as stored, so an encoded body cannot be written into the
        // partial.
        if (!network.header("Content-Encoding", "identity").equalsIgnoreCase("identity")) throw new IOException("Unexpected download encoding");
        // A 206 is accepted only for a request this code shaped: the initial range, the one-byte
        // probe or a resume from offset.
        if (response.code() == 206 && initialRange) {
            responseLength = validateInitialRange(response, request, responseLength);
        } else if (response.code() == 206 && !validator.isEmpty()) {
            if (parts > 0) validatePart(response, 0, 0);
            else responseLength = validateRange(response, request, responseLength);
        } else if (response.code() == 200) {
            if (parts > 0) discardPartial();
            parts = 0;
            offset = 0;
            length = responseLength;
            validator = validator(response);
            responseIdentity = identity(request);
            // The validator is kept only when the sent request is a plain GET, since follow-up
            // ranges are sent the same way.
            if (!request.method().equals("GET") || request.body() != null) validator = "";
        } else {
            // Other 2xx statuses fail in strict mode; otherwise the body is written as a fresh,
            // non-resumable file.
            if (strictStatus) throw new IOException("Unexpected download status: " + response.code());
            if (parts > 0) discardPartial();
            parts = 0;
            offset = 0;
            length = responseLength;
            validator = "";
        }
        return responseLength;
    }

    private long validateInitialRange(Response response, Request request, long contentLength) throws IOException {
        // A missing header becomes "" and fails the match.
        Matcher range = CONTENT_RANGE.matcher(response.header("Content-Range", ""));
        try {
            if (!range.matches()) throw new IllegalArgumentException();
            long start = Long.parseLong(range.group(1));
            long end = Long.parseLong(range.group(2));
            long total = Long.parseLong(range.group(3));
            // Expects exactly the requested first range: with initialBytes 2,500,001 and total
            // 10,000,001 the header must read "bytes 0-2500000/10000001"; a 1,000-byte resource
            // must answer "bytes 0-999/1000", which writeResponse then treats as complete.
            if (start != 0
                    || total <= 0
                    || end != Math.min(total, initialBytes) - 1
                    || (contentLength >= 0 && contentLength != end + 1)
                    || !request.method().equals("GET")
                    || request.body() != null
                    || !("bytes=0-" + (initialBytes - 1)).equals(request.header("Range"))
                    || request.header("If-Range") != null) {
                throw new IllegalArgumentException();
            }
            // The total becomes the full length and the validator and identity are captured for
            // the later ranges.
            length = total;
            validator = validator(response);
            responseIdentity = identity(request);
            return end + 1;
        } catch (IllegalArgumentException e) {
            // In lenient mode the body is accepted as a plain unvalidated stream of contentLength
            // bytes.
            if (!strictStatus) {
                length = contentLength;
                validator = "";
                return contentLength;
            }
            // Marking the partial invalid makes close() delete it.
            invalidPartial = true;
            throw new IOException("Invalid download range", e);
        }
    }

    private void validatePartial() throws IOException {
        // In the combined layout the file must reach the end of every part's saved bytes.
        long saved = partial.length();
        for (int i = 0; i < parts; i++) {
            if (positions.get(i) > 0 && saved < partStart(i) + positions.get(i)) {
                invalidPartial = true;
                throw new IOException("Invalid download partial");
            }
        }
    }

    private void readProbe(Response response) throws IOException {
        InputStream input = response.body().byteStream();
        // The probe body must be exactly one byte, the answer to "bytes=0-0".
        if (input.read() == -1 || input.read() != -1) throw new IOException("Invalid download probe");
    }

    private Call newCall(Call parent, Request request) throws IOException {
        // Fails before creating a call when the parent was canceled or its time budget is spent.
        checkCanceled(parent);
        long remaining = remainingTime(parent);
        Call call;
        try {
            // The factory may report an I/O failure wrapped in UncheckedIOException, which is
            // unwrapped here.
            call = factory.newCall(request);
        } catch (UncheckedIOException e) {
            throw e.getCause();
        }
        // Registering before the cancel check below closes the window in which cancelParts could
        // miss a new call.
        requests.add(call);
        // Child calls inherit only the parent's remaining budget, so the whole download keeps the
        // parent's timeout.
        if (remaining != Long.MAX_VALUE) call.timeout().timeout(remaining, TimeUnit.NANOSECONDS);
        if (canceled || partsCanceled || parent.isCanceled()) call.cancel();
        return call;
    }

    private long remainingTime(Call parent) throws SocketTimeoutException {
        long now = System.nanoTime();
        // The parent's timeout counts from startedAt: 30 s with 12 s elapsed leaves 18 s, and a
        // deadline 10 s away lowers it to 10 s; no timeout and no deadline means no limit.
        long timeout = parent.timeout().timeoutNanos();
        long remaining = timeout > 0 ? timeout - (now - startedAt) : Long.MAX_VALUE;
        if (parent.timeout().hasDeadline()) remaining = Math.min(remaining, parent.timeout().deadlineNanoTime() - now);
        if (remaining <= 0) throw new SocketTimeoutException("timeout");
        return remaining;
    }

    /**
     * A part response must come from a request with the saved identity, carry the exact
     * Content-Range (for part 1 of 10,000,001 bytes in 4 parts, "bytes 2500001-5000001/10000001"),
     * be unencoded, and still show the saved validator. The probe uses start 0 and end 0.
     */
    private void validatePart(Response response, long start, long end) throws IOException {
        Response network = response.networkResponse() == null ? response : response.networkResponse();
        Request request = network.request();
        if (!responseIdentity.equals(identity(request))) {
            invalidPartial = true;
            throw new IOException("Download request changed");
        }
        // A validator starting with a quote is an ETag; otherwise it is a Last-Modified date.
        String current = response.header(validator.startsWith("\"") ? "ETag" : "Last-Modified");
        if (response.code() == 206
                && ("bytes " + start + "-" + end + "/" + length)
                .equals(response.header("Content-Range"))
                && network.header("Content-Encoding", "identity").equalsIgnoreCase("identity")
                && request.method().equals("GET")
                && request.body() == null
                && ("bytes=" + start + "-" + end).equals(request.header("Range"))
                && validator.equals(request.header("If-Range"))
                && (current == null || current.equals(validator))
                && (response.body().contentLength() < 0 || response.body().contentLength() == end - start + 1)) return;
        invalidPartial = true;
        throw new IOException("Invalid download range");
    }

    private File part(int index) {
        return new File(directory, partial.getName() + "." + index);
    }

    private void downloadRemainingParts(Call parent, BiConsumer<Long, Long> progress) throws IOException {
        // After the sample, part 0 holds exactly 1 MiB, never more than partStart(1); when it is
        // already full the first request starts at part 1.
        int index = positions.get(0) < partStart(1) ? 0 : 1;
        long start = partStart(index) + positions.get(index);
        long end = partStart(index + 1) - 1;
        Call call = newCall(parent, transferRequest.newBuilder()
                .header("Range", "bytes=" + start + "-" + end)
                .header("If-Range", validator)
                .build());
        try (Response response = call.execute()) {
            // A full 200 means the server ignored the range or the validator changed, so the
            // download falls back to one sequential transfer and copy() will not split again.
            if (response.code() == 200) {
                parts = 0;
                positions = null;
                offset = 0;
                rangeUnsupported = true;
                write(call, response, progress);
                return;
            }
            if (!response.isSuccessful()) throw new IOException("HTTP " + response.code() + " " + response.message());
            validatePart(response, start, end);
            // The response already fetched feeds part index, and the workers fetch every other
            // incomplete part.
            downloadParts(parent, response, index, end - start + 1, progress);
        }
        publish(parent);
    }

    private long partStart(int index) {
        // Splits length evenly and gives the remainder to the first parts: length 10 in 4 parts
        // starts at 0, 3, 6, 8 and ends at 10, so partStart(parts) always equals length.
        return length / parts * index + Math.min(length % parts, index);
    }

    private void downloadParts(
            Call parent,
            Response first,
            int firstIndex,
            long firstLength,
            BiConsumer<Long, Long> progress
    ) throws IOException {
        checkSize(length);
        AtomicLong bytes = new AtomicLong();
        // The shared counter starts at the bytes already saved so progress covers the whole file.
        for (int i = 0; i < parts; i++) bytes.addAndGet(positions.get(i));
        // The pool never has more threads than parts.
        ExecutorService workers = Executors.newFixedThreadPool(Math.min(
                parts,
                threads > 0 ? threads : MAX_PARTS
        ));
        CompletionService<Void> completed = new ExecutorCompletionService<>(workers);
        AtomicReference<Exception> failure = new AtomicReference<>();
        boolean success = false;
        Throwable primary = null;
        long checkpoint = System.nanoTime();
        try {
            int pending = 0;
            for (int i = 0; i < parts; i++) {
                int index = i;
                // Complete parts are not submitted, so pending counts only real work.
                if (positions.get(index) == partStart(index + 1) - partStart(index)) continue;
                pending++;
                completed.submit(() -> {
                    try {
                        // Once another part failed, a task that had not started yet does nothing.
                        if (failure.get() != null) return null;
                        // The reused response may complete the part, in which case copyPart is
                        // skipped.
                        if (index == firstIndex && first != null) writePart(parent, parent, first, index, firstLength, bytes);
                        if (positions.get(index) < partStart(index + 1) - partStart(index)) {
                            copyPart(parent, index, bytes);
                        }
                    } catch (Exception e) {
                        // Only the first failure cancels every child call, stopping the sibling
                        // workers.
                        if (failure.compareAndSet(null, e)) {
                            try {
                                cancelParts();
                            } catch (RuntimeException | Error closing) {
                                if (closing != e) e.addSuppressed(closing);
                            }
                        }
                        throw e;
                    }
                    return null;
                });
            }
            long reported = -1;
            // The download thread polls every 100 ms so cancel, timeout, progress and checkpoints
            // stay responsive while workers run.
            while (pending > 0) {
                checkCanceled(parent);
                remainingTime(parent);
                Future<Void> done = completed.poll(100, TimeUnit.MILLISECONDS);
                long received = bytes.get();
                if (received != reported) reportProgress(progress, reported = received);
                if (done != null) {
                    // get() rethrows a worker failure as ExecutionException.
                    done.get();
                    pending--;
                }
                // Progress is saved at most once a second so a crash loses little work.
                if (pending > 0 && System.nanoTime() - checkpoint >= TimeUnit.SECONDS.toNanos(1)) {
                    saveMetadata();
                    checkpoint = System.nanoTime();
                }
            }
            if (reported != bytes.get()) reportProgress(progress, bytes.get());
            success = true;
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            primary = new InterruptedIOException();
            throw (InterruptedIOException) primary;
        } catch (ExecutionException e) {
            // The first recorded failure is reported, which can differ from the failure of the
            // future just checked.
            Exception cause = failure.get();
            primary = cause instanceof IOException || cause instanceof RuntimeException
                    ? cause
                    : new IOException(e.getCause());
            if (primary instanceof IOException error) throw error;
            throw (RuntimeException) primary;
        } catch (IOException | RuntimeException | Error e) {
            primary = e;
            throw e;
        } finally {
            try {
                // Workers are always stopped and progress saved or discarded; a failure here is
                // added to the primary failure rather than replacing it.
                finishParts(parent, workers, success);
            } catch (IOException | RuntimeException | Error e) {
                if (primary == null) throw e;
                if (primary != e) primary.addSuppressed(e);
            }
        }
        checkCanceled(parent);
        // All parts must be full and the file exactly length long before publishing.
        if (partial.length() != length) throw new IOException("Incomplete download");
        for (int i = 0; i < parts; i++) {
            if (positions.get(i) != partStart(i + 1) - partStart(i)) throw new IOException("Incomplete download");
        }
    }

    private void finishParts(
            Call parent,
            ExecutorService workers,
            boolean success
    ) throws IOException {
        // Stops calls and workers first so no thread writes while the metadata is saved.
        Throwable failure = stopParts(parent, workers, success);
        try {
            // Invalid data is deleted; otherwise positions are saved so a later attempt resumes
            // from them.
            if (invalidPartial) discardPartial();
            else saveMetadata();
        } catch (IOException | RuntimeException | Error e) {
            if (failure == null) failure = e;
            else if (failure != e) failure.addSuppressed(e);
        }
        if (failure instanceof IOException error) throw error;
        if (failure instanceof RuntimeException error) throw error;
        if (failure instanceof Error error) throw error;
    }

    private Throwable stopParts(
            Call parent,
            ExecutorService workers,
            boolean success
    ) {
        Throwable failure = null;
        try {
            // After a failure the parent is canceled as well, so checkCanceled in writePart stops
            // any remaining copy.
            if (!success) parent.cancel();
        } catch (RuntimeException | Error e) {
            failure = e;
        }
        try {
            stopWorkers(workers);
        } catch (RuntimeException | Error e) {
            if (failure == null) failure = e;
            else if (failure != e) failure.addSuppressed(e);
        }
        return failure;
    }

    private void copyPart(Call parent, int index, AtomicLong bytes) throws IOException {
        // Resumes the part where its saved bytes end and asks for the rest of it.
        long start = partStart(index) + positions.get(index);
        long end = partStart(index + 1) - 1;
        Call call = newCall(parent, transferRequest.newBuilder()
                .header("Range", "bytes=" + start + "-" + end)
                .header("If-Range", validator)
                .build());
        try (Response response = call.execute()) {
            if (!response.isSuccessful()) throw new IOException("HTTP " + response.code() + " " + response.message());
            validatePart(response, start, end);
            writePart(parent, call, response, index, end - start + 1, bytes);
        }
    }

    private void writePart(
            Call parent,
            Call call,
            Response response,
            int index,
            long expected,
            AtomicLong bytes
    ) throws IOException {
        try (
                InputStream input = response.body().byteStream();
                RandomAccessFile output = new RandomAccessFile(partial, "rw")
        ) {
            // Each part writes its own region of the shared file, starting at the part's current
            // position.
            output.seek(partStart(index) + positions.get(index));
            byte[] buffer = new byte[16 * 1024];
            long received = 0;
            int count;
            while ((count = input.read(buffer)) != -1) {
                checkCanceled(parent);
                checkCanceled(call);
                // More bytes than the range asked for make the data untrustworthy, so the partial
                // is marked for deletion.
                if (received + count > expected) {
                    invalidPartial = true;
                    throw new IOException("Download length mismatch");
                }
                output.write(buffer, 0, count);
                received += count;
                // Position and counter move only after the write, so a checkpoint never records
                // bytes not yet written.
                positions.addAndGet(index, count);
                bytes.addAndGet(count);
            }
            // A short body keeps what arrived, since positions already count it, so a later
            // attempt continues from there.
            if (received != expected) throw new IOException("Incomplete download");
        }
    }

    private void mergePartial() throws IOException {
        try (RandomAccessFile output = new RandomAccessFile(partial, "rw")) {
            output.setLength(0);
            for (int i = 0; i < parts; i++) {
                if (positions.get(i) == 0) continue;
                // Each part file is copied to its part's region; empty parts leave a hole that the
                // workers fill later.
                output.seek(partStart(i));
                try (InputStream input = new FileInputStream(part(i))) {
                    byte[] buffer = new byte[16 * 1024];
                    int count;
                    while ((count = input.read(buffer)) != -1) {
                        checkCanceled(null);
                        output.write(buffer, 0, count);
                    }
                }
            }
            // The merged data is synced before metadata with "offset.i" keys replaces the old
            // layout, and part files are deleted last.
            output.getFD().sync();
        }
        separateParts = false;
        saveMetadata();
        for (int i = 0; i < MAX_PARTS; i++) Files.deleteIfExists(part(i).toPath());
    }

    /**
     * Keeps only the contiguous prefix: with parts of 3, 3, 2, 2 bytes and positions 3, 1, 2, 0
     * the offset becomes 3 + 1 = 4, the file is cut to 4 bytes and part 2's data is dropped.
     */
    private void flattenPartial() throws IOException {
        try (RandomAccessFile output = new RandomAccessFile(partial, "rw")) {
            offset = 0;
            for (int i = 0; i < parts; i++) {
                offset += positions.get(i);
                if (positions.get(i) != partStart(i + 1) - partStart(i)) break;
            }
            output.setLength(offset);
            output.getFD().sync();
        }
        parts = 0;
        saveMetadata();
        for (int i = 0; i < MAX_PARTS; i++) Files.deleteIfExists(part(i).toPath());
    }

    private void publish(Call call) throws IOException {
        checkCanceled(call);
        // The move also respects the parent's time budget in split mode.
        if (parts > 0) remainingTime(call);
        // chmod runs before the move so the target appears with its final permissions.
        Path.chmod(partial);
        checkCanceled(call);
        // An atomic move replacing the target means readers see either the old file or the
        // complete new one.
        Files.move(partial.toPath(), target.toPath(), StandardCopyOption.ATOMIC_MOVE, StandardCopyOption.REPLACE_EXISTING);
        Files.deleteIfExists(metadata.toPath());
        for (int i = 0; i < MAX_PARTS; i++) Files.deleteIfExists(part(i).toPath());
    }

    private void cancelParts() {
        // Setting the flag first makes newCall cancel calls registered after this loop.
        partsCanceled = true;
        Throwable failure = null;
        // Every call is canceled even when one throws; the first failure is rethrown afterwards
        // with later ones suppressed.
        for (Call request : requests) {
            try {
                request.cancel();
            } catch (RuntimeException | Error e) {
                if (failure == null) failure = e;
                else if (failure != e) failure.addSuppressed(e);
            }
        }
        if (failure instanceof RuntimeException error) throw error;
        if (failure instanceof Error error) throw error;
    }

    private void cancelRequests() {
        // The volatile field is read once so it cannot turn null between the check and the cancel.
        Call request = call;
        Throwable failure = null;
        try {
            if (request != null) request.cancel();
        } catch (RuntimeException | Error e) {
            failure = e;
        }
        try {
            cancelParts();
        } catch (RuntimeException | Error e) {
            if (failure == null) failure = e;
            else if (failure != e) failure.addSuppressed(e);
        }
        if (failure instanceof RuntimeException error) throw error;
        if (failure instanceof Error error) throw error;
    }

    private void stopWorkers(ExecutorService workers) {
        Throwable failure = null;
        try {
            cancelParts();
        } catch (RuntimeException | Error e) {
            failure = e;
        }
        // shutdownNow interrupts workers blocked in reads after their calls were canceled.
        workers.shutdownNow();
        awaitWorkers(workers);
        if (failure instanceof RuntimeException error) throw error;
        if (failure instanceof Error error) throw error;
    }

    private void awaitWorkers(ExecutorService workers) {
        boolean interrupted = false;
        while (true) {
            try {
                // Waits without limit, since workers may still be writing the shared file and
                // positions.
                while (!workers.awaitTermination(1, TimeUnit.SECONDS)) {
                }
                break;
            } catch (InterruptedException ignored) {
                // Keep waiting for every worker; the interrupt is restored once they have stopped.
                interrupted = true;
            }
        }
        if (interrupted) Thread.currentThread().interrupt();
    }

    /**
     * Hands each child call to the consumer and forgets them, so later cancels no longer reach
     * them.
     */
    void releaseCalls(Consumer<Call> release) {
        for (Call request : requests) release.accept(request);
        requests.clear();
    }

    private long validateRange(
            Response response,
            Request request,
            long contentLength
    ) throws IOException {
        Matcher range = CONTENT_RANGE.matcher(response.header("Content-Range", ""));
        // Resuming must answer exactly "bytes=offset-" with the saved If-Range, and the partial
        // must still hold offset bytes.
        if (!range.matches()
                || !partial.isFile()
                || partial.length() < offset
                || !request.method().equals("GET")
                || request.body() != null
                || !("bytes=" + offset + "-").equals(request.header("Range"))
                || !validator.equals(request.header("If-Range"))) throw new IOException("Invalid download range");
        // A different sent request means the saved bytes may not match, so they are discarded.
        if (!responseIdentity.equals(identity(request))) {
            discardPartial();
            throw new IOException("Download request changed");
        }
        try {
            long start = Long.parseLong(range.group(1));
            long end = Long.parseLong(range.group(2));
            long total = Long.parseLong(range.group(3));
            String current = response.header(validator.startsWith("\"") ? "ETag" : "Last-Modified");
            // With offset 5,000 and length 12,000 the header must read "bytes 5000-11999/12000",
            // and 7,000 is returned as this response's length.
            if (start != offset
                    || end < start
                    || end >= total
                    || (length >= 0 && length != total)
                    || (contentLength >= 0 && contentLength != end - start + 1)
                    || (current != null && !current.equals(validator))) {
                throw new IOException("Invalid download range");
            }
            length = total;
            return end - start + 1;
        } catch (NumberFormatException e) {
            throw new IOException("Invalid download range", e);
        }
    }

    private static String identity(Request request) {
        // Method, URL and all headers except Range and If-Range, which change per request; names
        // are sorted case-insensitively and lowercased so header order and case do not matter.
        StringBuilder value = new StringBuilder(request.method()).append('\n').append(request.url());
        Headers headers = request.headers();
        for (String name : headers.names().stream().sorted(String.CASE_INSENSITIVE_ORDER).toList()) {
            if (name.equalsIgnoreCase("Range") || name.equalsIgnoreCase("If-Range")) continue;
            value.append('\n').append(name.toLowerCase(Locale.ROOT)).append(':');
            // Each value is prefixed with its length, so values "a" and "bc" give "1:a2:bc" and
            // cannot be confused with other splits.
            for (String item : headers.values(name)) value.append(item.length()).append(':').append(item);
        }
        return Crypto.sha256(value.toString());
    }

    private static String validator(Response response) {
        String etag = response.header("ETag", "");
        // Only a quoted strong ETag is usable; a weak one starting with W/ yields "" and blocks
        // the Last-Modified fallback below.
        if (etag.length() >= 2 && etag.startsWith("\"") && etag.endsWith("\"")) return etag;
        if (!etag.isEmpty()) return "";
        String modified = response.header("Last-Modified", "");
        String date = response.header("Date", "");
        try {
            long age = ZonedDateTime.parse(date, DateTimeFormatter.RFC_1123_DATE_TIME).toEpochSecond()
                    - ZonedDateTime.parse(modified, DateTimeFormatter.RFC_1123_DATE_TIME).toEpochSecond();
            // Last-Modified counts only when the response Date is at least 60 s later, since a
            // resource modified within the same minute could change again under the same date; a
            // gap of 30 s yields "".
            return age >= 60 ? modified : "";
        } catch (DateTimeParseException ignored) {
            return "";
        }
    }

    private void saveMetadata() throws IOException {
        // Positions are copied before the sync below, so every byte they count was written before
        // it and is on disk when the metadata lands.
        long[] saved = new long[parts];
        for (int i = 0; i < parts; i++) saved[i] = positions.get(i);
        if (parts > 0) {
            try (RandomAccessFile output = new RandomAccessFile(partial, "rw")) {
                output.getFD().sync();
            }
        }
        Properties info = new Properties();
        // Stores the identity prepare compares against, so metadata from a different request is
        // ignored.
        info.setProperty("request", identity(original));
        info.setProperty("response", responseIdentity);
        info.setProperty("validator", validator);
        info.setProperty("length", Long.toString(length));
        if (parts > 0) {
            info.setProperty("parts", Integer.toString(parts));
            // Writing "offset.i" keys marks the combined layout for the next prepare.
            for (int i = 0; i < parts; i++) info.setProperty("offset." + i, Long.toString(saved[i]));
        }
        writeMetadata(info);
    }

    private void writeMetadata(Properties info) throws IOException {
        // Writing to a temp file, syncing and renaming atomically means a crash leaves either the
        // old or the new metadata, never a torn one.
        File temp = new File(metadata.getPath() + ".tmp");
        try {
            try (FileOutputStream output = new FileOutputStream(temp)) {
                info.store(output, null);
                output.getFD().sync();
            }
            Files.move(temp.toPath(), metadata.toPath(), StandardCopyOption.ATOMIC_MOVE, StandardCopyOption.REPLACE_EXISTING);
        } finally {
            // After a successful move the temp file is gone and this does nothing; after a failure
            // it removes the leftover.
            Files.deleteIfExists(temp.toPath());
        }
    }

    private void discardPartial() throws IOException {
        Files.deleteIfExists(metadata.toPath());
        Files.deleteIfExists(partial.toPath());
        for (int i = 0; i < MAX_PARTS; i++) Files.deleteIfExists(part(i).toPath());
    }

    private boolean copy(Call call, InputStream stream, long responseLength, boolean ranges, BiConsumer<Long, Long> progress) throws IOException {
        try (BufferedInputStream input = new BufferedInputStream(stream);
             FileOutputStream output = new FileOutputStream(partial, true)) {
            byte[] buffer = new byte[16 * 1024];
            // total counts from the resume offset, so length checks compare whole-file sizes.
            long total = offset;
            // Start time of the sample beginParallel uses to estimate the remaining time.
            long sample = System.nanoTime();
            // Read the first part alone, then decide whether to continue with parallel ranges.
            boolean split = threads == 0
                    && !rangeUnsupported
                    && factory != null
                    && resume
                    && offset == 0
                    && !validator.isEmpty()
                    && ranges
                    && length >= MIN_PART_BYTES * 4;
            int count;
            // While splitting, reads stop exactly at 1 MiB: at 1,040,000 bytes the next read asks
            // for at most 8,576 bytes.
            while ((count = input.read(buffer, 0, split
                    ? (int) Math.min(buffer.length, MIN_PART_BYTES - total)
                    : buffer.length)) != -1) {
                total = writeChunk(call, output, buffer, count, total, responseLength, progress);
                if (split && total >= MIN_PART_BYTES) {
                    split = false;
                    // When the split is declined the loop continues sequentially on the same
                    // stream.
                    if (beginParallel(total, sample)) return false;
                }
            }
            if (!allowEmpty && total == 0) throw new IOException("Empty download");
            // The body must reach the known length and match its own Content-Length; a stream
            // ending early is an incomplete download, not a success.
            if ((length >= 0 && total != length)
                    || (responseLength >= 0 && total - offset != responseLength)) {
                throw new IOException("Incomplete download");
            }
            // Data is synced before publish renames the file.
            output.getFD().sync();
            return true;
        }
    }

    private boolean beginParallel(long total, long sample) {
        long elapsed = System.nanoTime() - sample;
        // Extrapolates the sampled rate: 1 MiB in 0.8 s with 20 MiB total predicts 19 × 0.8 = 15.2
        // s left, enough to split; a sample under 0.5 s is ignored.
        double remaining = (double) (length - total) * elapsed / total;
        if (elapsed < MIN_SAMPLE_NANOS || remaining < MIN_REMAINING_NANOS) return false;
        // length is at least 4 MiB here, so this gives 4 parts, each at least 1 MiB.
        parts = (int) Math.min(MAX_PARTS, length / MIN_PART_BYTES);
        positions = new AtomicLongArray(parts);
        // Part 0 already holds the sampled bytes, written at the start of the file.
        positions.set(0, total);
        return true;
    }

    private long writeChunk(
            Call call,
            FileOutputStream output,
            byte[] buffer,
            int count,
            long total,
            long responseLength,
            BiConsumer<Long, Long> progress
    ) throws IOException {
        checkCanceled(call);
        total += count;
        // The limit is checked before writing, so no byte beyond maxBytes or the expected size
        // reaches the file.
        checkSize(total);
        if ((length >= 0 && total > length)
                || (responseLength >= 0 && total - offset > responseLength)) {
            throw new IOException("Download length mismatch");
        }
        output.write(buffer, 0, count);
        reportProgress(progress, total);
        return total;
    }

    private void checkCanceled(Call call) throws InterruptedIOException {
        if (Thread.currentThread().isInterrupted()
                || canceled
                || paused
                || (call != null && call.isCanceled())) {
            throw new InterruptedIOException();
        }
    }

    private void reportProgress(BiConsumer<Long, Long> progress, long bytes) {
        long now = System.nanoTime();
        long elapsed = now - sampleTime;
        // Speed is recomputed at most every 500 ms: 3,000,000 new bytes in 0.6 s give 5,000,000
        // bytes per second.
        if (elapsed >= TimeUnit.MILLISECONDS.toNanos(500)) {
            speed = (long) (Math.max(0, bytes - sampleBytes) * (double) TimeUnit.SECONDS.toNanos(1) / elapsed);
            sampleBytes = bytes;
            sampleTime = now;
        }
        if (progress != null) progress.accept(length, bytes);
    }

    private void checkSize(long size) throws IOException {
        if (size > maxBytes || (expectedSize > 0 && size > expectedSize)) throw new IOException("Download size limit exceeded");
    }

    @Override
    public void close() throws IOException {
        // Without a prepared download there is nothing to release.
        if (key == null) return;
        try {
            long saved = partial.length();
            // In split mode the saved amount is the sum of positions, since the file length
            // includes unfilled regions.
            if (parts > 0 && parts <= MAX_PARTS && positions != null) {
                saved = 0;
                for (int i = 0; i < parts; i++) saved += positions.get(i);
            }
            // Data that is invalid, has no validator or holds no bytes could never be resumed, so
            // it is deleted.
            if (invalidPartial || validator.isEmpty() || saved == 0) discardPartial();
        } finally {
            // The claim and retention are released even when deleting fails.
            ACTIVE.remove(key);
            key = null;
            if (retained != null) retained.close();
            retained = null;
        }
    }

    /**
     * Events reach the main thread only while their run is current and the download not canceled;
     * the byte progress is throttled to about every 500 ms unless the percent changes.
     */
    public interface Callback {
        default void progress(long length, long bytes, long speed) {
        }

        default void paused() {
        }

        default void progress(int progress) {
        }

        void error(String msg);

        void success(File file);
    }

    /**
     * Called on the thread running get(cancellation, progress) with the percent, or -1 when the
     * length is unknown.
     */
    @FunctionalInterface
    public interface ProgressListener {

        void onProgress(long length, long bytes, float progress);
    }

    /**
     * Holder class, so the main-thread Handler is created on the first posted event rather than
     * when Download loads.
     */
    private static class MainThread {

        private static final Handler handler = new Handler(Looper.getMainLooper());
    }
}
