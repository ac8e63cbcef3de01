/*
 * Records one sensor session at a time into its own folder under the app cache, then zips that
 * folder and uploads it. Callers move a session from IDLE to COLLECTING, between COLLECTING and
 * PAUSED, and through stopRecording to ENDING. A discarded session goes straight back to IDLE;
 * otherwise the upload thread returns it to IDLE once it removes the folder. The write methods
 * check state briefly under the object's monitor and build a line, then queue it on a
 * single-thread executor that does all writer I/O, so rows reach each file in the order they were
 * queued. Each row carries two clocks: wall time since start, and that time minus all pauses.
 */
package recording;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.json.JSONException;
import org.json.JSONObject;

import device.BrainwaveData;
import device.EegData;

/**
 * 采集生命周期管理器。负责接收传感器数据、写入本地文件、打包上传并清理磁盘。
 */
public final class RecordingManager {

    private static final String TAG = "RecordingManager";
    /**
     * Folder under the app cache directory that holds one subfolder per session; zips are written
     * beside it in the cache root, not inside it.
     */
    private static final String ROOT_DIR_NAME = "musicbrain_recordings";
    /**
     * Fixed rate written into every EEG row and into the manifest; it is not measured from
     * incoming data.
     */
    private static final int SAMPLE_RATE = 250;

    /**
     * Application context, so keeping it for the manager's lifetime does not hold on to an
     * activity.
     */
    public final Context appContext;
    public final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Single thread that performs every writer write and flush; queuing on it keeps rows in order
     * and keeps file I/O off the callers' threads.
     */
    public final ExecutorService recordExecutor = Executors.newSingleThreadExecutor();
    /**
     * Single thread for zipping and uploading, so finished sessions are processed one after
     * another.
     */
    public final ExecutorService uploadExecutor = Executors.newSingleThreadExecutor();
    /**
     * Trimmed id given to startRecording; null when no session is active, which isCurrentSession
     * relies on.
     */
    public @Nullable String sessionId;
    /**
     * Name the session folder is derived from; it falls back to the session id when no name is
     * given.
     */
    public @Nullable String fileName;
    /**
     * Raw device text copied into the manifest, nested as an object when it parses as JSON and
     * kept as a string otherwise.
     */
    public @Nullable String deviceInfo;
    /**
     * Wall-clock start in ms; every elapsed column is measured from it.
     */
    public long startedAtMs;
    /**
     * Holds one of the State constants and is changed only while the monitor is held.
     */
    public int state = State.IDLE;
    /**
     * Wall-clock time the current pause began, or 0 when not paused; pause arithmetic is skipped
     * while it is 0.
     */
    public long pauseStartMs;
    /**
     * Sum of finished pauses in ms; an open pause is added only when it ends.
     */
    public long pausedTotalMs;
    public long spareMs;
    /**
     * Set by abortRecording so that stopRecording deletes the session instead of uploading it.
     */
    public boolean discardPending;

    // File objects for current task.
    public @Nullable File sessionDir;
    /**
     * Rewritten whole at start and at stop rather than appended to.
     */
    public @Nullable File manifestFile;
    public @Nullable File eegFile;
    public @Nullable File attentionFile;
    public @Nullable File meditationFile;
    public @Nullable File brainwaveFile;
    public @Nullable File seiFile;
    /**
     * One row per finished pause, written when the pause ends.
     */
    public @Nullable File pausesFile;
    /**
     * One JSON object per line from appendEvent; unlike the CSV files it has no header row.
     */
    public @Nullable File eventsFile;
    public @Nullable File deviceLogFile;

    // Writers for current task.
    public @Nullable BufferedWriter eegWriter;
    public @Nullable BufferedWriter attentionWriter;
    public @Nullable BufferedWriter meditationWriter;
    public @Nullable BufferedWriter brainwaveWriter;
    public @Nullable BufferedWriter seiWriter;
    public @Nullable BufferedWriter pausesWriter;
    public @Nullable BufferedWriter eventsWriter;
    public @Nullable BufferedWriter deviceLogWriter;

    /**
     * Only stores the application context; no folder or writer exists until startRecording.
     */
    public RecordingManager(@NonNull Context context) {
        this.appContext = context.getApplicationContext();
    }

    /**
     * Plain int states; the state field holds one of these values.
     */
    public static final class State {
        /** 空闲 */
        public static final int IDLE = 1;
        /** 采集中 */
        public static final int COLLECTING = 2;
        /** 暂停 */
        public static final int PAUSED = 3;
        /** 结束中 */
        public static final int ENDING = 4;
    }

    /** 开始采集。 */
    public final synchronized boolean startRecording(@Nullable String rawSessionId,
                                                     @Nullable String recordingName,
                                                     @Nullable String rawDeviceInfo) {
        // A blank id is rejected before anything is touched, so a session already running keeps
        // going.
        if (isBlank(rawSessionId)) {
            Log.w(TAG, "startRecording: sessionId is blank");
            return false;
        }

        // Any session still active or ending is discarded, not uploaded, before the new one
        // starts.
        if (state != State.IDLE) {
            abortRecording("force_restart");
        }

        sessionId = rawSessionId.trim();
        // The name falls back to the trimmed id; e.g. id " s1 " with no name gives the folder s1.
        fileName = isBlank(recordingName) ? sessionId : recordingName.trim();
        deviceInfo = rawDeviceInfo;
        startedAtMs = System.currentTimeMillis();
        pauseStartMs = 0;
        pausedTotalMs = 0;
        spareMs = 0;
        discardPending = false;

        // The folder name comes from the recording name, not the id, with unsafe characters turned
        // into underscores.
        String safeId = sanitizeSessionId(fileName);
        File rootDir = new File(appContext.getCacheDir(), ROOT_DIR_NAME);
        sessionDir = new File(rootDir, safeId);
        manifestFile = new File(sessionDir, "manifest.json");
        eegFile = new File(sessionDir, "eeg.csv");
        attentionFile = new File(sessionDir, "attention.csv");
        meditationFile = new File(sessionDir, "meditation.csv");
        brainwaveFile = new File(sessionDir, "brainwave.csv");
        seiFile = new File(sessionDir, "sei.csv");
        pausesFile = new File(sessionDir, "pauses.csv");
        eventsFile = new File(sessionDir, "events.jsonl");
        deviceLogFile = new File(sessionDir, "device.log");

        try {
            // Clears leftovers from an earlier session with the same cleaned name, so old rows
            // never mix into the new files.
            deleteRecursively(sessionDir);
            // mkdirs returns false when the folder already exists, so this fails only if it is
            // still not a directory.
            if (!sessionDir.mkdirs() && !sessionDir.isDirectory()) {
                throw new IOException("create session dir failed: " + sessionDir.getAbsolutePath());
            }

            // Opened with append false, so each file starts empty.
            eegWriter = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(eegFile, false), StandardCharsets.UTF_8));
            attentionWriter = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(attentionFile, false), StandardCharsets.UTF_8));
            meditationWriter = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(meditationFile, false), StandardCharsets.UTF_8));
            brainwaveWriter = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(brainwaveFile, false), StandardCharsets.UTF_8));
            seiWriter = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(seiFile, false), StandardCharsets.UTF_8));
            pausesWriter = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(pausesFile, false), StandardCharsets.UTF_8));
            eventsWriter = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(eventsFile, false), StandardCharsets.UTF_8));
            deviceLogWriter = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(deviceLogFile, false), StandardCharsets.UTF_8));

            // Headers are written directly rather than queued; other threads cannot reach the new
            // writers until this synchronized method returns.
            eegWriter.write("sessionElapsedMs,effectiveElapsedMs,sequenceNumber,sampleRate,raw\n");
            attentionWriter.write("sessionElapsedMs,effectiveElapsedMs,attention\n");
            meditationWriter.write("sessionElapsedMs,effectiveElapsedMs,meditation\n");
            brainwaveWriter.write("sessionElapsedMs,effectiveElapsedMs,delta,theta,alpha,lowBeta,highBeta,gamma\n");
            seiWriter.write("sessionElapsedMs,effectiveElapsedMs,index,state\n");
            pausesWriter.write("startSessionElapsedMs,endSessionElapsedMs,effectiveElapsedMs,durationMs\n");

            // Flushing now puts the headers on disk even if no data row ever arrives.
            eegWriter.flush();
            attentionWriter.flush();
            meditationWriter.flush();
            brainwaveWriter.flush();
            seiWriter.flush();
            pausesWriter.flush();

            // Queued like any other line; state is not yet COLLECTING, but writeDeviceLog checks
            // only that its writer exists.
            writeDeviceLog("start sessionId=" + sessionId);
            // A stop time of 0 leaves out the end, duration and pause fields.
            writeManifest(0, "COLLECTING");
            // Set last, so the data writers accept rows only after every file and the manifest
            // exist.
            state = State.COLLECTING;
            sessionDir.getAbsolutePath();
            return true;
        } catch (Throwable t) {
            // Any failure, including while writing the manifest, closes what was opened, removes
            // the folder and leaves the manager IDLE with no session.
            Log.e(TAG, "startRecording failed", t);
            closeWriters();
            deleteRecursively(sessionDir);
            resetState();
            state = State.IDLE;
            return false;
        }
    }

    /** 结束采集。 */
    public final synchronized boolean stopRecording(@Nullable String rawFileName,
                                                    @Nullable String rawSessionId,
                                                    @Nullable String reason) {
        // Only an active session can stop; a second stop while ENDING returns false.
        if (state != State.COLLECTING && state != State.PAUSED) {
            Log.w(TAG, "stopRecording: no active task, state=" + (state == State.IDLE ? "IDLE"
                    : state == State.COLLECTING ? "COLLECTING"
                    : state == State.PAUSED ? "PAUSED"
                    : state == State.ENDING ? "ENDING" : "null"));
            return false;
        }

        // A blank id matches the current session, so callers may stop without knowing it.
        if (!isCurrentSession(rawSessionId)) {
            Log.w(TAG, "stopRecording: session mismatch current=" + sessionId + ", got=" + rawSessionId);
            return false;
        }

        long endMs = System.currentTimeMillis();
        // An open pause is closed at the stop time so the pauses file and pausedTotalMs include
        // it; e.g. paused at 50000 and stopped at 53000 adds a 3000 ms row.
        if (state == State.PAUSED && pauseStartMs > 0) {
            writePauseRow(pauseStartMs, endMs);
            pausedTotalMs += endMs - pauseStartMs;
            pauseStartMs = 0;
        }
        // From ENDING on, sensor rows and events are dropped and pause or resume return false.
        state = State.ENDING;

        // Local copies, because a later start or the upload thread can reset these fields.
        String currentSessionId = sessionId;
        String currentFileName = fileName;
        File currentSessionDir = sessionDir;
        // Queued before the drain below, so this line is written before the writers close.
        writeDeviceLog("stop recording reason=" + reason);

        try {
            // Waits for a no-op queued behind all earlier writes, so pending lines reach their
            // writers before closeWriters. The monitor is held throughout, so other callers
            // needing it wait up to five seconds.
            recordExecutor.submit(() -> {
                // No-op: completes once all previously queued writes are done.
            }).get(5, TimeUnit.SECONDS);
        } catch (Throwable t) {
            // A timeout or interrupt is only logged, and the stop goes on.
            Log.w(TAG, "drain recordExecutor timeout or interrupted: " + t.getMessage());
        }

        try {
            // The final manifest carries end time, duration and pause totals; closing then flushes
            // whatever is still buffered.
            writeManifest(endMs, "ENDING");
            closeWriters();
        } catch (Throwable t) {
            Log.w(TAG, "stopRecording close files failed: " + t.getMessage());
        }

        // A stop driven by abortRecording deletes the folder and returns to IDLE here, with no zip
        // and no upload.
        if (discardPending) {
            deleteRecursively(currentSessionDir);
            resetState();
            state = State.IDLE;
            return true;
        }

        // The upload runs on its own thread with the first argument passed on as the token; state
        // stays ENDING until that task clears the session.
        uploadExecutor.execute(() -> finalizeAndUploadAsync(
                currentSessionDir,
                currentFileName,
                currentSessionId,
                rawFileName));
        return true;
    }

    /** 暂停采集。 */
    public final synchronized boolean pauseRecording(@Nullable String rawSessionId) {
        if (!isCurrentSession(rawSessionId)) {
            return false;
        }
        // Only COLLECTING can pause, so pausing twice returns false and keeps the first pause
        // start.
        if (state != State.COLLECTING) {
            return false;
        }

        state = State.PAUSED;
        // Wall-clock start of the pause; effectiveElapsedMs subtracts time from here until resume.
        pauseStartMs = System.currentTimeMillis();
        writeDeviceLog("pause recording");
        return true;
    }

    /** 恢复采集。 */
    public final synchronized boolean resumeRecording(@Nullable String rawSessionId) {
        if (!isCurrentSession(rawSessionId)) {
            return false;
        }
        if (state != State.PAUSED) {
            return false;
        }

        long resumeMs = System.currentTimeMillis();
        // Records the pause and adds it to the total; e.g. paused at 20000 and resumed at 26000
        // adds 6000 ms.
        if (pauseStartMs > 0) {
            writePauseRow(pauseStartMs, resumeMs);
            pausedTotalMs += resumeMs - pauseStartMs;
        }
        // Cleared so the closed pause is not counted again by effectiveElapsedMs or by stop.
        pauseStartMs = 0;
        state = State.COLLECTING;
        writeDeviceLog("resume recording");
        return true;
    }

    /** 写入事件到 events.jsonl。 */
    public final synchronized boolean appendEvent(@Nullable String jsonLine) {
        if (isBlank(jsonLine)) {
            return false;
        }
        // Unlike the sensor writers, events are kept while PAUSED as well as while COLLECTING.
        if (state != State.COLLECTING && state != State.PAUSED) {
            return false;
        }
        if (eventsWriter == null) {
            return false;
        }

        // Formatting runs on the caller thread under the monitor, so the filled-in elapsed times
        // reflect when the event arrived.
        writeAsync(formatEvent(jsonLine) + "\n", eventsWriter);
        return true;
    }

    /**
     * Appends one EEG row; state is checked under the monitor, but reading, formatting and writing
     * happen outside it.
     */
    public final void writeEeg(@NonNull EegData eegData) {
        // Time is taken before the lock, so waiting on the monitor does not shift the row's
        // timestamps.
        long nowMs = System.currentTimeMillis();
        BufferedWriter writer;
        synchronized (this) {
            // Drops samples unless COLLECTING; samples arriving while paused, ending or idle are
            // lost, not buffered.
            if (state != State.COLLECTING || eegWriter == null) {
                return;
            }
            // Local copy, so this row goes to this writer even if the field is cleared afterwards.
            writer = eegWriter;
        }

        float[] values;
        int sequenceNumber;
        // A failure reading the sample drops only this sample.
        try {
            values = eegData.getRawValues();
            sequenceNumber = eegData.getSequenceNumber();
        } catch (Throwable t) {
            Log.w(TAG, "read EEG failed: " + t.getMessage());
            return;
        }

        // A null or empty sample writes no row.
        if (values == null || values.length == 0) {
            return;
        }

        StringBuilder sb = new StringBuilder();
        sb.append(sessionElapsedMs(nowMs)).append(',')
                .append(effectiveElapsedMs(nowMs)).append(',')
                .append(sequenceNumber).append(',')
                .append(SAMPLE_RATE).append(',');

        // Values share one quoted field joined by semicolons, so commas never split it; e.g. [1.5,
        // -2.0] with sequence 42 at 1200 ms since start and 1100 effective gives
        // 1200,1100,42,250,"1.5;-2.0".
        StringBuilder raw = new StringBuilder();
        for (int i = 0; i < values.length; i++) {
            if (i > 0) {
                raw.append(';');
            }
            raw.append(values[i]);
        }
        String rawText = raw.toString();
        sb.append(rawText == null ? "" : "\"" + rawText.replace("\"", "\"\"") + "\"").append('\n');
        writeAsync(sb.toString(), writer);
    }

    /**
     * Appends both elapsed times and the attention value; a NaN or infinite value becomes an empty
     * field.
     */
    public final void writeAttention(float value) {
        long nowMs = System.currentTimeMillis();
        BufferedWriter writer;
        synchronized (this) {
            if (state != State.COLLECTING || attentionWriter == null) {
                return;
            }
            writer = attentionWriter;
        }
        writeAsync(sessionElapsedMs(nowMs) + "," + effectiveElapsedMs(nowMs) + "," + formatDouble(value) + "\n", writer);
    }

    /**
     * Same row layout as attention, written to the meditation file.
     */
    public final void writeMeditation(float value) {
        long nowMs = System.currentTimeMillis();
        BufferedWriter writer;
        synchronized (this) {
            if (state != State.COLLECTING || meditationWriter == null) {
                return;
            }
            writer = meditationWriter;
        }
        writeAsync(sessionElapsedMs(nowMs) + "," + effectiveElapsedMs(nowMs) + "," + formatDouble(value) + "\n", writer);
    }

    /**
     * Appends one band-power row in header order delta, theta, alpha, lowBeta, highBeta, gamma,
     * which differs from the order the getters are called.
     */
    public final void writeBrainwave(@NonNull BrainwaveData eegPower) {
        long nowMs = System.currentTimeMillis();
        double alpha;
        double theta;
        double lowBeta;
        double highBeta;
        double gamma;
        double delta;
        BufferedWriter writer;
        synchronized (this) {
            // Bands are read inside the monitor before the state check, so they are read even when
            // the row is then dropped.
            alpha = eegPower.getAlpha();
            theta = eegPower.getTheta();
            lowBeta = eegPower.getLowBeta();
            highBeta = eegPower.getHighBeta();
            gamma = eegPower.getGamma();
            delta = eegPower.getDelta();
            if (state != State.COLLECTING || brainwaveWriter == null) {
                return;
            }
            writer = brainwaveWriter;
        }

        writeAsync(sessionElapsedMs(nowMs) + "," + effectiveElapsedMs(nowMs) + "," + formatDouble(delta) + "," + formatDouble(theta) + "," + formatDouble(alpha) + "," + formatDouble(lowBeta) + "," + formatDouble(highBeta) + "," + formatDouble(gamma) + "\n",
                writer);
    }

    /**
     * Appends one row with the caller's index and text; the text is quoted with inner quotes
     * doubled, e.g. a"b becomes "a""b", and null gives an empty field.
     */
    public final void writeSei(int index, @Nullable String sei) {
        long nowMs = System.currentTimeMillis();
        BufferedWriter writer;
        synchronized (this) {
            if (state != State.COLLECTING || seiWriter == null) {
                return;
            }
            writer = seiWriter;
        }
        writeAsync(sessionElapsedMs(nowMs) + ","
                + effectiveElapsedMs(nowMs) + ","
                + index + ","
                + (sei == null ? "" : "\"" + sei.replace("\"", "\"\"") + "\"") + "\n", writer);
    }

    /** Zips the finished session, uploads it and removes the local session directory. */
    private void finalizeAndUploadAsync(@Nullable File localSessionDir,
                                        @Nullable String localFileName,
                                        @Nullable String localSessionId,
                                        @Nullable String localToken) {
        // Any failure in zipping, signing, uploading or reporting is only logged; the finally
        // block still runs.
        try {
            // The zip is named from the session id, while the folder was named from the recording
            // name.
            File zip = zipSessionDir(localSessionDir, localSessionId);
            if (zip == null) {
                throw new IOException("zip result is null");
            }

            boolean uploadSuccess = false;
            // A blank token skips the upload, but the zip is still made.
            if (!isBlank(localToken)) {
                uploadSuccess = uploadSessionZip(zip, localToken, localSessionId);
            }

            if (!uploadSuccess) {
                Log.w(TAG, "upload failed, zip kept at " + zip.getAbsolutePath());
            }
        } catch (Throwable t) {
            Log.e(TAG, "finalizeAndUploadAsync failed", t);
        } finally {
            // The session directory is removed whether or not the upload worked. The zip sits
            // directly in the cache directory, outside it, so the zip survives a failed or skipped
            // upload. A session started meanwhile has already removed this one's directory, and
            // keeps its own directory and fields.
            synchronized (this) {
                if (sessionDir == localSessionDir) {
                    deleteRecursively(localSessionDir);
                    resetState();
                    state = State.IDLE;
                }
            }
        }
    }

    /**
     * Writes the manifest on the caller thread, replacing any earlier copy; end, duration and
     * pause fields are added only when stopMs is positive.
     */
    public final void writeManifest(long stopMs, @Nullable String sessionState) throws IOException, JSONException {
        if (manifestFile == null) {
            return;
        }

        JSONObject manifest = new JSONObject();
        manifest.put("schemaVersion", 3);
        manifest.put("clock", "session_elapsed_ms_and_effective_elapsed_ms_v1");
        manifest.put("app", "MusicBrain-Android");
        manifest.put("appVersion", "2.0");
        manifest.put("sessionId", sessionId);
        manifest.put("fileName", fileName);
        manifest.put("state", sessionState);
        manifest.put("startedAt", startedAtMs);
        manifest.put("startedAtText", formatTimestamp(startedAtMs));

        // E.g. start 10000 and stop 70000 with 15000 paused gives durationMs 60000, pausedMs 15000
        // and effectiveMs 45000; both are clamped at 0 if the clock went back.
        if (stopMs > 0) {
            manifest.put("endedAt", stopMs);
            manifest.put("endedAtText", formatTimestamp(stopMs));
            manifest.put("durationMs", Math.max(0, stopMs - startedAtMs));
            manifest.put("pausedMs", pausedTotalMs);
            manifest.put("effectiveMs", Math.max(0, stopMs - startedAtMs - pausedTotalMs));
        }

        manifest.put("sampleRate", SAMPLE_RATE);

        // Device text that parses as a JSON object is nested as an object; anything else is kept
        // as the raw string.
        if (!isBlank(deviceInfo)) {
            try {
                manifest.put("device", new JSONObject(deviceInfo));
            } catch (Throwable t) {
                manifest.put("device", deviceInfo);
            }
        }

        // Data file names appear both in a dataFiles map and as separate keys; the events file and
        // device log appear only as keys.
        JSONObject files = new JSONObject();
        files.put("eeg", "eeg.csv");
        files.put("attention", "attention.csv");
        files.put("meditation", "meditation.csv");
        files.put("brainwave", "brainwave.csv");
        files.put("sei", "sei.csv");
        files.put("pauses", "pauses.csv");
        manifest.put("dataFiles", files);
        manifest.put("eegFile", "eeg.csv");
        manifest.put("attentionFile", "attention.csv");
        manifest.put("meditationFile", "meditation.csv");
        manifest.put("brainwaveFile", "brainwave.csv");
        manifest.put("seiFile", "sei.csv");
        manifest.put("pausesFile", "pauses.csv");
        manifest.put("eventsFile", "events.jsonl");
        manifest.put("deviceLogFile", "device.log");

        // Append is false, so the file is replaced whole; try-with-resources flushes and closes
        // it.
        try (BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(manifestFile, false), StandardCharsets.UTF_8))) {
            writer.write(manifest.toString(2));
            writer.write('\n');
        }
    }

    /**
     * Returns null when the folder is missing, which finalizeAndUploadAsync treats as an error.
     */
    public final @Nullable File zipSessionDir(@Nullable File localSessionDir, @Nullable String localSessionId) throws IOException {
        if (localSessionDir == null || !localSessionDir.isDirectory()) {
            return null;
        }

        // Placed in the cache root, outside the session folder, so the zip never contains itself;
        // a zip with the same name is removed first.
        File zip = new File(appContext.getCacheDir(), sanitizeSessionId(localSessionId).concat(".zip"));
        deleteFile(zip);

        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
            // Entry paths are relative to the session folder, so they are plain names such as
            // eeg.csv.
            addToZip(localSessionDir, localSessionDir, out);
        }

        zip.getAbsolutePath();
        zip.length();
        return zip;
    }

    /**
     * Prefixes a local-time timestamp and queues the line; it checks only that its writer exists,
     * not the state, so it still logs during ENDING until the writers close.
     */
    public final void writeDeviceLog(@NonNull String content) {
        if (deviceLogWriter == null) {
            return;
        }
        String line = formatTimestamp(System.currentTimeMillis()) + " " + content + "\n";
        writeAsync(line, deviceLogWriter);
    }

    /**
     * Columns are the pause start and end as session elapsed, the effective time when the pause
     * began, and its length. It must run before pausedTotalMs grows; e.g. start 0, 200 already
     * paused, pause from 1000 to 1500 gives 1000,1500,800,500.
     */
    public final void writePauseRow(long startMs, long endMs) {
        if (pausesWriter == null) {
            return;
        }
        StringBuilder line = new StringBuilder();
        line.append(sessionElapsedMs(startMs)).append(',')
                .append(sessionElapsedMs(endMs)).append(',')
                .append(Math.max(0, startMs - startedAtMs - pausedTotalMs)).append(',')
                .append(Math.max(0, endMs - startMs)).append('\n');
        writeAsync(line.toString(), pausesWriter);
    }

    /**
     * Queues one write on recordExecutor; the writer is captured, so the line goes to the file
     * that was open when it was queued.
     */
    public final void writeAsync(@NonNull String line, @NonNull BufferedWriter writer) {
        recordExecutor.execute(() -> {
            try {
                writer.write(line);
                // Every caller ends its line with a newline, so each line is flushed as soon as it
                // is written.
                if ((line.endsWith("\n")) && line.length() > 0) {
                    writer.flush();
                }
            } catch (Throwable t) {
                // Failures are logged and the line dropped; the executor keeps running for later
                // lines.
                Log.w(TAG, "write async failed: " + t.getMessage());
            }
        });
    }

    /**
     * Closing a BufferedWriter flushes it first, and one writer failing to close does not stop the
     * rest.
     */
    public final void closeWriters() {
        closeQuietly(eegWriter);
        closeQuietly(attentionWriter);
        closeQuietly(meditationWriter);
        closeQuietly(brainwaveWriter);
        closeQuietly(seiWriter);
        closeQuietly(pausesWriter);
        closeQuietly(eventsWriter);
        closeQuietly(deviceLogWriter);

        // Nulled so the null checks in the write methods turn later calls into no-ops.
        eegWriter = null;
        attentionWriter = null;
        meditationWriter = null;
        brainwaveWriter = null;
        seiWriter = null;
        pausesWriter = null;
        eventsWriter = null;
        deviceLogWriter = null;
    }

    public final synchronized void abortRecording(@Nullable String reason) {
        // In IDLE only leftover fields and folder are cleared; state is already IDLE.
        if (state == State.IDLE) {
            deleteRecursively(sessionDir);
            resetState();
            return;
        }
        // Set before stopping, so stopRecording deletes the session rather than uploading it.
        discardPending = true;
        if (state == State.COLLECTING || state == State.PAUSED) {
            // The current id is passed, so the session check inside stopRecording passes.
            stopRecording(null, sessionId, reason);
        } else {
            // In ENDING the writers are already closed; clearing the fields here makes the queued
            // upload task find sessionDir changed, so it leaves the state alone.
            closeWriters();
            deleteRecursively(sessionDir);
            resetState();
            state = State.IDLE;
        }
    }

    /**
     * Clears per-session fields but not state or startedAtMs; each caller sets the state itself or
     * already has it at IDLE.
     */
    public final void resetState() {
        sessionId = null;
        fileName = null;
        deviceInfo = null;
        sessionDir = null;
        manifestFile = null;
        eegFile = null;
        attentionFile = null;
        meditationFile = null;
        brainwaveFile = null;
        seiFile = null;
        pausesFile = null;
        eventsFile = null;
        deviceLogFile = null;
        pauseStartMs = 0;
        pausedTotalMs = 0;
        spareMs = 0;
        discardPending = false;
    }

    /**
     * A blank id matches any active session; otherwise the trimmed id must equal the stored one
     * exactly, e.g. " s1 " matches s1.
     */
    public final synchronized boolean isCurrentSession(@Nullable String incomingSessionId) {
        if (isBlank(incomingSessionId)) {
            return sessionId != null;
        }
        return sessionId != null && sessionId.equals(incomingSessionId.trim());
    }

    /**
     * Wall time since start, never negative; pauses are ignored.
     */
    public final long sessionElapsedMs(long nowMs) {
        return Math.max(0L, nowMs - startedAtMs);
    }

    /**
     * Subtracts finished pauses and, while paused, the open one; e.g. start 1000, 300 already
     * paused, paused since 5000, now 5400 gives 5400-1000-300-400 = 3700, which stays 3700 until
     * resume.
     */
    public final synchronized long effectiveElapsedMs(long nowMs) {
        long effectivePause = pausedTotalMs;
        if (state == State.PAUSED && pauseStartMs > 0) {
            effectivePause += Math.max(0L, nowMs - pauseStartMs);
        }
        return Math.max(0L, nowMs - startedAtMs - effectivePause);
    }

    /**
     * Walks the tree depth-first and writes one entry per regular file; folders get no entries of
     * their own, so empty folders are left out, and a listing that returns null is skipped.
     */
    public static void addToZip(@NonNull File root, @Nullable File source, @NonNull ZipOutputStream out) throws IOException {
        if (source == null || !source.exists()) {
            return;
        }

        if (source.isDirectory()) {
            File[] children = source.listFiles();
            if (children == null) {
                return;
            }
            for (File child : children) {
                addToZip(root, child, out);
            }
            return;
        }

        // URI relativize gives forward-slash paths, e.g. sub/x.csv for a file at root/sub/x.csv.
        String relative = root.toURI().relativize(source.toURI()).getPath();
        ZipEntry entry = new ZipEntry(relative);
        out.putNextEntry(entry);
        try (InputStream in = new FileInputStream(source)) {
            byte[] buffer = new byte[8192];
            int len;
            while ((len = in.read(buffer)) != -1) {
                out.write(buffer, 0, len);
            }
        }
        out.closeEntry();
    }

    /**
     * Uploads in three steps: asks the server for a signed upload form for the zip name, posts the
     * zip as multipart form data to the host it returns, then reports the stored file back to the
     * server. Returns false on a blank token, a key outside the required prefix or a non-success
     * storage status; server errors and bad JSON throw IOException.
     */
    public static boolean uploadSessionZip(@NonNull File zipFile,
                                           @Nullable String token,
                                           @Nullable String sessionIdForReport) throws IOException, JSONException {
        if (isBlank(token)) {
            Log.w(TAG, "uploadSessionZip: missing token, skip upload");
            return false;
        }

        String fileNameForServer = zipFile.getName();
        // The zip name is URL-encoded as the query value, and the token travels in a request
        // header.
        String getSignaturePath = "https://www.service.example/mapi/musicBrain/session/getUploadSignature?fileName=" + URLEncoder.encode(fileNameForServer, "UTF-8");
        HttpURLConnection signatureConn = (HttpURLConnection) new URL(getSignaturePath).openConnection();
        signatureConn.setRequestMethod("GET");
        signatureConn.setConnectTimeout(10_000);
        signatureConn.setReadTimeout(20_000);
        signatureConn.setRequestProperty("Accept", "application/json");
        signatureConn.setRequestProperty("music_brain_token", token);

        String filename;
        String dir;
        String accessid;
        String policy;
        String signature;
        String host;
        try {
            // readJsonResponse throws on HTTP or business errors; beyond that, every signature
            // field must be non-blank.
            JSONObject signatureData = readJsonResponse(signatureConn);
            filename = signatureData.optString("filename");
            dir = signatureData.optString("dir");
            accessid = signatureData.optString("accessid");
            policy = signatureData.optString("policy");
            signature = signatureData.optString("signature");
            host = signatureData.optString("host");
            if (isBlank(filename) || isBlank(dir) || isBlank(accessid) || isBlank(policy) || isBlank(signature) || isBlank(host)) {
                throw new IOException("OSS signature is incomplete: " + signatureData);
            }
        } finally {
            signatureConn.disconnect();
        }

        // The object key is dir followed directly by filename; a key outside the expected prefix
        // stops the upload with false.
        String ossPath = dir + filename;
        if (!ossPath.startsWith("musicbrain/session/")) {
            Log.w(TAG, "uploadSessionZip: invalid ossPath=" + ossPath);
            return false;
        }

        // The time-based boundary only has to differ from every byte sequence in the body.
        String boundary = "----MusicBrainAndroid" + System.currentTimeMillis();
        HttpURLConnection ossConn = (HttpURLConnection) new URL(host).openConnection();
        ossConn.setDoOutput(true);
        ossConn.setDoInput(true);
        ossConn.setUseCaches(false);
        ossConn.setRequestMethod("POST");
        ossConn.setConnectTimeout(15_000);
        ossConn.setReadTimeout(60_000);
        ossConn.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
        // Chunked mode with the default chunk size streams the zip instead of buffering the whole
        // body in memory.
        ossConn.setChunkedStreamingMode(0);

        try (OutputStream ossOut = ossConn.getOutputStream()) {
            // Text fields go first, then the file part, then the closing boundary marked by a
            // trailing double dash.
            writeFormField(ossOut, boundary, "name", filename);
            writeFormField(ossOut, boundary, "key", ossPath);
            writeFormField(ossOut, boundary, "success_action_status", "200");
            writeFormField(ossOut, boundary, "OSSAccessKeyId", accessid);
            writeFormField(ossOut, boundary, "policy", policy);
            writeFormField(ossOut, boundary, "signature", signature);

            ossOut.write(("--" + boundary + "\r\n"
                    + "Content-Disposition: form-data; name=\"file\"; filename=\"" + filename + "\"\r\n"
                    + "Content-Type: application/zip\r\n\r\n").getBytes(StandardCharsets.UTF_8));

            try (InputStream zipIn = new FileInputStream(zipFile)) {
                byte[] buffer = new byte[8192];
                int len;
                while ((len = zipIn.read(buffer)) != -1) {
                    ossOut.write(buffer, 0, len);
                }
            }
            ossOut.write(("\r\n--" + boundary + "--\r\n").getBytes(StandardCharsets.UTF_8));
            ossOut.flush();
        } catch (IOException e) {
            // On a write failure the connection is dropped before rethrowing, and the caller only
            // logs the error.
            ossConn.disconnect();
            throw e;
        }

        int httpCode = ossConn.getResponseCode();
        // Codes from 400 up read the error stream, which may be null; readStream then returns
        // null.
        String ossRespBody = readStream(httpCode >= 400 ? ossConn.getErrorStream() : ossConn.getInputStream());
        ossConn.disconnect();

        // Only 200, which success_action_status asks for, or 204 count as stored.
        boolean ok = (httpCode == 200 || httpCode == 204);
        if (!ok) {
            Log.w(TAG, "OSS upload failed http=" + httpCode + ", body=" + ossRespBody);
        }
        if (!ok) {
            return false;
        }

        // Leading slashes are stripped so the public address has no double slash after the host.
        String fileUrl = "https://cdn.service.example/" + ossPath.replaceFirst("^/+", "");
        String actualFileName = zipFile.getName();
        // The size is read from the local zip after the upload, not from the storage response.
        long actualFileSize = zipFile.length();

        JSONObject reportParams = new JSONObject();
        reportParams.put("sessionId", sessionIdForReport);
        reportParams.put("fileType", 1);
        reportParams.put("fileName", actualFileName);
        reportParams.put("fileUrl", fileUrl);
        reportParams.put("ossPath", ossPath);
        reportParams.put("fileSize", actualFileSize);

        HttpURLConnection reportConn = (HttpURLConnection) new URL("https://www.service.example/mapi/musicBrain/session/reportFile").openConnection();
        reportConn.setDoOutput(true);
        reportConn.setDoInput(true);
        reportConn.setUseCaches(false);
        reportConn.setRequestMethod("POST");
        reportConn.setConnectTimeout(10_000);
        reportConn.setReadTimeout(30_000);
        reportConn.setRequestProperty("Accept", "application/json");
        reportConn.setRequestProperty("Content-Type", "application/json; charset=UTF-8");
        reportConn.setRequestProperty("music_brain_token", token);

        try (OutputStream out = reportConn.getOutputStream()) {
            out.write(reportParams.toString().getBytes(StandardCharsets.UTF_8));
            out.flush();
        } catch (IOException e) {
            reportConn.disconnect();
            throw e;
        }

        try {
            // The report's data is ignored; only an error thrown by readJsonResponse makes the
            // upload fail.
            readJsonResponse(reportConn);
        } finally {
            reportConn.disconnect();
        }
        return true;
    }

    /**
     * Writes one text part: boundary line, Content-Disposition with the field name, content type,
     * blank line, then the value and CRLF.
     */
    public static void writeFormField(@NonNull OutputStream out,
                                      @NonNull String boundary,
                                      @NonNull String key,
                                      @NonNull String value) throws IOException {
        out.write(("--" + boundary + "\r\n"
                + "Content-Disposition: form-data; name=\"" + key + "\"\r\n"
                + "Content-Type: text/plain; charset=UTF-8\r\n\r\n"
                + value + "\r\n").getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Parses the body as a JSON object and requires a 2xx status and a code field that is empty or
     * "1"; e.g. HTTP 200 with code "0" throws. Returns the data object, or an empty one when there
     * is none.
     */
    public static JSONObject readJsonResponse(@NonNull HttpURLConnection conn) throws IOException {
        int code = conn.getResponseCode();
        String body = readStream(code >= 400 ? conn.getErrorStream() : conn.getInputStream());
        // A missing stream gives a null body, which becomes empty text and then fails as invalid
        // JSON.
        if (body == null) {
            body = "";
        }

        JSONObject obj;
        try {
            obj = new JSONObject(body);
        } catch (Throwable t) {
            throw new IOException("invalid json response http=" + code + ", body=" + body);
        }

        String dataCode = obj.optString("code");
        boolean httpOk = code >= 200 && code < 300;
        boolean bizOk = dataCode.isEmpty() || "1".equals(dataCode);
        if (!httpOk || !bizOk) {
            throw new IOException("api failed http=" + code + ", code=" + dataCode + ", body=" + body);
        }

        JSONObject data = obj.optJSONObject("data");
        return data != null ? data : new JSONObject();
    }

    /**
     * Deletes children before the folder itself, since a non-empty folder cannot be deleted; a
     * null or missing target does nothing.
     */
    public static void deleteRecursively(@Nullable File target) {
        if (target == null || !target.exists()) {
            return;
        }
        if (target.isDirectory()) {
            File[] files = target.listFiles();
            if (files != null) {
                for (File file : files) {
                    deleteRecursively(file);
                }
            }
        }
        deleteFile(target);
    }

    /**
     * Failures are logged or swallowed, never thrown, so cleanup can run inside finally and catch
     * blocks.
     */
    public static void deleteFile(@Nullable File file) {
        try {
            if (file != null && file.exists() && !file.delete()) {
                Log.w(TAG, "delete failed: " + file.getAbsolutePath());
            }
        } catch (Throwable t) {
            // ignore
        }
    }

    /**
     * Reads the whole stream as UTF-8 and closes it; line breaks are dropped, so lines are joined
     * with nothing between them, and a null stream gives null.
     */
    public static String readStream(@Nullable InputStream in) throws IOException {
        if (in == null) {
            return null;
        }
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8))) {
            StringBuilder sb = new StringBuilder();
            String line;
            while ((line = reader.readLine()) != null) {
                sb.append(line);
            }
            return sb.toString();
        }
    }

    public static void closeQuietly(@Nullable BufferedWriter writer) {
        if (writer == null) {
            return;
        }
        try {
            writer.close();
        } catch (Throwable ignored) {
        }
    }

    /**
     * Keeps letters, digits, dot, underscore and hyphen and turns every other character into an
     * underscore; e.g. " my run#1 " becomes my_run_1, while null or blank gives session.
     */
    public static String sanitizeSessionId(@Nullable String input) {
        if (input == null) {
            return "session";
        }
        String value = input.trim();
        value = value.replaceAll("[^A-Za-z0-9._-]", "_");
        if (value.isEmpty()) {
            return "session";
        }
        return value;
    }

    /**
     * A new formatter each call, since SimpleDateFormat is not thread-safe; output uses the
     * device's default time zone.
     */
    public static String formatTimestamp(long timestampMs) {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US);
        return format.format(new Date(timestampMs));
    }

    /**
     * Whitespace-only text counts as blank.
     */
    public static boolean isBlank(@Nullable String s) {
        return s == null || s.trim().isEmpty();
    }

    /**
     * NaN and infinities become empty CSV fields; other values use Java's default text, e.g. 0.5
     * or 1.0E-4.
     */
    public static String formatDouble(double value) {
        if (!Double.isFinite(value)) {
            return "";
        }
        return String.valueOf(value);
    }

    /**
     * Elapsed fields already in the input are kept and missing ones are filled from now; elapsedMs
     * copies sessionElapsedMs if absent, and id joins cleaned type and action with
     * sessionElapsedMs, e.g. type music, action play at 3000 gives music_play_3000. A top-level
     * timestamp and payload.startedAt are dropped.
     */
    public final String formatEvent(@NonNull String jsonLine) {
        try {
            JSONObject json = new JSONObject(jsonLine);
            long nowMs = System.currentTimeMillis();
            long sessionElapsedMs = json.optLong("sessionElapsedMs", sessionElapsedMs(nowMs));
            long effectiveElapsedMs = json.optLong("effectiveElapsedMs", effectiveElapsedMs(nowMs));

            // 统一事件为 session 版字段，兼容历史字段。
            json.put("sessionElapsedMs", sessionElapsedMs);
            json.put("effectiveElapsedMs", effectiveElapsedMs);
            if (!json.has("elapsedMs")) {
                json.put("elapsedMs", sessionElapsedMs);
            }

            String type = json.optString("type", "event");
            String action = json.optString("action", "marker");
            json.put("id", sanitizeSessionId(type) + "_" + sanitizeSessionId(action) + "_" + sessionElapsedMs);

            json.remove("timestamp");
            JSONObject payload = json.optJSONObject("payload");
            if (payload != null) {
                payload.remove("startedAt");
            }
            return json.toString();
        } catch (Throwable ignored) {
            // Input that is not a JSON object is wrapped under raw with fresh elapsed times, with
            // carriage returns and line feeds turned into spaces so it stays one JSONL line.
            JSONObject fallback = new JSONObject();
            try {
                long nowMs = System.currentTimeMillis();
                long sessionElapsedMs = sessionElapsedMs(nowMs);
                fallback.put("sessionElapsedMs", sessionElapsedMs);
                fallback.put("effectiveElapsedMs", effectiveElapsedMs(nowMs));
                fallback.put("elapsedMs", sessionElapsedMs);
                fallback.put("raw", jsonLine.replace('\n', ' ').replace('\r', ' '));
                return fallback.toString();
            } catch (Throwable ignoredInner) {
                return jsonLine.replace('\n', ' ').replace('\r', ' ');
            }
        }
    }
}
