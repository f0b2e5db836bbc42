/*
 * The dispatch stand-in's Socket.IO side (see DispatchServer): the live link of the drivers' devices.
 */
package stubs.dispatch;

public class SocketSide {
    private final DispatchServer server;

    public SocketSide(DispatchServer server) {
        this.server = server;
    }

    public void start(int port) {
    }
}
