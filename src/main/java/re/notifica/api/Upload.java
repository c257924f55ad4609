/*
 * Sends raw bytes with a caller-chosen MIME type through Request's retry loop by overriding the
 * body and Content-Type hooks. It also offers a helper that picks a power-of-two bitmap sample
 * size so decoded images stay near MAX_PIXELS.
 */
package re.notifica.api;

import android.graphics.BitmapFactory;

import java.net.URL;

import re.notifica.util.Log;

public class Upload extends Request {
	private static final String TAG = Upload.class.getSimpleName();
    public static final int MAX_PIXELS = 640 * 480;

	protected String mimeType;
	protected byte[] payload;
	
	
	public Upload(URL url, String method, Boolean secure, String mimeType, byte[] payload, Callback callback){
		super(url, method, secure, null, callback);
		this.payload = payload;
		this.mimeType = mimeType;
	}

    /**
     * Calculates the correct inSampleSize based on MAX_PIXELS to constrain the image size.
     *
     * @param options image identified using inJustDecodeBounds set to true
     * @return calculated inSampleSize
     */
    public static int calculateSampleSize(final BitmapFactory.Options options) {
        int inSampleSize = 1;
        int pixels = options.outHeight * options.outWidth;

        // The size doubles until the pixel count divided by its square fits: a 2560x1920 image has
        // 4,915,200 pixels, giving 1,228,800 at size 2 and 307,200 at size 4, so the result is 4;
        // zero dimensions give 1.
        while ((pixels / (inSampleSize * inSampleSize)) > MAX_PIXELS) {
            inSampleSize *= 2;
        }

        Log.d(TAG, "Reading bitmap image of " + options.outWidth + "x" + options.outHeight + " pixels with sampleSize " + inSampleSize);

        return inSampleSize;
    }
	
	/**
	 * The parent sends this only for POST or PUT and only when it is non-null and non-empty.
	 */
	@Override
	protected byte[] buildPayload() {
		return payload;
	}
	
	@Override
	protected String buildContentTypeHeader() {
		return mimeType;
	}
	
}
