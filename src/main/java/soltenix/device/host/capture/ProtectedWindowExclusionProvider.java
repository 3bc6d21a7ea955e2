package soltenix.device.host.capture;

import java.time.Instant;
import java.util.List;

/** Keeps the host's own windows out of the screenshots taken for a task. */
public interface ProtectedWindowExclusionProvider {
    boolean isSupported();

    /** True once the platform has confirmed support, without asking it again. */
    boolean isAdvertised();

    void replace(String task, long generation, Instant replyDeadline, List<Window> windows);

    void verify(String task);

    void clear(String task);

    /** One protected window: its id, its own generation, the native handle and its kind. */
    final class Window {
        private final String id;
        private final long generation;
        private final long nativeHandle;
        private final String kind;

        public Window(String id, long generation, long nativeHandle, String kind) {
            this.id = id;
            this.generation = generation;
            this.nativeHandle = nativeHandle;
            this.kind = kind;
        }

        public String getId() {
            return id;
        }

        public long getGeneration() {
            return generation;
        }

        public long getNativeHandle() {
            return nativeHandle;
        }

        public String getKind() {
            return kind;
        }
    }
}
