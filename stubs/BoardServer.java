// Stand-in for the picture board's CGI server, which is not part of this project. It serves the
// applet's files from one folder and answers PicApp's two requests: the post (_POSTURL, here
// /post.cgi) and the read (_READURL, here /read.cgi). Posted pictures are kept in memory, numbered
// from 1, with their password and palette.
// Run: java stubs/BoardServer.java PORT DIR   (binds 127.0.0.1:PORT)

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class BoardServer {
    /** One posted picture. */
    static final class Post {
        final byte[] image;
        final String password;
        final String palette;

        Post(byte[] image, String password, String palette) {
            this.image = image;
            this.password = password;
            this.palette = palette;
        }
    }

    private final List<Post> posts = new ArrayList<>();
    private final File dir;

    BoardServer(File dir) {
        this.dir = dir;
    }

    public static void main(String[] args) throws IOException {
        if (args.length != 2) {
            System.err.println("usage: java stubs/BoardServer.java PORT DIR");
            System.exit(2);
        }
        BoardServer board = new BoardServer(new File(args[1]));
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.parseInt(args[0])), 0);
        server.createContext("/post.cgi", board::post);
        server.createContext("/read.cgi", board::read);
        server.createContext("/", board::serveFile);
        server.start();
        System.out.println("board stand-in on http://127.0.0.1:" + args[0] + "/ serving " + board.dir);
    }

    /** Body: 3-character extension, 8-character size, the image, then PASSWORD=...&PALETTE=... */
    void post(HttpExchange ex) throws IOException {
        byte[] body = readAll(ex.getRequestBody());
        String answer;
        try {
            String ext = new String(body, 0, 3, StandardCharsets.ISO_8859_1);
            int size = Integer.parseInt(new String(body, 3, 8, StandardCharsets.ISO_8859_1).trim());
            if (!ext.equals("png") && !ext.equals("jpg")) {
                throw new IllegalArgumentException("unknown extension " + ext);
            }
            if (size <= 0 || 11 + size > body.length) {
                throw new IllegalArgumentException("size " + size + " does not match the body");
            }
            byte[] image = new byte[size];
            System.arraycopy(body, 11, image, 0, size);
            Map<String, String> form = parseForm(new String(body, 11 + size, body.length - 11 - size,
                    StandardCharsets.ISO_8859_1));
            if (!form.containsKey("PASSWORD")) {
                throw new IllegalArgumentException("no PASSWORD");
            }
            int number;
            synchronized (posts) {
                posts.add(new Post(image, form.get("PASSWORD"), form.get("PALETTE")));
                number = posts.size();
            }
            System.out.println("post No." + number + ": " + ext + ", " + size + " bytes, palette " + form.get("PALETTE"));
            answer = "ACK\n";
        } catch (RuntimeException e) {
            answer = "bad post: " + e.getMessage() + "\n";
        }
        send(ex, "text/plain", answer.getBytes(StandardCharsets.UTF_8));
    }

    /** Body: BASENUM=n&PASSWORD=p. Answers 0x06, the 8-digit size and the picture, or N or P. */
    void read(HttpExchange ex) throws IOException {
        Map<String, String> form = parseForm(new String(readAll(ex.getRequestBody()), StandardCharsets.ISO_8859_1));
        Post post = null;
        try {
            int number = Integer.parseInt(form.get("BASENUM"));
            synchronized (posts) {
                if (number >= 1 && number <= posts.size()) {
                    post = posts.get(number - 1);
                }
            }
        } catch (NumberFormatException e) {
            // an unreadable number is an unknown one
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        if (post == null) {
            out.write('N');
        } else if (!post.password.equals(form.get("PASSWORD"))) {
            out.write('P');
        } else {
            out.write(0x06);
            // zero-padded: PicApp reads the size with Integer.parseInt, which takes no spaces
            out.write(String.format("%08d", post.image.length).getBytes(StandardCharsets.ISO_8859_1));
            out.write(post.image);
        }
        send(ex, "application/octet-stream", out.toByteArray());
    }

    /**
     * Serves a plain file of the folder, such as the jar or the JNLP file; in a JNLP file,
     * $$codebase becomes this server's address.
     */
    void serveFile(HttpExchange ex) throws IOException {
        String name = ex.getRequestURI().getPath().substring(1);
        File file = new File(dir, name);
        if (name.isEmpty() || name.contains("/") || name.contains("\\") || !file.isFile()) {
            ex.sendResponseHeaders(404, -1);
            ex.close();
            return;
        }
        String type = name.endsWith(".jnlp") ? "application/x-java-jnlp-file"
                : name.endsWith(".jar") ? "application/java-archive" : "application/octet-stream";
        byte[] data = Files.readAllBytes(file.toPath());
        if (name.endsWith(".jnlp")) {
            String base = "http://" + ex.getRequestHeaders().getFirst("Host") + "/";
            data = new String(data, StandardCharsets.UTF_8).replace("$$codebase", base).getBytes(StandardCharsets.UTF_8);
        }
        send(ex, type, data);
    }

    static Map<String, String> parseForm(String body) {
        Map<String, String> form = new HashMap<>();
        for (String pair : body.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                form.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        return form;
    }

    static byte[] readAll(InputStream in) throws IOException {
        try (in) {
            return in.readAllBytes();
        }
    }

    static void send(HttpExchange ex, String type, byte[] data) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        if (ex.getRequestMethod().equals("HEAD")) {
            ex.getResponseHeaders().set("Content-Length", Integer.toString(data.length));
            ex.sendResponseHeaders(200, -1);
            ex.close();
            return;
        }
        ex.sendResponseHeaders(200, data.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(data);
        }
    }
}
