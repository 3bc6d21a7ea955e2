package soltenix.exploration.session;

import java.nio.file.Path;

/** What one user approval covers, such as every action on one program. */
public record ApprovalScope(String kind, String subject) {
    /** The program at this executable path. */
    public static ApprovalScope exe(Path executable) {
        return new ApprovalScope("exe", executable.toAbsolutePath().normalize().toString());
    }
}
