/*
 * Part of the API server stand-in: the avatar service that contact pictures come from, which this
 * project cannot reach. A run registers a picture (one solid colour) for an email; GET
 * /avatar/<md5 of the trimmed, lower-cased email> answers it as a PNG, any other picture with 404.
 */
package apiserver;

import com.sun.net.httpserver.HttpExchange;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import javax.imageio.ImageIO;

public class Avatars {
    private static final int SIZE = 80;

    /** md5 of the email -> its picture as PNG */
    private final Map<String, byte[]> pictures = new HashMap<>();

    /** Serves a solid picture of the colour (0xRRGGBB) for the email. */
    public synchronized void add(String email, int rgb) throws IOException, NoSuchAlgorithmException {
        BufferedImage image = new BufferedImage(SIZE, SIZE, BufferedImage.TYPE_INT_RGB);
        for (int y = 0; y < SIZE; y++) {
            for (int x = 0; x < SIZE; x++) {
                image.setRGB(x, y, rgb);
            }
        }
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(image, "png", png);
        byte[] digest = MessageDigest.getInstance("MD5")
                .digest(email.trim().toLowerCase(Locale.US).getBytes(StandardCharsets.UTF_8));
        pictures.put(String.format("%032x", new BigInteger(1, digest)), png.toByteArray());
    }

    void serve(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        byte[] picture;
        synchronized (this) {
            picture = pictures.get(path.substring(path.lastIndexOf('/') + 1));
        }
        if (picture == null) {
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
            return;
        }
        exchange.getResponseHeaders().set("Content-Type", "image/png");
        exchange.sendResponseHeaders(200, picture.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(picture);
        }
    }
}
