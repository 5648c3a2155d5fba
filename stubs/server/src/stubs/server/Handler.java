// Replacement for the app's server (stand-in for tests and local runs): one route's handler.
package stubs.server;

public interface Handler {
    /** Returns the payload wrapped as {"result": value}, or a {@link Png} sent as raw bytes. */
    Object handle(Call c) throws Fail;
}
