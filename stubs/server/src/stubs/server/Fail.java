// Replacement for the app's server (stand-in for tests and local runs): an error reply, status + {"m":"e_…"}.
package stubs.server;

public class Fail extends Exception {
    public final int status;
    public final String m;

    public Fail(int status, String m) {
        super(status + " " + m);
        this.status = status;
        this.m = m;
    }
}
