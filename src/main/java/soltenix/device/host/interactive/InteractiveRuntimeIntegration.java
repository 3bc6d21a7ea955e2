package soltenix.device.host.interactive;

/** What the interactive runtime is handed by the host. */
public final class InteractiveRuntimeIntegration {
    private InteractiveRuntimeIntegration() {
    }

    /** Admission to capture for one task; close gives it back. */
    public static final class CapturePermit implements AutoCloseable {
        private final Long exclusionOwnerGeneration;
        private final Runnable release;
        private boolean closed;

        public CapturePermit(Long exclusionOwnerGeneration, Runnable release) {
            this.exclusionOwnerGeneration = exclusionOwnerGeneration;
            this.release = release;
        }

        /** The generation the protected windows were registered under, or null when none were. */
        public Long getExclusionOwnerGeneration() {
            return exclusionOwnerGeneration;
        }

        @Override
        public synchronized void close() {
            if (!closed) {
                closed = true;
                release.run();
            }
        }
    }
}
