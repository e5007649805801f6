/*
 * Plain stand-in for the app's HTML/URL-to-PDF converter server (the real renderer cannot
 * be had here), written for this project. It answers /v3url.php and /v3secure.php with a
 * simple text-only PDF made from the request: the fetched pages' text, or the text of the
 * posted source_code HTML. No layout, images or styling; the other options are ignored.
 *
 * Start it with `mvn -q test-compile exec:exec@converter` (port 8089, or -Dconverter.port=N)
 * and run the app's JVM with -Dhttp.proxyHost=127.0.0.1 -Dhttp.proxyPort=8089, so that
 * requests to http://converter.example/... arrive here (with absolute request URIs).
 */
package converter;

import com.lowagie.text.Document;
import com.lowagie.text.PageSize;
import com.lowagie.text.Paragraph;
import com.lowagie.text.Rectangle;
import com.lowagie.text.pdf.PdfWriter;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import org.jsoup.Jsoup;

public class ConverterServer {

    public static HttpServer start(int port) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", ConverterServer::handle);
        server.start();
        return server;
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8089;
        HttpServer server = start(port);
        int p = server.getAddress().getPort();
        System.out.println("ConverterServer listening on http://127.0.0.1:" + p
                + " - start the app with -Dhttp.proxyHost=127.0.0.1 -Dhttp.proxyPort=" + p);
    }

    private static void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath();
            Map<String, String> q = parseQuery(ex.getRequestURI().getRawQuery());
            List<String> texts = new ArrayList<>();
            if (path.endsWith("/v3url.php")) {
                String urls = q.get("url");
                if (urls == null || urls.isBlank()) { send(ex, 400, "missing url"); return; }
                for (String u : urls.trim().split("\\s+")) {
                    try {
                        texts.add(Jsoup.connect(u).get().text());
                    } catch (Exception e) {
                        send(ex, 502, "cannot fetch " + u + ": " + e); return;
                    }
                }
            } else if (path.endsWith("/v3secure.php")) {
                String html = sourceCode(ex);
                if (html == null) { send(ex, 400, "missing source_code"); return; }
                texts.add(Jsoup.parse(html).text());
            } else {
                send(ex, 404, "not found"); return;
            }
            byte[] pdf = pdf(texts, q.get("size"), "landscape".equalsIgnoreCase(q.get("orientation")));
            String name = q.getOrDefault("name", "").replaceAll(".*[/\\\\]", "").trim();
            if (name.isEmpty()) name = "converted";
            ex.getResponseHeaders().set("Content-Type", "application/pdf");
            ex.getResponseHeaders().set("Content-Disposition", "attachment; filename=" + name + ".pdf");
            ex.sendResponseHeaders(200, pdf.length);
            try (OutputStream os = ex.getResponseBody()) { os.write(pdf); }
        } catch (Exception e) {
            send(ex, 500, e.toString());
        } finally {
            ex.close();
        }
    }

    private static Map<String, String> parseQuery(String raw) {
        Map<String, String> m = new HashMap<>();
        if (raw == null) return m;
        for (String kv : raw.split("&")) {
            int i = kv.indexOf('=');
            String k = i < 0 ? kv : kv.substring(0, i);
            String v = i < 0 ? "" : kv.substring(i + 1);
            m.put(URLDecoder.decode(k, StandardCharsets.UTF_8), URLDecoder.decode(v, StandardCharsets.UTF_8));
        }
        return m;
    }

    /** The source_code part of a multipart/form-data body, or null. */
    private static String sourceCode(HttpExchange ex) throws IOException {
        String ct = ex.getRequestHeaders().getFirst("Content-Type");
        if (ct == null || !ct.contains("boundary=")) return null;
        String boundary = ct.substring(ct.indexOf("boundary=") + 9).split(";")[0].trim().replace("\"", "");
        String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.ISO_8859_1);
        for (String part : body.split("--" + java.util.regex.Pattern.quote(boundary))) {
            int h = part.indexOf("\r\n\r\n");
            if (h < 0 || !part.substring(0, h).matches("(?is).*name=\"?source_code\"?.*")) continue;
            String content = part.substring(h + 4);
            if (content.endsWith("\r\n")) content = content.substring(0, content.length() - 2);
            return new String(content.getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8);
        }
        return null;
    }

    private static byte[] pdf(List<String> texts, String size, boolean landscape) {
        Rectangle page = pageSize(size);
        if (landscape) page = new Rectangle(page.getHeight(), page.getWidth());
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        Document doc = new Document(page);
        PdfWriter writer = PdfWriter.getInstance(doc, out);
        doc.open();
        for (int i = 0; i < texts.size(); i++) {
            if (i > 0) doc.newPage();
            writer.setPageEmpty(false);
            doc.add(new Paragraph(texts.get(i)));
        }
        doc.close();
        return out.toByteArray();
    }

    private static Rectangle pageSize(String size) {
        if (size == null) return PageSize.LETTER;
        switch (size) {
            case "Comm10E": return new Rectangle(297, 684);  // 4.125 x 9.5 in
            case "DLE": return new Rectangle(312, 624);      // 110 x 220 mm
            case "Folio": return new Rectangle(595, 935);    // 210 x 330 mm
            default:
                try { return PageSize.getRectangle(size); } catch (RuntimeException e) { return PageSize.LETTER; }
        }
    }

    private static void send(HttpExchange ex, int status, String msg) throws IOException {
        byte[] b = msg.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "text/plain; charset=utf-8");
        ex.sendResponseHeaders(status, b.length);
        try (OutputStream os = ex.getResponseBody()) { os.write(b); }
    }
}
