/*
 * Builds a device-manager dialog with two tabs (brain devices and electronic drums), a status
 * line, a device count, a device list and scan and close buttons. The buttons all report to
 * DeviceClickListener. Outside code changes the public state fields through setScanning, setStatus
 * or bindDevice. Each of these except setStatus ends in refresh. refresh recomputes which tab
 * button is enabled, the scan button label and state, the count and status texts, and tells
 * listAdapter to redraw. The constructor assigns every view field before its own closing refresh
 * call.
 */
package app.scan;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.util.Collections;
import java.util.List;

import app.ui.ActivityRef;
import device.CrimsonDevice;
import e.d_2;
import e.e_2;
import info.ConnectionInfo;
import callbacks.ClickListener;

public final class DeviceManagerDialog extends e_2 {
    /**
     * Tab ids are kept in selectedTab. refresh compares against both of them, but setScanning
     * treats any value other than TAB_BRAIN as the MIDI side.
     */
    static final int TAB_BRAIN = 1;
    static final int TAB_MIDI = 2;

    public ActivityRef callbacks;
    public final DeviceListAdapter listAdapter = new DeviceListAdapter(this);
    public final Button brainButton;
    public final Button midiButton;
    public final Button scanButton;
    public final TextView statusText;
    public final TextView countText;
    public int selectedTab = TAB_BRAIN;
    public boolean scanning;
    public boolean midiScanning;
    /**
     * Both lists start as the shared immutable empty list, and adding to it would throw. They must
     * therefore be replaced with a new list, not filled in place, before the counts in refresh can
     * change.
     */
    public List brainDevices = Collections.EMPTY_LIST;
    public List midiDevices = Collections.EMPTY_LIST;
    public CrimsonDevice device;
    public ConnectionInfo connectionInfo;
    /**
     * -1 matches none of the 0, 1 or 2 cases in refresh, so the brain tab shows the
     * scan-and-connect prompt until bindDevice supplies a state.
     */
    public int connectionState = -1;
    public boolean dataReady;
    public int batteryLevel = -1;
    /**
     * The starting value 2 is not singled out by refresh, so the MIDI tab shows the default
     * Bluetooth MIDI prompt. A value of 1 shows the unsupported message and disables scanning; 3
     * and 4 mean connecting and connected; 5 lets customStatus through.
     */
    public int midiState = 2;
    public String connectedMidiAddress;
    /**
     * Read only on the MIDI tab while midiState is 5; when it is null the default prompt is shown
     * instead.
     */
    public String customStatus;

    public DeviceManagerDialog(Context context) {
        super(context, 0);
        setTitle("设备管理器");

        LinearLayout root = new LinearLayout(context);
        root.setOrientation(1);
        root.setPadding(dp(20), dp(16), dp(20), dp(12));

        LinearLayout tabs = new LinearLayout(context);
        tabs.setOrientation(0);
        brainButton = new Button(context);
        brainButton.setText("脑电设备");
        midiButton = new Button(context);
        midiButton.setText("电子鼓");
        // Zero width with weight 1 on both tab buttons splits the row evenly, and the MIDI
        // button's left margin leaves a gap between them.
        LinearLayout.LayoutParams tabParams = new LinearLayout.LayoutParams(
                0, -2, 1.0F);
        tabs.addView(brainButton, tabParams);
        LinearLayout.LayoutParams midiParams = new LinearLayout.LayoutParams(
                0, -2, 1.0F);
        midiParams.leftMargin = dp(8);
        tabs.addView(midiButton, midiParams);
        root.addView(tabs, new LinearLayout.LayoutParams(-1, -2));

        statusText = new TextView(context);
        statusText.setTextColor(-12303292);
        statusText.setTextSize(14.0F);
        statusText.setPadding(dp(4), dp(12), dp(4), dp(8));
        root.addView(statusText, new LinearLayout.LayoutParams(-1, -2));

        countText = new TextView(context);
        countText.setTextColor(-10395295);
        countText.setPadding(dp(4), 0, dp(4), dp(8));
        root.addView(countText, new LinearLayout.LayoutParams(-1, -2));

        ListView listView = new ListView(context);
        listView.setAdapter(listAdapter);
        // The list gets a fixed height of 360 dp instead of wrapping its rows.
        root.addView(listView, new LinearLayout.LayoutParams(-1, dp(360)));

        LinearLayout actions = new LinearLayout(context);
        actions.setOrientation(0);
        actions.setGravity(8388613);
        actions.setPadding(0, dp(12), 0, 0);
        scanButton = new Button(context);
        Button close = new Button(context);
        close.setText("关闭窗口");
        actions.addView(scanButton);
        LinearLayout.LayoutParams closeParams = new LinearLayout.LayoutParams(
                -2, -2);
        closeParams.leftMargin = dp(12);
        actions.addView(close, closeParams);
        root.addView(actions, new LinearLayout.LayoutParams(-1, -2));

        d_2 controller = this.k;
        controller.g = root;
        controller.h = false;
        // All four buttons use the same listener class and differ only by the index passed here, 0
        // to 3 in the order brain, MIDI, scan, close.
        brainButton.setOnClickListener(new DeviceClickListener(this, 0));
        midiButton.setOnClickListener(new DeviceClickListener(this, 1));
        scanButton.setOnClickListener(new DeviceClickListener(this, 2));
        close.setOnClickListener(new DeviceClickListener(this, 3));
        setOnCancelListener(new DialogCancelListener(this));
        // This first refresh runs after every view field is set, so the null guard in refresh does
        // not skip it.
        refresh();
    }

    /**
     * Builds one list row with a header (the title takes the spare width, then the status text,
     * then a connect or disconnect button) and a detail line below it. It returns the row inside a
     * wrapper whose bottom padding puts space between consecutive rows. The button's click goes
     * through ClickListener with the given action.
     */
    public final LinearLayout createDeviceRow(Context context, String title, String detail, String status, boolean statusConnected, boolean busy, Runnable action) {
        LinearLayout row = new LinearLayout(context);
        row.setOrientation(1);
        row.setPadding(dp(12), dp(10), dp(12), dp(10));
        GradientDrawable background = new GradientDrawable();
        background.setColor(-1);
        background.setStroke(dp(1), -4342339);
        background.setCornerRadius(dp(8));
        row.setBackground(background);

        LinearLayout header = new LinearLayout(context);
        header.setOrientation(0);
        header.setGravity(16);
        TextView titleView = new TextView(context);
        titleView.setText(title);
        titleView.setTextSize(16.0F);
        titleView.setTextColor(-14606047);
        header.addView(titleView, new LinearLayout.LayoutParams(0, -2, 1.0F));
        TextView statusView = new TextView(context);
        statusView.setText(status);
        // The status colour and the button label both follow statusConnected, so a connected row
        // offers disconnect and any other row offers connect.
        statusView.setTextColor(statusConnected ? -13070788 : -689152);
        statusView.setPadding(dp(8), 0, dp(8), 0);
        header.addView(statusView);
        Button button = new Button(context);
        button.setText(statusConnected ? "断开" : "连接");
        // While busy is true the button is disabled, so the action cannot run again during an
        // operation in progress.
        button.setEnabled(!busy);
        button.setOnClickListener(new ClickListener(4, action));
        header.addView(button);
        row.addView(header);

        TextView detailView = new TextView(context);
        detailView.setText(detail);
        detailView.setTextColor(-10395295);
        detailView.setTextSize(12.0F);
        row.addView(detailView);

        LinearLayout wrapper = new LinearLayout(context);
        wrapper.setOrientation(1);
        wrapper.setPadding(0, 0, 0, dp(10));
        wrapper.addView(row, new LinearLayout.LayoutParams(-1, -2));
        return wrapper;
    }

    /**
     * Scales by display density and rounds to the nearest pixel; with density 2.75, dp(8) is 22
     * and dp(360) is 990.
     */
    public final int dp(int dp) {
        return Math.round((float) dp * this.getContext().getResources().getDisplayMetrics().density);
    }

    public final void refresh() {
        // Returns without effect while statusText is still null, that is, before the constructor
        // has built the views.
        if (statusText == null) {
            return;
        }
        // The button of the tab already shown is disabled, so only the other tab can be tapped.
        brainButton.setEnabled(selectedTab != TAB_BRAIN);
        midiButton.setEnabled(selectedTab != TAB_MIDI);
        // The scan label follows the scanning flag of the visible tab only, so a MIDI scan in
        // progress does not change the label while the brain tab is shown.
        boolean active = selectedTab == TAB_BRAIN ? scanning : midiScanning;
        Button scanBtn = this.scanButton;
        scanBtn.setText(active ? "停止扫描" : "开始扫描");
        // Scanning is blocked only on the MIDI tab when midiState is 1. For example, with the MIDI
        // tab selected, midiScanning true and midiState 1, the button reads stop-scan but is
        // disabled and the status shows the unsupported message.
        scanBtn.setEnabled(selectedTab != TAB_MIDI || midiState != 1);
        String status;
        int midiS;
        if (selectedTab == TAB_BRAIN) {
            this.countText.setText("发现脑电设备：" + this.brainDevices.size() + " 台");
            // On the brain tab an active scan overrides the connection state. Otherwise 0 is
            // connecting, 2 is disconnecting, and 1 is connected with the dataReady flag picking
            // the second half of the message. Any other code, including the initial -1, shows the
            // prompt.
            if (this.scanning) {
                status = "正在扫描脑电设备…";
            } else {
                status = connectionState == 0 ? "脑电设备连接中…" : (connectionState == 2 ? "脑电设备断开中…" : (connectionState == 1 ? (dataReady ? "脑电设备已连接，数据已就绪" : "脑电设备已连接，数据准备中") : "扫描并连接脑电设备"));
            }
        } else {
            this.countText.setText("发现电子鼓：" + this.midiDevices.size() + " 台");
            midiS = midiState;
            // The MIDI checks run in priority order: unsupported (1) wins even over an active
            // scan, then scanning, then 3, 4 and 5. Any other value, including the initial 2,
            // falls to the default prompt.
            if (midiS == 1) {
                status = "当前 Android 设备不支持系统 MIDI";
            } else if (this.midiScanning) {
                status = "正在扫描标准 BLE-MIDI 电子鼓…";
            } else if (midiS == 3) {
                status = "电子鼓连接中…";
            } else if (midiS == 4) {
                status = "电子鼓已连接，可以接收敲击";
            } else if (midiS == 5) {
                status = customStatus != null ? customStatus
                        : "请让电子鼓进入 Bluetooth MIDI 模式后开始扫描";
            } else {
                status = "请让电子鼓进入 Bluetooth MIDI 模式后开始扫描";
            }
        }
        statusText.setText(status);
        // Redrawing the list on every refresh lets the adapter pick up tab, list or connection
        // changes made before this call.
        this.listAdapter.notifyDataSetChanged();
    }

    /**
     * Updates one tab's scanning flag and redraws. A flag change for the hidden tab still triggers
     * a refresh but only affects the display once that tab is selected.
     */
    public final void setScanning(int tab, boolean isScanning) {
        if (tab == TAB_BRAIN) {
            this.scanning = isScanning;
        } else {
            this.midiScanning = isScanning;
        }
        this.refresh();
    }

    /**
     * Writes straight to statusText without storing the message, so the next refresh replaces it
     * with the computed status. It is ignored for the hidden tab and for null or empty messages.
     */
    public final void setStatus(int tab, String message) {
        if (tab == this.selectedTab && message != null && !message.isEmpty()) {
            this.statusText.setText(message);
        }
    }

    /**
     * Stores the connection snapshot and redraws; batteryLevel -1 means no reading.
     */
    public final void bindDevice(CrimsonDevice connectedDevice, int stateCode, boolean isDataReady, ConnectionInfo info, int batteryLevel) {
        this.device = connectedDevice;
        this.connectionState = stateCode;
        this.dataReady = isDataReady;
        this.connectionInfo = info;
        this.batteryLevel = batteryLevel;
        this.refresh();
    }
}
