// Stand-in for the skin server that SkinNetwork talks to, which can't be had here. A GET answers the
// file of that name from its folder (404 when there is none); a POST of SkinNetwork's multipart form
// stores the bytes of its "skinfile" part under that part's file name in the folder.
// Run: java -cp target/classes standin.SkinServer <port> <folder>
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class SkinServer
{
    private static final Pattern SKINFILE = Pattern.compile("name=\"skinfile\"; filename=\"([^\"]*)\"");

    public static void main(String[] args) throws IOException
    {
        start(Integer.parseInt(args[0]), new File(args[1]));
    }

    public static HttpServer start(int port, File folder) throws IOException
    {
        HttpServer server = HttpServer.create(new InetSocketAddress(port), 0);
        server.createContext("/", exchange -> {
            try (exchange) {
                if ("POST".equals(exchange.getRequestMethod())) {
                    String name = store(exchange, folder);
                    answer(exchange, name == null ? 400 : 200, name == null ? "no skinfile" : "stored " + name);
                } else {
                    File file = new File(folder, new File(exchange.getRequestURI().getPath()).getName());
                    if (file.isFile()) {
                        answer(exchange, 200, Files.readAllBytes(file.toPath()));
                    } else {
                        answer(exchange, 404, "no such skin");
                    }
                }
            }
        });
        server.start();
        return server;
    }

    /** Stores the skinfile part of the multipart body and gives its file name, or null without one. */
    private static String store(HttpExchange exchange, File folder) throws IOException
    {
        String type = exchange.getRequestHeaders().getFirst("Content-Type");
        String delimiter = "\n--" + type.substring(type.indexOf("boundary=") + "boundary=".length());
        // ISO-8859-1 keeps every byte as one char, so the file's bytes come back unchanged
        String body = "\n" + new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.ISO_8859_1);
        for (String part : body.split(Pattern.quote(delimiter))) {
            int headerEnd = part.indexOf("\n\n");
            Matcher skinfile = SKINFILE.matcher(headerEnd < 0 ? "" : part.substring(0, headerEnd));
            if (skinfile.find()) {
                String name = new File(skinfile.group(1)).getName();
                Files.write(new File(folder, name).toPath(),
                        part.substring(headerEnd + 2).getBytes(StandardCharsets.ISO_8859_1));
                return name;
            }
        }
        return null;
    }

    private static void answer(HttpExchange exchange, int status, String text) throws IOException
    {
        answer(exchange, status, text.getBytes(StandardCharsets.UTF_8));
    }

    private static void answer(HttpExchange exchange, int status, byte[] body) throws IOException
    {
        exchange.sendResponseHeaders(status, body.length);
        exchange.getResponseBody().write(body);
    }
}
