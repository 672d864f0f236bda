package dev.dev7.dvpn.network;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;
import android.widget.ImageView;

import java.io.InputStream;
import java.net.URL;

public class HttpRequestWrapper {

    /** Fetches the image off the UI thread and sets it on the UI thread; on failure the view keeps what it shows. */
    public static void LoadImageFromURL(Activity activity, String url, ImageView imageView) {
        new Thread(() -> {
            try (InputStream input = new URL(url).openStream()) {
                Bitmap bitmap = BitmapFactory.decodeStream(input);
                if (bitmap != null) {
                    activity.runOnUiThread(() -> imageView.setImageBitmap(bitmap));
                }
            } catch (Exception e) {
                Log.e("HttpRequestWrapper", url + " " + e);
            }
        }).start();
    }
}
