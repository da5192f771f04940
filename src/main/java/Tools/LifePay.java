/*
 * Starts an external payment app through a custom-scheme URI built from the amount, the order id
 * and fixed app settings. isInstalledProvider checks whether the app's package is present, and
 * downloadFromMarket opens its store page. startIntent does not check installation itself.
 * startCallbackIntent separately opens any scheme with a query built from a map.
 */
package Tools;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;

import com.renrarex.renrarexTaxi.R;

import interfaces.PaymentManager;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

public class LifePay implements PaymentManager {

	public static final String LIFE_PAY_APP_ID = "LIFEPAY_APP_ID_PLACEHOLDER";

	public static String LIFE_PAY_SCHEME = "lifepay://";
	public static String LIFE_PAY_PACKAGE = "com.lifepay.ui";

	public static String FIELD_DESCRIPTION = "description";
	public static String FIELD_AMOUNT = "amount";
	public static String FIELD_CURRENCY = "currency";
	public static String FIELD_APP_ID = "app_id";
	public static String FIELD_ADD_DATA = "additional_data";

	private static String CURRENCY = "643";// "643" - номер рубля по ISO4217
	
	public static String FIELD_APPROVAL = "approval"; 
	public static String FIELD_PAN = "pan"; 
	public static String FIELD_CREATED = "created"; 
	public static String FIELD_NUMBER = "number"; 
	public static String FIELD_TYPE = "type";
	
	public static String ACTION_PAYMENT = "ru.renrarex.renrarexTaxi.Lifepay.ActionPayment";

    private Context ctx;
    
    public LifePay(Context context) {
        ctx = context;
    }

	@Override
	public boolean isInstalledProvider() {
		// Installation is tested by asking for the package info; NameNotFoundException means the
		// package is absent.
		final PackageManager pm = ctx.getPackageManager();
	    boolean app_installed = false;
	    try {
	        pm.getPackageInfo(LIFE_PAY_PACKAGE, PackageManager.GET_ACTIVITIES);
	        app_installed = true;
	    }
	    catch (PackageManager.NameNotFoundException e) {
	        app_installed = false;
	    }
	    
	    return app_installed;
	}
	
	public void downloadFromMarket() {
		try {
			// The market scheme is tried first. When no app handles it, the web store page for the
			// same package is opened instead.
			ctx.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id="+LIFE_PAY_PACKAGE)));
		} catch (ActivityNotFoundException anfe) {
			ctx.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id="+LIFE_PAY_PACKAGE)));
		}
	}

	/**
	 * Вызов шлюза оплаты
	 * @param amount
	 * @param order_id
	 */
	public void startIntent(final float amount, final String order_id) {		

		final String description = ctx.getString(R.string.lifepay_description);
        // Formats with two decimals in the default locale and turns a comma separator into a dot.
        // So 150.5f gives "150.50" whether the locale uses a dot or a comma.
        final String parsed_cost_total = String.format("%.2f", amount).replace(",", ".");
		// Query order is fixed: description, amount, currency, app id, then the order id as
		// additional data, each value URL-encoded.
		Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(LIFE_PAY_SCHEME+"?"+
										FIELD_DESCRIPTION+"="+encodeValue(description)+"&"+
										FIELD_AMOUNT+"="+encodeValue(parsed_cost_total)+"&"+
										FIELD_CURRENCY+"="+encodeValue(CURRENCY)+"&"+
										FIELD_APP_ID+"="+encodeValue(LIFE_PAY_APP_ID)+"&"+
										FIELD_ADD_DATA+"="+encodeValue(order_id)
										));
		ctx.startActivity(i);
	}

	@Override
	public void doOrderComplete() {
	}

	/**
	 * Открывает callback-URI по схеме scheme с параметрами params
	 * @param params
	 * @param scheme
	 * @param context
	 */
	public static void startCallbackIntent(final HashMap<String, String> params , final String scheme, final Context context) {
    	 StringBuilder builder = new StringBuilder();
    	 int i = 0;
         for (Map.Entry<String, String> entry : params.entrySet()){
        	 i++;
        	 if(i==1) builder.append(entry.getKey()+"="+encodeValue(entry.getValue())); else
        		 builder.append( "&"+ entry.getKey()+"="+encodeValue(entry.getValue()));
         }
         
         Intent i2 = new Intent(Intent.ACTION_VIEW, Uri.parse(scheme+"://?"+builder));
    	 context.startActivity(i2);
    }
    
	/**
	 * Uses form encoding, where a space becomes "+". Returns "" if UTF-8 is reported unsupported.
	 */
	private static String encodeValue(final String oldValue){
		String query = "";
		try {
			query = URLEncoder.encode(oldValue,"utf-8");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		return query;
	}
}
