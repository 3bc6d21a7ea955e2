/*
 * Checks approval expiry and matching: a non-reusable typing operation is covered only by an
 * approval for its own value digest, while a reusable click is covered by an approval with no
 * digest. Both approvals stop covering the click once the time set for the core has passed.
 */
package soltenix.exploration.session;

import static org.junit.jupiter.api.Assertions.assertDoesNotThrow;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.nio.file.Path;
import java.util.Map;
import org.json.JSONObject;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ExplorationSessionCoreTest {

    @Test
    void approvalCoversValueOrReusableUntilExpiry(@TempDir Path dir) throws Exception {
        // The third argument, 200, is matched by the 300 ms sleep below, after which the click is
        // no longer approved.
        try (ExplorationSessionCore core = new ExplorationSessionCore(dir, "j", 200)) {
            ApprovalScope scope = ApprovalScope.exe(Path.of("/A"));
            // The typing operation is bound to the digest of "x" and passes false as its last
            // argument, unlike the click below.
            OperationAuthorizationHandle typing = core.authorize(scope, "type", "e", core.valueDigest("x"),
                new JSONObject(), false).bind("o", "j", "t", "p", Map.of());
            OperationAuthorizationHandle click = core.authorize(scope, "click", "e", "", new JSONObject(), true)
                .bind("o", "j", "t", "p", Map.of());
            // An approval for the digest of "y" does not match the typing operation's digest of
            // "x", so the typing still needs approval.
            core.approve(scope.subject(), core.valueDigest("y"));
            assertEquals("APPROVAL_REQUIRED", assertThrows(ExplorationError.class, () -> typing.run(a -> a)).code());
            // A null digest approves the subject without a value, and that covers the click, which
            // was authorized with true and no digest.
            core.approve(scope.subject(), null);
            assertDoesNotThrow(() -> click.run(a -> a));
            Thread.sleep(300);
            assertThrows(ExplorationError.class, () -> click.run(a -> a));
        }
    }
}
