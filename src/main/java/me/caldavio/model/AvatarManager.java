/*
 * Keeps an in-memory cache of circle-cropped avatar bitmaps keyed by sender id, and uploads a new
 * avatar for the current user. A cache miss first fills the entry from a PNG in app-private
 * storage, or from the bundled default drawable. It then asks the server for the avatar URL, and
 * downloads it only when that URL differs from the last one seen. A downloaded image is written
 * back to private storage and replaces the cache entry. Every cache write notifies the delegate,
 * if one is set.
 */
package me.caldavio.model;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;

import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.Charset;
import java.util.HashMap;

import me.caldavio.R;
import me.caldavio.Caldavio;
import me.caldavio.model.utils.CallbackNetwork;
import me.caldavio.network.AsyncImageDownloader;
import me.caldavio.network.NetworkRequest;

public class AvatarManager {
    /**
     * Created when the class loads, so the constructor reads Caldavio's context then; Caldavio must
     * already hold a context before the first getInstance call.
     */
    private static AvatarManager ourInstance = new AvatarManager();
    private Context context;
    private AvatarLoadListener delegate;
    private boolean isInitialized;

    //localhost stored avatars
    HashMap<String, Bitmap> avatars;
    //last url when fetched
    HashMap<String, URL> avatarsURL;

    private AvatarManager() {
        init(Caldavio.getInstance().getContext());
    }



    /**
     * Replaces both maps, so calling it again drops every cached avatar and every remembered URL.
     */
    public void init (Context ctx) {
        avatars = new HashMap<String, Bitmap>();
        avatarsURL = new HashMap<String, URL>();
        setContext(ctx);
        setInitialized(false);
    }

    /**
     * Reads the stored file directly and skips the cache and the cropping, so the result is
     * square. A missing file throws and yields the uncropped default drawable. A file that exists
     * but cannot be decoded makes decodeStream return null, and that null is returned.
     */
    public Bitmap getNotificationAvatarForSender (String senderId) {
        Bitmap myBitmap;
        try {
            InputStream fis = getContext().getApplicationContext().openFileInput(senderId + ".png");
            myBitmap = BitmapFactory.decodeStream(fis);
            fis.close();
        }
        catch (Exception e) {
            myBitmap = BitmapFactory.decodeResource(getContext().getResources(), R.drawable.caldavio_usr_blue);
        }
        return myBitmap;
    }

    /**
     * On a miss, loadAvatarForSenderId fills the cache before it returns, using the stored file or
     * the default, so the get below finds an entry. A network refresh may replace that entry
     * later. A null sender gets the square default, which is not cached.
     */
    public Bitmap getAvatarForSender(String senderId){
        Bitmap bitmap;
        if (senderId != null) {
            if (!avatars.containsKey(senderId)) {
                loadAvatarForSenderId(senderId);
            }
            bitmap = avatars.get(senderId);
        }
        else {
            bitmap = BitmapFactory.decodeResource(getContext().getResources(), R.drawable.caldavio_usr_blue);
        }
        return bitmap;
    }

    /**
     * Any exception from the listener is caught and dropped, including the NullPointerException
     * when no delegate is set, so the cache still updates without a listener.
     */
    public void addAvatarImage(Bitmap img, String senderId){
        if (img == null) {
            Bitmap tmpAvatar = BitmapFactory.decodeResource(getContext().getResources(), R.drawable.caldavio_usr_blue);
            tmpAvatar = cropToCircle (tmpAvatar);
            avatars.put(senderId, tmpAvatar);
        }
        else
            avatars.put(senderId, cropToCircle(img));
        try {
            getDelegate().onAvatarLoaded();
        }catch (Exception e){

        }
    }

    /**
     * Takes the top-left size-by-size square, where size is the shorter side. For example, 120x80
     * gives size 80 and a circle of radius 40 centred at (40,40), and the right 40 columns are
     * dropped. For odd sizes, integer division trims a pixel: 81 gives centre 40 and radius 40.
     */
    private Bitmap cropToCircle (Bitmap bitmap) {
        Bitmap output;

        int size = bitmap.getWidth() > bitmap.getHeight() ? bitmap.getHeight() : bitmap.getWidth();

        output = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(output);

        final Paint paint = new Paint();
        final Rect rect = new Rect(0, 0, size, size);

        paint.setAntiAlias(true);
        // Clears the new bitmap to fully transparent, so pixels outside the circle stay
        // see-through.
        canvas.drawARGB(0, 0, 0, 0);
        canvas.drawCircle( size / 2, size / 2, size / 2, paint);
        // SRC_IN keeps source pixels only where the destination (the opaque circle just drawn) has
        // alpha.
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
        canvas.drawBitmap(bitmap, rect, rect, paint);
        return output;
    }

    /**
     * Works in two phases: a synchronous local load that always puts an entry in the cache, then
     * an asynchronous GET whose body is the avatar's URL as UTF-8 text.
     */
    public void loadAvatarForSenderId(final String senderId){
        Bitmap myBitmap = null;
        try {
            InputStream fis = getContext().getApplicationContext().openFileInput(senderId + ".png");
            myBitmap = BitmapFactory.decodeStream(fis);
            fis.close();
        }
        catch (Exception e){
        }
        finally {
            // Runs whether or not the read threw, so a missing or unreadable file still caches the
            // cropped default.
            addAvatarImage(myBitmap, senderId);
        }


        CallbackNetwork success = new CallbackNetwork() {
            @Override
            public void run() {
                try{
                    // A body that is not a valid URL throws, and the catch below ignores it,
                    // leaving the current image in place.
                    URL finalUrl = new URL(new String(getResponseBody(), Charset.forName("UTF-8")));
                    // The first time, the map has no entry and get returns null, so the download
                    // always starts for a new sender.
                    if (!finalUrl.equals(avatarsURL.get(senderId))) {
                        // Recorded before the download finishes, so a later request returning the
                        // same URL starts no second download.
                        avatarsURL.put(senderId, finalUrl);
                        AsyncImageDownloader asyncImgLoader = new AsyncImageDownloader(finalUrl.toString(), getContext(), new AsyncImageDownloader.ImageLoaderListener() {
                            @Override
                            public void onImageDownloaded(Bitmap bmp) {
                                // Runs before addAvatarImage, but the entry saveImageToSD checks
                                // for already exists from the local phase. The file gets the
                                // uncropped download, and only the cache copy is cropped.
                                saveImageToSD(bmp, senderId);
                                addAvatarImage(bmp, senderId);
                            }
                        });
                        asyncImgLoader.execute();
                    }
                }
                catch (Exception e) {

                }
            }
        };

        CallbackNetwork failure = new CallbackNetwork() {
            @Override
            public void run() {

            }
        };

        HashMap<String, String> headers = new HashMap<>();
        headers.put("user-id", senderId);

        NetworkRequest nr = new NetworkRequest();
        // The failure callback does nothing, so the local or default image stays cached.
        nr.httpSent("caldavio-server/rest/users/" + senderId + "/avatar", "get", headers, null, success, failure);
    }

    /**
     * Writes to the app-private file "<senderId>.png", replacing any earlier one. It does so only
     * for a non-null bitmap and only when the cache already holds an entry for that sender. PNG is
     * lossless, so the quality of 100 has no effect on the output.
     */
    public void saveImageToSD(Bitmap bmp, String senderId) {
        if (bmp != null){
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            if (avatars.get(senderId) != null)
            {
                bmp.compress(Bitmap.CompressFormat.PNG, 100, bytes);
                try {
                    FileOutputStream fos = getContext().getApplicationContext().openFileOutput(senderId + ".png", Context.MODE_PRIVATE);
                    fos.write(bytes.toByteArray());
                    fos.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Sends the file at the given path under the current User's id; both outcomes are only
     * printed.
     */
    public void saveNewAvatar (String pathToNewAvatar) {
        CallbackNetwork successCallback = new CallbackNetwork() {
            @Override
            public void run() {
                System.out.println("Avatars sent");
            }
        };

        CallbackNetwork failureCallback = new CallbackNetwork() {
            @Override
            public void run() {
                System.out.println("Avatars sent failed" + new String(getResponseBody(), Charset.forName("UTF-8")));
            }
        };

        HashMap<String, String> headers = new HashMap<>();
        headers.put("user-id", User.getInstance().getId());

        NetworkRequest nr = new NetworkRequest();
        nr.httpFileSent("caldavio-server/rest/user/avatars/", pathToNewAvatar, headers, successCallback, failureCallback);
    }

    //singleton pattern
    public static AvatarManager getInstance() {
        return ourInstance;
    }

    //getters
    public AvatarLoadListener getDelegate() {
        return delegate;
    }
    public Context getContext() {
        return context;
    }

    public boolean isInitialized() {
        return isInitialized;
    }

    //setters
    public void setDelegate(AvatarLoadListener delegate) {
        this.delegate = delegate;
    }
    public void setContext(Context context) {
        this.context = context;
    }
    public void setInitialized(boolean isInitialized) {
        this.isInitialized = isInitialized;
    }

    /**
     * Fired after each cache write, including the placeholder write during the local phase, so one
     * load can fire it twice.
     */
    public interface AvatarLoadListener {
        void onAvatarLoaded();
    }

}
