package com.drarelix.aipm.util;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Base64;
import android.util.Base64OutputStream;
import android.util.Log;

import androidx.core.content.FileProvider;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;

public class ImageUtil {

    /**
     * Returns null when the image cannot be opened or decoded. The first decode result is discarded
     * and the stream is opened a second time for the real decode; both streams are closed here.
     */
    private static Uri resize(Context context, Uri imgUri) {

        Uri resizedUri = null;
        Bitmap resizedBitmap;

        BitmapFactory.Options options = new BitmapFactory.Options();
        Bitmap bitmap;
        try (InputStream first = context.getContentResolver().openInputStream(imgUri);
             InputStream second = context.getContentResolver().openInputStream(imgUri)) {
            bitmap = BitmapFactory.decodeStream(first, null, options);
            options.inDither = false;
            options.inPreferredConfig = Bitmap.Config.ARGB_8888;

            bitmap = BitmapFactory.decodeStream(second, null, options);

            // The longer side is capped at 720 px.
            resizedBitmap = resizeBitmapImage(bitmap, 720);

            resizedUri = SaveBitmapToFileCache(resizedBitmap, context);

        } catch (Exception e) {
            e.printStackTrace();
        }

        return resizedUri;
    }


    /**
     * Names the file to the second, so two saves within the same second target the same file. On N
     * and above the file goes under Pictures in app-specific storage and is returned through a
     * FileProvider whose authority is the package name. On older versions it goes to the external
     * cache dir as a file URI. Returns null when the file cannot be written.
     */
    private static Uri SaveBitmapToFileCache(Bitmap bitmap, Context context) {
        String filename = "PNG_" + new SimpleDateFormat("yyyyMMdd_HHmmss")
                .format(new Date()) + "_resize.png";
        File fileCacheItem;
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
            fileCacheItem = new File(context.getExternalCacheDir(), filename);
        } else{
            fileCacheItem = new File(context.getExternalFilesDir(Environment.DIRECTORY_PICTURES), filename);
        }
        OutputStream out = null;
        try
        {
            fileCacheItem.createNewFile();
            out = new FileOutputStream(fileCacheItem);
            // PNG is lossless, so the quality argument 100 has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        catch (Exception e)
        {
            e.printStackTrace();
            return null;
        }
        finally {
            try {
                if (out != null) {
                    out.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            return FileProvider.getUriForFile(context, context.getPackageName(), fileCacheItem);
        } else {
            return Uri.fromFile(fileCacheItem);
        }
    }

    /**
     * Keeps the aspect ratio. Example: 1440x900 with max 720 gives a rate of 0.5 and a size of
     * 720x450. Images already within the limit are still copied at the same size.
     */
    public static Bitmap resizeBitmapImage(Bitmap source, int maxResolution) {
        int width = source.getWidth();
        int height = source.getHeight();
        int newWidth = width;
        int newHeight = height;
        float rate = 0.0f;

        if (width > height) {
            if (maxResolution < width) {
                rate = maxResolution / (float) width;
                newHeight = (int) (height * rate);
                newWidth = maxResolution;
            }
        } else {
            if (maxResolution < height) {
                rate = maxResolution / (float) height;
                newWidth = (int) (width * rate);
                newHeight = maxResolution;
            }
        }

        // With filter true the scaling is bilinear.
        return Bitmap.createScaledBitmap(source, newWidth, newHeight, true);
    }

    /**
     * Returns an empty string for a null URI or on any read error. The source image is deleted
     * after resizing, and the temporary resized copy is deleted after encoding.
     */
    public static String photoId64Encoded(Context context, Uri imageUri) {
        if(imageUri == null){
            return "";
        }

        Uri resizedUri = resize(context, imageUri);
        if (resizedUri == null) {
            return "";
        }

        Log.i("Check URI",imageUri.getPath()+" : "+resizedUri.getPath());
        deleteFileFromUri(context, imageUri);

        ByteArrayOutputStream output = new ByteArrayOutputStream();

        try (InputStream is = context.getContentResolver().openInputStream(resizedUri)) {
            // NO_WRAP produces a single line of Base64 with no line breaks.
            try (Base64OutputStream encoding = new Base64OutputStream(output, Base64.NO_WRAP)) {
                byte[] buffer = new byte[1024];
                int n;
                while (-1 != (n = is.read(buffer))) {
                    encoding.write(buffer, 0, n);
                }
                deleteFileFromUri(context, resizedUri);
            }
            // The encoder writes its last bytes and padding on close
            return output.toString();
        } catch (Exception ex) {
            Log.e("ContactsHelper", ex.toString());
            return "";
        }
    }

    /**
     * Deletes only files whose real path contains the package name, and the app's own FileProvider
     * files. Other URIs whose own path already contains it are skipped without a delete.
     */
    private static boolean deleteFileFromUri(Context context, Uri uri) {
        boolean result = false;
        try {
            String[] proj = { MediaStore.Images.Media.DATA };
            if (context.getPackageName().equals(uri.getAuthority())) {
                return context.getContentResolver().delete(uri, null, null) > 0;
            }

            if (!uri.getPath().contains(context.getPackageName())) {
                Cursor c = context.getContentResolver().query(uri, proj, null, null, null);
                String path;
                try {
                    c.moveToNext();
                    // Resolves the filesystem path through MediaStore's DATA column; any failure is
                    // caught and returns false.
                    path = c.getString(c.getColumnIndex(MediaStore.Images.Media.DATA));
                } finally {
                    c.close();
                }

                if (path.contains(context.getPackageName())) {
                    File file = new File(path);
                    result = file.delete();
                } else {
                    Log.i("File from other loc", path);
                }

            } else {
                Log.i("File from other loc", uri.getPath());
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

}
