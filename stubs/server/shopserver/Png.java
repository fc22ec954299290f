// Stand-in for the app's shop server (www.market.example): placeholder pictures and image-type sniffing.
package shopserver;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.zip.CRC32;
import java.util.zip.Deflater;

/** Solid-colour PNG placeholders made in code, and the type of an uploaded picture judged by its bytes. */
final class Png {
    private Png() {
    }

    static final int SIZE = 64;

    /** A SIZE x SIZE PNG in one colour taken from the path's hash. */
    static byte[] forPath(String path) {
        int h = path.hashCode();
        // keep the colour away from black and white so the placeholder is visible on any background
        int r = 64 + ((h >>> 16) & 0x7f);
        int g = 64 + ((h >>> 8) & 0x7f);
        int b = 64 + (h & 0x7f);
        return solid(SIZE, SIZE, r, g, b);
    }

    static byte[] solid(int width, int height, int r, int g, int b) {
        try {
            byte[] raw = new byte[height * (1 + width * 3)];
            int i = 0;
            for (int y = 0; y < height; y++) {
                raw[i++] = 0; // filter: none
                for (int x = 0; x < width; x++) {
                    raw[i++] = (byte) r;
                    raw[i++] = (byte) g;
                    raw[i++] = (byte) b;
                }
            }
            Deflater deflater = new Deflater();
            deflater.setInput(raw);
            deflater.finish();
            ByteArrayOutputStream z = new ByteArrayOutputStream();
            byte[] buf = new byte[4096];
            while (!deflater.finished()) {
                z.write(buf, 0, deflater.deflate(buf));
            }
            deflater.end();

            ByteArrayOutputStream out = new ByteArrayOutputStream();
            out.write(new byte[] {(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1a, '\n'});
            ByteArrayOutputStream ihdr = new ByteArrayOutputStream();
            DataOutputStream d = new DataOutputStream(ihdr);
            d.writeInt(width);
            d.writeInt(height);
            d.writeByte(8); // bit depth
            d.writeByte(2); // colour type: RGB
            d.writeByte(0); // compression
            d.writeByte(0); // filter
            d.writeByte(0); // interlace
            chunk(out, "IHDR", ihdr.toByteArray());
            chunk(out, "IDAT", z.toByteArray());
            chunk(out, "IEND", new byte[0]);
            return out.toByteArray();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    private static void chunk(ByteArrayOutputStream out, String type, byte[] data) throws IOException {
        DataOutputStream d = new DataOutputStream(out);
        byte[] t = type.getBytes(StandardCharsets.US_ASCII);
        d.writeInt(data.length);
        d.write(t);
        d.write(data);
        CRC32 crc = new CRC32();
        crc.update(t);
        crc.update(data);
        d.writeInt((int) crc.getValue());
    }

    /** "png" or "jpg" judged from the magic bytes; null when it is no picture. */
    static String imageType(byte[] b) {
        if (b == null || b.length < 4) {
            return null;
        }
        if ((b[0] & 0xff) == 0x89 && b[1] == 'P' && b[2] == 'N' && b[3] == 'G') {
            return "png";
        }
        if ((b[0] & 0xff) == 0xff && (b[1] & 0xff) == 0xd8 && (b[2] & 0xff) == 0xff) {
            return "jpg";
        }
        return null;
    }

    static String contentType(String type) {
        if ("jpg".equals(type)) {
            return "image/jpeg";
        }
        return type == null ? "application/octet-stream" : "image/" + type;
    }
}
