package soltenix.exploration.session;

/** What an exploration explores: a platform, and a device, or null for this machine. */
public record ExplorationTarget(Platform platform, String device) {
}
