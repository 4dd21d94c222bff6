/*
 * Runs work requests inside the service process and supplies the objects that code looks up by
 * numeric service id. execute stores the latest agent metadata and builds the handler registry on
 * first use through ServiceEndpointFactory with this client. It then passes the request to that
 * registry, turning exceptions into a failed result. resolveService serves lookups, including
 * config sources built from the stored metadata, and the client also keeps the session tokens
 * handed to it.
 */
package app.service;

import android.content.Context;

import java.util.HashMap;
import java.util.Map;

import app.service.RequestService.AgentMetadata;
import app.tracking.events.EventContext;
import app.windowing.ViewLookup;
import app.session.SessionTokenReceiver;
import config.Config;
import config.ConfigConverter;
import config.ConfigSource;
import config.DefaultConfigs;
import app.errors.AdapterException;
import app.errors.InvalidCertificateException;
import app.errors.SecurityBreachException;
import app.handlers.RequestResult;
import app.logging.Logger;
import app.logging.LoggerFactory;
import app.commands.ServiceFactory;

public class SessionServiceClient implements ViewLookup, SessionTokenReceiver {

    public static final Logger LOG = LoggerFactory.getLogger(SessionServiceClient.class);

    public final Context context;
    public RequestHandlerRegistry registry;
    public AgentMetadata agentMetadata;
    /**
     * Null until setSessionTokens runs; getSessionTokens returns this stored copy itself.
     */
    public HashMap<String,String> sessionTokens;

    public SessionServiceClient(Context context) {
        this(context, null);
    }

    public SessionServiceClient(Context context, RequestHandlerRegistry registry) {
        this.context = context;
        this.registry = registry;
    }

    public Map<String,String> getSessionTokens() {
        return sessionTokens;
    }

    @Override
    public void setSessionTokens(Map<String, String> sessionTokens) {
        LOG.log('d',"Setting session tokens %s", sessionTokens);
        // The incoming map is copied, so later changes made by the caller don't reach the stored
        // tokens.
        this.sessionTokens = new HashMap<>(sessionTokens);
    }

    public RequestResult execute(WorkRequest request, AgentMetadata agentMetadata, EventContext eventContext) {
        RequestResult result = RequestResult.FAILED;
        try {
            // Stored before anything else so that resolveService case 18 uses the metadata of the
            // latest request.
            this.agentMetadata = agentMetadata;
            int requestType = request.getType();
            // The registry is built once and reused; a registry passed to the constructor skips
            // this step.
            if (registry == null) {
                LOG.log('d', "instantiating service utils.");
                ServiceExecutor executor = ServiceEndpointFactory.create(agentMetadata, this);
                registry = RequestHandlerRegistry.create(context, executor);
            }

            result = registry.handle(request);
            LOG.log('d', "Work request status for %s is %b", requestType, result.isSuccess());
        } catch (SecurityBreachException | InvalidCertificateException | SecurityException e) {
            if (e instanceof SecurityBreachException) {
                LOG.log('e', "Security breach !!, remote server invalid certificate. canceling request");
            }
            result = new RequestResult(false);
            result.markFailed();
        } catch (AdapterException adEx) {
            LOG.logError('e', "Sdk Internal error was caught for action %s", adEx, request);
        } catch (Exception ex) {
            LOG.logError('e', "Exception"
                    + " when trying to perform action %s", ex, request);
        }
        return result;
    }

    @Override
    public <T> T findViewById(int viewId) {
        // The cast is unchecked, so a caller expecting the wrong type gets a ClassCastException at
        // its own assignment.
        return (T)resolveService(viewId);
    }

    // maps a service id to the object that provides it in the service process
    public final Object resolveService(int serviceId) {
        Object service;
        switch (serviceId) {
            case 6:
                service = context;
                break;
            case 11:
                service = DefaultConfigs.get();
                break;
            case 15:
                service = this;
                break;
            case 18:
                // Cases 18 and 20 both derive from the default config by looking up id 11 through
                // findViewById.
                Config config = findViewById(11);
                // agentMetadata here is whatever execute last stored, which is null before any
                // execute.
                service = new ConfigSource(config, context, agentMetadata);
                break;
            case 20:
                Config defaultCfg = findViewById(11);
                service = ConfigConverter.toServiceConfig(defaultCfg);
                break;
            case 13:
                service = ServiceFactory.createService(context);
                break;
            default:
                // Unknown ids throw IllegalArgumentException rather than returning null.
                throw new IllegalArgumentException(String.format("Service %s isn't supported for ClarisiteService context", serviceId));
        }
        return service;
    }
}
