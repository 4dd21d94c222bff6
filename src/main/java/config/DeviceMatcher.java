package config;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import device.DisplayInfo;

/**
 * The configuration's "device" rules: which devices are monitored.
 */
public class DeviceMatcher {

    public final Map<String, Object> rules = new HashMap<>();

    public DeviceMatcher parse(Map<String, Object> device) {
        rules.putAll(device);
        return this;
    }

    /**
     * True when the device passes every rule that is supported; other rules are skipped.
     * "performanceGrade" lists the grades that are monitored.
     */
    public boolean matches(DisplayInfo device, Set<String> supportedRules) {
        for (Map.Entry<String, Object> rule : rules.entrySet()) {
            if (supportedRules.contains(rule.getKey()) && !("performanceGrade".equals(rule.getKey())
                    && holds(rule.getValue(), device.getPerformanceGrade()))) {
                return false;
            }
        }
        return true;
    }

    static boolean holds(Object grades, int grade) {
        if (grades instanceof Collection) {
            for (Object each : (Collection<?>) grades) {
                if (each instanceof Number && ((Number) each).intValue() == grade) {
                    return true;
                }
            }
        }
        return false;
    }
}
