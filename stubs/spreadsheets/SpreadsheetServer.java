// Stand-in for the Google spreadsheet server, which can't be had here: an HTTP server on 127.0.0.1 serving one
// folder. GET /tq?key=K answers a Google Visualization query answer built from K.tsv (a row a line, cells split
// by tabs, columns A, B, C, ... as strings); any other path answers that file of the folder. Missing: 404.
package spreadsheets;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SpreadsheetServer {
	private final File folder;
	private final HttpServer server;

	public SpreadsheetServer(File folder, int port) throws IOException {
		this.folder = folder;
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/", this::answer);
		server.start();
	}

	public int getPort() {
		return server.getAddress().getPort();
	}

	public void stop() {
		server.stop(0);
	}

	private void answer(HttpExchange exchange) throws IOException {
		String path = exchange.getRequestURI().getPath();
		String query = exchange.getRequestURI().getQuery();
		boolean isSheet = path.equals("/tq") && query != null && query.startsWith("key=");
		// Everything after key= names the file, so extra parameters such as tq, which Google's
		// server applies, are not honoured here.
		File file = new File(folder, isSheet ? query.substring(4) + ".tsv" : path);
		byte[] body = null;
		if (file.isFile()) {
			body = isSheet ? queryAnswer(file).getBytes(StandardCharsets.UTF_8) : Files.readAllBytes(file.toPath());
		}
		if (body == null) {
			exchange.sendResponseHeaders(404, -1);
		} else {
			exchange.sendResponseHeaders(200, body.length);
			exchange.getResponseBody().write(body);
		}
		exchange.close();
	}

	private static String queryAnswer(File sheet) throws IOException {
		try {
			JSONArray rows = new JSONArray();
			int columns = 0;
			for (String line : Files.readAllLines(sheet.toPath(), StandardCharsets.UTF_8)) {
				String[] cells = line.split("\t", -1);
				JSONArray row = new JSONArray();
				for (String cell : cells) {
					row.put(new JSONObject().put("v", cell));
				}
				rows.put(new JSONObject().put("c", row));
				columns = Math.max(columns, cells.length);
			}
			JSONArray cols = new JSONArray();
			for (int i = 0; i < columns; i++) {
				cols.put(new JSONObject().put("id", String.valueOf((char) ('A' + i))).put("label", "").put("type", "string"));
			}
			JSONObject table = new JSONObject().put("cols", cols).put("rows", rows);
			JSONObject response = new JSONObject().put("version", "0.6").put("status", "ok").put("table", table);
			return "/*O_o*/\ngoogle.visualization.Query.setResponse(" + response + ");";
		} catch (JSONException e) {
			throw new IOException(e);
		}
	}
}
