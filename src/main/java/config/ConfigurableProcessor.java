package config;

import java.util.Collection;

/**
 * A part that is configured by each configuration whose type it lists.
 */
public interface ConfigurableProcessor {

    void configure(Config config);

    Collection<Integer> getConfigTypes();
}
