/*
 * Checks which processors DependencyGraph runs, and in what order, when a config is applied. Only
 * registered processors whose types include 0 run, the primary one first and then the others in
 * registration order. A processor that throws does not stop the ones after it.
 */
package config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;

import org.junit.Test;

public class DependencyGraphTest {
    final List<String> calls = new ArrayList<>();

    /**
     * Records each configure call by name; a name starting with failing throws after it has been
     * recorded.
     */
    ConfigurableProcessor part(String name, Integer... types) {
        return new ConfigurableProcessor() {
            @Override
            public void configure(Config config) {
                calls.add(name);
                if (name.startsWith("failing")) {
                    throw new IllegalStateException(name);
                }
            }

            @Override
            public Collection<Integer> getConfigTypes() {
                return Arrays.asList(types);
            }
        };
    }

    @Test
    public void appliesByTypePrimaryFirst() {
        DependencyGraph graph = new DependencyGraph();
        ConfigurableProcessor removed = part("removed", 0);
        graph.register(part("other type", 2));
        graph.register(removed);
        graph.register(part("failing", 0));
        graph.register(part("plain", 0, 1));
        graph.registerPrimary(part("primary", 0));
        graph.unregister(removed);
        Config config = new JsonConfig(new HashMap<>(), 0);

        graph.applyConfig(config);

        // Neither removed nor other type appears: the first was unregistered, and the second lists
        // only type 2.
        assertEquals(Arrays.asList("primary", "failing", "plain"), calls);
        assertSame(config, graph.getConfig());
    }
}
