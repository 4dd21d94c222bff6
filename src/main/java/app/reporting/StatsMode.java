/*
 * A stats mode enum whose only constant is DEFAULT.
 */
package app.reporting;

public enum StatsMode {
    DEFAULT
}
