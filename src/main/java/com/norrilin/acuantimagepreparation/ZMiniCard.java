/*
 * Each operation converts Bitmaps into three-channel BGR Mats with toMat. For detection it works
 * on a copy scaled to a working size and maps coordinates back by the same scale. Results go out
 * as new Bitmaps or as fields read through the getters. The two detectors share the region field,
 * so whichever ran last decides what getDocumentRegion gives. Mats are added to the mats list
 * through track and hold native memory until release; the returned Bitmaps have their own pixels
 * and outlive release.
 */
package com.norrilin.acuantimagepreparation;

import android.graphics.Bitmap;
import android.graphics.Point;

import com.norrilin.acuantcommon.helper.CardDetectorHelper;
import com.norrilin.acuantcommon.model.Credential;
import com.norrilin.acuantimagepreparation.model.NorrilinImage;

import org.opencv.core.Core;
import org.opencv.core.CvType;
import org.opencv.core.Mat;
import org.opencv.core.MatOfDouble;
import org.opencv.core.MatOfPoint;
import org.opencv.core.MatOfPoint2f;
import org.opencv.core.Rect;
import org.opencv.core.Scalar;
import org.opencv.core.Size;
import org.opencv.imgproc.Imgproc;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import kotlin.Pair;

/**
 * The imaging core on OpenCV. Every Mat it makes is kept until release(), and a detection keeps
 * its region, card type and size for the getters that follow it.
 *
 * Signature: an APP15 segment right after the JPEG's SOI, holding "ZMCSIG1\0" and the
 * HMAC-SHA256 of the file without that segment, keyed with the account's subscription id.
 */
final class ZMiniCard {
    enum CardType { none, id, passport }

    private static final String VERSION = "ZMiniCard 1.0";
    /**
     * Longest side in pixels for detection and glare work; smaller images are not enlarged.
     */
    private static final int WORK_SIZE = 1024;
    /**
     * Width over height of an ID-1 card in millimetres, about 1.586.
     */
    private static final double ID1_RATIO = 85.6 / 53.98;
    private static final byte[] SIGNATURE_ID = "ZMCSIG1\0".getBytes(StandardCharsets.US_ASCII);
    /**
     * Marker 2, length field 2, identifier 8 and HMAC 32 bytes make 44 in all. The length field
     * holds 42, counting itself but not the marker.
     */
    private static final int SIGNATURE_SEGMENT_LENGTH = 4 + SIGNATURE_ID.length + 32;

    static {
        nu.pattern.OpenCV.loadLocally();
    }

    private final List<Mat> mats = new ArrayList<>();
    private Point[] region;
    private CardType cardType = CardType.none;
    /**
     * Set only by a successful detectDocumentLight; detectMrz and failed detections leave the
     * previous values in place.
     */
    private int targetWidth;
    private int targetHeight;

    void release() {
        for (Mat mat : mats) {
            mat.release();
        }
        mats.clear();
    }

    /**
     * Four corners in the full image's pixels, from the last detection of either kind, or null if
     * that detection found nothing.
     */
    Point[] getDocumentRegion() {
        return region;
    }

    CardType getCardType() {
        return cardType;
    }

    int getTargetWidth() {
        return targetWidth;
    }

    int getTargetHeight() {
        return targetHeight;
    }

    String getCvmlVersion() {
        return VERSION + " (OpenCV " + Core.VERSION + ")";
    }

    /**
     * Finds a document on a table: the largest shape whose colour differs from the table's (the
     * mean colour of the image's border), dark bands of the document included, reduced to four
     * corners ordered top-left, top-right, bottom-right, bottom-left. Gives 1 when found.
     */
    int detectDocumentLight(Bitmap bitmap) {
        // Cleared first, so a failed detection leaves no region from an earlier call.
        region = null;
        cardType = CardType.none;
        Mat color = toMat(bitmap);
        // Example: a 4000x3000 photo gives a scale of 1024/4000 = 0.256 and a 1024x768 working
        // image; an 800-pixel image keeps a scale of 1.
        double scale = Math.min(1.0, WORK_SIZE / (double) Math.max(color.cols(), color.rows()));
        Mat small = track(new Mat());
        Imgproc.resize(color, small, new Size(), scale, scale, Imgproc.INTER_AREA);
        Imgproc.GaussianBlur(small, small, new Size(5, 5), 0);
        // An 8-pixel frame of 255 around a zero centre. The mean below averages only that frame,
        // so the document must not reach the image's edges.
        Mat border = track(new Mat(small.size(), CvType.CV_8U, Scalar.all(255)));
        Imgproc.rectangle(border, new org.opencv.core.Point(8, 8),
                new org.opencv.core.Point(small.cols() - 9, small.rows() - 9), Scalar.all(0), -1);
        Mat difference = track(new Mat());
        Core.absdiff(small, Core.mean(small, border), difference);
        List<Mat> channels = new ArrayList<>();
        Core.split(difference, channels);
        mats.addAll(channels);
        // Taking the maximum over the three channels lets a change in any one colour count.
        // Against a table of (200,200,200), a pixel of (150,210,205) differs by 50 and passes the
        // threshold of 40.
        Mat mask = channels.get(0);
        Core.max(mask, channels.get(1), mask);
        Core.max(mask, channels.get(2), mask);
        Imgproc.threshold(mask, mask, 40, 255, Imgproc.THRESH_BINARY);
        // Closing with a 9x9 square fills text and other small gaps inside the document.
        Imgproc.morphologyEx(mask, mask, Imgproc.MORPH_CLOSE,
                track(Imgproc.getStructuringElement(Imgproc.MORPH_RECT, new Size(9, 9))));
        // The blur spreads the document's edge onto the table: the mask reaches about a pixel past it.
        Imgproc.erode(mask, mask, track(new Mat()));

        // Only the largest external contour counts. For a 1024x768 working image it must cover
        // between about 78,600 and 747,100 pixels.
        MatOfPoint largest = null;
        double largestArea = 0;
        for (MatOfPoint contour : contours(mask)) {
            double area = Imgproc.contourArea(contour);
            if (area > largestArea) {
                largest = contour;
                largestArea = area;
            }
        }
        // Too small to be a document, or the whole frame (no edge was found).
        if (largest == null || largestArea < 0.1 * small.total() || largestArea > 0.95 * small.total()) {
            return 0;
        }

        MatOfPoint2f curve = track(new MatOfPoint2f(largest.toArray()));
        MatOfPoint2f approx = track(new MatOfPoint2f());
        // The tolerance is 2% of the perimeter, so a contour 3000 pixels around may stray 60
        // pixels from the polygon.
        Imgproc.approxPolyDP(curve, approx, 0.02 * Imgproc.arcLength(curve, true), true);
        org.opencv.core.Point[] corners = new org.opencv.core.Point[4];
        if (approx.rows() == 4) {
            corners = approx.toArray();
        } else {
            // Rounded or clipped outlines that do not reduce to four vertices fall back to the
            // corners of their minimum-area rotated rectangle.
            Imgproc.minAreaRect(curve).points(corners);
        }

        region = new Point[4];
        // Neither source gives a reliable order, so order sorts the corners before they are scaled
        // back to the full image.
        org.opencv.core.Point[] ordered = order(corners);
        for (int i = 0; i < 4; i++) {
            region[i] = new Point((int) Math.round(ordered[i].x / scale), (int) Math.round(ordered[i].y / scale));
        }
        // Opposite edges are averaged to even out perspective: a top of 1000 and a bottom of 980
        // give a width of 990.
        double width = (distance(region[0], region[1]) + distance(region[2], region[3])) / 2;
        double height = (distance(region[1], region[2]) + distance(region[3], region[0])) / 2;
        targetWidth = (int) Math.round(width);
        targetHeight = (int) Math.round(height);
        float ratio = CardDetectorHelper.calculateAspectRatio((float) width, (float) height);
        // The large-document test comes first, so it decides when both tests could apply. The ID
        // band is ±10%, about 1.427 to 1.744; any other ratio still returns 1, with cardType none.
        if (CardDetectorHelper.isLargeDocument(ratio)) {
            cardType = CardType.passport;
        } else if (Math.abs(ratio - ID1_RATIO) <= 0.1 * ID1_RATIO) {
            cardType = CardType.id;
        }
        return 1;
    }

    /**
     * Maps the four corners (top-left, top-right, bottom-right, bottom-left) onto an upright
     * rectangle of the given width and the region's own aspect ratio.
     */
    Bitmap cropDocument(Bitmap bitmap, Point[] corners, int width) {
        // Example: a region about 990 by 624, cropped to width 1000, gets height round(1000 × 624
        // / 990) = 630.
        double regionWidth = (distance(corners[0], corners[1]) + distance(corners[2], corners[3])) / 2;
        double regionHeight = (distance(corners[1], corners[2]) + distance(corners[3], corners[0])) / 2;
        int height = (int) Math.round(width * regionHeight / regionWidth);
        MatOfPoint2f from = track(new MatOfPoint2f(cv(corners[0]), cv(corners[1]), cv(corners[2]), cv(corners[3])));
        // The target corners follow the same top-left, top-right, bottom-right, bottom-left order
        // as the source; another order would mirror or twist the result.
        MatOfPoint2f to = track(new MatOfPoint2f(new org.opencv.core.Point(0, 0), new org.opencv.core.Point(width, 0),
                new org.opencv.core.Point(width, height), new org.opencv.core.Point(0, height)));
        Mat transform = track(Imgproc.getPerspectiveTransform(from, to));
        Mat cropped = track(new Mat());
        // Output pixels that fall outside the source are filled with black, OpenCV's default
        // constant border.
        Imgproc.warpPerspective(toMat(bitmap), cropped, transform, new Size(width, height), Imgproc.INTER_LINEAR);
        return toBitmap(cropped);
    }

    /**
     * Finds the machine-readable zone: wide bands of dark characters on a light ground, at least
     * half the image wide. Its region is the box of the lowest band and of the bands of about its
     * width stacked above it, each within four band heights of the next, with a small margin.
     * Gives 1 when found.
     */
    int detectMrz(Bitmap bitmap) {
        // Only the region is reset; cardType and the target size keep their earlier values.
        region = null;
        Mat gray = gray(bitmap);
        // Every image is scaled to 800 pixels wide, and enlarged if narrower; a 3200-wide photo
        // gets a scale of 0.25.
        double scale = 800.0 / gray.cols();
        Mat small = track(new Mat());
        Imgproc.resize(gray, small, new Size(), scale, scale, Imgproc.INTER_AREA);
        Imgproc.GaussianBlur(small, small, new Size(3, 3), 0);
        Mat rectKernel = track(Imgproc.getStructuringElement(Imgproc.MORPH_RECT, new Size(17, 6)));
        Mat blackhat = track(new Mat());
        // Blackhat keeps dark details smaller than the wide kernel that sit on a lighter ground,
        // which here are the characters.
        Imgproc.morphologyEx(small, blackhat, Imgproc.MORPH_BLACKHAT, rectKernel);
        Mat gradient = track(new Mat());
        // A kernel size of -1 selects the 3x3 Scharr filter; the x derivative responds to the
        // vertical strokes of characters.
        Imgproc.Sobel(blackhat, gradient, CvType.CV_32F, 1, 0, -1);
        Core.absdiff(gradient, Scalar.all(0), gradient);
        // Stretched to 0..255 before the 8-bit conversion, so Otsu sees the full range.
        Core.normalize(gradient, gradient, 0, 255, Core.NORM_MINMAX);
        gradient.convertTo(gradient, CvType.CV_8U);
        Imgproc.morphologyEx(gradient, gradient, Imgproc.MORPH_CLOSE, rectKernel);
        Mat mask = track(new Mat());
        // Otsu chooses the threshold from the histogram, so the 0 given here is ignored.
        Imgproc.threshold(gradient, mask, 0, 255, Imgproc.THRESH_BINARY | Imgproc.THRESH_OTSU);
        Imgproc.morphologyEx(mask, mask, Imgproc.MORPH_CLOSE,
                track(Imgproc.getStructuringElement(Imgproc.MORPH_RECT, new Size(28, 28))));
        // Four erosions with the default 3x3 kernel remove blobs too thin to be text lines.
        Imgproc.erode(mask, mask, track(new Mat()), new org.opencv.core.Point(-1, -1), 4);
        // Clears 5% at each side, 40 pixels at the working width of 800, so marks along the image
        // edges cannot form bands.
        int border = (int) (0.05 * small.cols());
        Imgproc.rectangle(mask, new org.opencv.core.Point(0, 0),
                new org.opencv.core.Point(border, small.rows()), Scalar.all(0), -1);
        Imgproc.rectangle(mask, new org.opencv.core.Point(small.cols() - border, 0),
                new org.opencv.core.Point(small.cols(), small.rows()), Scalar.all(0), -1);

        List<Rect> bands = new ArrayList<>();
        for (MatOfPoint contour : contours(mask)) {
            Rect box = Imgproc.boundingRect(contour);
            // A band must be more than five times as wide as it is tall and wider than half the
            // image, which is over 400 pixels here.
            if (box.width > 5 * box.height && box.width > 0.5 * small.cols()) {
                bands.add(box);
            }
        }
        if (bands.isEmpty()) {
            return 0;
        }
        // Sorted by top edge with the lowest band first; the loop then grows the lowest band
        // upward.
        bands.sort(Comparator.comparingInt((Rect band) -> band.y).reversed());
        Rect best = bands.get(0);
        for (Rect band : bands) {
            // Gap from the current box's top to this band's bottom. The lowest band itself gives a
            // negative gap and is skipped.
            int gap = best.y - (band.y + band.height);
            // Width is compared with the lowest band, not with the grown box. Example: the lowest
            // band has y 500, height 30 and width 600. A band at y 440 with height 30 and width
            // 590 leaves a gap of 30 (under 120) and a width difference of 10 (under 120), so the
            // box becomes y 440 with height 90.
            if (gap >= 0 && gap < 4 * band.height && Math.abs(band.width - bands.get(0).width) < 0.2 * bands.get(0).width) {
                int left = Math.min(best.x, band.x);
                int right = Math.max(best.x + best.width, band.x + band.width);
                best = new Rect(left, band.y, right - left, best.y + best.height - band.y);
            }
        }
        // A 3% margin, 24 pixels across at width 800, clamped to the image.
        int padX = (int) (0.03 * small.cols());
        int padY = (int) (0.03 * small.rows());
        int left = Math.max(0, best.x - padX);
        int top = Math.max(0, best.y - padY);
        int right = Math.min(small.cols(), best.x + best.width + padX);
        int bottom = Math.min(small.rows(), best.y + best.height + padY);
        // Divided by the scale to get back to full-image pixels, truncated toward zero.
        region = new Point[]{
                new Point((int) (left / scale), (int) (top / scale)),
                new Point((int) (right / scale), (int) (top / scale)),
                new Point((int) (right / scale), (int) (bottom / scale)),
                new Point((int) (left / scale), (int) (bottom / scale))};
        return 1;
    }

    /**
     * Black marks on white, with a threshold that follows the local brightness.
     */
    Bitmap threshold(Bitmap bitmap) {
        Mat gray = gray(bitmap);
        Mat binary = track(new Mat());
        // Division binds before |, so the block is a sixteenth of the shorter side, made odd and
        // at least 3. A shorter side of 800 gives 51; one of 30 gives 1 and so 3.
        int block = Math.max(3, Math.min(gray.cols(), gray.rows()) / 16 | 1);
        // A pixel turns black only when it is at least 10 below its Gaussian-weighted
        // neighbourhood mean; otherwise it turns white.
        Imgproc.adaptiveThreshold(gray, binary, 255, Imgproc.ADAPTIVE_THRESH_GAUSSIAN_C, Imgproc.THRESH_BINARY, block, 10);
        return toBitmap(binary);
    }

    Bitmap resize(Bitmap bitmap, int longSide) {
        Mat source = toMat(bitmap);
        // There is no cap here, so smaller images are enlarged. Example: 4000x3000 to longSide
        // 2000 gives scale 0.5 and 2000x1500; area sampling shrinks and cubic enlarges.
        double scale = longSide / (double) Math.max(source.cols(), source.rows());
        Mat resized = track(new Mat());
        Imgproc.resize(source, resized, new Size(), scale, scale, scale < 1 ? Imgproc.INTER_AREA : Imgproc.INTER_CUBIC);
        return toBitmap(resized);
    }

    /**
     * 0 to 1 from the variance of the Laplacian: 100 gives 0.5; a blurred image stays near 0.
     */
    float sharpness(Bitmap bitmap) {
        Mat laplacian = track(new Mat());
        // Runs at the image's own resolution, not at the working size.
        Imgproc.Laplacian(gray(bitmap), laplacian, CvType.CV_64F);
        MatOfDouble mean = new MatOfDouble();
        MatOfDouble deviation = new MatOfDouble();
        Core.meanStdDev(laplacian, track(mean), track(deviation));
        // Variance 300 gives 0.75, and a flat image with variance 0 gives 0.
        double variance = Math.pow(deviation.get(0, 0)[0], 2);
        return (float) (variance / (variance + 100));
    }

    /**
     * 0 to 1: the share of near-white pixels that stand clearly above their surroundings
     * (a white ground does not count); 5% of the image gives 1.
     */
    float glare(Bitmap bitmap) {
        Mat small = workSize(gray(bitmap));
        Mat surroundings = track(new Mat());
        // A quarter of the long side, made odd: 1024 gives 257.
        int kernel = Math.max(small.cols(), small.rows()) / 4 | 1;
        Imgproc.blur(small, surroundings, new Size(kernel, kernel));
        Mat raised = track(new Mat());
        // 8-bit subtraction stops at 0, so pixels darker than their surroundings count as not
        // raised.
        Core.subtract(small, surroundings, raised);
        Imgproc.threshold(raised, raised, 20, 255, Imgproc.THRESH_BINARY);
        Mat bright = track(new Mat());
        Imgproc.threshold(small, bright, 240, 255, Imgproc.THRESH_BINARY);
        // A pixel is kept only where it is both above 240 and more than 20 above its surroundings.
        Core.bitwise_and(bright, raised, bright);
        // Scaled by 20 and capped, so 1% of the pixels gives 0.2.
        return (float) Math.min(1.0, 20.0 * Core.countNonZero(bright) / small.total());
    }

    /**
     * Moire shows as isolated peaks in the spectrum. Raw: the highest peak over the mean of the
     * upper frequencies (axes left out, where straight edges fall), 10 to 25 for a plain photo;
     * normalized: 0 up to 25, 100 from 65.
     */
    Pair<Integer, Integer> moire(Bitmap bitmap) {
        int n = 256;
        Mat square = track(new Mat());
        Imgproc.resize(gray(bitmap), square, new Size(n, n), 0, 0, Imgproc.INTER_AREA);
        Mat signal = track(new Mat());
        square.convertTo(signal, CvType.CV_32F);
        Core.subtract(signal, Core.mean(signal), signal);
        Mat window = track(new Mat());
        // The Hanning window tapers the image to zero at its edges, so the borders add no false
        // lines to the spectrum.
        Imgproc.createHanningWindow(window, new Size(n, n), CvType.CV_32F);
        Core.multiply(signal, window, signal);
        Mat spectrum = track(new Mat());
        Core.dft(signal, spectrum, Core.DFT_COMPLEX_OUTPUT, 0);
        List<Mat> parts = new ArrayList<>();
        Core.split(spectrum, parts);
        mats.addAll(parts);
        Mat magnitude = track(new Mat());
        Core.magnitude(parts.get(0), parts.get(1), magnitude);
        float[] values = new float[n * n];
        // Row-major 32-bit floats: the value at (x, y) sits at y*n + x.
        magnitude.get(0, 0, values);
        double sum = 0;
        double peak = 0;
        int count = 0;
        for (int y = 0; y < n; y++) {
            for (int x = 0; x < n; x++) {
                // Indices above n/2 wrap to negative frequencies: x = 200 gives u = -56.
                int u = x <= n / 2 ? x : x - n;
                int v = y <= n / 2 ? y : y - n;
                double radius = Math.hypot(u, v);
                // Keeps a ring from radius 32 to 128 and skips anything within 2 of either axis.
                if (radius < n / 8.0 || radius > n / 2.0 || Math.abs(u) < 3 || Math.abs(v) < 3) {
                    continue;
                }
                sum += values[y * n + x];
                peak = Math.max(peak, values[y * n + x]);
                count++;
            }
        }
        // A blank image sums to 0 and gives 0; otherwise count is positive.
        double ratio = sum == 0 ? 0 : peak / (sum / count);
        // Example: a ratio of 45 gives (45 - 25) × 2.5 = 50.
        int normalized = (int) Math.max(0, Math.min(100, (ratio - 25) * 2.5));
        return new Pair<>(normalized, (int) Math.round(ratio));
    }

    /**
     * The image's file with the signature segment put in (an old one is replaced).
     */
    byte[] sign(NorrilinImage image) throws Exception {
        // Any existing signature is stripped first, so signing twice replaces it; a file that is
        // not a JPEG throws here.
        byte[] unsigned = unsigned(image.getRawBytes());
        byte[] signed = new byte[unsigned.length + SIGNATURE_SEGMENT_LENGTH];
        // SOI, then the APP15 marker and the big-endian length 42, written as bytes 0x00 and 0x2A.
        signed[0] = (byte) 0xFF;
        signed[1] = (byte) 0xD8;
        signed[2] = (byte) 0xFF;
        signed[3] = (byte) 0xEF;
        signed[4] = (byte) ((SIGNATURE_SEGMENT_LENGTH - 2) >> 8);
        signed[5] = (byte) (SIGNATURE_SEGMENT_LENGTH - 2);
        System.arraycopy(SIGNATURE_ID, 0, signed, 6, SIGNATURE_ID.length);
        System.arraycopy(mac(unsigned), 0, signed, 6 + SIGNATURE_ID.length, 32);
        // The rest of the file after its own SOI follows from offset 46, so the result is 44 bytes
        // longer.
        System.arraycopy(unsigned, 2, signed, 2 + SIGNATURE_SEGMENT_LENGTH, unsigned.length - 2);
        return signed;
    }

    boolean verify(NorrilinImage image) throws Exception {
        byte[] file = image.getRawBytes();
        if (!isSigned(file)) {
            return false;
        }
        // Bytes 14 to 45 hold the stored HMAC. It is compared with one computed over the file
        // minus the segment, just as sign computed it.
        byte[] given = Arrays.copyOfRange(file, 6 + SIGNATURE_ID.length, 2 + SIGNATURE_SEGMENT_LENGTH);
        // A missing subscription makes mac throw, so verify throws rather than returning false.
        return MessageDigest.isEqual(given, mac(unsigned(file)));
    }

    private static boolean isSigned(byte[] file) {
        // Needs more than 46 bytes, the APP15 marker at offset 2 and the identifier at offset 6.
        // The SOI is checked by unsigned.
        return file.length > 2 + SIGNATURE_SEGMENT_LENGTH && (file[2] & 0xFF) == 0xFF && (file[3] & 0xFF) == 0xEF
                && Arrays.equals(Arrays.copyOfRange(file, 6, 6 + SIGNATURE_ID.length), SIGNATURE_ID);
    }

    private static byte[] unsigned(byte[] file) {
        if (file.length < 2 || (file[0] & 0xFF) != 0xFF || (file[1] & 0xFF) != 0xD8) {
            throw new IllegalArgumentException("Not a JPEG file");
        }
        // An unsigned file is returned as the same array, not as a copy.
        if (!isSigned(file)) {
            return file;
        }
        byte[] unsigned = new byte[file.length - SIGNATURE_SEGMENT_LENGTH];
        unsigned[0] = file[0];
        unsigned[1] = file[1];
        System.arraycopy(file, 2 + SIGNATURE_SEGMENT_LENGTH, unsigned, 2, unsigned.length - 2);
        return unsigned;
    }

    private static byte[] mac(byte[] data) throws Exception {
        // Read on every call, so the current credential's subscription is the key.
        String subscription = Credential.get().subscription;
        if (subscription == null) {
            throw new IllegalStateException("No subscription to sign with");
        }
        Mac mac = Mac.getInstance("HmacSHA256");
        mac.init(new SecretKeySpec(subscription.getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
        return mac.doFinal(data);
    }

    private <T extends Mat> T track(T mat) {
        mats.add(mat);
        return mat;
    }

    private List<MatOfPoint> contours(Mat mask) {
        List<MatOfPoint> contours = new ArrayList<>();
        // findContours works on a clone, so the caller's mask keeps its content.
        Imgproc.findContours(mask.clone(), contours, track(new Mat()), Imgproc.RETR_EXTERNAL, Imgproc.CHAIN_APPROX_SIMPLE);
        // Each contour is a native Mat as well. Tracking them keeps them usable until release, as
        // detectDocumentLight needs for the largest one.
        mats.addAll(contours);
        return contours;
    }

    private Mat workSize(Mat mat) {
        double scale = Math.min(1.0, WORK_SIZE / (double) Math.max(mat.cols(), mat.rows()));
        Mat small = track(new Mat());
        Imgproc.resize(mat, small, new Size(), scale, scale, Imgproc.INTER_AREA);
        return small;
    }

    private Mat gray(Bitmap bitmap) {
        Mat gray = track(new Mat());
        Imgproc.cvtColor(toMat(bitmap), gray, Imgproc.COLOR_BGR2GRAY);
        return gray;
    }

    private Mat toMat(Bitmap bitmap) {
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        int[] argb = new int[width * height];
        bitmap.getPixels(argb, 0, width, 0, 0, width, height);
        byte[] bgr = new byte[argb.length * 3];
        for (int i = 0, j = 0; i < argb.length; i++) {
            // The low byte of an ARGB pixel is blue, then green, then red; alpha is dropped. BGR
            // is the order that gray's COLOR_BGR2GRAY expects.
            bgr[j++] = (byte) argb[i];
            bgr[j++] = (byte) (argb[i] >> 8);
            bgr[j++] = (byte) (argb[i] >> 16);
        }
        Mat mat = track(new Mat(height, width, CvType.CV_8UC3));
        mat.put(0, 0, bgr);
        return mat;
    }

    private Bitmap toBitmap(Mat mat) {
        Mat bgr = mat;
        if (mat.channels() == 1) {
            bgr = track(new Mat());
            Imgproc.cvtColor(mat, bgr, Imgproc.COLOR_GRAY2BGR);
        }
        int width = bgr.cols();
        int height = bgr.rows();
        byte[] data = new byte[width * height * 3];
        bgr.get(0, 0, data);
        int[] argb = new int[width * height];
        for (int i = 0, j = 0; i < argb.length; i++, j += 3) {
            // Alpha is always opaque; the bytes go back from BGR to ARGB.
            argb[i] = 0xFF000000 | (data[j + 2] & 0xFF) << 16 | (data[j + 1] & 0xFF) << 8 | (data[j] & 0xFF);
        }
        // A new bitmap with copied pixels, so it does not depend on the Mat after release.
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.setPixels(argb, 0, width, 0, 0, width, height);
        return bitmap;
    }

    /**
     * Clockwise around the centre, starting from the corner nearest the top-left.
     */
    private static org.opencv.core.Point[] order(org.opencv.core.Point[] corners) {
        double cx = 0;
        double cy = 0;
        for (org.opencv.core.Point p : corners) {
            cx += p.x / 4;
            cy += p.y / 4;
        }
        final double centreX = cx;
        final double centreY = cy;
        org.opencv.core.Point[] sorted = corners.clone();
        // With y growing downward, rising atan2 angles run clockwise on screen. Example: corners
        // (0,0), (10,0), (10,10) and (0,10) around centre (5,5) have angles -3π/4, -π/4, π/4 and
        // 3π/4, already in top-left, top-right, bottom-right, bottom-left order.
        Arrays.sort(sorted, Comparator.comparingDouble(p -> Math.atan2(p.y - centreY, p.x - centreX)));
        int first = 0;
        // The smallest x + y marks the corner nearest the top-left, and the sorted ring is rotated
        // to start there.
        for (int i = 1; i < 4; i++) {
            if (sorted[i].x + sorted[i].y < sorted[first].x + sorted[first].y) {
                first = i;
            }
        }
        org.opencv.core.Point[] ordered = new org.opencv.core.Point[4];
        for (int i = 0; i < 4; i++) {
            ordered[i] = sorted[(first + i) % 4];
        }
        return ordered;
    }

    private static org.opencv.core.Point cv(Point point) {
        return new org.opencv.core.Point(point.x, point.y);
    }

    private static double distance(Point a, Point b) {
        return Math.hypot(a.x - b.x, a.y - b.y);
    }
}
