/*
 * Loads a bitmap from a URL into one ImageView off the UI thread, with a cache shared by every
 * instance. doInBackground looks in the static cache keyed by URL, downloads and decodes on a
 * miss, and stores the result. onPostExecute shows the bitmap or a fallback drawable.
 */
package com.mt.android.mt;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.util.Log;
import android.widget.ImageView;

import java.io.InputStream;
import java.lang.ref.SoftReference;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;

public class MyAsynaTask extends AsyncTask<String, Integer, Bitmap> {
    private ImageView imageView;

    public MyAsynaTask(ImageView imageView){
        this.imageView = imageView;

    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
    }

    /**
     * Soft references let the runtime reclaim cached bitmaps under memory pressure; a cleared
     * entry counts as a miss and is fetched again.
     */
    private static HashMap<String,SoftReference<Bitmap>> imageCache = new HashMap<String,SoftReference<Bitmap>>();
    @Override
    protected Bitmap doInBackground(String... params) {
    	Bitmap bitmap = null;
        try {
        	// params[0] is the image URL, used as both the cache key and the download address.
        	if (imageCache.containsKey(params[0])) {
        		SoftReference<Bitmap> softReference = imageCache.get(params[0]);
        		bitmap = softReference.get();
                if (bitmap != null) {
                    return bitmap;            
                }

        	}
            URL url = new URL(params[0]);
            HttpURLConnection connection = (HttpURLConnection) url.openConnection();
            connection.setDoInput(true);
            connection.connect();
            InputStream inputStream = connection.getInputStream();
            bitmap = BitmapFactory.decodeStream(inputStream);
            inputStream.close();
            
            // If decoding returned null, the stored reference holds null, and the next lookup
            // treats it as a miss.
            imageCache.put(params[0], new SoftReference<Bitmap>(bitmap));
        } catch (Exception e) {
            Log.v("", e.toString());
        }

        // After an exception this is whatever was set before it, usually null.
        return bitmap;

    }

    @Override
    protected void onProgressUpdate(Integer... values) {
        super.onProgressUpdate(values);

    }

    @Override
    protected void onPostExecute(Bitmap result) {
        // Without a bitmap the fallback icon is set as the background and no image is set.
        if (result == null) {
        	imageView.setBackgroundResource(R.drawable.cellicon);
        } else {
            imageView.setImageBitmap(result);
        }
        super.onPostExecute(result);

    }
}
