package valneria.utils;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.RelativeLayout;

import java.io.File;

/**
 * Starts the camera, the album and the crop screen for a record's photo, and sizes and places the
 * crop screen's views. Positions are kept in the RelativeLayout margins, which CameraActivity
 * reads back while dragging.
 */
public class CameraUtils {

    /**
     * Takes a picture into photoPath; the result comes back as request 11.
     */
    public static void startCapture(Fragment fragment, String photoPath) {
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(new File(photoPath)));
        fragment.startActivityForResult(intent, 11);
    }

    /**
     * Crops the picture at imagePath into outputPath with CameraActivity; the result comes back as
     * request 5.
     */
    public static void startCapture(Fragment fragment, String imagePath, String outputPath) {
        Intent intent = new Intent(fragment.getActivity(), CameraActivity.class);
        intent.putExtra("image_path", imagePath);
        intent.putExtra("crop_catch_path", outputPath);
        fragment.startActivityForResult(intent, 5);
    }

    /**
     * Picks a picture from the album; the result comes back as request 12.
     */
    public static void pickFromAlbum(Fragment fragment) {
        Intent intent = new Intent(Intent.ACTION_PICK);
        intent.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "image/*");
        fragment.startActivityForResult(intent, 12);
    }

    /**
     * The file path of a picked picture: a content URI's DATA column, or a file URI's path.
     */
    public static String getPathFromUri(Context context, Uri uri) {
        if (uri == null) return "";
        if ("content".equals(uri.getScheme())) {
            Cursor cursor = context.getContentResolver().query(uri, new String[]{MediaStore.Images.Media.DATA}, null, null, null);
            String path = "";
            if (cursor != null) {
                if (cursor.moveToFirst() && cursor.getColumnIndex(MediaStore.Images.Media.DATA) >= 0) path = cursor.getString(0);
                cursor.close();
            }
            return path;
        }
        return uri.getPath();
    }

    public static String getPathFromIntent(Context context, Intent intent) {
        return intent == null ? "" : getPathFromUri(context, intent.getData());
    }

    public static void setViewSize(View view, float width, float height) {
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) view.getLayoutParams();
        params.width = (int) width;
        params.height = (int) height;
        view.setLayoutParams(params);
    }

    public static void setViewPosition(View view, float left, float top) {
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) view.getLayoutParams();
        params.leftMargin = (int) left;
        params.topMargin = (int) top;
        view.setLayoutParams(params);
    }
}
