package fragments;

import Tools.ApiRenrarex;
import Tools.Dialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.renrarex.renrarexTaxi.ActivityHtmlContainer;
import com.renrarex.renrarexTaxi.ActivitySecretServiceHelper;
import com.renrarex.renrarexTaxi.R;
import com.yandex.metrica.YandexMetrica;

import java.lang.reflect.Field;

import org.json.JSONException;
import org.json.JSONObject;

public class FragmentAbout extends Fragment {
	public static final String COPYRIGHT = "©";
	
	private ImageView logoIv;
    private Context ctx;
    private ApiRenrarex renrarex;
    private String app_version = "";
    private int code_version=0;
    private Dialog secretDialog;
    private int count_tap=0;
    private final String SECRET_PASSWORD="SECRET_PASSWORD_PLACEHOLDER";
	@Override
	public void onCreate(Bundle savedInstanceState) {
        // Needed for onCreateOptionsMenu to be called for this fragment.
        setHasOptionsMenu(true);
		super.onCreate(savedInstanceState);
        // yaTransition reports only when savedInstanceState is null, so a recreation such as a
        // rotation doesn't count the visit twice.
        yaTransition(savedInstanceState);
	}

	@Override
	public void onDetach() {
		super.onDetach();
        // Closes a password dialog still on screen so it doesn't outlive the fragment's activity.
        if(secretDialog!=null)
            secretDialog.dismiss();
		
        // Reset the support library's child fragment manager via reflection
	    try {
	        Field childFragmentManager = Fragment.class.getDeclaredField("mChildFragmentManager");
	        childFragmentManager.setAccessible(true);
	        childFragmentManager.set(this, null);

	    } catch (NoSuchFieldException e) {
	        // A missing or inaccessible field is rethrown unchecked, so detach crashes rather than
	        // continuing silently.
	        throw new RuntimeException(e);
	    } catch (IllegalAccessException e) {
	        throw new RuntimeException(e);
	    }
	}
	
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater){
	    super.onCreateOptionsMenu(menu, inflater);
		inflater.inflate(R.menu.fragment_default, menu);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View rootView = inflater.inflate(
				R.layout.fragment_about, container, false);


        // The listeners below all use ctx, so they work only after this view has been created.
        ctx = getActivity();
		
		renrarex = new ApiRenrarex();
		renrarex.init(ctx);
		
		TextView textAppName = (TextView)rootView.findViewById(R.id.textAppName);
		textAppName.setText(ctx.getString(R.string.app_name));
		
		// If the package lookup fails, app_version stays empty and the label shows only the
		// "version" prefix.
		try {
			PackageInfo pInfo = ctx.getPackageManager().getPackageInfo(ctx.getPackageName(), 0);
			app_version = pInfo.versionName;
			code_version = pInfo.versionCode;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		
		TextView textVersion = (TextView)rootView.findViewById(R.id.textVersion);
		textVersion.setText(getString(R.string.version_app)+ ": " + app_version);
		
		Button buttonWriteReview = (Button)rootView.findViewById(R.id.buttonWriteReview);
		buttonWriteReview.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				Dialogs.showDialogRequestFeedback(ctx, null);
			}
		});

		Button buttonUpdate = (Button)rootView.findViewById(R.id.buttonCheckUpdate);
		buttonUpdate.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent=new Intent();
				// Page address and title travel to ActivityHtmlContainer as extras named url and
				// title.
				intent.putExtra("url", "http://www.taxi-service.example/android.php");
				intent.putExtra("title", getString(R.string.update_title));
				intent.setClass(ctx, ActivityHtmlContainer.class);
				startActivity(intent);
			}
		});
		
		TextView textOrgName = (TextView) rootView.findViewById(R.id.textOrgName);
		textOrgName.setText( COPYRIGHT + " " + getText(R.string.llcopteum));
		
		logoIv=(ImageView) rootView.findViewById(R.id.imageView1);
		logoIv.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// count_tap starts at 0 and is incremented after the check, so the first dialog
				// opens on the sixth tap. The reset leaves it at 1, so each later dialog takes
				// five more taps.
				if(count_tap>=5){
					secretDialog=checkPasswordDialog().show();
					count_tap=0;
				}
				count_tap++;
			}
		});
		
		return rootView;
	}
	



	/**
	 * Returns the builder unshown; the caller calls show() and keeps the resulting Dialog in
	 * secretDialog so onDetach can close it.
	 */
	private AlertDialog.Builder checkPasswordDialog(){
		AlertDialog.Builder alertDialog = new AlertDialog.Builder(ctx);
		alertDialog.setTitle(ctx.getString(R.string.label_password));
		alertDialog.setMessage(ctx.getString(R.string.enter_password));

		final EditText passwordInput = new EditText(ctx);
		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
		        LinearLayout.LayoutParams.MATCH_PARENT, // Width of EditText
		        LinearLayout.LayoutParams.MATCH_PARENT); // Height of EditText
		passwordInput.setLayoutParams(lp);
		alertDialog.setView(passwordInput);
		  
		alertDialog.setPositiveButton(ctx.getString(R.string.label_ok),new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog,int which) {
		    	// Exact, case-sensitive match; AlertDialog closes itself after a button press
		    	// either way.
		    	if(passwordInput.getText().toString().equals(SECRET_PASSWORD))
		    		startActivity(new Intent(ctx, ActivitySecretServiceHelper.class));
		    	else
		    		Toast.makeText(ctx, ctx.getString(R.string.wrong_password), Toast.LENGTH_SHORT).show();
		    	return;
		    }});

		alertDialog.setNegativeButton(ctx.getString(R.string.label_cancel),new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// Closing the dialog is the only action on cancel; nothing is checked or started.
				dialog.dismiss();
			}
		});
		
		return alertDialog;
	}

    /**
     * Sends one event whose parameters are a JSON object with a single key mapped to an empty
     * string, passed as its string form. JSONException from put is caught and printed, so the
     * event is then skipped.
     */
    private void yaTransition(Bundle savedInstanceState) {
        if (savedInstanceState == null) {
            try {
                JSONObject params = new JSONObject().put("О ПРОГРАММЕ", "");
                YandexMetrica.reportEvent("ПЕРЕХОД", params.toString());
            }catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }


    
}
