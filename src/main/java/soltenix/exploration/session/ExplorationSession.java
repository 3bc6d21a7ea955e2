/*
 * An open session shows its current view, runs named operations on requests, and writes its result
 * to an output path before it is closed.
 */
package soltenix.exploration.session;

import java.nio.file.Path;

import org.json.JSONObject;

/** One open exploration of a target. */
public interface ExplorationSession extends AutoCloseable {
    JSONObject view();

    JSONObject execute(String op, JSONObject request) throws Exception;

    void complete(Path output, JSONObject result) throws Exception;

    @Override
    void close();
}
