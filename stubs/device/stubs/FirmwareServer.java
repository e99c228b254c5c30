package stubs;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

/**
 * Stand-in for the firmware server that RemoteListActivity's URL names
 * (http://firmware.example/eBT2/eBT2.bol), which cannot be had here: it serves the text of one .bol
 * file at /eBT2/eBT2.bol on 127.0.0.1 port 80. The run's -Djdk.net.hosts.file=stubs/device/hosts
 * maps firmware.example to 127.0.0.1.
 */
public class FirmwareServer implements AutoCloseable {
	private final HttpServer server;

	public FirmwareServer(String bol) throws IOException {
		byte[] body = bol.getBytes(StandardCharsets.US_ASCII);
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 0);
		server.createContext("/eBT2/eBT2.bol", exchange -> {
			exchange.sendResponseHeaders(200, body.length);
			try (OutputStream os = exchange.getResponseBody()) {
				os.write(body);
			}
		});
		server.start();
	}

	@Override
	public void close() {
		server.stop(0);
	}
}
