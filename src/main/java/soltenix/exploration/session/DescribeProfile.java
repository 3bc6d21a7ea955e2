package soltenix.exploration.session;

import java.util.List;

import org.json.JSONObject;

/** What a platform explores: its prefix, operation types, reference documents, mode and facts. */
public record DescribeProfile(String prefix, List<String> operationTypes, List<String> references, String mode,
        JSONObject facts) {
}
