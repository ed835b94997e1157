/*
 * Stand-in for the bike study's server, which is not part of this project and can't be had here.
 * It listens on 127.0.0.1 (port 8090 unless told otherwise) and takes POST /add_track and
 * /add_answer with the JSON that the app sends (Track.toJsonString, UserAnswerHelmet.toJsonString;
 * a track's points arrive as an array of point objects). Each record it accepts
 * is appended as one JSON line to tracks.jsonl or answers.jsonl in the folder it is given, and it
 * answers "ok". To a body it can't parse, or one that lacks a field the app sends, it answers an
 * error text, so the app keeps that item queued.
 *
 * Run: java -cp target/test-classes:<json-simple 1.1.1 jar> studyserver.StudyServer FOLDER [PORT]
 */
package studyserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.io.Writer;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.json.simple.parser.ParseException;

public class StudyServer {
    public static final int PORT = 8090;
    public static final String TRACKS_FILE = "tracks.jsonl";
    public static final String ANSWERS_FILE = "answers.jsonl";

    private static final String[] TRACK_FIELDS = {"track_id", "user_id", "start_time", "end_time", "track_points"};
    private static final String[] POINT_FIELDS = {"latitude", "longitude", "point_time"};
    private static final String[] ANSWER_FIELDS = {"user_id", "track_id", "answer_time", "answer"};

    private final File folder;
    private final HttpServer server;

    public StudyServer(File folder, int port) throws IOException {
        this.folder = folder;
        folder.mkdirs();
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/add_track", exchange -> handle(exchange, TRACKS_FILE, TRACK_FIELDS));
        server.createContext("/add_answer", exchange -> handle(exchange, ANSWERS_FILE, ANSWER_FIELDS));
        server.start();
    }

    public void stop() {
        server.stop(0);
    }

    /** The records stored so far in one of the files, oldest first. */
    public synchronized List<String> records(String fileName) {
        File file = new File(folder, fileName);
        try {
            return file.exists() ? Files.readAllLines(file.toPath(), StandardCharsets.UTF_8) : List.of();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    private void handle(HttpExchange exchange, String fileName, String[] fields) throws IOException {
        int status = 400;
        String answer;
        try {
            if (!"POST".equals(exchange.getRequestMethod())) {
                throw new IllegalArgumentException("POST only");
            }
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            JSONObject record = check((JSONObject) new JSONParser().parse(body), fields);
            if (record.containsKey("track_points")) {
                for (Object point : (JSONArray) record.get("track_points")) {
                    check((JSONObject) point, POINT_FIELDS);
                }
            }
            store(fileName, record.toJSONString());
            status = 200;
            answer = "ok";
        } catch (ParseException | RuntimeException e) {
            answer = "error: " + e;
        }
        byte[] out = answer.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(status, out.length);
        try (OutputStream os = exchange.getResponseBody()) {
            os.write(out);
        }
    }

    private static JSONObject check(JSONObject object, String[] fields) {
        for (String field : fields) {
            if (object.get(field) == null) {
                throw new IllegalArgumentException("missing field " + field);
            }
        }
        return object;
    }

    private synchronized void store(String fileName, String line) throws IOException {
        try (Writer writer = new FileWriter(new File(folder, fileName), StandardCharsets.UTF_8, true)) {
            writer.write(line + "\n");
        }
    }

    public static void main(String[] args) throws IOException {
        File folder = new File(args.length > 0 ? args[0] : "study-server-records");
        int port = args.length > 1 ? Integer.parseInt(args[1]) : PORT;
        new StudyServer(folder, port);
        System.out.println("Study server stand-in listening on 127.0.0.1:" + port + ", records in " + folder.getAbsolutePath());
    }
}
