/*
 * Shows a trip summary taken from intent extras above a DrawingView and hands the drawing back to
 * the caller as a result. onCreate locks the screen to its current rotation and fills the text
 * views from the extras. The done menu item takes the view's bitmap, scales it so its longer side
 * is 800 pixels, compresses it to PNG, Base64-encodes it, puts it in the result under "signature"
 * and finishes.
 */
package com.renrarex.renrarexTaxi;

import Tools.DrawingView;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.util.Base64;
import android.view.Menu;
import android.view.MenuItem;
import android.view.Surface;
import android.widget.TextView;
import android.widget.Toast;

import java.io.ByteArrayOutputStream;

public class ActivityDrawing extends ActivityBase {
	DrawingView drawing_view;
	private Context ctx;
	
	private String sum = "";
	private String organization = "";
	private String client_name = "";
	private String km = "";
	private String date = "";
	private String waiting_time = "";
	
	
	/**
	 * Passed to setResult as the result code, which the caller receives in onActivityResult.
	 */
	public static int ACTIVITY_DRAWING_REQUESTCODE = 101;
	
	
	private TextView tvSum;
	private TextView tvOrgName;
	private TextView tvKm;
	private TextView tvProstoi;
	private TextView tvTime;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_drawing);
		
		// Show the Up button in the action bar.
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		
		drawing_view = (DrawingView) findViewById(R.id.view1);
    	ctx = this;
    	
    	// With a fixed orientation, turning the device does not recreate the activity while
    	// someone is drawing.
    	forceCurrentOrientation();
    	// Without extras the fields stay "" and the text views are not filled at all.
    	if (getIntent().getExtras() != null)
    	{
    		sum = getIntent().getStringExtra("sum");
    		organization = getIntent().getStringExtra("organization");
    		client_name = getIntent().getStringExtra("client_name");
    		km = getIntent().getStringExtra("km");
    		date = getIntent().getStringExtra("date");
    		waiting_time = getIntent().getStringExtra("waiting_time");
    		
    		initValues(sum, organization, client_name, km, date, waiting_time);
    	}
	}
	
	// Lock the orientation to the current screen rotation
	private void forceCurrentOrientation(){
    	int displayRotation = getWindowManager().getDefaultDisplay().getRotation();
    	switch (displayRotation) {
    	// Each rotation maps to the matching fixed orientation: 90 gives landscape, 180 reverse
    	// portrait and 270 reverse landscape.
    	case Surface.ROTATION_0:
    		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
    		break;
    	case Surface.ROTATION_90:
    		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
    		break;
    	case Surface.ROTATION_180:
    		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT);
    		break;
    	case Surface.ROTATION_270:
    		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE);
    		break;
    	default:
    		break;
    	}
    }

	private void initValues(String sum, String organization, String client_name, String km, String date, String prostoi)
	{
		tvSum = (TextView) findViewById(R.id.tvSum);
		tvOrgName = (TextView) findViewById(R.id.tvOrgName);
		tvKm = (TextView) findViewById(R.id.tvKm);
		tvProstoi = (TextView) findViewById(R.id.tvProstoi);
		tvTime = (TextView) findViewById(R.id.tvDateValue);
		// The client name is appended after a comma only when it is non-empty, giving "X, Y" when
		// both are set and just "X" otherwise.
		if (client_name != null && !client_name.equals(""))
			tvOrgName.setText(organization  + ", " + client_name);
		else
			tvOrgName.setText(organization);
		tvSum.setText(sum);
		tvKm.setText( km + " " + ctx.getString(R.string.km));
		tvProstoi.setText(prostoi);
		tvTime.setText(date);
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.acitivy_drawing_menu, menu);
		return true;
	}
	
	public String encodeTobase64(Bitmap image)
	{
	    // The image is scaled first, so the encoded size depends on the 800-pixel bound and not on
	    // the view size.
	    Bitmap scaledBitmap = resizedBitmap(image);
		ByteArrayOutputStream baos = new ByteArrayOutputStream();  
	    // PNG is lossless, so the quality argument 0 has no effect.
	    scaledBitmap.compress(Bitmap.CompressFormat.PNG, 0, baos); 
	    byte[] b = baos.toByteArray(); 
	    String imageEncoded = Base64.encodeToString(b,Base64.DEFAULT);
	    
	    return imageEncoded;
	}
	private Bitmap resizedBitmap(Bitmap image)
	{
		int inWidth = image.getWidth();
		int inHeight = image.getHeight();
		int outWidth;
		int outHeight;
		// Width and height are scaled in proportion. For example, 1600x1200 becomes 800x600 and
		// 600x900 becomes 533x800 after integer division. A square image takes the else branch and
		// becomes 800x800, and smaller images are scaled up, so 400x200 becomes 800x400.
		if (inWidth > inHeight)
		{
			outWidth = 800;
			outHeight = (inHeight*800) / inWidth;
		}
		else
		{
			outHeight = 800;
			outWidth = (inWidth*800) / inHeight;
		}
		
		Bitmap resizedBitmap = Bitmap.createScaledBitmap(image, outWidth, outHeight, false);
		
		
		return resizedBitmap;
	}
	
	public Bitmap decodeBase64(String input)
	{
	    // Flag 0 is Base64.DEFAULT, which matches the encoding used in encodeTobase64.
	    byte[] decodedByte = Base64.decode(input, 0);

	    return BitmapFactory.decodeByteArray(decodedByte,0, decodedByte.length);
	}
	
	private void uploadSignature(Bitmap bitmap)
	{
		// The result is returned only when drawing_view.isPressed() is true; otherwise a toast is
		// shown and the screen stays open.
		if (drawing_view.isPressed())
		{
			// This intent only carries the extra back to the caller through setResult; it is never
			// started.
			Intent intent= new Intent(this, ActivityOrder2Completed.class);
			intent.putExtra("signature", encodeTobase64(bitmap));
			
			setResult(ACTIVITY_DRAWING_REQUESTCODE  ,intent);
			finish();
		}
		else
			Toast.makeText(this, getString(R.string.you_have_to_drawing_signature), Toast.LENGTH_SHORT).show();
		
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean flag = true;
		switch (item.getItemId()) {
		// Respond to the action bar's Up/Home button
		case android.R.id.home:
			onBackPressed();
			break;
		
		case R.id.menu_done:
			uploadSignature(drawing_view.getBitmap());
			break;
		// Clear leaves the screen the same way the Up button does.
		case R.id.menu_clear:
			onBackPressed();
			break;
		
		// Unhandled items return false without calling super.
		default:
			flag = false;
			break;
				
				
		}
		return flag;
	}
	
	
}
