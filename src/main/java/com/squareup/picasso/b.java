/*
 * Serves asset URIs for image requests: a() accepts a file URI whose first path segment is
 * android_asset, and the load method opens the rest of the path through a lazily fetched
 * AssetManager and returns it as an Okio source marked as loaded from disk.
 */
package com.squareup.picasso;

import android.content.Context;
import android.content.res.AssetManager;
import android.net.Uri;

import java.io.IOException;

import okio.Okio;
import okio.Source;

// Loads images from file:///android_asset/ URIs.
class b extends t {
  private static final int a = "file:///android_asset/".length();

  private final Context b;

  private final Object c = new Object();
  private AssetManager d;

  b(Context context) {
    this.b = context;
  }

  @Override public boolean a(r data) {
    Uri uri = data.d;
    return ("file".equals(uri.getScheme())
        && !uri.getPathSegments().isEmpty()
        && "android_asset".equals(uri.getPathSegments().get(0)));
  }

  @Override public t.a_2 a(r request, int networkPolicy)
      throws IOException {
    if (d == null) {
      synchronized (c) {
        if (d == null) {
          d = b.getAssets();
        }
      }
    }
    Source source = Okio.source(d.open(b(request)));
    return new t.a_2(source, Picasso.LoadedFrom.DISK);
  }

  static String b(r data) {
    return data.d.toString().substring(a);
  }
}
