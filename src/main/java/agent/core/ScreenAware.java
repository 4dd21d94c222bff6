package agent.core;

/**
 * An activity that names its own screen for the masking rules.
 */
public interface ScreenAware {

    String getScreenName();
}
