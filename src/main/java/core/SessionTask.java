package core;

/**
 * A unit of the agent's work that it starts with execute.
 */
public interface SessionTask {

    boolean execute();
}
