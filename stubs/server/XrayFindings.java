/*
 * Stand-in for DxVision's X-ray analysis (an outside object-detection service; no model is here).
 * Plain image arithmetic on the stored image, read with the JDK (javax.imageio): the bright
 * (radiopaque) region, the pixels well above the image's mean brightness, is one detection
 * (class 1) boxed by that region's bounds as fractions [ymin, xmin, ymax, xmax], scored by its
 * contrast (its mean less the rest's mean, over 255); none when there is no such region or no
 * readable image. Answered in TensorFlow Object-Detection's shape, as models/Predictions reads it.
 */
package server;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.IOException;

import javax.imageio.ImageIO;

final class XrayFindings {

    /** How far above the mean brightness (0-255) a pixel is bright. */
    static final int ABOVE_MEAN = 64;

    private XrayFindings() {
    }

    /** {"predictions":[{"num_detections", "detection_boxes", "detection_scores", "detection_classes"}]} */
    static JsonObject of(byte[] image) {
        JsonArray boxes = new JsonArray(), scores = new JsonArray(), classes = new JsonArray();
        BufferedImage img;
        try {
            img = image == null ? null : ImageIO.read(new ByteArrayInputStream(image));
        } catch (IOException e) {
            img = null;
        }
        if (img != null) {
            int w = img.getWidth(), h = img.getHeight();
            int[] lum = new int[w * h];
            long sum = 0;
            for (int y = 0; y < h; y++)
                for (int x = 0; x < w; x++) {
                    int rgb = img.getRGB(x, y);
                    lum[y * w + x] = (299 * (rgb >> 16 & 255) + 587 * (rgb >> 8 & 255) + 114 * (rgb & 255)) / 1000;
                    sum += lum[y * w + x];
                }
            double mean = (double) sum / lum.length;
            int minX = w, minY = h, maxX = -1, maxY = -1, n = 0;
            long bright = 0;
            for (int i = 0; i < lum.length; i++) {
                if (lum[i] <= mean + ABOVE_MEAN) continue;
                int x = i % w, y = i / w;
                minX = Math.min(minX, x);
                minY = Math.min(minY, y);
                maxX = Math.max(maxX, x);
                maxY = Math.max(maxY, y);
                n++;
                bright += lum[i];
            }
            if (n > 0) {
                JsonArray box = new JsonArray();
                box.add((double) minY / h);
                box.add((double) minX / w);
                box.add((double) (maxY + 1) / h);
                box.add((double) (maxX + 1) / w);
                boxes.add(box);
                scores.add(Math.min(1, ((double) bright / n - (double) (sum - bright) / (lum.length - n)) / 255));
                classes.add(1);
            }
        }
        JsonObject p = new JsonObject();
        p.addProperty("num_detections", boxes.size());
        p.add("detection_boxes", boxes);
        p.add("detection_scores", scores);
        p.add("detection_classes", classes);
        JsonArray list = new JsonArray();
        list.add(p);
        JsonObject o = new JsonObject();
        o.add("predictions", list);
        return o;
    }
}
