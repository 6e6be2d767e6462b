/*
 * Holds static values shared across the app: drawable lists, intent action strings, a notification
 * id and a sign-in request code. It also provides helpers to load a default bitmap, test the
 * device's Android version and maker, scale and orient a bitmap by its EXIF orientation, and hash
 * a string to MD5 hex.
 */
package com.sellevan.pregnancy;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.os.Build;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class Constants {

	/**
	 * 36 entries made of the same 9 colour drawables repeated four times in fixed order.
	 */
	public static int[] colors = { R.drawable.c_red, R.drawable.c_indigo,
			R.drawable.c_blue, R.drawable.c_cyan, R.drawable.c_teal,
			R.drawable.c_green, R.drawable.c_amber, R.drawable.c_deep_orange,
			R.drawable.c_brown, R.drawable.c_red, R.drawable.c_indigo,
			R.drawable.c_blue, R.drawable.c_cyan, R.drawable.c_teal,
			R.drawable.c_green, R.drawable.c_amber, R.drawable.c_deep_orange,
			R.drawable.c_brown, R.drawable.c_red, R.drawable.c_indigo,
			R.drawable.c_blue, R.drawable.c_cyan, R.drawable.c_teal,
			R.drawable.c_green, R.drawable.c_amber, R.drawable.c_deep_orange,
			R.drawable.c_brown, R.drawable.c_red, R.drawable.c_indigo,
			R.drawable.c_blue, R.drawable.c_cyan, R.drawable.c_teal,
			R.drawable.c_green, R.drawable.c_amber, R.drawable.c_deep_orange,
			R.drawable.c_brown };

	public static String site = "http://downloads.example/files";

	public static int[] icons = { R.drawable.ic_symp1, R.drawable.ic_symp2,
			R.drawable.ic_symp3, R.drawable.ic_symp4, R.drawable.ic_symp5,
			R.drawable.ic_symp6, R.drawable.ic_symp7, R.drawable.ic_symp8,
			R.drawable.ic_symp9, R.drawable.ic_symp10, R.drawable.ic_symp11,
			R.drawable.ic_symp12, R.drawable.ic_symp13, R.drawable.ic_symp14,
			R.drawable.ic_symp15, R.drawable.ic_symp16, R.drawable.ic_symp17,
			R.drawable.ic_symp18, R.drawable.ic_symp19, R.drawable.ic_symp20, };

	public static int[] icons2 = { R.drawable.ic_emo1, R.drawable.ic_emo2,
			R.drawable.ic_emo3, R.drawable.ic_emo4, R.drawable.ic_emo5,
			R.drawable.ic_emo6, R.drawable.ic_emo7, R.drawable.ic_emo8,
			R.drawable.ic_emo9, R.drawable.ic_emo10, R.drawable.ic_emo11,
			R.drawable.ic_emo12, R.drawable.ic_emo13, R.drawable.ic_emo14 };

	public static int[] icons3 = { R.drawable.ic_activ1, R.drawable.ic_activ2,
			R.drawable.ic_activ3, R.drawable.ic_activ4, R.drawable.ic_activ5,
			R.drawable.ic_fitness_24, R.drawable.ic_active6,
			R.drawable.ic_active7 };
	/**
	 * Action strings used to tell intents apart; they are compared as exact text, so each value
	 * must stay unchanged.
	 */
	public interface ACTION {
	    String MAIN_ACTION = "com.babyjoy.action.main";
	    String INIT_ACTION = "com.babyjoy.action.init";
	    String START_ACTION = "com.com.babyjoy.action.start";
	    String AUTO_NEXT_ACTION = "com.babyjoy.action.autonext";
	    String PLAY_ACTION = "com.babyjoy.action.play";
	    String MAIN_STORY = "com.babyjoy.action.story";
	    String NEXT_ACTION = "com.babyjoy.action.next";
	    String PREV_ACTION = "com.babyjoy.action.prev";
	    String HIDE = "com.babyjoy.action.hide";
	    String SHOW = "com.babyjoy.action.show";
	    String STARTFOREGROUND_ACTION = "com.babyjoy.action.startforeground";
	    String STOPFOREGROUND_ACTION = "com.babyjoy.action.stopforeground";
	}
	
	public static String[] letter = { "0", "1", "2", "3", "4", "5", "6",
			"7", "8", "9", "a", "b", "c", "d", "e", "f", "j", "h", "i", "g",
			"k", "l", "m", "n", "o", "p", "q", "r", "s", "t", "u", "v", "w",
			"x", "y", "z" };

	/**
	 * Notification id 101, taken from NOTIFICATION_ID.FOREGROUND_SERVICE.
	 */
	public interface NOTIFICATION_ID {
	    int FOREGROUND_SERVICE = 101;
	}

	    public final static int RC_SIGN_IN = 9001;
	    
		/**
		 * Returns null when decoding fails, since both Error and Exception are caught and ignored,
		 * so callers must check the result.
		 */
		public static Bitmap getDefaultAlbumArt(Context context) {
			Bitmap bm = null;
			try {
				final BitmapFactory.Options options = new BitmapFactory.Options();
				bm = BitmapFactory.decodeResource(context.getResources(),
						R.drawable.music_player, options);
			} catch (Error ee) {
			} catch (Exception e) {
			}
			return bm;
		}
		
	public static boolean isBetweenAndroidVersions(int min, int max) {
        // Both bounds are inclusive, comparing the running API level directly.
        return Build.VERSION.SDK_INT >= min && Build.VERSION.SDK_INT <= max;
    }
	
	/**
	* Determines if we're running on a Samsung device with Android 5.0 or 5.1.
	*/
	public static boolean isBrokenSamsungDevice() {
    return Build.MANUFACTURER.equalsIgnoreCase("samsung")
            && isBetweenAndroidVersions(Build.VERSION_CODES.LOLLIPOP, Build.VERSION_CODES.LOLLIPOP_MR1);
	}

	
	/**
	 * Scales the bitmap to fit inside a scale-by-scale square while keeping its aspect ratio, then
	 * applies the EXIF orientation.
	 */
	public static Bitmap rotateBitmap(Bitmap bm, float scale, int orientation) {


        // The smaller factor wins. Example: 400x200 with scale 100 gives min(0.25, 0.5) = 0.25, so
        // the result is 100x50.
        float factor = Math.min(scale / bm.getWidth(), scale / bm.getHeight());

        int tmp_w = Math.round(bm.getWidth()* factor);
        int tmp_h = Math.round(bm.getHeight()* factor);
        Bitmap resizedBitmap = Bitmap.createScaledBitmap(
        		bm, tmp_w, tmp_h, true);
        
         Matrix matrix = new Matrix();
         switch (orientation) {
           // Normal and unknown orientations leave the matrix as identity, so only the scaled copy
           // is returned.
           case ExifInterface.ORIENTATION_NORMAL:

                break;
            case ExifInterface.ORIENTATION_FLIP_HORIZONTAL:
                matrix.setScale(-1, 1);
                break;
            case ExifInterface.ORIENTATION_ROTATE_180:
                matrix.setRotate(180);
                break;
            case ExifInterface.ORIENTATION_FLIP_VERTICAL:
                matrix.setRotate(180);
                matrix.postScale(-1, 1);
                break;
            case ExifInterface.ORIENTATION_ROTATE_90:
                matrix.setRotate(90);
                break;
            case ExifInterface.ORIENTATION_TRANSPOSE:
                matrix.setRotate(90);
                matrix.postScale(-1, 1);
                break;
            case ExifInterface.ORIENTATION_ROTATE_270:
                matrix.setRotate(-90);
                break;
            case ExifInterface.ORIENTATION_TRANSVERSE:
                matrix.setRotate(-90);
                matrix.postScale(-1, 1);
                break;
            default:
                break;
            
         }
         
        // Rotations of 90 or 270 degrees swap the output width and height.
        resizedBitmap =  Bitmap.createBitmap(resizedBitmap, 0, 0, tmp_w,tmp_h, matrix, true);
        return    resizedBitmap;
	}

	/**
	 * Returns the digest as 32 lowercase hex characters.
	 */
	public static String md5(final String s) {
	    final String MD5 = "MD5";
	    try {
	        // Create MD5 Hash
	        MessageDigest digest = java.security.MessageDigest.getInstance(MD5);
	        digest.update(s.getBytes("UTF-8"));
	        byte messageDigest[] = digest.digest();

	        // Create Hex String
	        StringBuilder hexString = new StringBuilder(messageDigest.length * 2);
	        for (byte aMessageDigest : messageDigest) { 
	            // Masking makes bytes non-negative: -1 becomes 255, which gives "ff".
	            int h = aMessageDigest & 0xFF;
	            // Values under 16 get a leading 0, so 0x0A is written "0a" and every byte takes
	            // exactly two characters.
	            if (h < 16) {
	                hexString.append('0'); 
	            } 

	            hexString.append(Integer.toHexString(h));
	        }
	        return hexString.toString();

	    } catch (NoSuchAlgorithmException e) {
	        // Both checked exceptions are rethrown unchecked, so callers never need a try block.
	        throw new RuntimeException("Huh, MD5 should be supported?", e);
	    } catch (UnsupportedEncodingException e) {
	        throw new RuntimeException("Huh, UTF-8 should be supported?", e);
	    }
	}



}
