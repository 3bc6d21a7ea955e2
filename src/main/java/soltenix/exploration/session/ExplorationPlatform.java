/*
 * Describes one explorable platform: whether a target can be explored and why not, the profile it
 * explores, and how a session on it is opened for a job.
 */
package soltenix.exploration.session;

import org.json.JSONObject;

/** A platform that can be explored. */
public interface ExplorationPlatform {
    enum Availability {
        AVAILABLE,
        ACCESSIBILITY_REQUIRED,
        UNAVAILABLE
    }

    Platform platform();

    boolean available(ExplorationTarget target);

    Availability availability(ExplorationTarget target);

    DescribeProfile profile(ExplorationTarget target);

    ExplorationSession open(ExplorationTarget target, JSONObject describe, ExplorationSessionCore job) throws Exception;
}
