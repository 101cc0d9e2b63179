/*
 * Shows red, green and blue seekbars for TpLib ids 2, 3 and 4, a button that sends 1 to id 17, and
 * a button that resets the three to their defaults after confirmation. A seekbar move stores the
 * value in the shared param and posts an empty message to seekHandler, which sends it to the
 * device while dragging is set and then clears the flag. Device notifications posted through
 * sendNotify reach the same handler and, when no drag is active, are clamped into the param's
 * range and shown on the bar.
 */
package com.melmelor.toupview.popWindow;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;

import com.bms.bmspix.R;
import com.melmelor.MainActivity;

public class WhiteBalanceFragment extends BasePanelFragment
{
	private View rootView = null;
	private ImageButton pushButton = null;
	private ImageButton defaultButton = null;
	
	private PanelSeekbar redSeekbar = null;
	private PanelSeekbar greenSeekbar = null;
	private PanelSeekbar blueSeekbar = null;
	
	/**
	 * Created once and kept, so it survives the base class clearing handler on hide;
	 * initSeekHandler reinstalls it.
	 */
	private Handler seekHandler = null;

	/**
	 * Keeps dragging set for the length of a press, so a notification arriving meanwhile is not
	 * shown but answered by sending the current value, which also clears the flag. Returning false
	 * lets the click listener still run.
	 */
	private boolean onPushTouch(View v, MotionEvent e)
	{
		if(e.getAction() == MotionEvent.ACTION_DOWN)
		{
			startDrag();
		}
		if(e.getAction() == MotionEvent.ACTION_UP)
		{
			stopDrag();
		}
		return false;
	}
	
	/**
	 * Tracks the press the same way as the push button.
	 */
	private boolean onDefaultTouch(View v, MotionEvent e)
	{
		if(e.getAction() == MotionEvent.ACTION_DOWN)
		{
			startDrag();
		}
		if(e.getAction() == MotionEvent.ACTION_UP)
		{
			stopDrag();
		}
		return false;		
	}

	/**
	 * On confirm, each enabled bar gets its param's default sent to the device and shown; disabled
	 * bars are left alone, and cancel does nothing.
	 */
	private void confirmReset(View v)
	{
		MainActivity.DialogCallback cb = new MainActivity.DialogCallback(){

			@Override
			public void onConfirm() 
			{
				if( redSeekbar.isEnabled() )
				{
					tpLib.SetValue(2, redParam.defaultValue);
					redSeekbar.setValue(redParam.defaultValue);
				}
				if( greenSeekbar.isEnabled() )
				{
					tpLib.SetValue(3, greenParam.defaultValue);
					greenSeekbar.setValue(greenParam.defaultValue);
				}
				if( blueSeekbar.isEnabled() )
				{
					tpLib.SetValue(4, blueParam.defaultValue);
					blueSeekbar.setValue(blueParam.defaultValue);
				}
			}

			@Override
			public void onCancel() 
			{
				
			}
		};
		MainActivity.showEditDialog(	v.getContext(), 
								getResources().getString(R.string.str_warn), 
								v.getResources().getString(R.string.str_alert_reset),
								v.getResources().getString(R.string.str_btn_confirm),
								null,
								cb );
	}
	
	@SuppressLint("HandlerLeak")
	private void initSeekHandler()
	{
		// Reuses the existing handler, so every attach reinstalls the same object.
		if( seekHandler != null )
		{
			handler = seekHandler;
			return;
		}
		handler = seekHandler = new Handler()
		{
			@Override
			public void handleMessage( Message msg )
			{
				super.handleMessage(msg);
				Bundle bundle = msg.getData();	

				switch( msg.what )
				{
					// While dragging, the param already holds the user's value from
					// onValueChanged, so it goes to the device. Otherwise only a NOTIFY message is
					// applied, clamped to the range: with min 0 and max 255, DATA 300 becomes 255.
					// Empty messages carry no NOTIFY flag and are ignored when not dragging.
					case 1407:
						if( dragging )
						{
							tpLib.SetValue(2,  redParam.curValue );
						}
						else if( bundle.getBoolean("NOTIFY") )
						{
							redParam.curValue = bundle.getInt("DATA");
							if( redParam.curValue > redParam.max )
								redParam.curValue = redParam.max;
							if( redParam.curValue < redParam.min )
								redParam.curValue = redParam.min;
							redParam.updateCurPos();
							redSeekbar.setValue(redParam.curValue);
						}
						break;
					case 1408:
						if( dragging )
						{
							tpLib.SetValue(3,  greenParam.curValue );
						}
						else if( bundle.getBoolean("NOTIFY") )
						{
							greenParam.curValue = bundle.getInt("DATA");
							if( greenParam.curValue > greenParam.max )
								greenParam.curValue = greenParam.max;
							if( greenParam.curValue < greenParam.min )
								greenParam.curValue = greenParam.min;
							greenParam.updateCurPos();
							greenSeekbar.setValue(greenParam.curValue);
						}
						break;
					case 1409:
						if( dragging )
						{
							tpLib.SetValue(4,  blueParam.curValue );
						}
						else if( bundle.getBoolean("NOTIFY") )
						{
							blueParam.curValue = bundle.getInt("DATA");
							if( blueParam.curValue > blueParam.max )
								blueParam.curValue = blueParam.max;
							if( blueParam.curValue < blueParam.min )
								blueParam.curValue = blueParam.min;
							blueParam.updateCurPos();
							blueSeekbar.setValue(blueParam.curValue);
						}
						break;
				}
				// Clearing after each message makes one drag step send one value; the next seekbar
				// change sets the flag again through the base onValueChanged.
				if( dragging )
					stopDrag();		
			}
		};
	}
	
	@SuppressLint("ClickableViewAccessibility")
	private void bindButtons()
	{
		pushButton.setOnTouchListener((View v, MotionEvent e) -> {
			return this.onPushTouch(v, e);
		});
		pushButton.setOnClickListener((View v) -> {
			// Sends 1 to id 17, the id wbModeParam is loaded from; wbModeParam itself is not
			// updated here.
			tpLib.SetValue(17,  1);
		});
		
		defaultButton.setOnTouchListener((View v, MotionEvent e) -> {
			return this.onDefaultTouch(v, e);
		});
		defaultButton.setOnClickListener((View v) -> {
			confirmReset(v);
		});
	}
	
	@Override
	public void onPanelInit()
	{
		// These keys are the ids onValueChanged switches on.
		redSeekbar.setListener(this);
		redSeekbar.setKey(2);
		greenSeekbar.setListener(this);
		greenSeekbar.setKey(3);
		blueSeekbar.setListener(this);
		blueSeekbar.setKey(4);
		
		// A bar is enabled only when TpLib is alive and its param is available; without TpLib both
		// buttons are disabled and the bars keep whatever range and value they had.
		boolean isTpLib = isTpLibAlive();
		redSeekbar.setEnabled( isTpLib && redParam.able );
		greenSeekbar.setEnabled( isTpLib && greenParam.able );
		blueSeekbar.setEnabled( isTpLib && blueParam.able );
			
		if( isTpLib )
		{
			if( redParam.able )
			{
				redSeekbar.setMaxValue(redParam.max);
				redSeekbar.setMinValue(redParam.min);
				redParam.updateCurPos();
				redSeekbar.setValue(redParam.curValue);
			}
			if( greenParam.able )
			{
				greenSeekbar.setMaxValue(greenParam.max);
				greenSeekbar.setMinValue(greenParam.min);
				greenParam.updateCurPos();
				greenSeekbar.setValue(greenParam.curValue);
			}
			if( blueParam.able )
			{
				blueSeekbar.setMaxValue(blueParam.max);
				blueSeekbar.setMinValue(blueParam.min);
				blueParam.updateCurPos();
				blueSeekbar.setValue(blueParam.curValue);
			}
			pushButton.setEnabled(true);
		}
		else
		{
			pushButton.setEnabled(false);
			defaultButton.setEnabled(false);
		}
	}

	@Override
	public void onConfigChanged()
	{
		blueSeekbar.refreshTitle();
		greenSeekbar.refreshTitle();
		redSeekbar.refreshTitle();
	}
	
	@Override	
	protected void onPanelAttach()
	{
		super.onPanelAttach();
		initSeekHandler();
	}

	@Override
	protected void onPanelShown()
	{
		// Refreshes each available bar from its param, because the params are static and may have
		// changed while this panel was hidden.
		if( redParam.able )
		{
			redParam.updateCurPos();
			redSeekbar.setValue(redParam.curValue);
		}
		if( greenParam.able )
		{
			greenParam.updateCurPos();
			greenSeekbar.setValue(greenParam.curValue);	
		}
			
		if( blueParam.able )
		{
			blueParam.updateCurPos();
			blueSeekbar.setValue(blueParam.curValue);
		}
	}

	@Override
	public void onValueChanged(int id, int val)
	{
		// super marks a drag, so the check passes whenever the handler exists; the value is stored
		// in the shared param before the message is posted, because the handler reads it from
		// there.
		super.onValueChanged(id, val);
		if (dragging && (seekHandler != null)) {
			switch (id) {
				case 2:
					redParam.curValue = val;
					redParam.updateCurPos();
					seekHandler.sendEmptyMessage(1407);
					return;
				case 3:
					greenParam.curValue = val;
					greenParam.updateCurPos();
					seekHandler.sendEmptyMessage(1408);
					return;
				case 4:
					blueParam.curValue = val;
					blueParam.updateCurPos();
					seekHandler.sendEmptyMessage(1409);
			}
		}
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) 
	{
		rootView = inflater.inflate(R.layout.panel_rgbwb, container, false );
		pushButton = rootView.findViewById(R.id.push_rgbwb);
		defaultButton = rootView.findViewById(R.id.default_rgbwb);
		redSeekbar = rootView.findViewById(R.id.sb_wbr);
		greenSeekbar = rootView.findViewById(R.id.sb_wbg);
		blueSeekbar = rootView.findViewById(R.id.sb_wbb);
		
		// onPanelInit needs the views just found, and initSeekHandler then sets handler, so
		// sendNotify can reach this panel.
		onPanelInit();
		initSeekHandler();
		bindButtons();
		
		return rootView;
	}	
}
