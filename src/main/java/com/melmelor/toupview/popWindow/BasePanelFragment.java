/*
 * Holds the camera settings that every panel fragment shares, as static TpParam objects and flags,
 * and moves them between TpLib and per-camera SharedPreferences. loadSettings takes each param
 * from TpLib and pushes a stored value back to the device when it differs; saveSettings writes the
 * params out, for USB cameras only. Panels are driven through onHiddenChanged: hiding clears the
 * handler and calls onPanelDetach, and showing calls onPanelAttach, which calls onPanelShown only
 * while TpLib is alive. A subclass installs a Handler so sendNotify can post device values to it,
 * and the static dragging flag is set and cleared by seekbar callbacks and seen by every panel.
 */
package com.melmelor.toupview.popWindow;

import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Parcelable;

import androidx.fragment.app.Fragment;

import com.melmelor.camlist.CameraItem;
import com.melmelor.toupview.TpLib;
import com.melmelor.toupview.TpParam;
import com.melmelor.util.MiscUtil;

import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class BasePanelFragment extends Fragment implements PanelSeekbar.ValueChangeListener 
{
	static TpLib tpLib = TpLib.getInstance();
	/**
	 * Static, so one flag serves all panels; startDrag sets it and stopDrag or resetDragging
	 * clears it, and subclass handlers read it to choose between sending a value to the device and
	 * showing a notified one.
	 */
	static boolean dragging;
	public static boolean paused = false;
	public static boolean autoMode = true;
	public static boolean videoMode = false;
	public static int unitMode = 2;
	public static String photoPrefix = "IMG";
	public static String videoPrefix = "VIDEO";

	/**
	 * buildPhotoFileName only reads this index, so the same index and prefix always give the same
	 * photo name.
	 */
	public static int fileIndex = 0;
	public static int fileFormat = 0;
	public static boolean saveWithLayer = true;
	public static boolean saveWithBurn = false;
	public static boolean compensationActive = false;
	public static int lightMode = 0;
	
	/**
	 * Each starts as an empty TpParam and is replaced in loadSettings by the object tpLib.getParam
	 * returns; the id for each field is the one used in loadSettings, saveSettings and
	 * getParamByIndex.
	 */
	public static TpParam expTimeParam = new TpParam();
	public static TpParam colorTempParam = new TpParam();
	public static TpParam tintParam = new TpParam();
	public static TpParam expGainParam = new TpParam();
	public static TpParam expTargetParam = new TpParam();

	public static TpParam hueParam = new TpParam();
	public static TpParam saturationParam = new TpParam();

	public static TpParam brightnessParam = new TpParam();
	public static TpParam gammaParam = new TpParam();

	public static TpParam contrastParam = new TpParam();
	
	public static TpParam redParam = new TpParam();
	public static TpParam greenParam = new TpParam();
	public static TpParam blueParam = new TpParam();
	
	public static TpParam sharpnessParam = new TpParam();
	public static TpParam denoiseParam = new TpParam();
	
	public static TpParam hFlipParam = new TpParam();
	public static TpParam vFlipParam = new TpParam();
	
	public static TpParam autoExpParam = new TpParam();
	public static TpParam wbModeParam = new TpParam();

	/**
	 * Null until a subclass installs one; while it is null, sendNotify drops every notification.
	 */
	Handler handler = null;

	/**
	 * Pads fileIndex to at least four digits: index 7 gives IMG_0007.JPG with the default prefix,
	 * and 12345 keeps all five digits.
	 */
	static public String buildPhotoFileName()
	{
		DecimalFormat ds = new DecimalFormat("0000");
		String seq = ds.format(fileIndex);
		return String.format(Locale.getDefault(), "%s_%s.%s",
							 photoPrefix,
							 seq,
							 "JPG");
	}
	
	/**
	 * Stamps the current local time from year down to second, so two calls within the same second
	 * return the same name for the same prefix.
	 */
	static public String buildVideoFileName()
	{
		DateFormat df = new SimpleDateFormat("yyyyMMddHHmmss", Locale.getDefault());
		String sSec = df.format(new Date());
		return String.format(Locale.getDefault(), "%s_%s.%s",
							 videoPrefix,
							 sSec,
							 "MP4");
	}

	static public void resetDragging()
	{
		dragging = false;
	}
	
	/**
	 * Each value is stored under the camera key plus _Param and the id, so every camera keeps its
	 * own set. autoExpParam (16) and wbModeParam (17) are loaded first and with syncDevice false;
	 * all the others pass true through loadParam.
	 */
	static public void loadSettings(CameraItem item, SharedPreferences sp )
	{
		String key = item.getCameraKey();
		
		autoExpParam = loadParamValue( sp, key, 16, false);
		wbModeParam = loadParamValue( sp, key, 17, false);
		
		expTimeParam = loadParam( sp, key, 6);
		expGainParam = loadParam( sp, key, 7 );
		expTargetParam = loadParam( sp, key, 8);

		sharpnessParam = loadParam( sp, key, 1 );
		denoiseParam = loadParam( sp, key, 5);

		redParam = loadParam(sp, key, 2);
		greenParam = loadParam(sp, key, 3);
		blueParam = loadParam(sp, key, 4);
		
		colorTempParam = loadParam(sp, key, 9 );
		tintParam = loadParam( sp, key, 10 );
		brightnessParam = loadParam( sp, key, 14);
		saturationParam = loadParam( sp, key, 13);
		hueParam = loadParam( sp, key, 12);
		contrastParam = loadParam( sp, key, 11);
		gammaParam = loadParam( sp, key, 15);
		hFlipParam = loadParam( sp, key, 20);
		vFlipParam = loadParam( sp, key, 19);
	}

	private static TpParam loadParam(SharedPreferences sp, String key, int nId )
	{
		return loadParamValue( sp, key, nId, true );
	}
	
	/**
	 * Takes the live param from TpLib and, only when a stored copy decodes and its curValue
	 * differs, writes that value into the param and to the device, so a matching value makes no
	 * SetValue call. When the decode yields null, the TpLib param is returned unchanged. Only
	 * curValue comes from the stored copy; range, default and availability come from TpLib.
	 */
	private static TpParam loadParamValue(SharedPreferences sp, String key, int nId, boolean syncDevice )
	{
		String data = sp.getString( key + "_" + "Param" + nId, "" );
		TpParam stored = MiscUtil.base64ToParcelable(data, TpParam.CREATOR);
		
		//set parameter to TpLib object
		TpParam param = tpLib.getParam(nId, syncDevice);
		if( stored != null )
		{
			if( stored.curValue != param.curValue )
			{
				param.curValue = stored.curValue;
				tpLib.SetValue(nId, stored.curValue);
			}
		}
		return param;
	}
	
	/**
	 * Writes nothing for a camera that is not USB. Every param is stored through saveParam under
	 * the key scheme loadSettings reads; the caller owns the editor and must commit or apply it.
	 */
	static public void saveSettings(CameraItem item, SharedPreferences.Editor sp )
	{
		if( !item.isUsbCamera() )
			return;
			
		String key = item.getCameraKey();
		saveParam(sp, key, 16, autoExpParam);
		saveParam(sp, key, 17, wbModeParam);
		
		saveParam(sp, key, 6, expTimeParam);
		saveParam(sp, key, 7, expGainParam);
		saveParam(sp, key, 8, expTargetParam);

		saveParam(sp, key, 1, sharpnessParam);
		saveParam(sp, key, 5, denoiseParam);
		
		saveParam(sp, key, 2, redParam);
		saveParam(sp, key, 3, greenParam);
		saveParam(sp, key, 4, blueParam);
		
		// The color temperature is read back from the device first, so the saved value is what
		// the device holds now, not the last value a panel set.
		if( colorTempParam != null )
			colorTempParam.curValue = tpLib.GetValue(9);
		saveParam(sp, key, 9, colorTempParam);
		saveParam(sp, key, 10, tintParam);
		saveParam(sp, key, 14, brightnessParam);
	
		saveParam(sp, key, 13, saturationParam);
		saveParam(sp, key, 12, hueParam);
		saveParam(sp, key, 11, contrastParam);
		saveParam(sp, key, 15, gammaParam);
		
		saveParam(sp, key, 20, hFlipParam);
		saveParam(sp, key, 19, vFlipParam);
	}

	/**
	 * Chooses the storage form by runtime type: a Parcelable becomes base64 text, a String is
	 * stored as is, a Boolean through putBoolean. A null param, or a value of any other type,
	 * writes nothing and leaves the old entry in place.
	 */
	private static <T> void saveParam(	SharedPreferences.Editor sp, 
										String key, 
										int nId, 
										T param )
	{
		if( param instanceof Parcelable)
		{
			sp.putString( key + "_" + "Param" + nId, 
							MiscUtil.parcelToBase64((Parcelable)param));
		}
		else if( param instanceof String ) {
			sp.putString( key + "_" + "Param" + nId, (String)param );
		}
		else if( param instanceof Boolean ) {
			sp.putBoolean( key + "_" + "Param" + nId, (Boolean)param);
		}
	}
	
	/**
	 * Hiding drops the handler, so sendNotify does nothing until a subclass installs one again.
	 * Showing goes through onPanelAttach.
	 */
	@Override
	public void onHiddenChanged( boolean hidden )
	{
		if( hidden )
		{
			clearHandler();
			onPanelDetach();
		}
		else
			onPanelAttach();
	}
	
	/**
	 * Maps ids 1 to 15 to the shared params, matching the storage ids; any other id, including 16,
	 * 17, 19 and 20, returns null, so callers must check the result.
	 */
	public TpParam getParamByIndex( int index )
	{
		TpParam p = null;
		switch( index )
		{
		case 15:
			p = gammaParam;
			break;
		case 14:
			p = brightnessParam;
			break;
		case 13:
			p = saturationParam;
			break;
		case 12:
			p = hueParam;
			break;
		case 11:
			p = contrastParam;
			break;
		case 10:
			p = tintParam;
			break;
		case 9:
			p = colorTempParam;
			break;
		case 8:
			p = expTargetParam;
			break;
		case 7:
			p = expGainParam;
			break;
		case 6:
			p = expTimeParam;
			break;
		case 5:
			p = denoiseParam;
			break;
		case 4:
			p = blueParam;
			break;
		case 3:
			p = greenParam;
			break;
		case 2:
			p = redParam;
			break;
		case 1:
			p = sharpnessParam;
			break;
		}
		return p;
	}
	
	public void onPanelInit()
	{
		
	}

	boolean isTpLibAlive()
	{
		return tpLib != null && tpLib.IsAlive();
	}
	
	/**
	 * Posts asynchronously with what set to key; the NOTIFY flag lets a subclass handler tell a
	 * device notification apart from its own empty messages, and DATA carries the value.
	 */
	public void sendNotify( int key, int val )
	{
		Message msg;
		
		if( handler != null )
		{
			msg = handler.obtainMessage();
			msg.what = key;
			Bundle bundle = new Bundle();
			bundle.putBoolean("NOTIFY", true);
			bundle.putInt("DATA", val);
			msg.setData(bundle);
			handler.sendMessage(msg);
		}
	}
	
	protected void clearHandler()
	{
		handler = null;
	}
	
	protected void onPanelDetach()
	{
		
	}
	
	@Override
	public void onConfigurationChanged( Configuration newConfig )
	{
		super.onConfigurationChanged(newConfig);
		onConfigChanged();
	}
	@Override
	public void onCreate( Bundle savedInstanceState )
	{
		super.onCreate(savedInstanceState);
	}
	
	public void onConfigChanged()
	{
		
	}
	
	/**
	 * Skips onPanelShown when TpLib is null or not alive; subclasses that override this call super
	 * before their own setup.
	 */
	protected void onPanelAttach()
	{
		if( isTpLibAlive() )
			onPanelShown();
	}

	protected void onPanelShown()
	{
		
	}
	
	void startDrag()
	{
		dragging = true;
	}
	
	void stopDrag()
	{
		dragging = false;
	}

	/**
	 * Every value change, not only the start of tracking, marks a drag, so a subclass calls super
	 * first and then finds dragging set.
	 */
	@Override
	public void onValueChanged(int id, int val) 
	{
		startDrag();
	}

	@Override
	public void onStartTracking(int id, int val) 
	{
		startDrag();
	}

	/**
	 * Clears the shared flag for all panels when a touch on a seekbar ends.
	 */
	@Override
	public void onStopTracking(int id, int val) 
	{
		stopDrag();
	}
}
