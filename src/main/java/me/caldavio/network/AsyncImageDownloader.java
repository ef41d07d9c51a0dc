package me.caldavio.network;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;

import java.io.IOException;
import java.net.URL;

/**
 * Downloads and decodes an image off the main thread, then hands the bitmap (null on failure) to
 * the listener on the main thread.
 */
public class AsyncImageDownloader extends AsyncTask<Void, Void, Bitmap> {
    private final String url;
    private final ImageLoaderListener listener;

    public AsyncImageDownloader(String url, Context context, ImageLoaderListener listener) {
        this.url = url;
        this.listener = listener;
    }

    @Override
    protected Bitmap doInBackground(Void... params) {
        try {
            byte[] bytes = NetworkRequest.readAll(new URL(url).openStream());
            return BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
        } catch (IOException e) {
            return null;
        }
    }

    @Override
    protected void onPostExecute(Bitmap bmp) {
        listener.onImageDownloaded(bmp);
    }

    public interface ImageLoaderListener {
        void onImageDownloaded(Bitmap bmp);
    }
}
