package soltenix.exploration.session;

/** The platforms an exploration can target. */
public enum Platform {
    MACOS
}
