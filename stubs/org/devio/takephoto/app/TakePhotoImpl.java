// Stand-in for org.devio.takephoto (TakePhoto), which no registry serves: the working TakePhoto.
package org.devio.takephoto.app;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.webkit.MimeTypeMap;

import androidx.core.content.FileProvider;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;

import org.devio.takephoto.compress.CompressConfig;
import org.devio.takephoto.model.CropOptions;
import org.devio.takephoto.model.LubanOptions;
import org.devio.takephoto.model.TImage;
import org.devio.takephoto.model.TResult;
import org.devio.takephoto.model.TakePhotoOptions;

/**
 * Starts the system camera (ACTION_IMAGE_CAPTURE) or picker (ACTION_GET_CONTENT, image/*) from
 * the activity. Results handed to onActivityResult are copied into cacheDir/takephoto, made
 * upright (correctImage), cropped and compressed there on the calling thread, then reported to
 * the listener. One request is pending at a time.
 */
public class TakePhotoImpl implements TakePhoto {
    /** Request code of the camera intent. */
    public static final int REQUEST_CAPTURE = 1001;
    /** Request code of the picker intent. */
    public static final int REQUEST_PICK = 1002;
    /** FileProvider authority through which a file Uri is handed to the camera. */
    public static final String FILE_PROVIDER_AUTHORITY = "com.elsafen.jsd.fileprovider";

    private static final String KEY_OUTPUT_URI = "takephoto.outputUri";
    private static final String KEY_CROP = "takephoto.cropOptions";
    private static final String KEY_LIMIT = "takephoto.limit";
    private static final String KEY_COMPRESS = "takephoto.compressConfig";
    private static final String KEY_OPTIONS = "takephoto.takePhotoOptions";

    private final Activity activity;
    private final TakeResultListener listener;
    private TakePhotoOptions takePhotoOptions;
    private CompressConfig compressConfig;
    /** Where the pending capture writes, as the caller gave it. */
    private Uri outputUri;
    private CropOptions cropOptions;
    private int limit = 1;
    private int fileCount;

    public TakePhotoImpl(Activity activity, TakeResultListener listener) {
        this.activity = activity;
        this.listener = listener;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        if (savedInstanceState == null) {
            return;
        }
        outputUri = savedInstanceState.getParcelable(KEY_OUTPUT_URI);
        cropOptions = (CropOptions) savedInstanceState.getSerializable(KEY_CROP);
        limit = savedInstanceState.getInt(KEY_LIMIT, 1);
        // Settings made before onCreate stay unless the bundle has some.
        CompressConfig savedCompress = (CompressConfig) savedInstanceState.getSerializable(KEY_COMPRESS);
        if (savedCompress != null) {
            compressConfig = savedCompress;
        }
        TakePhotoOptions savedOptions = (TakePhotoOptions) savedInstanceState.getSerializable(KEY_OPTIONS);
        if (savedOptions != null) {
            takePhotoOptions = savedOptions;
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        outState.putParcelable(KEY_OUTPUT_URI, outputUri);
        outState.putSerializable(KEY_CROP, cropOptions);
        outState.putInt(KEY_LIMIT, limit);
        outState.putSerializable(KEY_COMPRESS, compressConfig);
        outState.putSerializable(KEY_OPTIONS, takePhotoOptions);
    }

    @Override
    public void onPickFromCapture(Uri outPutUri) {
        capture(outPutUri, null);
    }

    @Override
    public void onPickFromCaptureWithCrop(Uri outPutUri, CropOptions options) {
        capture(outPutUri, options);
    }

    @Override
    public void onPickMultiple(int limit) {
        pick(limit, null);
    }

    @Override
    public void onPickMultipleWithCrop(int limit, CropOptions options) {
        pick(limit, options);
    }

    @Override
    public void onPickFromGallery() {
        pick(1, null);
    }

    @Override
    public void setTakePhotoOptions(TakePhotoOptions options) {
        takePhotoOptions = options;
    }

    /** showCompressDialog is ignored: no progress is shown. */
    @Override
    public void onEnableCompress(CompressConfig config, boolean showCompressDialog) {
        compressConfig = config;
    }

    private void capture(Uri outPutUri, CropOptions options) {
        outputUri = outPutUri;
        cropOptions = options;
        limit = 1;
        try {
            Uri cameraUri = outPutUri;
            if ("file".equals(outPutUri.getScheme())) {
                File file = new File(outPutUri.getPath());
                File parent = file.getParentFile();
                if (parent != null) {
                    parent.mkdirs();
                }
                // The authority is a fixed string in this stub, while the library builds it from
                // the app's package name with ".fileprovider" appended, so here it matches only a
                // manifest provider declared with exactly this authority.
                cameraUri = FileProvider.getUriForFile(activity, FILE_PROVIDER_AUTHORITY, file);
            }
            Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            intent.putExtra(MediaStore.EXTRA_OUTPUT, cameraUri);
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
            activity.startActivityForResult(intent, REQUEST_CAPTURE);
        } catch (ActivityNotFoundException | IllegalArgumentException e) {
            // No camera app, or the file lies outside the FileProvider's paths.
            fail(new ArrayList<TImage>(), "Cannot open the camera: " + e.getMessage());
        }
    }

    private void pick(int limit, CropOptions options) {
        this.limit = Math.max(limit, 1);
        cropOptions = options;
        outputUri = null;
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.setType("image/*");
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        // Several pictures are chosen in the system picker with EXTRA_ALLOW_MULTIPLE in this stub,
        // whereas the library opens its own album screen for multiple selection.
        if (this.limit > 1) {
            intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
        }
        try {
            activity.startActivityForResult(intent, REQUEST_PICK);
        } catch (ActivityNotFoundException e) {
            fail(new ArrayList<TImage>(), "Cannot open the picture picker: " + e.getMessage());
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode != REQUEST_CAPTURE && requestCode != REQUEST_PICK) {
            return;
        }
        if (resultCode == Activity.RESULT_CANCELED) {
            listener.takeCancel();
            return;
        }
        ArrayList<TImage> images = new ArrayList<>();
        if (resultCode != Activity.RESULT_OK) {
            fail(images, "Unexpected result code " + resultCode);
            return;
        }
        try {
            if (requestCode == REQUEST_CAPTURE) {
                if (outputUri == null) {
                    fail(images, "No picture was taken");
                    return;
                }
                // A file Uri is already the app's own file; anything else is copied.
                File original = "file".equals(outputUri.getScheme())
                        ? new File(outputUri.getPath()) : copy(outputUri);
                images.add(process(original));
            } else {
                ArrayList<Uri> sources = new ArrayList<>();
                ClipData clip = data == null ? null : data.getClipData();
                if (clip != null) {
                    for (int i = 0; i < clip.getItemCount() && sources.size() < limit; i++) {
                        if (clip.getItemAt(i).getUri() != null) {
                            sources.add(clip.getItemAt(i).getUri());
                        }
                    }
                } else if (data != null && data.getData() != null) {
                    sources.add(data.getData());
                }
                if (sources.isEmpty()) {
                    fail(images, "No picture was picked");
                    return;
                }
                for (Uri source : sources) {
                    images.add(process(copy(source)));
                }
            }
        } catch (IOException | SecurityException e) {
            fail(images, "Cannot read the picture: " + e.getMessage());
            return;
        }
        listener.takeSuccess(new TResult(images));
    }

    private void fail(ArrayList<TImage> images, String msg) {
        listener.takeFail(new TResult(images), msg);
    }

    /** Copies source into a new file of the app's. */
    private File copy(Uri source) throws IOException {
        String type = activity.getContentResolver().getType(source);
        String ext = type == null ? null : MimeTypeMap.getSingleton().getExtensionFromMimeType(type);
        File file = newFile("original", ext == null ? "jpg" : ext);
        try (InputStream in = activity.getContentResolver().openInputStream(source);
             OutputStream out = new FileOutputStream(file)) {
            if (in == null) {
                throw new IOException("No data at " + source);
            }
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) != -1) {
                out.write(buffer, 0, n);
            }
        }
        return file;
    }

    private File newFile(String prefix, String ext) throws IOException {
        File dir = new File(activity.getCacheDir(), "takephoto");
        if (!dir.isDirectory() && !dir.mkdirs()) {
            throw new IOException("Cannot create " + dir);
        }
        return new File(dir, prefix + "_" + System.currentTimeMillis() + "_" + (fileCount++) + "." + ext);
    }

    /**
     * Rotates, crops and compresses original into a new JPEG file. When none of these applies
     * the original itself is the result.
     */
    private TImage process(File original) throws IOException {
        String path = original.getPath();
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        bounds.inJustDecodeBounds = true;
        decode(original, bounds);
        if (bounds.outWidth <= 0 || bounds.outHeight <= 0) {
            throw new IOException("Not a readable image: " + path);
        }
        int degrees = takePhotoOptions != null && takePhotoOptions.isCorrectImage() ? exifDegrees(path) : 0;
        if (cropOptions == null && compressConfig == null && degrees == 0) {
            return new TImage(path, path);
        }

        int maxWidth = 0;
        int maxHeight = 0;
        int maxSize = 0;
        if (compressConfig != null) {
            LubanOptions luban = compressConfig.getLubanOptions();
            if (luban != null) {
                maxWidth = luban.getMaxWidth();
                maxHeight = luban.getMaxHeight();
                maxSize = luban.getMaxSize();
            } else {
                maxWidth = compressConfig.getMaxPixel();
                maxHeight = compressConfig.getMaxPixel();
                maxSize = compressConfig.getMaxSize();
            }
        }

        // Decode subsampled by powers of two while the shorter side stays at least as long as
        // the largest size the result needs; 0 means full size is needed.
        int need = Math.max(maxWidth, maxHeight);
        if (cropOptions != null && need > 0) {
            need = Math.max(need, Math.max(cropOptions.getOutputX(), cropOptions.getOutputY()));
        }
        int shorter = Math.min(bounds.outWidth, bounds.outHeight);
        int sample = 1;
        while (need > 0 && shorter / (sample * 2) >= need) {
            sample *= 2;
        }
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inSampleSize = sample;
        Bitmap bitmap = decode(original, options);
        if (bitmap == null) {
            throw new IOException("Not a readable image: " + path);
        }

        if (degrees != 0) {
            Matrix matrix = new Matrix();
            matrix.postRotate(degrees);
            bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
        }
        if (cropOptions != null) {
            // Cropping needs no user input in this stub: crop cuts the centre at the aspect or
            // output ratio. The library instead opens a crop screen, its own or another app's,
            // where the user picks the area.
            bitmap = crop(bitmap, cropOptions);
        }
        bitmap = fit(bitmap, maxWidth, maxHeight);

        File out = newFile("compress", "jpg");
        byte[] bytes = encode(bitmap, maxSize);
        try (OutputStream stream = new FileOutputStream(out)) {
            stream.write(bytes);
        }
        String originalPath = path;
        if (compressConfig != null && !compressConfig.isEnableReserveRaw()) {
            original.delete();
            originalPath = out.getPath();
        }
        return new TImage(originalPath, out.getPath());
    }

    // A stream of our own, since BitmapFactory.decodeFile's file closing fails under Robolectric
    // on JDK 17 unless java.io is opened.
    private static Bitmap decode(File file, BitmapFactory.Options options) throws IOException {
        try (InputStream in = new FileInputStream(file)) {
            return BitmapFactory.decodeStream(in, null, options);
        }
    }

    /** The clockwise rotation the EXIF orientation asks for. */
    private static int exifDegrees(String path) {
        try {
            int orientation = new ExifInterface(path).getAttributeInt(
                    ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
            switch (orientation) {
                case ExifInterface.ORIENTATION_ROTATE_90:
                    return 90;
                case ExifInterface.ORIENTATION_ROTATE_180:
                    return 180;
                case ExifInterface.ORIENTATION_ROTATE_270:
                    return 270;
                default:
                    return 0;
            }
        } catch (IOException e) {
            return 0;
        }
    }

    /** Centre-crops to the aspect (or output) ratio, then scales to the output size if set. */
    private static Bitmap crop(Bitmap bitmap, CropOptions options) {
        int ratioX = options.getAspectX();
        int ratioY = options.getAspectY();
        if (ratioX <= 0 || ratioY <= 0) {
            ratioX = options.getOutputX();
            ratioY = options.getOutputY();
        }
        if (ratioX > 0 && ratioY > 0) {
            int width = bitmap.getWidth();
            int height = bitmap.getHeight();
            int cropWidth = width;
            int cropHeight = (int) ((long) width * ratioY / ratioX);
            if (cropHeight > height) {
                cropHeight = height;
                cropWidth = (int) ((long) height * ratioX / ratioY);
            }
            cropWidth = Math.max(cropWidth, 1);
            cropHeight = Math.max(cropHeight, 1);
            bitmap = Bitmap.createBitmap(bitmap, (width - cropWidth) / 2, (height - cropHeight) / 2,
                    cropWidth, cropHeight);
        }
        if (options.getOutputX() > 0 && options.getOutputY() > 0) {
            bitmap = Bitmap.createScaledBitmap(bitmap, options.getOutputX(), options.getOutputY(), true);
        }
        return bitmap;
    }

    /** Scales down, keeping the ratio, so width <= maxWidth and height <= maxHeight (0: no limit). */
    private static Bitmap fit(Bitmap bitmap, int maxWidth, int maxHeight) {
        double scale = 1;
        if (maxWidth > 0) {
            scale = Math.min(scale, (double) maxWidth / bitmap.getWidth());
        }
        if (maxHeight > 0) {
            scale = Math.min(scale, (double) maxHeight / bitmap.getHeight());
        }
        if (scale >= 1) {
            return bitmap;
        }
        int width = Math.max((int) Math.round(bitmap.getWidth() * scale), 1);
        int height = Math.max((int) Math.round(bitmap.getHeight() * scale), 1);
        return Bitmap.createScaledBitmap(bitmap, width, height, true);
    }

    /** JPEG bytes, quality lowered from 90 in steps of 10 (down to 10) until at most maxSize. */
    private static byte[] encode(Bitmap bitmap, int maxSize) {
        int quality = 90;
        byte[] bytes = jpeg(bitmap, quality);
        while (maxSize > 0 && bytes.length > maxSize && quality > 10) {
            quality -= 10;
            bytes = jpeg(bitmap, quality);
        }
        return bytes;
    }

    private static byte[] jpeg(Bitmap bitmap, int quality) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, quality, out);
        return out.toByteArray();
    }
}
