/*
 * Loads remote images through one Picasso instance whose HTTP client adds the session token as an
 * Authorization header to every request. The ImageView overloads all funnel into the six-argument
 * load and pass 0 for any size or placeholder resource that is not wanted; Target loads go to
 * Picasso directly or through the five-argument load. Avatar and signature loads wrap their target
 * so that JobStarted and JobComplete events bracket each load that needed preparing. onStartup
 * must run first, and after onShutdown the Picasso instance is gone.
 */
package com.welnonia.miqarerx.managers;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.widget.ImageView;

import com.jakewharton.picasso.OkHttp3Downloader;
import com.welnonia.miqarerx.App;
import com.welnonia.miqarerx.events.JobCompleteEvent;
import com.welnonia.miqarerx.events.JobStartedEvent;
import com.welnonia.miqarerx.models.Session;
import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;
import com.squareup.picasso.Target;

import java.io.IOException;

import okhttp3.Interceptor;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public class Media extends App.Manager {

    private Picasso picasso;

    @Override
    protected void onStartup(Context context) {
        Picasso.Builder builder = new Picasso.Builder(context);

        OkHttpClient client = new OkHttpClient.Builder().addInterceptor(new Interceptor() {

            @Override
            public Response intercept(Chain chain) throws IOException {
                Request request = chain.request();

                // The token is read when each request is made, so a changed session token is used
                // without rebuilding the client.
                request = request.newBuilder().addHeader("Authorization", App.content.getSession().token).build();
                return chain.proceed(request);
            }
        }).build();

        builder.downloader(new OkHttp3Downloader(client));
        picasso = builder.build();
    }

    @Override
    protected void onShutdown(Context context) {
        picasso.shutdown();
        picasso = null;
    }

    public void load(String url, Target target) {
        picasso.load(url).into(target);
    }

    public void load(String url, ImageView into) {
        load(url, into, 0, 0);
    }

    /**
     * Passes the same dimension resource as both width and height, giving a square resize: a
     * dimension resource d resizes the image to d by d.
     */
    public void load(String url, ImageView into, int targetQuadSizeResId) {
        load(url, into, null, targetQuadSizeResId);
    }

    public void load(String url, ImageView into, Callback callback) {
        load(url, into, callback, 0);
    }

    public void load(String url, ImageView into, Callback callback, int targetQuadSizeResId) {
        load(url, into, callback, targetQuadSizeResId, targetQuadSizeResId, 0);
    }

    public void load(String url, ImageView into, int targetWidthResId, int targetHeightResId) {
        load(url, into, null, targetWidthResId, targetHeightResId, 0);
    }
    public void load(String url, Target into, int targetWidthResId, int targetHeightResId, int placeHolderResId) {
        RequestCreator creator = picasso.load(url);

        // Resizing needs both dimensions; if either is 0, the image keeps its own size.
        if (targetWidthResId != 0 && targetHeightResId != 0) {
            creator.resizeDimen(targetWidthResId, targetHeightResId);
        }
        if (placeHolderResId != 0) {
            creator.placeholder(placeHolderResId);
        }

        // RGB_565 uses two bytes per pixel instead of four and drops alpha.
        creator.config(Bitmap.Config.RGB_565);
        creator.into(into);
    }

    public void load(String url, ImageView into, Callback callback, int targetWidthResId, int targetHeightResId, int placeHolderResId) {
        RequestCreator creator = picasso.load(url);

        if (targetWidthResId != 0 && targetHeightResId != 0) {
            creator.resizeDimen(targetWidthResId, targetHeightResId);
        }
        if (placeHolderResId != 0) {
            creator.placeholder(placeHolderResId);
        }

        creator.into(into, callback);
    }

    // Picasso holds a Target only weakly, so the avatar's and the signature's are kept here until
    // the next load.
    private Target avatar, sign;

    public void loadMyAvatar(Session session, Target target) {
        // Assigning the wrapper to the field replaces the previous avatar target, so only the
        // latest avatar load is kept alive.
        load(Api.meAvatarUrl(session), avatar = wrap(target));
    }

    public void loadSign(int orderId, String orderType, Target target) {
        // The query is built from the arguments, e.g. orderId 42 and orderType t give
        // ?id=42&type=t.
        load("https://media-host.example:8080/service/order/sign?id=" + orderId + "&type=" + orderType, sign = wrap(target));
    }

    // Posts job started/complete events around the wrapped target's callbacks.
    private static Target wrap(Target target) {
        return new Target() {
            private boolean jobStarted = false;

            @Override
            public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {
                // Picasso calls onBitmapLoaded without onPrepareLoad on a memory-cache hit; the
                // flag then stays false, so no complete event is posted without a matching start.
                if (jobStarted) {
                    App.event.post(JobCompleteEvent.instance);
                }
                target.onBitmapLoaded(bitmap, from);
            }

            @Override
            public void onBitmapFailed(Drawable errorDrawable) {
                if (jobStarted) {
                    App.event.post(JobCompleteEvent.instance);
                }
                target.onBitmapFailed(errorDrawable);
            }

            @Override
            public void onPrepareLoad(Drawable placeHolderDrawable) {
                // Set before posting, so the later loaded or failed callback knows to post the
                // matching complete event.
                jobStarted = true;
                App.event.post(JobStartedEvent.instance);
                target.onPrepareLoad(placeHolderDrawable);
            }
        };
    }
}
