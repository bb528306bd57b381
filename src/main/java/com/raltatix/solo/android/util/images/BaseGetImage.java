package com.raltatix.solo.android.util.images;

import android.graphics.Bitmap;
import android.os.AsyncTask;

import com.nostra13.universalimageloader.core.ImageLoader;

/**
 * Downloads the bitmap at the given url off the main thread; subclasses take it in onPostExecute.
 * The result is null when the download fails.
 */
public class BaseGetImage extends AsyncTask<String, Void, Bitmap> {

    @Override
    protected Bitmap doInBackground(String... urls) {
        return ImageLoader.getInstance().loadImageSync(urls[0]);
    }
}
