/*
 * Runs a line-based JSON request and reply link to a helper process. invoke writes a request with
 * a fresh id and waits on a future kept in pending. A reader thread parses each stdout line and
 * either completes that future or queues the event for the listeners. When stdout ends or fails,
 * or close is called, every waiting call fails as provider_disconnected.
 */
package soltenix.platform.macos.automation;

import soltenix.core.logging.Log;
import soltenix.interfaces.util.FailureDiagnostics;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Writer;
import java.io.OutputStreamWriter;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicLong;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Talks to one helper process: one JSON object a line on its stdin and stdout. Replies are matched
 * to requests by id; events are handed to the listeners on a thread of their own, so a listener may
 * call invoke.
 */
public final class MacosAutomationClient implements AutoCloseable {
    private final Process process;
    private final Writer input;
    private final AtomicLong ids = new AtomicLong();
    /**
     * Holds the futures of calls still waiting, by request id; invoke removes its own entry
     * whatever happens.
     */
    private final Map<Long, CompletableFuture<JSONObject>> pending = new ConcurrentHashMap<>();
    private final List<MacosAutomationEventListener> listeners = new CopyOnWriteArrayList<>();
    /**
     * A single thread keeps events in arrival order and off the reader thread.
     */
    private final ExecutorService events = Executors.newSingleThreadExecutor(runnable -> {
        Thread thread = new Thread(runnable, "macos-helper-events");
        thread.setDaemon(true);
        return thread;
    });
    private volatile boolean open = true;

    public MacosAutomationClient(Process process) {
        this.process = process;
        this.input = new OutputStreamWriter(process.getOutputStream(), StandardCharsets.UTF_8);
        Thread reader = new Thread(this::readReplies, "macos-helper-reader");
        reader.setDaemon(true);
        reader.start();
    }

    public ProcessHandle process() {
        return process.toHandle();
    }

    public JSONObject invoke(String method, JSONObject params, Duration timeout) {
        // Ids start at 1, so the -1 that dispatch uses for a missing id never matches.
        long id = ids.incrementAndGet();
        CompletableFuture<JSONObject> reply = new CompletableFuture<>();
        // Registered before the write, so a reply that arrives at once still finds its future.
        pending.put(id, reply);
        try {
            if (!isOpen()) {
                throw disconnected();
            }
            String line = new JSONObject().put("id", id).put("method", method).put("params", params) + "\n";
            // Locking the writer keeps concurrent requests from mixing their lines.
            synchronized (input) {
                input.write(line);
                input.flush();
            }
            JSONObject message = reply.get(timeout.toMillis(), TimeUnit.MILLISECONDS);
            JSONObject error = message.optJSONObject("error");
            if (error != null) {
                throw new MacosAutomationException(error.optString("code", "provider_error"),
                    error.optString("message", method + " failed"), error.optJSONObject("details"));
            }
            // A reply without a result object yields an empty object.
            return message.optJSONObject("result", new JSONObject());
        } catch (IOException | ExecutionException failure) {
            // An IO failure while writing, or a future failed by close, both report
            // provider_disconnected.
            throw disconnected();
        } catch (TimeoutException late) {
            throw new MacosAutomationException("provider_unresponsive",
                "The macOS automation helper did not answer " + method + " within " + timeout.toMillis() + " ms.", null);
        } catch (InterruptedException interrupted) {
            // Restores the interrupt flag for the caller.
            Thread.currentThread().interrupt();
            throw new MacosAutomationException("provider_unresponsive", "Interrupted while waiting for " + method + ".", null);
        } finally {
            pending.remove(id);
        }
    }

    public void addEventListener(MacosAutomationEventListener listener) {
        listeners.add(listener);
    }

    public void removeEventListener(MacosAutomationEventListener listener) {
        listeners.remove(listener);
    }

    public boolean isOpen() {
        // Also false once the process has died, even before the reader notices.
        return open && process.isAlive();
    }

    @Override
    public void close() {
        open = false;
        process.destroy();
        events.shutdown();
        // Fails the waiting calls so they stop at once instead of running to their timeout.
        pending.values().forEach(reply -> reply.completeExceptionally(disconnected()));
    }

    private void readReplies() {
        try (BufferedReader output = new BufferedReader(
                new InputStreamReader(process.getInputStream(), StandardCharsets.UTF_8))) {
            for (String line = output.readLine(); line != null; line = output.readLine()) {
                if (!line.isBlank()) {
                    dispatch(line);
                }
            }
        } catch (IOException gone) {
            Log.debug("MacosAutomationClient", "Failure: %s", FailureDiagnostics.describe(gone));
        }
        // Reached at end of stream or on a read error, so a helper exit closes the client.
        close();
    }

    private void dispatch(String line) {
        try {
            JSONObject message = new JSONObject(line);
            JSONObject event = message.optJSONObject("event");
            if (event != null) {
                // Handing the event off keeps the reader free to deliver replies while listeners
                // run.
                events.execute(() -> listeners.forEach(listener -> notify(listener, event)));
                return;
            }
            // A reply for an id that is no longer pending, such as after a timeout, is dropped.
            CompletableFuture<JSONObject> reply = pending.get(message.optLong("id", -1));
            if (reply != null) {
                reply.complete(message);
            }
        } catch (JSONException | java.util.concurrent.RejectedExecutionException malformed) {
            // Unparsable lines, and events that arrive after close has shut the executor, are
            // logged and skipped.
            Log.warn("MacosAutomationClient", "Failure: %s", FailureDiagnostics.describe(malformed));
        }
    }

    private static void notify(MacosAutomationEventListener listener, JSONObject event) {
        try {
            // Catching here keeps one failing listener from stopping the rest or the event thread.
            listener.onEvent(event);
        } catch (RuntimeException failure) {
            Log.warn("MacosAutomationClient", "Failure: %s", FailureDiagnostics.describe(failure));
        }
    }

    private static MacosAutomationException disconnected() {
        return new MacosAutomationException("provider_disconnected", "The macOS automation helper has exited.", null);
    }
}
