/*
 * Turns payload events into third-party capture results. It finds the rule whose URL matches the
 * payload, then extracts parts with an extractor chosen by the payload's content type. The
 * extracted parts, the rule's type and its URL matcher are stored on the context, and the capture
 * type is set to thirdPartyEvent. configure must first load the rules and extractors from the
 * "thirdParty" config section. Until rules exist, every event passes through unchanged as
 * Processed. The only case that returns Discard is a payload event with a null payload or null
 * data.
 */
package app.capture;

import java.util.Collection;
import java.util.Map;

import config.Config;
import config.ConfigurableProcessor;
import app.logging.Logger;
import app.logging.LoggerFactory;
import app.nodes.ExplorerResult;
import app.network.PayloadEvent;
import app.tracking.events.EventContext;
import app.tracking.events.TrackedEvent.EventType;
import app.tracking.types.CaptureType;

/**
 * This class handles incoming event and collects payload data for third party monitoring
 */
public class ExplorerPayloadHandler extends EventProcessor implements ConfigurableProcessor {

    public final RuleRegistry payloadConfig;
    public final RequestRuleMatcher explorers;

    public static final Logger LOG = LoggerFactory.getLogger(ExplorerPayloadHandler.class);

    public ExplorerPayloadHandler() {
        // Starts with empty registries, which configure fills later.
        this(new RuleRegistry(), new RequestRuleMatcher());
    }

    public ExplorerPayloadHandler(RuleRegistry payloadConfig, RequestRuleMatcher explorers) {
        this.payloadConfig = payloadConfig;
        this.explorers = explorers;
    }

    @Override
    public ProcessResult processEvent(EventContext context, EventType eventType) {
        // Events of other types, and all events while no rules are loaded, pass through untouched.
        if (EventType.PayLoad != eventType || payloadConfig.isEmpty()) {
            return ProcessResult.Processed;
        }

        PayloadEvent eventPayload = context.getPayload();
        if (eventPayload == null || eventPayload.getData() == null) {
            LOG.log('w', "unexpected state pay load data is null for pay load event");
            // A payload event without data is the only case that returns Discard.
            return ProcessResult.Discard;
        }

        EventRule rule = payloadConfig.findRule(eventPayload.getUrl());
        if (rule == null) {
            // A URL that matches no rule leaves the context unchanged.
            return ProcessResult.Processed;
        }

        LOG.log('d', "Start explorer data=%s", eventPayload);

        RequestRuleMatcher.PartExtractor partExtractor = explorers.getHandler(eventPayload.getContentType());
        // When no extractor handles the content type, the rule still matched but nothing is
        // stored; the event is still Processed.
        if (partExtractor != null) {
            Collection<Map<String, Object>> processed = partExtractor.extract(eventPayload, rule);

            context.setExplorerResult(new ExplorerResult(processed, rule.getType(), rule.getUrlMatcher()));
            context.setCaptureType(CaptureType.thirdPartyEvent);
        }

        return ProcessResult.Processed;
    }

    @Override
    public Collection<Integer> getConfigTypes() {
        // Declares the config ids this processor wants configure to be called for.
        return Config.EVENT_IDS;
    }

    @Override
    public void configure(Config config) {
        // The same section configures both the extractors and the rules, in that order.
        Config thirdParty = config.getSection("thirdParty");
        explorers.configure(thirdParty);
        payloadConfig.loadRules(thirdParty);
    }
}
