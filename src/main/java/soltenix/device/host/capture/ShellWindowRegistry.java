package soltenix.device.host.capture;

import java.util.List;

/** The host's own shell windows, as its UI last reported them. */
public final class ShellWindowRegistry {
    private volatile List<ProtectedWindowExclusionProvider.Window> windows = List.of();

    public List<ProtectedWindowExclusionProvider.Window> windows() {
        return windows;
    }

    public void replace(List<ProtectedWindowExclusionProvider.Window> current) {
        windows = List.copyOf(current);
    }
}
