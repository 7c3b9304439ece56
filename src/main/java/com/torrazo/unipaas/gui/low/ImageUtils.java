package com.torrazo.unipaas.gui.low;

import android.annotation.TargetApi;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapRegionDecoder;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.media.ExifInterface;

import com.prirara.java.elemnts.ImageList;
import com.prirara.java.elemnts.Size;
import com.prirara.java.elemnts.TextUtils;
import com.torrazo.controls.CachedImage;
import com.torrazo.controls.ImageCache;
import com.torrazo.core.CoreApplication;
import com.torrazo.unipaas.Log;
import com.torrazo.unipaas.gui.GuiEnums;
import com.torrazo.util.Logger;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

import org.apache.sanselan.ImageReadException;
import org.apache.sanselan.ImageWriteException;
import org.apache.sanselan.Sanselan;
import org.apache.sanselan.common.IImageMetadata;
import org.apache.sanselan.formats.jpeg.JpegImageMetadata;
import org.apache.sanselan.formats.jpeg.exifRewrite.ExifRewriter;
import org.apache.sanselan.formats.tiff.TiffImageMetadata;
import org.apache.sanselan.formats.tiff.write.TiffOutputDirectory;
import org.apache.sanselan.formats.tiff.write.TiffOutputField;
import org.apache.sanselan.formats.tiff.write.TiffOutputSet;

public class ImageUtils {

    private static Size maxSize = new Size(2048, 2048);
    
    /**
     * Decodes at full size with default options; the bitmap may be null if decoding fails.
     */
    public static BitmapDrawable decodeStream(InputStream fis) {
        Bitmap bm;
        BitmapFactory.Options options = new BitmapFactory.Options();

        bm = BitmapFactory.decodeStream(fis, null, options);

        BitmapDrawable obj = new BitmapDrawable(CoreApplication.getInstance().getResources(), bm);

        return obj;
    }

    /**
     * Divides the loaded image to tiles according to the tile width of the image list
     * 
     * @param imageList
     * @param image
     * @return index of the last tile
     */
    public static int addTiles(ImageList imageList, BitmapDrawable image) {
        int myWidth = image.getBitmap().getWidth();

        int nTiles = myWidth / imageList.imageSize.getWidth();

        for (int i = 0; i < nTiles; i++) {
            Bitmap cropped = Bitmap.createBitmap(image.getBitmap(), i * imageList.imageSize.getWidth(), 0, imageList.imageSize.getWidth(), imageList.imageSize.getHeight());
            BitmapDrawable tile = new BitmapDrawable(cropped);
            tile.setTargetDensity(cropped.getDensity());
            imageList.add(tile);
        }

        return nTiles - 1;

    }


    /**
     * draws a bitmap on top of a new white bitmap of given size with rgb565 bitmap config
     * 
     * @param image
     * @param size
     * @return
     */
    public static BitmapDrawable flattenOnWhite(BitmapDrawable image, Size size) {
        BitmapDrawable whiteImage = null;

        Bitmap white = Bitmap.createBitmap(size.getWidth(), size.getHeight(), Bitmap.Config.RGB_565);
        if (white != null) {
            Canvas c = new Canvas(white);
            c.drawRGB(255, 255, 255);

            c.drawBitmap(image.getBitmap(), 0, 0, new Paint());
            whiteImage = new BitmapDrawable(white);
            whiteImage.setTargetDensity(white.getDensity());
        }

        return whiteImage;
    }

    // padding output of BitmapFactory.decodeFileDescriptor, never read
    static Rect unused = new Rect();

    /**
     * Set the parameter value in all the parameter cells
     * 
     * @param bytes
     * @param value
     */
    public static void fillBytes(byte[] bytes, byte value) {
        int byteArrayLength = bytes.length;
        int numOfBytesAtCurrentIteration;

        if (byteArrayLength > 0) {
            // First byte is filled manually, then the copying will start from
            // this byte.
            bytes[0] = value;
        }

        // Copy value that was set in the array into rest of the cells.
        // The copy-size is doubled at each iteration in order to improve
        // performance (exponential copy).
        // In each iteration the copy-from data is the minimum between data
        // that was copied so far (which is equal to last copied index since
        // first cell) and data left to copy-to.
        for (int lastCopiedByteIndex = 1; lastCopiedByteIndex < byteArrayLength; lastCopiedByteIndex = lastCopiedByteIndex * 2) {
            numOfBytesAtCurrentIteration = Math.min(lastCopiedByteIndex, byteArrayLength - lastCopiedByteIndex);
            System.arraycopy(bytes, 0, bytes, lastCopiedByteIndex, numOfBytesAtCurrentIteration);
        }
    }

    /**
     * Returns ORIENTATION_UNDEFINED when the file cannot be read or has no orientation tag;
     * rotateByExif then leaves the bitmap unrotated.
     */
    public static int readExifOrientation(String filename){
        ExifInterface exif;
        try{
            exif = new ExifInterface(filename);
        }
        catch(Exception e){
            e.printStackTrace();
            return ExifInterface.ORIENTATION_UNDEFINED;
        }
        
        return exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_UNDEFINED);
    }
    
    @SuppressWarnings("deprecation")    // ignore the deprecation warnings, we know what we are doing!
    private static BitmapDrawable decodeFile(final String imgPath, final boolean isSVG, int width, int height, final GuiEnums.ImageStyle style) {
        BitmapDrawable bm = null;
        InputStream fis = null;

        // Clearing imageBytes before read file
        ImageUtils.fillBytes(CoreApplication.getInstance().g_tempByteArray, (byte) 0x00);

        String strImgPath = imgPath.trim();

        // Check if path is empty or not ... if empty don't need to
        // continue.
        if (TextUtils.isNullOrEmpty(strImgPath)) {
            return null;
        }

        if (strImgPath.startsWith("@")) {
            bm = ImageUtils.loadResourceDrawable(strImgPath, isSVG);
        } else {
            try {
                File imagePath = new File(strImgPath);
                FileInputStream imageStream = new FileInputStream(imagePath);

                FileDescriptor fd = imageStream.getFD();
                if (fd != null) {
                    int decodeWidth = Math.min(width, ImageUtils.getMaxSize().getWidth());
                    int decodeHeight = Math.min(height, ImageUtils.getMaxSize().getHeight());
                    final Size newSize = new Size(decodeWidth, decodeHeight);

                    // Decode image size
                    BitmapFactory.Options o = new BitmapFactory.Options();
                    o.inPurgeable = true;
                    o.inDither = false;
                    o.inInputShareable = true;
                    o.inTempStorage = CoreApplication.getInstance().g_tempByteArray;

                    // The first pass only reads the image bounds into outWidth and outHeight; the
                    // sample size is computed from them before the real decode.
                    o.inJustDecodeBounds = true;
                    BitmapFactory.decodeFileDescriptor(fd, unused, o);

                    // Find the scale value.
                    o.inSampleSize = ImageUtils.calculateInSampleSize(o, newSize.getWidth(), newSize.getHeight());

                    // Decode with inSampleSize
                    o.inJustDecodeBounds = false;

                    Bitmap b;
                    if (style == GuiEnums.ImageStyle.CTRL_IMAGE_STYLE_COPIED || style == GuiEnums.ImageStyle.CTRL_IMAGE_STYLE_TILED) {
                        try {
                            /*
                             * The BitmapRegionDecoder decodes only the needed rectangle of the image.
                             * It supports JPEG, PNG and WEBP images.
                             */
                            BitmapRegionDecoder decoder = BitmapRegionDecoder.newInstance(imageStream, true);
                            b = decoder.decodeRegion(new Rect(0, 0, Math.min(width, o.outWidth), Math.min(height, o.outHeight)), null);                      
                        } catch (IOException e) {
                            Logger.getInstance().logMessage("BMP images cannot be used in a wallpaper with style set to tiled or copied");                            
                            b = BitmapFactory.decodeFileDescriptor(fd, unused, o);                            
                        } catch (Exception e) {
                            Logger.getInstance().logMessage("BitmapRegionDecoder.decodeRegion failed, loading bitmap with BitmapFactory.decodeFileDescriptor, TILED/COPIED mode disabled");                         
                            b = BitmapFactory.decodeFileDescriptor(fd, unused, o);                            
                        }
                    } else { // not Tiled and Copied mode
                        b = BitmapFactory.decodeFileDescriptor(fd, unused, o);                        
                    }
                    
                    // The decoded bitmap is rotated by the EXIF orientation. This can replace and
                    // recycle the decoded bitmap, so only the returned one may be used.
                    int orientation = ImageUtils.readExifOrientation(strImgPath);
                    b = rotateByExif(b, orientation);

                    bm = new BitmapDrawable(b);

                    // use the density of the bitmap itself
                    bm.setTargetDensity(bm.getBitmap().getDensity());
                    
                    // On success the stream is closed and the method returns here. Later lines
                    // only run if no descriptor was obtained.
                    imageStream.close();
                    return bm;
                }
                fis = imageStream;
            } catch (Exception e) {
                Log.writeErrorToLog(String.format("%s\n%s", strImgPath, CoreApplication.StackTraceToString(e.getStackTrace())));
            }
        }

        if (fis != null) {
            try {
                bm = decodeStream(fis);
            } catch (Exception e) {
                // Failures on paths ending in "ICO" are not logged; only the stream is reset.
                if (strImgPath.endsWith("ICO")) {
                    try {
                        fis.reset();
                    } catch (Exception p) {
                    }
                } else {
                    Log.writeErrorToLog(strImgPath + "\n" + CoreApplication.StackTraceToString(e.getStackTrace()));
                }
            }

            try {
                fis.close();
            } catch (IOException e) {                                
                e.printStackTrace();
            }
        }
        return bm;
    }

    /**
     * The cache key is the lower-cased path, so paths that differ only in case share one entry. A
     * 0 width or height returns null without touching the cache. A cached image is reloaded when
     * its style differs, or, for opened forms, when its size differs. Camera, gallery and crop
     * images are always reloaded because the same file is rewritten. A failed decode leaves the
     * old cache entry in place.
     */
    public static BitmapDrawable loadCachedDrawable(final String imgPath, final boolean isSVG, final int width, final int height, final GuiEnums.ImageStyle style, final boolean fromOpenedForm) {
        BitmapDrawable bitmap = null;

        // if the width or height are 0, we just ignore the request
        if (width == 0 || height == 0)
            return null;

        final String key = imgPath.toLowerCase();

        // check if image found in cache
        final CachedImage cachedImage = ImageCache.getInstance().get(key);
        boolean createdNewBitmap = false;
        boolean reloadImage = false;
        if (null != cachedImage) {
            bitmap = cachedImage.getImage();
            reloadImage = ((fromOpenedForm
                        && (cachedImage.getSize().getWidth() != width || cachedImage.getSize().getHeight() != height)) // check image size
                    || (style != cachedImage.getStyle()));
            
            // these images are always reloaded
            if (imgPath.contains("/camera.jpg") || imgPath.contains("/gallery.jpg") || imgPath.contains("/crop.jpg")){
                reloadImage = true;
            }            
        }
        
        if (null == bitmap || reloadImage) {
            bitmap = decodeFile(imgPath, isSVG, width, height, style);
            // check if image found realy.
            if (null != bitmap) {
                createdNewBitmap = true;
            }
        }
        if (createdNewBitmap) {
            final CachedImage cachedImage2 = new CachedImage(bitmap, new Size(width, height), style);
            ImageCache.getInstance().put(key, cachedImage2);
        }
        return bitmap;

    }
    
    /**
     * Uses the rounded ratio of the smaller axis. For example, 4000x3000 requested at 1000x1000
     * gives round(4.0)=4 and round(3.0)=3, so the sample size is 3. When the rounding yields 1 but
     * a side reaches the canvas maximum, the size is raised to 2 so the decoded bitmap fits.
     */
    public static int calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) {
        // Raw height and width of image
        int height = options.outHeight;
        int width = options.outWidth;
        int inSampleSize = 1;

        if (height > reqHeight || width > reqWidth) {
            // Calculate ratios of height and width to requested height and width
            int heightRatio = Math.round((float) height / (float) reqHeight);
            int widthRatio = Math.round((float) width / (float) reqWidth);
            
            // Choose the smallest ratio as inSampleSize value, this will guarantee a final image with both dimensions larger than or equal to the requested height and width.
            inSampleSize = heightRatio < widthRatio ? heightRatio : widthRatio;

            /*
             * Check for images with size larger than max size supported by Canvas class
             */
            if (inSampleSize == 1) {
                if ((width >= ImageUtils.getMaxSize().getWidth()) || (height >= ImageUtils.getMaxSize().getHeight())) {
                    inSampleSize++;
                }
            }
        }

        return inSampleSize;
    }

    /**
     * Replaces the default 2048x2048 limit with the canvas's real maximum. Because getMaxSize
     * returns the same object, callers holding it see the change.
     */
    @TargetApi(14) /* indicates we only support version 14 and up for the below code */
    public static void updateMaxSize(Canvas canvas) {
        maxSize.setWidth(canvas.getMaximumBitmapWidth());
        maxSize.setHeight(canvas.getMaximumBitmapHeight());
    }

    public static Size getMaxSize() {
        return maxSize;
    }

    public static int dpToPx(int dp) {
        float scale = CoreApplication.getInstance().getApplicationContext().getResources().getDisplayMetrics().density;
        int px = Math.round(dp * scale);
        return px;
    }

    /**
     * Quality is capped at 95. A new width or height of 0 keeps that dimension. The file is
     * overwritten with the new JPEG, then the EXIF data read beforehand is merged back without
     * Orientation, since the pixels were already written in their final orientation. Both bitmaps
     * are recycled, so the caller must not use imageBmp afterwards.
     */
    public static boolean saveScaledJpeg(Bitmap imageBmp, String imagePath, int newWidth, int newHeight, int jpegQuality) {
        boolean res = false;
        if (jpegQuality > 95)
            jpegQuality = 95;

        try {
            // keep the metadata of the original file; 73 is 'I', the Intel byte order
            File sourceImage = new File(imagePath);
            TiffOutputSet tiffSet = readExifOutputSet(sourceImage, 73);

            Bitmap newImg = Bitmap.createScaledBitmap(imageBmp, (newWidth == 0) ? imageBmp.getWidth() : newWidth, (newHeight == 0) ? imageBmp.getHeight() : newHeight, false);

            ByteArrayOutputStream streamObj = new ByteArrayOutputStream();
            newImg.compress(Bitmap.CompressFormat.JPEG, jpegQuality, streamObj);

            // rewrite the file with the new size
            File fileStreamPath = new File(imagePath);
            FileOutputStream outStreamObj = new FileOutputStream(fileStreamPath);
            streamObj.writeTo(outStreamObj);
            outStreamObj.close();

            ArrayList<String> excludeTags = new ArrayList<String>();
            excludeTags.add("Orientation");

            updateExifTags(tiffSet, fileStreamPath, excludeTags);
            // recycle and free the memory
            newImg.recycle();
            imageBmp.recycle();
            Runtime.getRuntime().gc();

            res = true;

        } catch (Exception e) {
            Logger.getInstance().logException(e);
        } catch (OutOfMemoryError e) {
            Logger.getInstance().logError("ImageUtils:imageManipulate out of memory error occured");
        }

        return res;
    }

    /**
     * Returns false without writing when the byte orders differ. Otherwise each field in tiffSet
     * replaces the file's field with the same tag, and fields named in names are only removed. The
     * result is written to a ".tmp" file beside the original and renamed over it only if deleting
     * the original succeeds. The finally block removes any leftover temp file.
     */
    public static boolean updateExifTags(TiffOutputSet tiffSet, File fileStreamPath, List<String> names) {
        OutputStream os = null;
        File dstTmp = null;
        try {

            String dstTmpName = fileStreamPath.getAbsolutePath() + ".tmp";
            dstTmp = new File(dstTmpName);

            // get the original tag.
            TiffOutputSet originalTiffSet = readExifOutputSet(fileStreamPath, tiffSet.byteOrder);
            if (tiffSet.byteOrder != originalTiffSet.byteOrder) {
                if (dstTmp.exists()) {
                    dstTmp.delete();
                }
                return false;

            } else {
                originalTiffSet.getOrCreateExifDirectory();

                List<?> allDirs = tiffSet.getDirectories();

                for (int i = 0; i < allDirs.size(); i++) {
                    TiffOutputDirectory tOurdir = (TiffOutputDirectory) allDirs.get(i);
                    TiffOutputDirectory tOriginaldir = findOrAddDirectory(originalTiffSet, tOurdir);
                    if (tOriginaldir != null) {
                        List<?> fields = tOurdir.getFields();
                        for (int j = 0; j < fields.size(); j++) {
                            TiffOutputField field = (TiffOutputField) fields.get(j);

                            if (names != null && names.contains(field.tagInfo.name)) {
                                // excluded tag: remove it without adding ours
                                tOriginaldir.removeField(field.tagInfo);
                            } else {
                                // delete old field and add our.
                                tOriginaldir.removeField(field.tagInfo);
                                tOriginaldir.add(field);
                            }
                        }

                    }
                }

                // write the file with the updated metadata into the temporary file

                os = new BufferedOutputStream(new FileOutputStream(dstTmp));
                new ExifRewriter().updateExifMetadataLossless(fileStreamPath, os, originalTiffSet);
                os.close();

                // replace the original file with the temporary one
                if (fileStreamPath.delete()) {
                    dstTmp.renameTo(fileStreamPath);
                }

            }
            return true;

        } catch (ImageReadException e) {
            e.printStackTrace();
            return false;
        } catch (ImageWriteException e) {
            e.printStackTrace();
            return false;
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        } finally {
            if (os != null) {
                try {
                    os.close();
                } catch (IOException e) {
                }
            }
            if (dstTmp != null && dstTmp.exists()) {
                dstTmp.delete();
            }
        }
    }

    /**
     * Uses the file's own EXIF output set when present; otherwise it makes an empty set, using the
     * file's byte order if known, else defaultByteOrder. A non-JPEG metadata object makes the cast
     * throw ClassCastException.
     */
    public static TiffOutputSet readExifOutputSet(File selectedFile, int defaultByteOrder) throws IOException, ImageReadException, ImageWriteException {
        final IImageMetadata metadata = Sanselan.getMetadata(selectedFile);
        final JpegImageMetadata jpegMetadata = (JpegImageMetadata) metadata;
        TiffOutputSet outputSet = null;

        if (jpegMetadata != null) {
            final TiffImageMetadata exif = jpegMetadata.getExif();
            if (null != exif) {
                outputSet = exif.getOutputSet();
            }
        }

        if (null == outputSet) {
            // this is the actual byte order of the file, we need this information for the rewriter 
            final int requiredByteOrder = (null != jpegMetadata && null != jpegMetadata.getExif()) ?
                            jpegMetadata.getExif().contents.header.byteOrder :
                            defaultByteOrder;

            outputSet = new TiffOutputSet(requiredByteOrder);
        }

        return outputSet;

    }    

    /**
     * Returns the matching directory from the set, adding an empty one if missing. Returns null if
     * adding fails, and the caller then skips that directory.
     */
    private static TiffOutputDirectory findOrAddDirectory(final TiffOutputSet tiffOutputSet, TiffOutputDirectory directory) {
        TiffOutputDirectory orCreateExifDirectory = tiffOutputSet.findDirectory(directory.type);
        if (orCreateExifDirectory != null) {
            return orCreateExifDirectory;
        } else {
            // try to add new directory
            TiffOutputDirectory tiffOutputDirectory = new TiffOutputDirectory(directory.type);
            try {
                tiffOutputSet.addDirectory(tiffOutputDirectory);
                return tiffOutputDirectory;
            } catch (ImageWriteException e) {
            }
        }
        return null;
    } 

    /**
     * Only plain 90, 180 and 270 rotations are applied; mirrored and unknown orientations return
     * the input unchanged. On rotation the input bitmap is recycled.
     */
    public static Bitmap rotateByExif(Bitmap bitmap, int orientation) {
        Bitmap rotated;
        switch (orientation) {
            case ExifInterface.ORIENTATION_NORMAL:
                // no need to rotate
                return bitmap;
            case ExifInterface.ORIENTATION_ROTATE_90:
                rotated = rotateBitmap(bitmap, 90);
                // recycle the current SRC image 
                bitmap.recycle();
                return rotated;
            case ExifInterface.ORIENTATION_ROTATE_180:
                rotated = rotateBitmap(bitmap, 180);
                // recycle the current SRC image 
                bitmap.recycle();
                return rotated;
            case ExifInterface.ORIENTATION_ROTATE_270:
                rotated = rotateBitmap(bitmap, 270);
                // recycle the current SRC image 
                bitmap.recycle();
                return rotated;
        }
        return bitmap;
    }

    private static Bitmap rotateBitmap(Bitmap bitmap, float degrees) {
        Matrix matrix;
        matrix = new Matrix();
        matrix.postRotate(degrees);
        // create NEW IMAGE according to the ROTATION to put the final IMG in it! 
        Bitmap rotatedBitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);

        // recycle the current SRC image 
        bitmap.recycle();
        return rotatedBitmap;
    }

    // images given by a resource path ("@...") are not loaded
    private static BitmapDrawable loadResourceDrawable(String strImgPath, boolean isSVG) {
        BitmapDrawable bm = null;
        
        return bm;
    }
}
