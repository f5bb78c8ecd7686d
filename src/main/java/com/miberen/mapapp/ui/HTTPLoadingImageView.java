/*
 * Image view that downloads and decodes a bitmap from an HTTP URL, set in code or by an XML
 * attribute, on a background AsyncTask and shows it on the main thread. The shown bitmap is
 * tracked through a weak reference. On detach it is recycled and the drawable is cleared; on the
 * next attach, the same URL is fetched again if an earlier load succeeded. Load failures are
 * logged and, when an ErrorListener is set, reported to it on the UI thread.
 */
package com.miberen.mapapp.ui;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatImageView;

import com.miberen.mapapp.AppStyleables;
import com.miberen.mapapp.util.Logger;

import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.net.URL;

public final class HTTPLoadingImageView extends AppCompatImageView {

    private String imageURL;
    private ErrorListener errorListener;
    private WeakReference<Bitmap> bitmapRef;

    public HTTPLoadingImageView(Context context, AttributeSet attrs) {
        super(context, attrs);

        if (attrs != null) {
            TypedArray a = context.obtainStyledAttributes(attrs, AppStyleables.HTTPLoadingImageView);

            if (a.hasValue(AppStyleables.HTTPLoadingImageView_imageURL)) {
                setImageURL(a.getString(AppStyleables.HTTPLoadingImageView_imageURL));
            }

            a.recycle();
        }
    }

    public final ErrorListener getErrorListener() {
        return errorListener;
    }

    public final void setErrorListener(ErrorListener value) {
        errorListener = value;
    }

    public final String getImageURL() {
        return imageURL;
    }

    /**
     * A null URL keeps the current image and starts no load; each non-null URL starts a new
     * download.
     */
    public final void setImageURL(final String imageURL) {
        this.imageURL = imageURL;
        if (imageURL != null) loadImage(imageURL);
    }

    /**
     * Load the image from the given URL
     *
     * @param imageURL The image URL to use.
     */
    private void loadImage(final String imageURL) {
        // doInBackground runs off the main thread, while onPostExecute runs on it, which is why
        // the view is only touched there.
        new AsyncTask<Void, Void, Bitmap>() {
            @Override
            protected Bitmap doInBackground(Void... params) {
                try (InputStream is = new URL(imageURL).openConnection().getInputStream()) {
                    return BitmapFactory.decodeStream(is);
                } catch (IOException e) {
                    // post makes the listener run on the UI thread rather than on the worker
                    // thread.
                    if (errorListener != null) post(() -> errorListener.onError(e));
                    Logger.logException(e, null, 2, null);
                }
                return null;
            }

            @Override
            protected void onPostExecute(Bitmap result) {
                // A null result, from a failed connection or undecodable data, leaves the current
                // image in place.
                if (result != null) {
                    bitmapRef = new WeakReference<>(result);
                    setImageBitmap(result);
                }
            }
        }.execute();
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // the image recycled at the last detach is loaded again
        if (getDrawable() == null && bitmapRef != null && imageURL != null) loadImage(imageURL);
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();

        recycleBitmap();
    }

    /**
     * Clearing the drawable after recycling keeps the view from drawing a recycled bitmap and
     * leaves getDrawable() null, which onAttachedToWindow checks before reloading; if the weak
     * reference was already cleared, nothing happens.
     */
    private void recycleBitmap() {
        if (bitmapRef != null) {
            Bitmap b = bitmapRef.get();
            if (b != null) {
                b.recycle();
                setImageDrawable(null);
            }
        }
    }

    /**
     * Implement this interface in order to react to errors while loading the image.
     */
    public interface ErrorListener {
        void onError(Exception e);
    }
}
