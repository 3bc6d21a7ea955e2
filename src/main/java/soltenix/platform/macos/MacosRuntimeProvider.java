package soltenix.platform.macos;

import soltenix.platform.jvm.JvmPlatformRuntimeProvider;

/** The JVM runtime provider of the macOS host. */
public class MacosRuntimeProvider extends JvmPlatformRuntimeProvider {
    @Override
    public String platform() {
        return "macos";
    }
}
