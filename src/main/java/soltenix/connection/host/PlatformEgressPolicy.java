package soltenix.connection.host;

import java.util.List;

/** Which hosts the locally composed plug-ins may reach. */
public record PlatformEgressPolicy(String name, List<String> allowedHosts) {
    /** A desktop host's plug-ins talk to this machine only. */
    public static PlatformEgressPolicy localDesktop() {
        return new PlatformEgressPolicy("local-desktop", List.of("127.0.0.1", "localhost"));
    }
}
