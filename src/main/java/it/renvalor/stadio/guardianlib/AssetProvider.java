/*
 * A content provider that serves only raw asset files: openAssetFile opens, from the app's assets,
 * the asset named by the URI's last path segment. Query, insert, update, delete and getType return
 * null or 0.
 */
package it.renvalor.stadio.guardianlib;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.content.res.AssetManager;
import android.database.Cursor;
import android.net.Uri;

import java.io.FileNotFoundException;
import java.io.IOException;

public class AssetProvider extends ContentProvider {
  @Override
  public int delete(Uri uri, String selection, String[] selectionArgs) {
    return 0;
  }
  
  @Override
  public String getType(Uri uri) {
    return null;
  }
  
  @Override
  public Uri insert(Uri uri, ContentValues values) {
    return null;
  }
  
  @Override
  public boolean onCreate() {
    return false;
  }
  
  @Override
  public AssetFileDescriptor openAssetFile(Uri uri, String mode) throws FileNotFoundException {
    Context context = getContext();
    AssetFileDescriptor assetFileDescriptor = null;
    // Without a context no asset can be opened, and null is returned instead of an exception.
    if (context != null) {
      AssetManager assetManager = context.getAssets();
      // Only the last segment is used, so a URI ending in sounds/beep.ogg opens the asset beep.ogg
      // at the assets root.
      String assetName = uri.getLastPathSegment();
      if (assetName != null) {
        try {
          // openFd only works for assets that are stored uncompressed; a failed open is logged and
          // thrown as FileNotFoundException.
          assetFileDescriptor = assetManager.openFd(assetName);
        } catch (IOException e) {
          e.printStackTrace();
          throw new FileNotFoundException(e.getMessage());
        } 
      } else {
        // A URI with no path segments fails at once.
        throw new FileNotFoundException();
      } 
    } 
    return assetFileDescriptor;
  }
  
  @Override
  public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
    return null;
  }
  
  @Override
  public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
    return 0;
  }
}
