/*
 * Loads the picture embedded in a track's media file on a background thread and passes it to a
 * TaskCallback. onPreExecute calls onStart. doInBackground reads the picture with
 * MediaMetadataRetriever, decodes it and can scale it. onPostExecute passes the Bitmap, or null,
 * to onResult. Progress updates reach onProgress through deliverProgress, which keeps the callback
 * calls in overridable methods.
 */
package it.developing.ico2k2.luckyplayer;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

import java.io.IOException;

public class ArtworkLoader extends AsyncTask<ArtworkLoader.ArtworkRequest, Void, Bitmap>
{

    protected Context context;
    protected TrackUtils.TaskCallback callback;

    public ArtworkLoader(Context context, TrackUtils.TaskCallback callback)
    {
        this.context = context;
        this.callback = callback;
    }

    /**
     * Only params[0] is read. The result is null when the source is null, the file has no embedded
     * picture, or any exception is caught along the way.
     */
    protected Bitmap loadEmbeddedArtwork(ArtworkRequest... params)
    {
        Bitmap result = null;
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try
        {
            ArtworkRequest request = params[0];
            if(request.source != null)
            {
                // The stored source is passed through Track.resolvePath before use, so the request
                // can hold whatever form that method accepts.
                retriever.setDataSource(
                    TrackListAdapter.Track.resolvePath(context, request.source)
                );

                byte[] artBytes = retriever.getEmbeddedPicture();
                retriever.release();

                if(artBytes != null)
                {
                    result = BitmapFactory.decodeByteArray(artBytes, 0, artBytes.length);
                    // Scaling happens only when both sizes are positive, so the -1 defaults keep
                    // the decoded size. Passing false skips filtering when scaling.
                    if(request.width > 0 && request.height > 0)
                        result = Bitmap.createScaledBitmap(result, request.width, request.height, false);
                }
            }
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
        // This second release also covers the null-source path and the exception path, which never
        // reach the release inside the try.
        try
        {
            retriever.release();
        }
        catch(IOException e)
        {
            e.printStackTrace();
        }

        return result;
    }

    @Override
    protected void onPreExecute()
    {
        callback.onStart();
    }

    @Override
    protected Bitmap doInBackground(ArtworkRequest... params)
    {
        return loadEmbeddedArtwork(params);
    }

    @Override
    protected void onProgressUpdate(Void... values)
    {
        deliverProgress(values);
    }

    @Override
    protected void onPostExecute(Bitmap bitmap)
    {
        deliverResult(bitmap);
    }

    /**
     * Called from onPostExecute, which AsyncTask runs on the main thread, so the callback may
     * touch views. The bitmap may be null.
     */
    protected void deliverResult(Bitmap bitmap)
    {
        callback.onResult(bitmap);
    }

    protected void deliverProgress(Void... values)
    {
        // The cast passes the array itself as the varargs array instead of letting the compiler
        // choose how to wrap it.
        callback.onProgress((Object[]) values);
    }

    public interface ArtworkLoadListener
    {
        public void onLoadSuccess();
        public void onLoadFailed();
    }

    public static class ArtworkRequest
    {

        protected String source;
        /**
         * A value of -1 means no scaling; see loadEmbeddedArtwork.
         */
        protected int width, height;

        public ArtworkRequest(String source)
        {
            this(source, -1, -1);
        }

        public ArtworkRequest(String source, int width, int height)
        {
            this.source = source;
            this.width = width;
            this.height = height;
        }

    }

}
