/*
 * Serves one fixed response from a local HttpServer so download code can run against a real
 * socket, and throttling keeps a transfer in progress long enough to observe it.
 */
package com.draberen.Pecellele;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Service;
import android.content.Intent;
import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.concurrent.Executors;
import java.util.function.BooleanSupplier;

// new TestServer(bytes, type, delayMs) answers url(path) for any path on 127.0.0.1 with the bytes as type, 1 KB per delayMs (0: at once), till close(); start(cls) runs cls from the next intent the app started, await(check) idles the main looper until check holds (10 s at most).
public class TestServer implements AutoCloseable {
	private final HttpServer server;

	public TestServer(byte[] body, String type, int delayMs) throws IOException {
		// Port 0 lets the system pick a free port, which url reads back; a backlog of 0 means the
		// system default.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange -> {
			exchange.getResponseHeaders().set("Content-Type", type);
			// The declared length sets Content-Length; for an empty body, 0 means chunked encoding
			// with no data.
			exchange.sendResponseHeaders(200, body.length);
			try (OutputStream out = exchange.getResponseBody()) {
				// Writes in 1 KB pieces and flushes each, e.g. 2500 bytes go out as 1024, 1024 and
				// 452, with delayMs between them.
				for (int i = 0; i < body.length; i += 1024) {
					out.write(body, i, Math.min(1024, body.length - i));
					out.flush();
					Thread.sleep(delayMs);
				}
			} catch (InterruptedException e) {
				// Wrapped because the handler may only throw IOException.
				throw new IOException(e);
			}
		});
		// A cached pool lets a slow response run alongside other requests.
		server.setExecutor(Executors.newCachedThreadPool());
		server.start();
	}

	public String url(String path) {
		return "http://127.0.0.1:" + server.getAddress().getPort() + path;
	}

	@Override
	public void close() {
		// A delay of 0 stops at once, without waiting for exchanges still in progress.
		server.stop(0);
	}

	public static <T extends Service> ServiceController<T> start(Class<T> cls) {
		// Consumes the recorded intent and fails unless it targets cls; the service then gets that
		// intent with startId 1.
		Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
		assertEquals(cls.getName(), intent.getComponent().getClassName());
		return Robolectric.buildService(cls, intent).create().startCommand(0, 1);
	}

	public static void await(BooleanSupplier check) throws InterruptedException {
		// Up to 500 rounds of 20 ms, about 10 s, before the final assertion fails.
		for (int i = 0; i < 500 && !check.getAsBoolean(); i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(20);
		}
		assertTrue(check.getAsBoolean());
	}
}
