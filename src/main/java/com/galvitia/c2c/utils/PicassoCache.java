package com.galvitia.c2c.utils;

import android.content.Context;

import com.squareup.picasso.LruCache;
import com.squareup.picasso.Picasso;

/**
 * Holds one Picasso instance for the whole app, built on the application context with an LRU
 * memory cache, so that the screens which load the same pictures share its cache. The first call
 * builds it; later calls return the same instance whatever context they pass.
 */
public class PicassoCache
{
    private static Picasso picassoInstance = null;

    public static synchronized Picasso getPicassoInstance(Context context)
    {
        if (picassoInstance == null)
        {
            Context appContext = context.getApplicationContext();

            // getApplicationContext can be null for a context that is not attached yet
            if (appContext == null)
            {
                appContext = context;
            }

            picassoInstance = new Picasso.Builder(appContext)
                    .memoryCache(new LruCache(appContext))
                    .build();
        }

        return picassoInstance;
    }
}
