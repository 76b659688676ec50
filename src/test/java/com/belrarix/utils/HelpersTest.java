package com.belrarix.utils;

import static org.junit.jupiter.api.Assertions.*;

import com.belrarix.karting.Session;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.zip.GZIPOutputStream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class HelpersTest {

	@TempDir
	File folder;

	@Test
	void httpGetsAndPostsWithHeadersAndGzip() throws Exception {
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange -> {
			byte[] body;
			if ("POST".equals(exchange.getRequestMethod())) {
				body = ("posted " + new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)).getBytes(StandardCharsets.UTF_8);
			} else {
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
			assertEquals("yes", get.getHeaders().get("x-reply"));
			assertEquals("hello viewer", new String(get.getInputStream().readAllBytes(), StandardCharsets.UTF_8));
			Http.Response post = Http.request(url, null, "{\"a\":1}");
			assertEquals("posted {\"a\":1}", new String(post.getInputStream().readAllBytes(), StandardCharsets.UTF_8));
		} finally {
			server.stop(0);
		}
	}

	@Test
	void logWritesDebugAndErrorLinesToItsFile() throws Exception {
		File file = new File(folder, "viewer.log");
		assertFalse(Log.setFile(file));
		Log.d("opened clip");
		Log.e("could not seek", new IllegalStateException("no frame"));
		String log = Files.readString(file.toPath());
		assertTrue(log.contains(" - DEBUG - opened clip\n"), log);
		assertTrue(log.contains(" - ERROR - could not seek\nno frame\n"), log);
		assertTrue(log.contains("HelpersTest.logWritesDebugAndErrorLinesToItsFile"), log);
	}

	@Test
	void aRecordedSessionStartsAFileAndAppendsItsFrames() throws Exception {
		String workingDir = System.getProperty("user.dir");
		System.setProperty("user.dir", folder.getPath());
		try {
			File old = new File(folder, "old.json");
			Files.writeString(old.toPath(), "{}");
			Session session = new Session(old, 640, 360, 25, 1, 10, new File(folder, "race.mp4").getPath());
			session.start();
			assertFalse(old.exists());
			assertTrue(session.file.getName().matches("race_\\d{12}\\.json"), session.file.getName());
			assertEquals(folder, session.file.getParentFile());
			for (int f = 0; f < 4; f++) {
				session.frames.add(new Session.Frame(f, new java.util.ArrayList<>(java.util.List.of(new Session.Box(f, 2, 20, 10))), null));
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
