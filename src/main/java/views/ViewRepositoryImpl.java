/*
 * Wraps another ViewRepository, passing each handler getter and the processor list straight
 * through to it. As a ConfigurableProcessor it hands each Config to the processors that declare
 * its type and reports the union of their types.
 */
package views;

import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.Set;

import app.capture.EventProcessor;
import app.processing.EventHandler;
import config.Config;
import config.ConfigurableProcessor;

/**
 * The agent's repository: hands out the created repository's handlers and configures its
 * processors with each config of their types.
 */
public class ViewRepositoryImpl implements ViewRepository, ConfigurableProcessor {

    public final ViewRepository repository;

    public ViewRepositoryImpl(ViewRepository repository) {
        this.repository = repository;
    }

    @Override
    public Collection<EventProcessor> getProcessors() {
        return repository.getProcessors();
    }

    @Override
    public EventHandler getNowHandler() {
        return repository.getNowHandler();
    }

    @Override
    public EventHandler getDefaultHandler() {
        return repository.getDefaultHandler();
    }

    @Override
    public EventHandler getDeferredHandler() {
        return repository.getDeferredHandler();
    }

    @Override
    public EventHandler getRetryHandler() {
        return repository.getRetryHandler();
    }

    @Override
    public void configure(Config config) {
        // Each processor listing the config's type gets it, in processor order; a type no
        // processor lists is dropped without error.
        for (EventProcessor processor : getProcessors()) {
            if (processor instanceof ConfigurableProcessor
                    && ((ConfigurableProcessor) processor).getConfigTypes().contains(config.getType())) {
                ((ConfigurableProcessor) processor).configure(config);
            }
        }
    }

    @Override
    public Collection<Integer> getConfigTypes() {
        // The LinkedHashSet drops types repeated across processors and keeps first-seen order; for
        // example, [3, 5] and [5, 9] give [3, 5, 9].
        Set<Integer> types = new LinkedHashSet<>();
        for (EventProcessor processor : getProcessors()) {
            if (processor instanceof ConfigurableProcessor) {
                types.addAll(((ConfigurableProcessor) processor).getConfigTypes());
            }
        }
        return types;
    }
}
