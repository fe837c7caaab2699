package server;

import java.io.IOException;
import java.net.ServerSocket;
import java.util.Properties;

/**
 * What the app talks to on this machine: the backend stand-in and a served MQTT broker (Moquette,
 * in this JVM), both on loopback, with the app's settings pointed at them through the system
 * properties that DatabankSettings reads. {@link #start()} starts them once per class loader.
 */
public final class Host {
    private static TTTalkServer server;
    private static io.moquette.broker.Server broker;

    private Host() {
    }

    public static synchronized TTTalkServer start() throws IOException {
        if (server == null) {
            server = TTTalkServer.start(0);
            int mqttPort = freePort();
            Properties config = new Properties();
            config.setProperty("host", "127.0.0.1");
            config.setProperty("port", Integer.toString(mqttPort));
            config.setProperty("websocket_port", "disabled");
            config.setProperty("allow_anonymous", "true");
            config.setProperty("persistence_enabled", "false");
            config.setProperty("telemetry_enabled", "false");
            broker = new io.moquette.broker.Server();
            broker.startServer(config);
            broker.addInterceptHandler(ChatApi.backup(server.store));
            System.setProperty("mthink.server.url", server.baseUrl());
            // The base names its port; the scheme's default port stays 80, so resolveUrl adds none.
            System.setProperty("mthink.server.port", "80");
            System.setProperty("mthink.mqtt.uri", "tcp://127.0.0.1:" + mqttPort);
            System.setProperty("mthink.places.url", server.baseUrl());
        }
        return server;
    }

    private static int freePort() throws IOException {
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }
}
