/*
 * Displays a client's name in upper case, taken from the client_name extra, and lets the driver
 * retype it in a dialog opened from the edit menu item. When the extra is empty or missing, the
 * dialog opens at once. A no_edit extra set to true hides that menu item.
 */
package com.renrarex.renrarexTaxi;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

public class ActivityMeetingClient extends ActivityBase
{
	private Context ctx;
	private String name;
	private TextView tvName;
    boolean no_editable = false;
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		setContentView(R.layout.activity_meeing_client);
		ctx = this;
		tvName = (TextView)findViewById(R.id.textView1);
		// The launch intent must carry extras, because getExtras() is dereferenced directly here
		// and again below.
		name = this.getIntent().getExtras().getString("client_name");
		if(name != null && !name.equals(""))
		{ tvName.setText(name.toUpperCase());
		}
		else { update(); }

        if( getIntent().getExtras().containsKey("no_edit") )
        {
            no_editable = getIntent().getExtras().getBoolean("no_edit",false);
            // The menu may already have been created, so it is rebuilt here to apply the no_edit
            // flag.
            supportInvalidateOptionsMenu();
        }
	}
	
	@Override public boolean onCreateOptionsMenu(Menu menu) { getMenuInflater().inflate(R.menu.menu_edit, menu);
        if( no_editable ){  menu.findItem(R.id.menu_edit_name).setVisible(false); }
        return true;
    }
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
	    boolean res;
	    switch (item.getItemId())
	    {
	        case android.R.id.home:
	        	onBackPressed();
	        	res=true;
	            break;

	        case R.id.menu_edit_name:
	        	update();
	            res=true;
	            break;

	        default:
	        	res=false;
	    }
	    return res;
	}
	
	/**
	 * A non-empty entry replaces only the label text, upper-cased, and the name field keeps its
	 * old value. An empty entry shows a toast and leaves the label unchanged.
	 */
	private void update()
	{
		AlertDialog.Builder alertDialog = new AlertDialog.Builder(ctx);
		alertDialog.setTitle(ctx.getString(R.string.client_name));
		alertDialog.setMessage( ctx.getString(R.string.enter_client_name) );
		final EditText clientName = new EditText(ctx);
		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
		clientName.setLayoutParams(lp);
		alertDialog.setView(clientName);
		alertDialog.setPositiveButton(ctx.getString(R.string.label_ok), new DialogInterface.OnClickListener()
		{
			public void onClick(DialogInterface dialog, int which)
			{
				String name = clientName.getText().toString();
				if(!name.equals(""))
				{ tvName.setText(name.toUpperCase());
				}
				else { Toast.makeText(ctx, ctx.getString(R.string.check_all_field), Toast.LENGTH_SHORT).show(); }
			}
		});
		
		alertDialog.setNegativeButton(ctx.getString(R.string.label_cancel), new DialogInterface.OnClickListener()
		{
			public void onClick(DialogInterface dialog, int which)
			{
				dialog.dismiss();
			}
		});
		alertDialog.create().show();
	}
}
