/*
 * Maps integer request types to handlers and routes each WorkRequest to the handler for its type.
 * create builds the map the service uses: types 0 and 5 share one non-async RequestHandlerConfig,
 * and type 1 gets an async one. Each config's processRequests builds a fresh processor from
 * RequestProcessorFactory for every batch. handle and the lookup methods only read the map, which
 * the constructor stores as given.
 */
package app.service;

import android.content.Context;

import java.util.HashMap;
import java.util.Map;

import app.handlers.AsyncRequestHandler;
import app.handlers.RequestHandler;
import app.handlers.RequestProcessor;
import app.handlers.RequestResult;
import app.logging.Logger;
import app.logging.LoggerFactory;
import app.processing.RequestProcessorFactory;
import app.tracking.events.TrackedEvent;

public class RequestHandlerRegistry implements HandlerLookup {
    public static final Logger LOG = LoggerFactory.getLogger(RequestHandlerRegistry.class);

    public final Map<Integer,RequestHandler> handlers;

    public static RequestHandlerRegistry create(Context context, ServiceExecutor executor) {
        HashMap<Integer, RequestHandler> handlers = new HashMap<>();
        LOG.log('d', "populate request handlers map");

        RequestHandlerConfig handlerConfig = new RequestHandlerConfig(context, false);
        // Types 0 and 5 are the two forms sendEvents can issue, with or without RPC, so both get
        // the same non-async config.
        handlers.put(0, new RequestProcessor<>(context, executor, handlerConfig));
        handlers.put(5, new RequestProcessor<>(context, executor, handlerConfig));
        handlerConfig = new RequestHandlerConfig(context, true);
        handlers.put(1, new RequestProcessor<>(context, executor, handlerConfig));

        return new RequestHandlerRegistry(handlers);
    }

    public RequestHandlerRegistry(Map<Integer, RequestHandler> handlers) {
        this.handlers = handlers;
    }

    @Override
    public AsyncRequestHandler getHandlerIfAsync(int requestType) {
        RequestHandler handler = getHandler(requestType);
        AsyncRequestHandler asyncRequest = null;
        if (handler instanceof AsyncRequestHandler) {
            asyncRequest = (AsyncRequestHandler) handler;
        }

        return asyncRequest;
    }

    @Override
    public RequestResult handle(WorkRequest request) {
        // An unknown type is logged and answered with a failed RequestResult instead of throwing.
        RequestHandler handler = handlers.get(request.getType());
        if (handler != null) {
            return handler.handle(request);
        }

        LOG.log('w', "No handler for request handler %s", request.getType());
        return new RequestResult(false);
    }

    public RequestHandler getHandler(int requestType) {
        return handlers.get(requestType);
    }

    public static class RequestHandlerConfig implements RequestProcessor.ProcessorConfig<TrackedEvent> {
        public final Context context;
        public final boolean async;

        public RequestHandlerConfig(Context context, boolean async) {
            this.context = context;
            this.async = async;
        }

        @Override
        public boolean isAsync() {
            return async;
        }

        @Override
        public void processRequests(Iterable<TrackedEvent> events) {
            (new RequestProcessorFactory(context)).create().process(events);
        }
    }
}
