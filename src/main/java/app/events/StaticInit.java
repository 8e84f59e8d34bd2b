/*
 * Declares no methods, so implementing it adds no behavior.
 */
package app.events;

public interface StaticInit {
}
