package views;

import android.view.View;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

import app.capture.ClickmapFeature;
import app.capture.ContentCaptureFeature;
import app.capture.EditTextTriggerHandler;
import app.capture.EventProcessor;
import app.capture.ExplorerPayloadHandler;
import app.capture.FrustrationDetector;
import app.capture.PainterFactory;
import app.capture.SnapshotProcessor;
import app.errors.AbortException;
import app.masking.MaskingHandler;
import app.processing.EventHandler;
import app.selectors.MaskBuilder;
import app.snapshot.SnapshotFactory;
import app.tracking.events.EventContext;
import app.tracking.events.TrackedEvent.EventType;
import app.views.ViewUtils;
import app.windowing.ViewLookup;
import tracking.ScreenState;
import traversal.TreeVisitor;
import traversal.TreeVisitors;

/**
 * Creates the session's event processors from the agent's services and chains them.
 */
public final class ViewRepositoryFactory {

    private ViewRepositoryFactory() {
    }

    public static ViewRepository create(ViewLookup lookup) {
        TreeVisitor<View> walker = TreeVisitors.getViewInstance().getVisitor();
        MaskBuilder maskBuilder = new MaskBuilder(walker);
        SnapshotProcessor snapshots = new SnapshotProcessor(new PainterFactory(), new SnapshotFactory(), lookup,
                maskBuilder, lookup.findViewById(25));
        // Content capture resolves the screen's rules before the snapshot masks with them, and
        // the clickmap runs on the screen key that both refresh.
        List<EventProcessor> all = Arrays.asList(
                new EditTextTriggerHandler(lookup, lookup.findViewById(1)),
                new ExplorerPayloadHandler(),
                new ContentCaptureFeature(maskBuilder, walker, lookup),
                snapshots,
                new ClickmapFeature(lookup, walker),
                new FrustrationDetector());
        List<EventProcessor> immediate = new ArrayList<>(all);
        // Snapshots wait for the main thread, so events handled at once go without them.
        immediate.remove(snapshots);
        ScreenState screens = lookup.findViewById(28);
        MaskingHandler masking = lookup.findViewById(7);
        final EventHandler full = new ProcessorChain(all, screens, masking, maskBuilder);
        final EventHandler quick = new ProcessorChain(immediate, screens, masking, maskBuilder);
        return new ViewRepository() {
            @Override
            public Collection<EventProcessor> getProcessors() {
                return all;
            }

            @Override
            public EventHandler getNowHandler() {
                return quick;
            }

            @Override
            public EventHandler getDefaultHandler() {
                return full;
            }

            @Override
            public EventHandler getDeferredHandler() {
                return quick;
            }

            @Override
            public EventHandler getRetryHandler() {
                return full;
            }
        };
    }

    /**
     * Runs an event through processors in order. The event first gets the current screen and
     * its masking rules, and a text view that it acts on gives its target the text unless those
     * rules forbid the screen's capture or mask the view or one that holds it; a Discard stops
     * the chain and aborts the event.
     */
    public static class ProcessorChain implements EventHandler {
        public final List<EventProcessor> processors;
        public final ScreenState screens;
        public final MaskingHandler masking;
        public final MaskBuilder maskBuilder;

        public ProcessorChain(List<EventProcessor> processors, ScreenState screens, MaskingHandler masking,
                MaskBuilder maskBuilder) {
            this.processors = processors;
            this.screens = screens;
            this.masking = masking;
            this.maskBuilder = maskBuilder;
        }

        @Override
        public void handle(EventType type, EventContext context) {
            if (context.getScreenKey() == null) {
                ScreenState.ScreenStateKey key = screens.getCurrentKey();
                context.setScreenKey(key);
                context.setScreenRules(masking.getScreenRules(key));
                context.setScreenHash(masking.hashScreen(key));
                View view = context.getView();
                if (view instanceof TextView && context.getTarget() != null && !context.getScreenRules().isSensitive()
                        && !ViewUtils.isExcluded(view,
                        maskBuilder.collect(context.getScreenRules(), view.getRootView(), false, false))) {
                    context.getTarget().setText(ViewUtils.asString(((TextView) view).getText()));
                }
            }
            for (EventProcessor processor : processors) {
                if (processor.processEvent(context, type) == EventProcessor.ProcessResult.Discard) {
                    throw new AbortException(String.format("%s discarded event %s", processor, context.getId()));
                }
            }
            context.markProcessed();
        }
    }
}
