package hybrid;

import java.util.Map;

/**
 * The Flutter host's bridge to the SDK; it names the host's view classes by key (0 to 7).
 */
public interface FlutterConfig {
    Map<Integer, String> getClassNames();
}
