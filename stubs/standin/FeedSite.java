/*
 * Stand-in for the recipe sites whose feeds the metadata names: /feeds/<file> serves the sample
 * RSS 2.0, Atom and RDF feeds of stubs/standin/feeds/ (and the photo one item shows), with their
 * links pointing at this server; /media/<name>.wav is the audio a podcast item encloses.
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

public class FeedSite implements HttpHandler {
    // Read relative to the working directory: Maven runs from the project root.
    private static final File FEEDS = new File("stubs/standin/feeds");
    private static final int RATE = 8000;

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String name = path.substring(path.lastIndexOf('/') + 1);
        File file = new File(FEEDS, name);
        byte[] body;
        String type;
        if (path.startsWith("/media/") && name.endsWith(".wav")) {
            body = wav(2);
            type = "audio/wav";
        } else if (path.startsWith("/feeds/") && file.isFile() && name.endsWith(".png")) {
            body = Files.readAllBytes(file.toPath());
            type = "image/png";
        } else if (path.startsWith("/feeds/") && file.isFile()) {
            String origin = "http://" + exchange.getRequestHeaders().getFirst("Host");
            body = new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8)
                    .replace("{origin}", origin).getBytes(StandardCharsets.UTF_8);
            type = "application/xml; charset=utf-8";
        } else {
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
            return;
        }
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    /**
     * A 440 Hz tone of the given seconds: 16-bit mono PCM at 8 kHz in a WAV file.
     */
    static byte[] wav(int seconds) {
        int samples = RATE * seconds;
        ByteBuffer buffer = ByteBuffer.allocate(44 + samples * 2).order(ByteOrder.LITTLE_ENDIAN);
        buffer.put("RIFF".getBytes(StandardCharsets.US_ASCII)).putInt(36 + samples * 2)
                .put("WAVEfmt ".getBytes(StandardCharsets.US_ASCII)).putInt(16)
                .putShort((short) 1).putShort((short) 1).putInt(RATE).putInt(RATE * 2)
                .putShort((short) 2).putShort((short) 16)
                .put("data".getBytes(StandardCharsets.US_ASCII)).putInt(samples * 2);
        for (int i = 0; i < samples; i++) {
            buffer.putShort((short) (Math.sin(2 * Math.PI * 440 * i / RATE) * 8000));
        }
        return buffer.array();
    }
}
