/*
 * Stand-in for the app's backend server: the images its CDN hosts serve, drawn here (headless AWT) from
 * the request: map tiles (a plain grid per tile), the default avatar, markers in the asked colour and
 * geo-tag photos scaled to the asked size.
 */
package backend;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Polygon;
import java.awt.RenderingHints;
import java.awt.geom.Ellipse2D;
import java.awt.image.BufferedImage;

final class Images {
    private Images() {
    }

    /** d = "zoom,x,y" -> a 256 x 256 tile shaded by its coordinates, with a grid; null for a bad d. */
    static BufferedImage tile(String d) {
        String[] parts = d == null ? new String[0] : d.split(",");
        if (parts.length != 3 || !d.matches("\\d+,\\d+,\\d+")) return null;
        int zoom = Integer.parseInt(parts[0]);
        int x = Integer.parseInt(parts[1]);
        int y = Integer.parseInt(parts[2]);
        BufferedImage tile = new BufferedImage(256, 256, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = tile.createGraphics();
        g.setColor(new Color(226 + (x + y) % 2 * 12, 232 + zoom % 4 * 4, 216 + (x * 7 + y * 3) % 5 * 6));
        g.fillRect(0, 0, 256, 256);
        g.setColor(new Color(200, 200, 190));
        for (int line = 0; line < 256; line += 64) {
            g.drawLine(line, 0, line, 255);
            g.drawLine(0, line, 255, line);
        }
        g.dispose();
        return tile;
    }

    /** The default avatar at the device density: a grey disc with a white head and shoulders. */
    static BufferedImage avatar(double density) {
        int size = Math.max(8, Math.min(256, (int) Math.round(40 * density)));
        BufferedImage image = new BufferedImage(size, size, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = smooth(image);
        g.setColor(new Color(0xAFAFAF));
        g.fillOval(0, 0, size, size);
        g.setClip(new Ellipse2D.Double(0, 0, size, size));
        g.setColor(Color.WHITE);
        g.fillOval(size * 5 / 16, size / 6, size * 3 / 8, size * 3 / 8);
        g.fillOval(size / 6, size * 3 / 5, size * 2 / 3, size * 2 / 3);
        g.dispose();
        return image;
    }

    /** A map pin in colour c (RRGGBB, grey when unreadable) at the device density. */
    static BufferedImage marker(String c, double density) {
        Color colour = c != null && c.matches("[0-9A-Fa-f]{6}") ? new Color(Integer.parseInt(c, 16)) : new Color(0xAFAFAF);
        int width = Math.max(8, Math.min(192, (int) Math.round(24 * density)));
        int height = width * 4 / 3;
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = smooth(image);
        g.setColor(colour);
        g.fillPolygon(new Polygon(new int[] {width / 6, width * 5 / 6, width / 2}, new int[] {width * 2 / 3, width * 2 / 3, height}, 3));
        g.fillOval(1, 1, width - 2, width - 2);
        g.setColor(colour.darker());
        g.setStroke(new BasicStroke(Math.max(1f, (float) density)));
        g.drawOval(1, 1, width - 2, width - 2);
        g.setColor(Color.WHITE);
        g.fillOval(width / 3, width / 3, width / 3, width / 3);
        g.dispose();
        return image;
    }

    /** The image turned clockwise by orientation (0, 90, 180, 270) and scaled to fit width x height. */
    static BufferedImage fit(BufferedImage source, int orientation, int width, int height) {
        boolean sideways = orientation == 90 || orientation == 270;
        int sourceWidth = sideways ? source.getHeight() : source.getWidth();
        int sourceHeight = sideways ? source.getWidth() : source.getHeight();
        double scale = Math.min((double) Math.max(1, width) / sourceWidth, (double) Math.max(1, height) / sourceHeight);
        int outWidth = Math.max(1, (int) Math.round(sourceWidth * scale));
        int outHeight = Math.max(1, (int) Math.round(sourceHeight * scale));
        BufferedImage image = new BufferedImage(outWidth, outHeight, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = smooth(image);
        g.translate(outWidth / 2.0, outHeight / 2.0);
        g.rotate(Math.toRadians(orientation));
        g.scale(scale, scale);
        g.drawImage(source, -source.getWidth() / 2, -source.getHeight() / 2, null);
        g.dispose();
        return image;
    }

    private static Graphics2D smooth(BufferedImage image) {
        Graphics2D g = image.createGraphics();
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
        return g;
    }
}
