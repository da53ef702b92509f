/*
 * Replacement server (stubs/server): stands in for the app's backend and for Google's Distance
 * Matrix in tests and runs on this machine, which can reach neither. This file: the web pages the
 * app's web views load (the data's web views, the magazine, the payment gateway and its return
 * page, the activation page) and the images it loads, as small PNGs generated here.
 */
package stubserver;

import com.google.gson.JsonObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.zip.CRC32;
import java.util.zip.DeflaterOutputStream;

final class Pages {

    private Pages() {
    }

    // ---------------------------------------------------------------------------------------------
    // PNG

    /** Image sizes by the first path segment after /img/. */
    private static final Map<String, int[]> SIZES = Map.of(
            "voucher", new int[]{640, 360},
            "partner", new int[]{96, 96},
            "menu", new int[]{72, 72},
            "logo", new int[]{160, 160},
            "map", new int[]{640, 320},
            "avatar", new int[]{160, 160});

    private static final int[] PALETTE = {0xc62828, 0xad1457, 0x6a1b9a, 0x283593, 0x1565c0, 0x00838f,
            0x2e7d32, 0x9e9d24, 0xff8f00, 0xd84315, 0x4e342e, 0x455a64};

    /**
     * GET /img/{kind}/{name}.png: a solid PNG. A name ending in -rrggbb has that colour; any other
     * gets one derived from the path. The size is the kind's (64x64 for unknown kinds).
     */
    static byte[] image(String path) {
        String[] parts = path.split("/");
        String kind = parts.length > 2 ? parts[2] : "";
        int[] size = SIZES.getOrDefault(kind, new int[]{64, 64});
        String name = parts[parts.length - 1].replaceFirst("\\.png$", "");
        int dash = name.lastIndexOf('-');
        int rgb;
        if (dash >= 0 && name.substring(dash + 1).matches("[0-9a-fA-F]{6}")) {
            rgb = Integer.parseInt(name.substring(dash + 1), 16);
        } else {
            rgb = PALETTE[Math.floorMod(path.hashCode(), PALETTE.length)];
        }
        return png(size[0], size[1], (x, y) -> rgb);
    }

    /** A barcode-like PNG of a text: one bar per bit of its bytes, black on white. */
    static byte[] barcode(String text) {
        byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        int bars = bytes.length * 8;
        int unit = 3;
        int margin = 20;
        int w = bars * unit + 2 * margin;
        return png(w, 120, (x, y) -> {
            int bar = (x - margin) / unit;
            if (x < margin || bar >= bars || y < 10 || y >= 110) return 0xffffff;
            boolean on = ((bytes[bar / 8] >> (7 - bar % 8)) & 1) == 1;
            return on ? 0x000000 : 0xffffff;
        });
    }

    interface Pixels {
        int rgb(int x, int y);
    }

    static byte[] png(int w, int h, Pixels pixels) {
        try {
            ByteArrayOutputStream raw = new ByteArrayOutputStream();
            try (DeflaterOutputStream z = new DeflaterOutputStream(raw)) {
                byte[] row = new byte[1 + 3 * w];
                for (int y = 0; y < h; y++) {
                    row[0] = 0;   // filter: none
                    for (int x = 0; x < w; x++) {
                        int c = pixels.rgb(x, y);
                        row[1 + 3 * x] = (byte) (c >> 16);
                        row[2 + 3 * x] = (byte) (c >> 8);
                        row[3 + 3 * x] = (byte) c;
                    }
                    z.write(row);
                }
            }
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            out.write(new byte[]{(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1a, '\n'});
            ByteBuffer ihdr = ByteBuffer.allocate(13).putInt(w).putInt(h)
                    .put((byte) 8).put((byte) 2).put((byte) 0).put((byte) 0).put((byte) 0);
            chunk(out, "IHDR", ihdr.array());
            chunk(out, "IDAT", raw.toByteArray());
            chunk(out, "IEND", new byte[0]);
            return out.toByteArray();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    private static void chunk(ByteArrayOutputStream out, String type, byte[] data) throws IOException {
        byte[] t = type.getBytes(StandardCharsets.US_ASCII);
        out.write(ByteBuffer.allocate(4).putInt(data.length).array());
        out.write(t);
        out.write(data);
        CRC32 crc = new CRC32();
        crc.update(t);
        crc.update(data);
        out.write(ByteBuffer.allocate(4).putInt((int) crc.getValue()).array());
    }

    // ---------------------------------------------------------------------------------------------
    // HTML

    /** The page script: calls the JS interfaces the app registers, when they are there. */
    private static final String SCRIPT = "<script>\n"
            + "function reloadData() { if (window.reloadDataMe) { reloadDataMe.postMessage(); } }\n"
            + "function openVoucher(id) { if (window.showVoucher) { showVoucher.postMessage(String(id)); } }\n"
            + "</script>\n";

    static String page(String title, String body) {
        return "<!DOCTYPE html>\n<html lang=\"cs\"><head><meta charset=\"utf-8\">"
                + "<meta name=\"viewport\" content=\"width=device-width, initial-scale=1\">"
                + "<title>" + esc(title) + "</title>" + SCRIPT + "</head>\n<body>\n<h1>" + esc(title) + "</h1>\n"
                + body + "\n</body></html>\n";
    }

    /** The X-EM-* headers the app sends with a web view's page, as the page shows them. */
    static String settings(Map<String, String> headers) {
        StringBuilder b = new StringBuilder("<p class=\"nastaveni\">");
        String[][] names = {{"X-EM-Language", "Jazyk"}, {"X-EM-Country", "Země"}, {"X-EM-Visual-Mode", "Vzhled"},
                {"X-EM-User-Token", "Přihlášení"}};
        for (String[] n : names) {
            String v = headers.get(n[0]);
            if (v == null) continue;
            b.append(esc(n[1])).append(": ").append(n[0].equals("X-EM-User-Token") ? "ano" : esc(v)).append(". ");
        }
        return b.append("</p>").toString();
    }

    static String voucherButtons(List<JsonObject> vouchers) {
        StringBuilder b = new StringBuilder("<ul>");
        for (JsonObject v : vouchers) {
            b.append("<li><button class=\"kupon\" onclick=\"openVoucher(").append(v.get("id").getAsInt()).append(")\">")
                    .append(esc(Http.str(v, "name"))).append(" (").append(esc(Http.str(v, "sale"))).append(")</button></li>");
        }
        return b.append("</ul>").toString();
    }

    static final String RELOAD_BUTTON =
            "<p><button id=\"obnovit\" onclick=\"reloadData()\">Obnovit moje kupóny</button></p>";

    /** Text of the data's own web pages (/web/{slug}); other slugs get a short generic page. */
    static String webText(String slug) {
        switch (slug) {
            case "o-akci":
                return "<p>Apetit piknik je týden dobrého jídla: v kavárnách, pekárnách a bistrech v Praze a "
                        + "Bratislavě čekají na návštěvníky slevy a dárky.</p>";
            case "pravidla":
                return "<p>Každý kupón platí na uvedených provozovnách v době konání akce. Jednorázový kupón lze "
                        + "uplatnit jednou, kupóny pro předplatitele vyžadují zaplacené předplatné.</p>";
            case "kontakt":
                return "<p>Pořadatel akce: Apetit piknik, Milady Horákové 12, 170 00 Praha 7. "
                        + "E-mail: info@app.example.</p>";
            default:
                return "<p>Stránka partnera akce Apetit piknik.</p>";
        }
    }

    static String esc(String s) {
        if (s == null) return "";
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }
}
