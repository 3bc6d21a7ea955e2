package soltenix.recorder.core;

import soltenix.recorder.core.desktop.DesktopRecorderCaptureLifecycle;

import java.nio.file.Path;

/** Makes the capture lifecycle of one recording, kept in the given folder. */
@FunctionalInterface
public interface RecorderCaptureLifecycleFactory {
    DesktopRecorderCaptureLifecycle create(Path store);
}
