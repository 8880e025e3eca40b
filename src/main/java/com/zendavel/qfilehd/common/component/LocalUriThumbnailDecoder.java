/*
 * Decodes images for Universal Image Loader and, when the base decoder yields nothing or throws an
 * IOException, tries three fallbacks in turn: a MediaStore video thumbnail found by file path, a
 * thumbnail built straight from the video file, then the media file's embedded picture. Each
 * fallback runs only while the bitmap is still null, and any exception it throws is logged and the
 * result reset to null, so decode can return null. The MediaStore and embedded-picture steps need
 * the Context given to the two-argument constructor. A static helper composites one bitmap over
 * another and scales the result to the target size.
 */
package com.zendavel.qfilehd.common.component;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.media.MediaMetadataRetriever;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.provider.MediaStore;

import com.nostra13.universalimageloader.core.decode.BaseImageDecoder;
import com.nostra13.universalimageloader.core.decode.ImageDecodingInfo;
import com.zendavel.debugtools.DebugLog;

import java.io.File;
import java.io.IOException;
import java.net.SocketTimeoutException;

public class LocalUriThumbnailDecoder extends BaseImageDecoder{


    /**
     * Stays null when the one-argument constructor is used; the MediaStore lookup then fails on
     * getContentResolver, and that failure is caught and logged.
     */
    private Context context ;
    public LocalUriThumbnailDecoder(boolean loggingEnabled) {

        super(loggingEnabled);
    }

    public LocalUriThumbnailDecoder(boolean loggingEnabled,Context mcontext) {
        this(loggingEnabled);
        context = mcontext;
    }
	// Falls back to video thumbnails and embedded pictures when the default decoding fails
	@Override
	public Bitmap decode(ImageDecodingInfo decodingInfo) throws IOException {

        Bitmap b1 = null;
        String cpath;

        try {
            // IOException, including a socket timeout, is caught here so the fallbacks still get a
            // chance.
            b1 = super.decode(decodingInfo);
        } catch (SocketTimeoutException e) {
            DebugLog.log(e);
        }catch (IOException e) {
            DebugLog.log(e);
        }

		cpath =decodingInfo.getImageUri().replace("file://", "");
		if(b1 == null ){
			try{
				ContentResolver crThumb = context.getContentResolver();
	            // Looks up the MediaStore video row whose DATA column equals the path, fetching
	            // only its _ID.
	            Cursor cursor = crThumb.query(MediaStore.Video.Media.EXTERNAL_CONTENT_URI,
	                    new String[] {MediaStore.Video.Media._ID}, MediaStore.Video.Media.DATA+"=? ", new String[]{cpath}, null);
	            // -1 marks "no matching row", which skips the thumbnail request below.
	            int id = -1 ;
	            try {
	                if(cursor != null && cursor.moveToFirst()){
	                    id = cursor.getInt(cursor.getColumnIndex(MediaStore.Video.Media._ID));
	                }
	            } finally {
	                if (cursor != null) {
	                    cursor.close();
	                }
	            }
	            if(id > -1){
	                b1 = MediaStore.Video.Thumbnails.getThumbnail(context.getContentResolver(),id,MediaStore.Video.Thumbnails.MICRO_KIND, null);
	            }
			}
			catch(Exception e) {
			    DebugLog.log(e);
				b1 = null;
			}
		}
		//local video thumbnail
		if(b1 == null ){
			try{
				// Builds the micro thumbnail by reading the file directly, which covers videos
				// MediaStore has not indexed.
				b1 = ThumbnailUtils.createVideoThumbnail(cpath,
		                MediaStore.Video.Thumbnails.MICRO_KIND);
			}
			catch(Exception e) {
			    DebugLog.log(e);
				b1 = null;
			}
		}

        // embedded picture of the media file
        if (b1 == null) {
            try {

                Uri fileUri = Uri.fromFile(new File(cpath));
                MediaMetadataRetriever mmr = new MediaMetadataRetriever();
                byte[] rawArt = null;

                BitmapFactory.Options bfo = new BitmapFactory.Options();
                try {
                    // The retriever gets the file as a Uri together with the Context.
                    mmr.setDataSource(context, fileUri);
                    rawArt = mmr.getEmbeddedPicture();
                } finally {
                    // Released in finally so the retriever is freed even when setDataSource
                    // throws.
                    mmr.release();
                }

                // getEmbeddedPicture gives null when the file has no embedded art, leaving the
                // result null.
                if (rawArt != null) {
                    b1 = BitmapFactory.decodeByteArray(rawArt, 0, rawArt.length, bfo);
                }

            } catch( IllegalArgumentException e ){
                DebugLog.log(e);
                b1 = null;
            }catch (Exception e) {
                DebugLog.log(e);
                b1 = null;
            }
        }

		return b1;
	}
	
	// Draws the overlay icon on top of the bitmap and scales the result to the target size
    public static Bitmap bitmapOverlay(Bitmap imgA, Bitmap imgB,ImageDecodingInfo decodeinfo) {  
    	Bitmap newb = null;
    	try {
    		Bitmap rawbmp = imgA;
    		Bitmap icon = imgB;
    		newb = Bitmap.createBitmap( rawbmp.getWidth(), rawbmp.getHeight(), rawbmp.getConfig() );	// 創建一個新的和SRC長度寬度一樣的對象  
    		// The icon is stretched to exactly the base size without filtering, so it covers the
    		// whole base image.
    		Bitmap newicon = Bitmap.createScaledBitmap(icon, rawbmp.getWidth(), rawbmp.getHeight(), false); 
    		Canvas cv = new Canvas( newb );  
    		// draw src into cv at(0,0)
    		cv.drawBitmap( rawbmp, 0, 0, null );  
    		// draw icon into cv at(0,0)
    		cv.drawBitmap( newicon, 0, 0, null ); 
    		newicon.recycle();
    		// The final scale ignores aspect ratio, e.g. a 200x200 composite with a 100x50 target
    		// comes out 100x50.
    		newb = Bitmap.createScaledBitmap(newb, decodeinfo.getTargetSize().getWidth(), decodeinfo.getTargetSize().getHeight(), false); 
		} catch (Exception e) {
			DebugLog.log(e);
			newb = null;
		}
      return newb;  
  } 
}
