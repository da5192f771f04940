/*
 * Compound view that inflates a panel with two switchers, busy and robot, each shown as a coloured
 * circle and a label, plus a number split into a big and a small text part. Callers drive the look
 * through setBusy and setRobot and attach click handlers to the two buttons. A SwitcherListener
 * can be registered to hear each setBusy call. Only the busy state is stored; the robot state
 * lives only in the views.
 */
package Tools;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.renrarex.renrarexTaxi.R;

public class RenrarexSwitchersPanel extends LinearLayout {
	
    private LinearLayout btnBusy;
    private LinearLayout btnRobot;
    private ImageView ivIndicatorBusy;
    private ImageView ivIndicatorRobot;
    private TextView lblBusy;
    private TextView lblRobot;
    private TextView tvNumBig;
    private TextView tvNumSmall;
    
    private boolean isBusy = false; 
    
    /**
     * Callback for busy changes; enabled carries the value passed to setBusy.
     */
    public interface SwitcherListener{
  	  public void onClick(Boolean enabled);
  	}
    
    private SwitcherListener slBusyChanged;
    
    public RenrarexSwitchersPanel(Context context) {
        super(context);
        init(context);
    }

    public RenrarexSwitchersPanel(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    /**
     * Both constructors end here. Inflating with attachToRoot true adds the panel's views as
     * children of this LinearLayout, so the lookups below search inside it. Both switchers start
     * off, and since no listener is set yet, the initial setBusy(false) notifies nobody.
     */
    private void init(Context context){
    	LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    	View layout = inflater.inflate(R.layout.switchers_panel, this, true);
    	
    	btnBusy = (LinearLayout) layout.findViewById(R.id.btnBusy);
    	btnRobot = (LinearLayout) layout.findViewById(R.id.btnRobot);
    	ivIndicatorBusy = (ImageView) layout.findViewById(R.id.ivIndicatorBusy);
    	ivIndicatorRobot = (ImageView) layout.findViewById(R.id.ivIndicatorRobot);
    	lblBusy = (TextView) layout.findViewById(R.id.lblBusy);
        lblRobot = (TextView) layout.findViewById(R.id.lblRobot);
        tvNumBig = (TextView) layout.findViewById(R.id.tvNumBig);
        tvNumSmall = (TextView) layout.findViewById(R.id.tvNumSmall);
        
        setBusy(false);
        setRobot(false);
    }
    
    public boolean getIsBusy(){
    	return isBusy;
    }
    
    /**
     * Pink means busy and grey means not busy; the label's enabled state follows. The listener
     * runs on every call, even when the value is unchanged. It runs before isBusy is written, so
     * getIsBusy called inside the listener still returns the previous value.
     */
    public void setBusy(boolean enabled){
    	ivIndicatorBusy.setImageResource(enabled ? R.drawable.circle_pink : R.drawable.circle_gray);
    	lblBusy.setEnabled( enabled );
    	if (slBusyChanged != null){
    		slBusyChanged.onClick(enabled);
    	}
    	isBusy = enabled;
    }
    
    /**
     * Enables or disables only the busy button container; the indicator and the stored state are
     * untouched.
     */
    public void setBusyClickable(boolean clickable){
    	btnBusy.setEnabled(clickable);
    }
    
    /**
     * Green means on and grey means off; no listener is called and no flag is stored.
     */
    public void setRobot(boolean enabled){
    	ivIndicatorRobot.setImageResource( enabled ? R.drawable.circle_green : R.drawable.circle_gray );
    	lblRobot.setEnabled(enabled); 
    }
    
    public void setNumBigPart(String numBigPart){
    	tvNumBig.setText(numBigPart);
    }
    
    public void setNumSmallPart(String numSmallPart){
    	tvNumSmall.setText(numSmallPart);
    }
    
    public void setOnBtnBusyClick(View.OnClickListener onClick){
    	btnBusy.setOnClickListener(onClick);
    }
    
    public void setOnBtnRobotClick(View.OnClickListener onClick){
    	btnRobot.setOnClickListener(onClick);
    }
    
    public void setOnBtnBusyChanged(SwitcherListener listener){
    	slBusyChanged = listener;
    }
    
}
