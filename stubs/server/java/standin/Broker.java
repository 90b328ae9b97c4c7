package standin;

import io.moquette.broker.Server;
import io.moquette.broker.config.MemoryConfig;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.ServerSocket;
import java.util.Properties;

/**
 * Stand-in for the MQTT broker: the served moquette broker on 127.0.0.1, a free port, anonymous
 * clients allowed, nothing persisted.
 */
public final class Broker {

    private final Server server = new Server();
    private final int port;

    private Broker(int port) {
        this.port = port;
    }

    public static Broker start() {
        try {
            return startOn();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    private static Broker startOn() throws IOException {
        int port;
        try (ServerSocket probe = new ServerSocket(0)) {
            port = probe.getLocalPort();
        }
        Properties props = new Properties();
        props.setProperty("host", "127.0.0.1");
        props.setProperty("port", String.valueOf(port));
        props.setProperty("allow_anonymous", "true");
        props.setProperty("persistence_enabled", "false");
        props.setProperty("websocket_port", "disabled");
        Broker broker = new Broker(port);
        broker.server.startServer(new MemoryConfig(props));
        return broker;
    }

    public String url() {
        return "tcp://127.0.0.1:" + port;
    }

    public void stop() {
        server.stopServer();
    }
}
