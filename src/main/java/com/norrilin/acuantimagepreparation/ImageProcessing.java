/*
 * Wraps native document-image routines for card and passport captures: locating the document,
 * cropping it to a target size, estimating resolution and aspect ratio, and scoring sharpness,
 * glare and moire, plus signing, verifying and a version query. Every method makes its own
 * ZMiniCard and releases it in a finally block, so no native state is shared between calls and
 * they need no call order, except that cropMrz expects the points found by detectMrz. Failures are
 * reported in Image.error rather than thrown: -6 when nothing usable was found or an exception
 * occurred, -7 on OutOfMemoryError, -8 when the estimated DPI is under the threshold. The Detailed
 * variants wrap a plain call and pair its result with the elapsed wall-clock milliseconds.
 */
package com.norrilin.acuantimagepreparation;

import android.graphics.Bitmap;
import android.graphics.Point;
import android.util.Size;

import com.norrilin.acuantcommon.helper.CardDetectorHelper;
import com.norrilin.acuantcommon.model.NorrilinError;
import com.norrilin.acuantcommon.model.Image;
import com.norrilin.acuantcommon.type.ProcessingMode;
import com.norrilin.acuantimagepreparation.model.NorrilinImage;
import com.norrilin.acuantimagepreparation.model.CroppingData;
import com.norrilin.acuantimagepreparation.model.DetectData;

import kotlin.Pair;

class ImageProcessing {
    /**
     * Target long side for id cards; approximateDPI turns 2024 into 2024 / 3.37 = 600, exactly the
     * minimum DPI, so a landscape id crop at this size just passes.
     */
    private static final int SMALL_DOCUMENT_TARGET_LONGSIDE_HIGH = 2024;
    /**
     * Target long side for every other card type; 2952 / 4.92 = 600 in approximateDPI, matching
     * the minimum in the same way.
     */
    private static final int LARGE_DOCUMENT_TARGET_LONGSIDE_HIGH = 2952;
    /**
     * Below this, detect and crop report error -8. crop uses 300 instead in DataCapture mode, for
     * that call only.
     */
    private static final int minimumDPI = 600;

    /**
     * Euclidean distance truncated to int, computed in double so large coordinates don't overflow.
     */
    private static int getDistance(Point p1, Point p2) {
        return (int) Math.sqrt(Math.pow(((double) p1.x - p2.x), 2) + Math.pow(((double) p1.y - p2.y), 2));
    }

    /**
     * Treats the four corners as a closed quadrilateral in order 0-1-2-3 and averages opposite
     * sides, then puts the larger average first. Example: top 1000, bottom 1010, right 630, left
     * 640 give Size(1005, 635). Any other corner count gives 0x0, which later yields DPI 0.
     */
    private static Size getSize(Point[] corners) {
        if (corners != null && corners.length == 4) {
            int top = getDistance(corners[0], corners[1]);
            int right = getDistance(corners[1], corners[2]);
            int bottom = getDistance(corners[2], corners[3]);
            int left = getDistance(corners[3], corners[0]);
            int width = (top + bottom) / 2;
            int height = (right + left) / 2;
            return width > height ? new Size(width, height) : new Size(height, width);
        }
        return new Size(0, 0);
    }

    /**
     * Returns null on any exception or OutOfMemoryError, so callers must check for null.
     */
    static Bitmap threshold(Bitmap image) {
        Bitmap result = null;
        ZMiniCard zMiniCard = null;
        try {
            zMiniCard = new ZMiniCard();
            result = zMiniCard.threshold(image);
        } catch (OutOfMemoryError | Exception error) {
            error.printStackTrace();
        } finally {
            if (zMiniCard != null) {
                zMiniCard.release();
            }
        }

        return result;
    }

    /**
     * Marks the result as a passport and stores its region only when the native call returns 1; no
     * DPI or aspect ratio is computed here.
     */
    static Image detectMrz(DetectData data) {
        Image image = new Image();
        ZMiniCard zMiniCard = null;
        try {
            zMiniCard = new ZMiniCard();
            boolean success = zMiniCard.detectMrz(data.image) == 1;
            if (success) {
                image.points = zMiniCard.getDocumentRegion();
                image.isPassport = true;
            }

            if (!success) {
                image.error = new NorrilinError(-6, "Could not crop image");
            }

        } catch (OutOfMemoryError error) {
            if (image.image != null) {
                image.image.recycle();
            }
            image.error = new NorrilinError(-7, "Ran out of memory");
        } catch (Exception error) {
            if (image.image != null) {
                image.image.recycle();
            }
            image.error = new NorrilinError(-6, "Could not crop image");
        } finally {
            if (zMiniCard != null) {
                zMiniCard.release();
            }
        }
        return image;
    }

    /**
     * Meant to run on the Image from detectMrz, which it updates in place. It crops to a fixed
     * width of 1320; without exactly four points the image is left unchanged and no error is
     * added.
     */
    static Image cropMrz(DetectData data, Image existentImage) {
        ZMiniCard zMiniCard = null;
        try {
            zMiniCard = new ZMiniCard();
            if (existentImage.points != null && existentImage.points.length == 4) {
                existentImage.image = zMiniCard.cropDocument(data.image, existentImage.points, 1320);
            }
        } catch (OutOfMemoryError error) {
            if (existentImage.image != null) {
                existentImage.image.recycle();
            }
            existentImage.error = new NorrilinError(-7, "Ran out of memory");
        } catch (Exception error) {
            if (existentImage.image != null) {
                existentImage.image.recycle();
            }
            existentImage.error = new NorrilinError(-6, "Could not crop image");
        } finally {
            if (zMiniCard != null) {
                zMiniCard.release();
            }
        }
        return existentImage;
    }

    /**
     * Only locates the document; image.image is not filled here, so the bitmap is not cropped.
     */
    static Image detect(DetectData data) {
        Image image = new Image();
        ZMiniCard zMiniCard = null;
        try {
            ZMiniCard.CardType cardType = ZMiniCard.CardType.none;
            zMiniCard = new ZMiniCard();
            boolean success = zMiniCard.detectDocumentLight(data.image) == 1;
            if (success) {
                image.points = zMiniCard.getDocumentRegion();
                cardType = zMiniCard.getCardType();
                // A detected region with no recognised card type is treated as a failure and
                // reported as -6.
                if (cardType == ZMiniCard.CardType.none) {
                    success = false;
                }
            }

            if (!success) {
                image.error = new NorrilinError(-6, "Could not crop image");
            } else {
                // DPI comes from the averaged side lengths in the source frame, so it reflects how
                // large the document appears in the capture, not a cropped size.
                Size dimensions = getSize(image.points);
                int dpi = approximateDPI(dimensions.getWidth(), dimensions.getHeight(), cardType);
                image.dpi = dpi;
                image.aspectRatio = CardDetectorHelper.calculateAspectRatio(dimensions.getWidth(), dimensions.getHeight());
                image.isCorrectAspectRatio = isCorrectAspectRatio(image.aspectRatio);
                image.isPassport = cardType == ZMiniCard.CardType.passport;
                // A region of 1500 x 950 px on an id card gives 1500 / 3.37 = 445 DPI, below 600,
                // so -8 is set while points and ratios are still filled in.
                if (dpi < minimumDPI) {
                    image.error = new NorrilinError(-8, "Low resolution image");
                }
            }

        } catch (OutOfMemoryError error) {
            if (image.image != null) {
                image.image.recycle();
            }
            image.error = new NorrilinError(-7, "Ran out of memory");
        } catch (Exception error) {
            if (image.image != null) {
                image.image.recycle();
            }
            image.error = new NorrilinError(-6, "Could not crop image");
        } finally {
            if (zMiniCard != null) {
                zMiniCard.release();
            }
        }
        return image;
    }

    /**
     * Unlike detect, a none card type is not rejected here; it takes the larger target in
     * getTargetWidth and the id divisor in approximateDPI.
     */
    static Image crop(CroppingData data, ProcessingMode processingMode) {
        // DataCapture mode halves the DPI threshold to 300 for this call only.
        int minimumCropDPI = processingMode == ProcessingMode.DataCapture ? 300 : minimumDPI;
        ZMiniCard zMiniCard = null;
        Image image = new Image();
        try {
            ZMiniCard.CardType cardType = ZMiniCard.CardType.id;
            zMiniCard = new ZMiniCard();
            boolean success = zMiniCard.detectDocumentLight(data.image) == 1;
            if (success) {
                image.points = zMiniCard.getDocumentRegion();
                cardType = zMiniCard.getCardType();
            }

            if (!success) {
                image.error = new NorrilinError(-6, "Could not crop image");
            } else {
                // Target width is taken from the native target size scaled to the card type's long
                // side.
                int width = getTargetWidth(cardType, zMiniCard.getTargetWidth(), zMiniCard.getTargetHeight());
                Bitmap bitmap = zMiniCard.cropDocument(data.image, image.points, width);
                // The resolution comes from the cropped bitmap's width and height, so it reflects
                // the requested target size.
                int croppedWidth = bitmap.getWidth();
                int croppedHeight = bitmap.getHeight();
                if (cardType == ZMiniCard.CardType.passport) {
                    image.isPassport = true;
                }
                int dpi = approximateDPI(croppedWidth, croppedHeight, cardType);
                image.dpi = dpi;
                image.image = bitmap;
                image.aspectRatio = CardDetectorHelper.calculateAspectRatio(bitmap.getWidth(), bitmap.getHeight());
                image.isCorrectAspectRatio = isCorrectAspectRatio(image.aspectRatio);
                image.isPassport = cardType == ZMiniCard.CardType.passport;
                // With the -8 error set, the cropped bitmap is still returned in image.image, so
                // callers can inspect it.
                if (dpi < minimumCropDPI) {
                    image.error = new NorrilinError(-8, "Low resolution image");
                }
            }

        } catch (OutOfMemoryError error) {
            if (image.image != null) {
                image.image.recycle();
            }
            image.error = new NorrilinError(-7, "Ran out of memory");
        } catch (Exception error) {
            if (image.image != null) {
                image.image.recycle();
            }
            image.error = new NorrilinError(-6, "Could not crop image");
        } finally {
            if (zMiniCard != null) {
                zMiniCard.release();
            }
        }
        return image;
    }

    /**
     * Timing includes native setup, detection and cropping inside crop.
     */
    static Pair<Image, Long> cropDetailed(CroppingData data, ProcessingMode mode) {
        long startTime = System.currentTimeMillis();
        Image result = ImageProcessing.crop(data, mode);
        long duration = System.currentTimeMillis() - startTime;
        return new Pair<Image, Long>(result, duration);
    }

    /**
     * Landscape targets return the fixed long side; otherwise the width is scaled by width/height.
     * Example: an id target of 1000 x 1400 gives (int)(2024 * 0.714) = 1445. Any type other than
     * id uses the 2952 long side.
     */
    private static int getTargetWidth(ZMiniCard.CardType type, int width, int height) {
        /*
    - id
        longSide <= 2024
        width > height ? w = LongSide : h = LongSide

    - passport
        longSide <= 2952
        width > height ? w = LongSide : h = LongSide

    */
        if (type == ZMiniCard.CardType.id) {
            if (width > height) {
                return SMALL_DOCUMENT_TARGET_LONGSIDE_HIGH;
            } else {
                return (int) (SMALL_DOCUMENT_TARGET_LONGSIDE_HIGH * ((float) width / height));
            }
        } else {
            if (width > height) {
                return LARGE_DOCUMENT_TARGET_LONGSIDE_HIGH;
            } else {
                return (int) (LARGE_DOCUMENT_TARGET_LONGSIDE_HIGH * ((float) width / height));
            }
        }
    }

    static Pair<Integer, Long> sharpnessScoreDetailed(Bitmap image) {
        long startTime = System.currentTimeMillis();
        int result = sharpnessScore(image);
        long duration = System.currentTimeMillis() - startTime;
        return new Pair<Integer, Long>(result, duration);
    }

    /**
     * The native float is scaled by 100 and truncated, e.g. 0.734 becomes 73. Only Exception is
     * caught, so an OutOfMemoryError reaches the caller; -1 means a null input or a failed call.
     */
    static int sharpnessScore(Bitmap image) {
        if (image == null) {
            return -1;
        }

        int resultToReturn = -1;
        ZMiniCard zMiniCard = null;
        try {
            zMiniCard = new ZMiniCard();
            float result = zMiniCard.sharpness(image);
            resultToReturn = (int) (result * 100);
        } catch (Exception error) {
            error.printStackTrace();
        } finally {
            if (zMiniCard != null) {
                zMiniCard.release();
            }
        }

        return resultToReturn;
    }

    static Pair<Integer, Long> glareScoreDetailed(Bitmap image) {
        long startTime = System.currentTimeMillis();
        int result = glareScore(image);
        long duration = System.currentTimeMillis() - startTime;
        return new Pair<Integer, Long>(result, duration);
    }

    static Pair<Pair<Integer, Integer>, Long> moireScoreDetailed(Bitmap image) {
        long startTime = System.currentTimeMillis();
        Pair<Integer, Integer> result = moireScore(image);
        long duration = System.currentTimeMillis() - startTime;
        return new Pair<Pair<Integer, Integer>, Long>(result, duration);
    }

    /**
     * The native pair is returned as is; (-1, -1) means a null input or an exception.
     */
    static Pair<Integer, Integer> moireScore(Bitmap image) {
        if (image == null) {
            return new Pair<>(-1, -1);
        }

        Pair<Integer, Integer> resultToReturn = new Pair<>(-1, -1);
        ZMiniCard zMiniCard = null;
        try {
            zMiniCard = new ZMiniCard();
            resultToReturn = zMiniCard.moire(image);
        } catch (Exception error) {
            error.printStackTrace();
        } finally {
            if (zMiniCard != null) {
                zMiniCard.release();
            }
        }

        return resultToReturn;
    }

    /**
     * Same scaling and -1 convention as sharpnessScore: 0.259 becomes 25.
     */
    static int glareScore(Bitmap image) {
        if (image == null) {
            return -1;
        }

        int resultToReturn = -1;
        ZMiniCard zMiniCard = null;
        try {
            zMiniCard = new ZMiniCard();
            float result = zMiniCard.glare(image);
            resultToReturn = (int) (result * 100);
        } catch (Exception error) {
            error.printStackTrace();
        } finally {
            if (zMiniCard != null) {
                zMiniCard.release();
            }
        }

        return resultToReturn;
    }

    /**
     * The finally block still releases the native object after the resized bitmap is returned.
     */
    static Bitmap resize(Bitmap image, int longResolution) {
        ZMiniCard zMiniCard = null;
        try {
            zMiniCard = new ZMiniCard();
            return zMiniCard.resize(image, longResolution);
        } catch (Exception error) {
            // On failure the source bitmap is released as well
            if (image != null) {
                image.recycle();
            }
        } finally {
            if (zMiniCard != null) {
                zMiniCard.release();
            }
        }

        return null;
    }

    /**
     * Returns null when signing fails, so callers must check for null.
     */
    static byte[] sign(NorrilinImage image) {
        byte[] result = null;
        ZMiniCard zMiniCard = null;
        try {
            zMiniCard = new ZMiniCard();
            result = zMiniCard.sign(image);
        } catch (Exception error) {
            // Signing failed; null is returned
            error.printStackTrace();
        } finally {
            if (zMiniCard != null) {
                zMiniCard.release();
            }
        }
        return result;
    }

    /**
     * A thrown exception and a failed check both give false, so callers cannot tell them apart.
     */
    static boolean verify(NorrilinImage image) {
        boolean result = false;
        ZMiniCard zMiniCard = null;
        try {
            zMiniCard = new ZMiniCard();
            result = zMiniCard.verify(image);
        } catch (Exception error) {
            // Verification failed; false is returned
        } finally {
            if (zMiniCard != null) {
                zMiniCard.release();
            }
        }
        return result;
    }

    static String getCvmlVersion() {
        String result = "-1";
        ZMiniCard zMiniCard = null;
        try {
            zMiniCard = new ZMiniCard();
            result = zMiniCard.getCvmlVersion();
        } catch (Exception error) {
            // Version unavailable; "-1" is returned
        } finally {
            if (zMiniCard != null) {
                zMiniCard.release();
            }
        }
        return result;
    }

    /**
     * Only passports use 4.92; id, none and any other type use 3.37. The long side is divided, so
     * orientation doesn't matter: 1200 x 2024 still gives 600.
     */
    private static int approximateDPI(int width, int height, ZMiniCard.CardType type) {
        int longSide = Math.max(width, height);
        int dpi;

        if (type == ZMiniCard.CardType.id || type != ZMiniCard.CardType.passport) {
            dpi = (int) (longSide / 3.37);
        } else { // type == CardType.passport
            dpi = (int) (longSide / 4.92);
        }

        return dpi;
    }

    /**
     * Inclusive range: 1.25 and 1.75 pass, while 1.2 or 1.8 fail.
     */
    private static boolean isCorrectAspectRatio(float aspectRatio) {
        return aspectRatio >= 1.25f && aspectRatio <= 1.75f;
    }
}
