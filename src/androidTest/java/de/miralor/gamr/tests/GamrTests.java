/*
 * Test base for MainActivity with shared setup and helpers. setUp launches the activity, keeps its
 * base context, builds a TestHelper and clears the databases. tearDown clears them again and
 * finishes the activity before the base teardown. The helpers compare bitmaps and image views by
 * their PNG bytes, screenshot a view, split a download count into a number and a unit string, and
 * search a string array.
 */
package de.miralor.gamr.tests;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.test.ActivityInstrumentationTestCase2;
import android.view.View;
import android.widget.ImageView;

import de.miralor.gamr.R;
import de.miralor.gamr.activities.MainActivity;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;

public class GamrTests extends ActivityInstrumentationTestCase2<MainActivity> {
	private MainActivity activity;
	private TestHelper th;
	private Context context;

	public GamrTests(Class<MainActivity> activityClass) {
		super(activityClass);
	}
	
	
	/**
	 * Two bitmaps count as equal only when their PNG encodings are byte-for-byte identical.
	 */
	private static boolean areBitmapsEqual(Bitmap bitmap1, Bitmap bitmap2)  {
	    byte[] array1 = BitmapToByteArray(bitmap1);
	    byte[] array2 = BitmapToByteArray(bitmap2);
	    return Arrays.equals(array1, array2);
	}
	private static byte[] BitmapToByteArray(Bitmap bitmap){  
        ByteArrayOutputStream bos=new ByteArrayOutputStream();  
        // PNG is lossless, so the quality argument of 100 has no effect on the bytes.
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, bos);  
        byte[] result=bos.toByteArray();  
        return result;  
    }  


	@Override
	public void setUp() throws Exception {
		super.setUp();
		 
		// getActivity launches MainActivity if it is not running yet, so the context and activity
		// here refer to the same instance.
		context = this.getActivity().getBaseContext();
		activity = this.getActivity();
		th = new TestHelper(context);
		
		
		
		// Clearing before each test means no test sees rows left by an earlier one.
		th.clearDatabases();
	}
	

	@Override
	public void tearDown() throws Exception {
		// The base tearDown clears this class's fields, so it runs last.
		th.clearDatabases();
		activity.finish();
		super.tearDown();
		

	}
	
	public TestHelper getTestHelper() {
		return th;
	}
	
	public Context getContext() {
		return context;
	}
	
	public MainActivity getMainActivity() {
		return activity;
	}
	
	
	/**
	 * Divides down to millions or thousands with integer division. For example, 2,500,000 gives
	 * "2", 45,300 gives "45" and 999 gives "999". Negative counts fall through unchanged, so -5
	 * gives "-5".
	 */
	public String getDownloadsString(int downloads) {
		//find the matching format
		return (downloads >= 1000000) ? Integer.valueOf(Math.abs(downloads / 1000000)).toString()
				: (downloads >= 1000) ? Integer.valueOf(Math.abs(downloads / 1000)).toString()
						: String.valueOf(downloads);
	}
	
	/**
	 * Uses the same thresholds as getDownloadsString, so 45,300 pairs "45" with the thousand
	 * resource.
	 */
	private String getDownloadsFormated(int downloads) {
		//find the matching format
		return (downloads >= 1000000) ? activity.getString(R.string.fragment_game_million)
				: (downloads >= 1000) ? activity.getString(R.string.fragment_game_thousend)
						: activity.getString(R.string.fragment_game_hundred);
	}
	
	public Bitmap screenShot(View view) {
		// The bitmap takes the view's current size. A view not yet laid out has width or height 0,
		// and createBitmap rejects that.
		Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);
		view.draw(canvas);
		return bitmap;
	}
	
	private boolean areImagesEqual(ImageView v1, ImageView v2) {
	    
	    Drawable d1 = v1.getDrawable();
	    Drawable d2 = v2.getDrawable();
	 
	    // Both drawables must be BitmapDrawables. Any other type throws ClassCastException, and a
	    // null drawable throws NullPointerException.
	    Bitmap b1 = ((BitmapDrawable) d1).getBitmap();
	    Bitmap b2 = ((BitmapDrawable) d2).getBitmap();

	    // compare the PNG-encoded bytes of both bitmaps
	    return areBitmapsEqual(b1,b2);
	}
	
	
	private boolean areImagesEqual(ImageView v1, Drawable d2) {
	    
	    Drawable d1 = v1.getDrawable();
	    	    	 
	    Bitmap b1 = ((BitmapDrawable) d1).getBitmap();
	    Bitmap b2 = ((BitmapDrawable) d2).getBitmap();

	    // compare the PNG-encoded bytes of both bitmaps
	    return areBitmapsEqual(b1,b2);
	}
	
	
	/**
	 * Linear scan that stops at the first match. An empty array gives false, and a null element
	 * throws NullPointerException.
	 */
	public boolean contains(String[] stringArray, String text) {
	   
		boolean result = false;
		for (String t: stringArray) {
			if (t.equals(text)) {
				result = true;
				break;
			}
		}
		return result;
	}

}
