/*
 * Stand-in for the app's server, so the app can be run and tested on this machine.
 */
package appserver;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLConnection;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

/**
 * Small HTTP server on loopback: serves the files below a root folder (with
 * Last-Modified / If-Modified-Since), records /logging/ requests and sends
 * endless ICY radio streams whose station name and titles come from
 * radio/&lt;id&gt;.txt in the root folder.
 */
public class AppServer {

	private static final int METAINT = 8192;
	private static final int BLOCKS_PER_TITLE = 5;

	private final File root;
	private final int port;
	private final List<String> loggingRequests = new ArrayList<String>();
	private HttpServer server;
	private ExecutorService executor;

	public AppServer(File root, int port) {
		this.root = root;
		this.port = port;
	}

	public void start() throws IOException {
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		executor = Executors.newCachedThreadPool();
		server.setExecutor(executor);
		server.createContext("/", new HttpHandler() {
			@Override
			public void handle(HttpExchange exchange) throws IOException {
				serveFile(exchange);
			}
		});
		server.createContext("/logging/", new HttpHandler() {
			@Override
			public void handle(HttpExchange exchange) throws IOException {
				String uri = exchange.getRequestURI().toString();
				synchronized (loggingRequests) {
					loggingRequests.add(uri);
				}
				System.out.println("LOGGING " + uri);
				byte[] body = "OK".getBytes("UTF-8");
				exchange.sendResponseHeaders(200, body.length);
				exchange.getResponseBody().write(body);
				exchange.close();
			}
		});
		server.createContext("/radio/", new HttpHandler() {
			@Override
			public void handle(HttpExchange exchange) throws IOException {
				serveRadio(exchange);
			}
		});
		server.start();
	}

	public void stop() {
		server.stop(0);
		executor.shutdownNow();
	}

	public List<String> getLoggingRequests() {
		synchronized (loggingRequests) {
			return new ArrayList<String>(loggingRequests);
		}
	}

	private static SimpleDateFormat httpDateFormat() {
		SimpleDateFormat format = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss zzz", Locale.US);
		format.setTimeZone(TimeZone.getTimeZone("GMT"));
		return format;
	}

	private void serveFile(HttpExchange exchange) throws IOException {
		File file = new File(root, exchange.getRequestURI().getPath());
		if (!file.isFile()) {
			exchange.sendResponseHeaders(404, -1);
			exchange.close();
			return;
		}
		long modified = file.lastModified() / 1000;
		String since = exchange.getRequestHeaders().getFirst("If-Modified-Since");
		if (since != null) {
			try {
				if (modified <= httpDateFormat().parse(since).getTime() / 1000) {
					exchange.sendResponseHeaders(304, -1);
					exchange.close();
					return;
				}
			} catch (ParseException e) {
				// answer with the file
			}
		}
		String type = URLConnection.guessContentTypeFromName(file.getName());
		exchange.getResponseHeaders().set("Content-Type", type != null ? type : "application/octet-stream");
		exchange.getResponseHeaders().set("Last-Modified", httpDateFormat().format(modified * 1000));
		exchange.sendResponseHeaders(200, file.length());
		Files.copy(file.toPath(), exchange.getResponseBody());
		exchange.close();
	}

	private List<String> readRadioFile(String id) throws IOException {
		return Files.readAllLines(new File(root, "radio/" + id + ".txt").toPath(), Charset.forName("UTF-8"));
	}

	private void serveRadio(HttpExchange exchange) throws IOException {
		String id = exchange.getRequestURI().getPath().substring("/radio/".length());
		boolean withMetadata = "1".equals(exchange.getRequestHeaders().getFirst("Icy-MetaData"));
		exchange.getResponseHeaders().set("Content-Type", "audio/mpeg");
		exchange.getResponseHeaders().set("icy-name", readRadioFile(id).get(0));
		if (withMetadata) {
			exchange.getResponseHeaders().set("icy-metaint", String.valueOf(METAINT));
		}
		exchange.sendResponseHeaders(200, 0);
		OutputStream out = exchange.getResponseBody();
		// Each audio block is 8192 zero bytes rather than encoded MPEG audio, even though the
		// Content-Type header says audio/mpeg. A real ICY station sends actual audio between its
		// metadata blocks, while this stub only keeps the byte count and timing.
		byte[] audio = new byte[METAINT];
		String lastTitle = null;
		try {
			for (long block = 0;; block++) {
				out.write(audio);
				if (withMetadata) {
					List<String> lines = readRadioFile(id);
					String title = lines.size() > 1
							? lines.get(1 + (int) ((block / BLOCKS_PER_TITLE) % (lines.size() - 1))) : "";
					if (title.equals(lastTitle)) {
						out.write(0);
					} else {
						byte[] text = ("StreamTitle='" + title + "';").getBytes("UTF-8");
						int length = (text.length + 15) / 16;
						byte[] meta = new byte[1 + length * 16];
						meta[0] = (byte) length;
						System.arraycopy(text, 0, meta, 1, text.length);
						out.write(meta);
						lastTitle = title;
					}
				}
				out.flush();
				Thread.sleep(200);
			}
		} catch (IOException e) {
			// client went away
		} catch (InterruptedException e) {
			// server stopped
		}
		exchange.close();
	}
}
