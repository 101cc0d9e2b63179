/*
 * Provides a panel that sends Wi-Fi station settings to the camera through TpLib. A
 * HorizonContainer holds three pages: 0 is the password page for a network picked from the list, 1
 * is the network list shown first, and 2 is manual entry opened from the footer. Picking a
 * network, the footer, or going back with isDirty switches pages and titleRes and sends message 2
 * to the state handler. A timer sends 1 or 0 every 100 ms, as its comment explains. TpLib delivers
 * network names to the list handler, hasErrors validates the current page and applies it, and
 * release stops the timer and detaches the handler.
 */
package com.melmelor.camlist;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.Toast;

import com.bms.bmspix.R;
import com.melmelor.WifiConnector;
import com.melmelor.toupview.TpLib;

import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

public class SetSTAModeView extends SettingPanel {

    private final View rootView;
    private final TpLib tpLib;
    /**
     * Backs wifiAdapter; it is cleared and refilled in place, then the adapter is notified.
     */
    private final ArrayList<String> ssids;
    private HorizonContainer container;
    private ListView wifiList;
    private ArrayAdapter<String> wifiAdapter;
    private Timer timer;
    private Handler stateHandler = null;
    private View connectBar;
    private CheckBox connectCheckBox;
    private PageInput ssidPage;
    private PageInput passwordPage;
    private View footer;
    /**
     * Switches between the list title and the configure title as pages change; getTitleString
     * returns it.
     */
    private int titleRes = R.string.str_wifi_available;

    private void saveWifi(String ssid, String password) {

        WifiConnector connector = new WifiConnector(getContext());
        connector.connect(ssid, password);
    }

    private void setupViews() {

        container = rootView.findViewById(R.id.container);
        wifiList = rootView.findViewById(R.id.list_wifi);
        connectBar = rootView.findViewById(R.id.bar_connect);
        connectCheckBox = rootView.findViewById(R.id.cb_connect);
        footer = rootView.findViewById(R.id.footer_wifilist);
        wifiAdapter = new ArrayAdapter<>(getContext(), R.layout.wifi_item,
                R.id.text_ssid, ssids);
        View listFooter = new View(getContext());
        AbsListView.LayoutParams layoutParams =
                new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, 1);
        listFooter.setLayoutParams(layoutParams);
        listFooter.setBackgroundColor(Color.TRANSPARENT);
        wifiList.setAdapter(wifiAdapter);
        wifiList.addFooterView(listFooter);
        wifiList.setScrollbarFadingEnabled(false);

        ssidPage = rootView.findViewById(R.id.page_addwifi);
        passwordPage = rootView.findViewById(R.id.page_enterpassword);

        // The list page, index 1, is the page shown first.
        container.setStartPage(1);
        timer = new Timer();
        // Every 100 ms, sends 1 to the state handler on the list page or when the current
        // input page holds an SSID and a password of at least 8 characters, else 0.
        timer.schedule(new TimerTask() {
            @Override
            public void run() {

                String ssid = "";
                String password = "";
                boolean connectable = true;
                switch (container.getChildIndex()) {

                    case 0:
                        ssid = passwordPage.getSSID();
                        password = passwordPage.getPassword();
                        break;
                    case 1:
                        if (stateHandler != null) {
                            stateHandler.sendEmptyMessage(1);
                        }
                        return;
                    case 2:
                        ssid = ssidPage.getSSID();
                        password = ssidPage.getPassword();
                        break;
                    // Any index outside 0 to 2 reports 0.
                    default:
                        connectable = false;
                }
                if (ssid.isEmpty() || password.isEmpty() || password.length() < 8) {
                    connectable = false;
                }
                if (stateHandler != null) {
                    stateHandler.sendEmptyMessage(connectable ? 1 : 0);
                }
            }
        }, 100, 100);
    }

    /**
     * Opens the manual entry page and shows the connect bar; message 2 follows the title change.
     */
    private void onFooterClick(View v) {
        container.scrollToChild(2);
        connectBar.setVisibility(VISIBLE);
        titleRes = R.string.str_wifi_configure;
        // stateHandler is used here without a null check, so setStateHandler must run before
        // the user can click.
        stateHandler.sendEmptyMessage(2);
    }

    /**
     * position indexes ssids; the chosen name fills the password page in fixed mode, and its
     * password field is cleared.
     */
    private void onWifiItemClick(AdapterView<?> parent, View view, int position, long id) {
        container.scrollToChild(0);
        connectBar.setVisibility(VISIBLE);
        passwordPage.setFixedSSID(wifiAdapter.getItem(position));
        titleRes = R.string.str_wifi_configure;
        stateHandler.sendEmptyMessage(2);
    }

    /**
     * The whole bar toggles the checkbox, so it is the larger tap target.
     */
    private void onConnectToggle(View v) {
        connectCheckBox.setChecked(!connectCheckBox.isChecked());
    }

    /**
     * Connects this device only when the checkbox is ticked, but always sends the credentials to
     * the camera and then sets parameter 23 to 1.
     */
    private void applyConfig(WifiConfig cfg) {

        if (connectCheckBox.isChecked()) {
            saveWifi(cfg.ssid, cfg.password);
        }
        tpLib.PutWiFi(cfg.ssid, cfg.password);
        tpLib.SetParamValueByID(23, 1);
    }

    @SuppressLint("HandlerLeak")
    private void bindListeners() {

        footer.setOnClickListener((v) -> onFooterClick(v));
        // Replaces the whole list with the names under "data", dropping one trailing newline from
        // each, so "Lab\n" becomes "Lab".
        tpLib.setWifiListHandler(new Handler() {
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                ssids.clear();
                String[] data = msg.getData().getStringArray("data");
                for (String name : data) {
                    if (name.endsWith("\n")) {
                        name = name.substring(0, name.length() - 1);
                    }
                    ssids.add(name);
                }
                wifiAdapter.notifyDataSetChanged();
            }
        });
        wifiList.setOnItemClickListener((parent, view, position, id) ->
                onWifiItemClick(parent, view, position, id));
        connectBar.setOnClickListener((v) -> onConnectToggle(v));
    }

    public SetSTAModeView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public SetSTAModeView(Context context, AttributeSet attrs, int defStyleAttr) {
        this(context, attrs, defStyleAttr, 0);
    }

    public SetSTAModeView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);

        ssids = new ArrayList<>();

        LayoutInflater inflater = LayoutInflater.from(context);
        rootView = inflater.inflate(R.layout.lyt_setstamode, this, true);

        tpLib = TpLib.getInstance();
        setupViews();
        bindListeners();
    }

    /**
     * Handles back navigation: from an input page it returns to the list, restores the list title,
     * sends 2, hides the soft keyboard and returns true; on the list page it returns false.
     */
    @Override
    public boolean isDirty() {
        if (container.getChildIndex() != 1) {
            container.scrollToChild(1);
            connectBar.setVisibility(GONE);
            titleRes = R.string.str_wifi_available;
            stateHandler.sendEmptyMessage(2);
            InputMethodManager imm = (InputMethodManager) getContext()
                    .getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow((container.getChildIndex() == 2 ? ssidPage : passwordPage).getWindowToken(), 0);
            return true;
        }
        return false;
    }

    /**
     * The list page has nothing to check and returns false. On an input page an empty SSID shows a
     * toast and returns true; otherwise the config is applied as a side effect. The password
     * length is not checked here; only the timer's state messages use it.
     */
    @Override
    public boolean hasErrors() {
        WifiConfig config = null;
        switch (container.getChildIndex()) {
            case 0:
                config = new WifiConfig(passwordPage.getSSID(), passwordPage.getPassword());
                break;
            case 2:
                config = new WifiConfig(ssidPage.getSSID(), ssidPage.getPassword());
                break;
        }
        if (config == null) {
            return false;
        }
        if (config.ssid.isEmpty()) {
            Toast.makeText(getContext(), "enter ssid ", Toast.LENGTH_SHORT).show();
            return true;
        }
        applyConfig(config);
        return false;
    }

    @Override
    public int getTitleString() {
        return titleRes;
    }

    /**
     * Stops the 100 ms polling thread and detaches this view from TpLib's list updates.
     */
    public void release() {
        timer.cancel();
        tpLib.setWifiListHandler(null);
    }

    /**
     * Only requests the list; ssids changes when TpLib posts a message to the handler set in
     * bindListeners.
     */
    public void refreshWifiList() {
        if (tpLib != null) {
            tpLib.GetWifiList();
        }
    }

    /**
     * Must be set before any click or back navigation, since those paths send without a null
     * check; the timer alone checks for null.
     */
    public void setStateHandler(Handler stateHandler) {
        this.stateHandler = stateHandler;
    }

    /**
     * With the one-argument constructor, password stays "".
     */
    public static class WifiConfig {
        public String ssid = "";
        public String password = "";

        public WifiConfig(String ssid) {
            this.ssid = ssid;
        }

        public WifiConfig(String ssid, String password) {
            this(ssid);
            this.password = password;
        }
    }
}
