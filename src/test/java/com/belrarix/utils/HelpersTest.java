/*
 * Checks the utility helpers against local servers and temporary files. It covers plain and gzip
 * HTTP requests, HTTPS to a self-signed server, log lines and a recorded session file. Each server
 * binds to port 0 so the system picks a free port, and each is stopped in a finally block. The
 * session test points user.dir at the temporary folder and restores it afterwards.
 */
package com.belrarix.utils;

import static org.junit.jupiter.api.Assertions.*;

import com.belrarix.karting.Session;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.util.zip.GZIPOutputStream;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLException;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class HelpersTest {

	/**
	 * JUnit creates and removes this folder for each test, so files never leak between tests.
	 */
	@TempDir
	File folder;

	@Test
	void httpGetsAndPostsWithHeadersAndGzip() throws Exception {
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		// This longer path takes precedence over "/" for /missing, so an error status can be
		// tested.
		server.createContext("/missing", exchange -> {
			byte[] body = "no such page".getBytes(StandardCharsets.UTF_8);
			exchange.sendResponseHeaders(404, body.length);
			exchange.getResponseBody().write(body);
			exchange.close();
		});
		server.createContext("/", exchange -> {
			byte[] body;
			if ("POST".equals(exchange.getRequestMethod())) {
				body = ("posted " + new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)).getBytes(StandardCharsets.UTF_8);
			} else {
				// GET replies are gzipped and flagged with Content-Encoding, so the expected plain
				// text shows Http decompresses them.
				ByteArrayOutputStream zipped = new ByteArrayOutputStream();
				try (GZIPOutputStream gzip = new GZIPOutputStream(zipped)) {
					gzip.write(("hello " + exchange.getRequestHeaders().getFirst("X-Name")).getBytes(StandardCharsets.UTF_8));
				}
				body = zipped.toByteArray();
				exchange.getResponseHeaders().add("Content-Encoding", "gzip");
			}
			exchange.getResponseHeaders().add("X-Reply", "yes");
			exchange.sendResponseHeaders(200, body.length);
			try (OutputStream os = exchange.getResponseBody()) {
				os.write(body);
			}
		});
		server.start();
		try {
			String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
			Http.Response get = Http.request(url, Http.getHeaders(new Http.Header("X-Name", "viewer")));
			assertEquals(200, get.getCode());
			// The header is sent as X-Reply and looked up lower-cased, so the response's header
			// map is expected to use lower-case keys.
			assertEquals("yes", get.getHeaders().get("x-reply"));
			assertEquals("hello viewer", new String(get.getInputStream().readAllBytes(), StandardCharsets.UTF_8));
			// Sending a body with null headers makes a POST, and the handler echoes it back.
			Http.Response post = Http.request(url, null, "{\"a\":1}");
			assertEquals("posted {\"a\":1}", new String(post.getInputStream().readAllBytes(), StandardCharsets.UTF_8));

			// an error status comes back with its body
			Http.Response missing = Http.request(url + "missing");
			assertEquals(404, missing.getCode());
			// The 404 body is still readable from the response's stream.
			assertEquals("no such page", new String(missing.getInputStream().readAllBytes(), StandardCharsets.UTF_8));
		} finally {
			server.stop(0);
		}
	}

	@Test
	void insecureRequestsReachASelfSignedServerWhileOtherConnectionsKeepTheirChecks() throws Exception {
		File keys = new File(folder, "keys.p12");
		// Runs the JDK's keytool to write a self-signed RSA key pair into a PKCS12 store. An exit
		// code of zero is required before the store is loaded.
		Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair", "-alias", "local", "-keyalg", "RSA",
				"-keystore", keys.getPath(), "-storetype", "PKCS12", "-storepass", "secret", "-dname", "CN=localhost", "-validity", "2").inheritIO().start();
		assertEquals(0, keytool.waitFor());
		KeyStore store = KeyStore.getInstance("PKCS12");
		try (InputStream in = new FileInputStream(keys)) {
			store.load(in, "secret".toCharArray());
		}
		KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		keyManagers.init(store, "secret".toCharArray());
		SSLContext context = SSLContext.getInstance("TLS");
		// Only key managers are given, since the server presents the certificate and checks none
		// from clients.
		context.init(keyManagers.getKeyManagers(), null, null);
		HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.setHttpsConfigurator(new HttpsConfigurator(context));
		server.createContext("/", exchange -> {
			exchange.sendResponseHeaders(200, 2);
			exchange.getResponseBody().write("ok".getBytes(StandardCharsets.UTF_8));
			exchange.close();
		});
		server.start();
		try {
			String url = "https://127.0.0.1:" + server.getAddress().getPort() + "/";
			// After this call, Http reaches the self-signed server.
			Http.setInsecure();
			assertEquals("ok", new String(Http.getInputStream(url).readAllBytes(), StandardCharsets.UTF_8));
			HttpsURLConnection other = (HttpsURLConnection) new URL(url).openConnection();
			// A connection opened directly with URL is still verified and must fail the handshake,
			// so the insecure setting does not leak to other connections.
			assertThrows(SSLException.class, other::getResponseCode);
		} finally {
			server.stop(0);
		}
	}

	@Test
	void logWritesDebugAndErrorLinesToItsFile() throws Exception {
		File file = new File(folder, "viewer.log");
		// For this file, which does not exist yet, setFile is expected to return false.
		assertFalse(Log.setFile(file));
		Log.d("opened clip");
		Log.e("could not seek", new IllegalStateException("no frame"));
		String log = Files.readString(file.toPath());
		assertTrue(log.contains(" - DEBUG - opened clip\n"), log);
		assertTrue(log.contains(" - ERROR - could not seek\nno frame\n"), log);
		// The error entry includes the stack trace, which names this test method.
		assertTrue(log.contains("HelpersTest.logWritesDebugAndErrorLinesToItsFile"), log);
	}

	@Test
	void aRecordedSessionStartsAFileAndAppendsItsFrames() throws Exception {
		String workingDir = System.getProperty("user.dir");
		// Session.start is expected to create its file under user.dir, so it is pointed at the
		// temporary folder.
		System.setProperty("user.dir", folder.getPath());
		try {
			File old = new File(folder, "old.json");
			Files.writeString(old.toPath(), "{}");
			Session session = new Session(old, 640, 360, 25, 1, 10, new File(folder, "race.mp4").getPath());
			session.start();
			// Starting deletes the old file and names the new one from the video's base name plus
			// twelve digits.
			assertFalse(old.exists());
			assertTrue(session.file.getName().matches("race_\\d{12}\\.json"), session.file.getName());
			assertEquals(folder, session.file.getParentFile());
			for (int f = 0; f < 4; f++) {
				session.frames.add(new Session.Frame(f, new java.util.ArrayList<>(java.util.List.of(new Session.Box(f, 2, 20, 10))), null));
				// Appending after frames 1 and 3 writes them out and empties the list. Loading
				// back then yields all four frames in order.
				if (f % 2 == 1) session.append();
			}
			assertTrue(session.frames.isEmpty());
			Session loaded = Session.load(session.file);
			assertEquals(4, loaded.frames.size());
			assertEquals(3, loaded.frames.get(3).number);
			assertEquals(3, loaded.frames.get(3).boxes.get(0).x);
			assertEquals(0, loaded.type);
		} finally {
			System.setProperty("user.dir", workingDir);
		}
	}
}
