package soltenix.exploration.session;

import org.json.JSONObject;

/** One bound operation; run carries it out only under the user's approval. */
public final class OperationAuthorizationHandle {
    /** The operation itself, given the authorization. */
    @FunctionalInterface
    public interface Action {
        JSONObject apply(JSONObject authorization) throws ExplorationError;
    }

    private final ExplorationSessionCore job;
    private final JSONObject request;

    OperationAuthorizationHandle(ExplorationSessionCore job, JSONObject request) {
        this.job = job;
        this.request = request;
    }

    /** Throws APPROVAL_REQUIRED unless the user has approved this operation's scope in time. */
    public JSONObject run(Action action) throws ExplorationError {
        return action.apply(job.authorization(request));
    }
}
