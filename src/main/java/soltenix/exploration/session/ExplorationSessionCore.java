/*
 * Holds one exploration job's approvals and its append-only journal. A JVM-wide lease lets one job
 * at a time use the desktop; close frees it and sets the cancellation flag. An action goes through
 * authorize, then Pending.bind, then OperationAuthorizationHandle.run, which calls authorization
 * to check the approval before the grant is journaled.
 */
package soltenix.exploration.session;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.time.Instant;
import java.util.Base64;
import java.util.HexFormat;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;

/**
 * One exploration job: its desktop lease, the user's approvals and its journal, kept in its own
 * folder (journal.jsonl and the pictures taken after each write).
 */
public final class ExplorationSessionCore implements AutoCloseable {
    /**
     * Static, so it is shared by every job in the JVM: it holds the owning job id, or null when
     * the desktop is free.
     */
    private static final AtomicReference<String> DESKTOP = new AtomicReference<>();

    private final String jobId;
    private final Path folder;
    private final long approvalLifetimeMillis;
    /**
     * Keyed by scope subject, so a newer approval replaces the older one.
     */
    private final Map<String, Approval> approvals = new ConcurrentHashMap<>();
    private volatile boolean closed;
    private int pictures;

    private record Approval(String valueDigest, long approvedAt) {
    }

    public ExplorationSessionCore(Path root, String jobId, long approvalLifetimeMillis) throws IOException {
        this.jobId = jobId;
        // createDirectories also succeeds on an existing folder, so a reused job id appends to the
        // same journal.
        this.folder = Files.createDirectories(root.resolve(jobId));
        this.approvalLifetimeMillis = approvalLifetimeMillis;
    }

    public String jobId() {
        return jobId;
    }

    public Path folder() {
        return folder;
    }

    /** One job at a time holds the desktop. */
    public void acquireDesktopLease() throws ExplorationError {
        // Passes when the lease is free or already held by this job, so a repeated call is
        // harmless.
        if (!DESKTOP.compareAndSet(null, jobId) && !jobId.equals(DESKTOP.get())) {
            throw new ExplorationError("DESKTOP_BUSY", "Another exploration job is using the desktop.");
        }
    }

    public String valueDigest(String text) {
        try {
            // SHA-256 of the UTF-8 bytes as 64 lowercase hex characters.
            return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256")
                .digest(text.getBytes(StandardCharsets.UTF_8)));
        } catch (NoSuchAlgorithmException missing) {
            throw new IllegalStateException(missing);
        }
    }

    public long approvalLifetimeMillis() {
        return approvalLifetimeMillis;
    }

    /**
     * Asks for the user's approval of an action within a scope. A reusable approval covers any
     * value; otherwise it covers only the value it was given for, and only once.
     */
    public Pending authorize(ApprovalScope scope, String action, String expected, String valueDigest,
            JSONObject disclosure, boolean reusable) {
        // The expected value is hashed here, while valueDigest arrives already hashed.
        return new Pending(new JSONObject().put("scope", new JSONObject().put("kind", scope.kind())
                .put("subject", scope.subject())).put("action", action).put("expectedDigest", valueDigest(expected))
            .put("valueDigest", valueDigest).put("disclosure", disclosure).put("reusable", reusable));
    }

    /** An authorization request waiting to be bound to its operation. */
    public final class Pending {
        private final JSONObject request;

        private Pending(JSONObject request) {
            this.request = request;
        }

        public OperationAuthorizationHandle bind(String operationId, String jobId, String type, String path,
                Map<String, Object> prepared) {
            // Reparsing the request text gives each handle its own copy, so binding one Pending
            // twice shares nothing.
            return new OperationAuthorizationHandle(ExplorationSessionCore.this, new JSONObject(request.toString())
                .put("operationId", operationId).put("jobId", jobId).put("operationType", type).put("path", path)
                .put("prepared", new JSONObject(prepared)));
        }
    }

    /** Records the user's approval of a scope subject; valueDigest null approves reusable actions only. */
    public void approve(String subject, String valueDigest) {
        approvals.put(subject, new Approval(valueDigest, System.currentTimeMillis()));
    }

    JSONObject authorization(JSONObject request) throws ExplorationError {
        String subject = request.getJSONObject("scope").getString("subject");
        boolean reusable = request.getBoolean("reusable");
        Approval approval = approvals.get(subject);
        // Rejects a missing approval, one past its lifetime (lifetime 60000 ms, approved 60001 ms
        // ago), or, for a one-time request, a different digest; a null approved digest never
        // matches, so it serves reusable requests only.
        if (approval == null || System.currentTimeMillis() - approval.approvedAt() > approvalLifetimeMillis
                || !reusable && !Objects.equals(approval.valueDigest(), request.getString("valueDigest"))) {
            // The details name the approval to ask for, with no digest when reusable, so the
            // caller can prompt and retry.
            throw new ExplorationError("APPROVAL_REQUIRED", "Approve " + request.getString("action") + " in "
                + subject + " before SolteNix goes on.", null, new JSONObject()
                .put("approval", new JSONObject().put("subject", subject).put("action", request.getString("action"))
                    .put("valueDigest", reusable ? JSONObject.NULL : request.getString("valueDigest")))
                .put("disclosure", request.getJSONObject("disclosure")));
        }
        if (!reusable) {
            // Removes only this exact approval, so one stored meanwhile survives; the used
            // one-time approval is gone.
            approvals.remove(subject, approval);
        }
        JSONObject authorization = new JSONObject().put("authorizationId", UUID.randomUUID().toString())
            .put("jobId", request.getString("jobId")).put("operationId", request.getString("operationId"))
            .put("operationType", request.getString("operationType")).put("path", request.getString("path"))
            .put("scope", request.getJSONObject("scope")).put("expectedDigest", request.getString("expectedDigest"))
            .put("approvedAt", Instant.ofEpochMilli(approval.approvedAt()).toString());
        // Journaled before returning, so the grant is recorded before the action runs.
        journal(new JSONObject().put("kind", "authorize").put("authorization", authorization)
            .put("prepared", request.getJSONObject("prepared")));
        return authorization;
    }

    public void recordRead(JSONObject locator, JSONObject observation) {
        journal(new JSONObject().put("kind", "read").put("locator", locator).put("observation", observation));
    }

    public void recordWrite(JSONObject selector, String type, JSONObject receipt) {
        journal(new JSONObject().put("kind", "write").put("selector", selector).put("operationType", type)
            .put("receipt", receipt));
    }

    /** Keeps the picture taken after a write as picture-N.png. */
    public synchronized void recordPicture(String data) throws IOException {
        // Pre-increment names the first file picture-1.png; the lock keeps the numbers unique.
        Path picture = folder.resolve("picture-" + ++pictures + ".png");
        Files.write(picture, Base64.getDecoder().decode(data));
        journal(new JSONObject().put("kind", "picture").put("file", picture.getFileName().toString()));
    }

    /** True once the job has ended. */
    public BooleanSupplier cancellation() {
        // Reads the volatile flag on each call, so a close on another thread shows up at the next
        // check.
        return () -> closed;
    }

    private synchronized void journal(JSONObject entry) {
        try {
            // Stamps the given entry itself with "at", then appends it as one line; the lock keeps
            // lines whole.
            Files.writeString(folder.resolve("journal.jsonl"), entry.put("at", Instant.now().toString()) + "\n",
                StandardCharsets.UTF_8, StandardOpenOption.CREATE, StandardOpenOption.APPEND);
        } catch (IOException failure) {
            throw new java.io.UncheckedIOException(failure);
        }
    }

    /** Ends the job and gives the desktop back. */
    @Override
    public void close() {
        closed = true;
        // Frees the lease only if this job holds it, leaving another job's lease alone.
        DESKTOP.compareAndSet(jobId, null);
    }
}
