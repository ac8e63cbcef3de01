/*
 * Feeds the device dialog's list from brainDevices when selectedTab is 1 and from midiDevices
 * otherwise, so count, items and rows all follow the tab selected at the moment of each call. Each
 * row is built by the dialog's createDeviceRow from a title, subtitle, status text and two flags,
 * plus a DeviceActionTask that disconnects when the row is authenticated and connects otherwise. A
 * row counts as the connected device only when its address equals the dialog's connected address;
 * the dialog's state codes then choose the status text. Convert views are not reused, so every
 * getView call builds a new row.
 */
package app.scan;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import java.util.List;

import app.midi.DeviceEntry;
import app.solver.CryptoSupport;

import device.CrimsonDevice;

public final class DeviceListAdapter extends BaseAdapter {
    public final DeviceManagerDialog host;

    public DeviceListAdapter(DeviceManagerDialog host) {
        super();
        this.host = host;
    }

    @Override
    public final int getCount() {
        DeviceManagerDialog host = this.host;
        List<?> list = (host.selectedTab == 1) ? host.brainDevices : host.midiDevices;
        return list.size();
    }

    @Override
    public final Object getItem(int index) {
        DeviceManagerDialog host = this.host;
        List<?> list = (host.selectedTab == 1) ? host.brainDevices : host.midiDevices;
        return list.get(index);
    }

    @Override
    public final long getItemId(int index) {
        // The position doubles as the id, so ids change whenever the tab or the list contents
        // change.
        return index;
    }

    @Override
    public final View getView(int index, View unused, ViewGroup parent) {
        DeviceManagerDialog host = this.host;
        if (host.selectedTab == 1) {
            return createBrainRow(host, index, parent);
        }
        return createMidiRow(host, index, parent);
    }

    private static View createBrainRow(DeviceManagerDialog host, int index, ViewGroup parent) {
        String title;
        Context ctx = parent.getContext();
        CrimsonDevice dev = (CrimsonDevice) host.brainDevices.get(index);

        String address;
        // Each read is wrapped so that a null entry or any Throwable from the Bluetooth device
        // yields null instead of failing the row.
        try {
            address = dev != null ? dev.bluetoothDevice.getAddress() : null;
        } catch (Throwable ignored) {
            address = null;
        }

        String name;
        try {
            name = dev != null ? dev.bluetoothDevice.getName() : null;
        } catch (Throwable ignored) {
            name = null;
        }

        // The title falls back from name to address to a fixed unknown-device label, and an empty
        // string counts as missing.
        if (name == null || name.isEmpty()) {
            if (address != null && !address.isEmpty()) {
                title = address;
            } else {
                title = "未知设备";
            }
        } else {
            title = name;
        }

        CrimsonDevice connectedDev = host.device;
        boolean identityMatch;
        // Without a connected device or a row address no match is possible, so the row shows no
        // status and both flags stay false.
        if (connectedDev != null && address != null) {
            String connAddr;
            try {
                connAddr = connectedDev.bluetoothDevice.getAddress();
            } catch (Throwable ignored) {
                connAddr = null;
            }
            identityMatch = address.equals(connAddr);
        } else {
            identityMatch = false;
        }

        // For the matching row, connectionState 1 means authenticated, while 0 or 2 means in
        // progress. These flags drive createDeviceRow and whether the task disconnects.
        boolean authenticated = identityMatch && host.connectionState == 1;
        boolean connecting = identityMatch && (host.connectionState == 0 || host.connectionState == 2);

        String subtitle = address != null ? address : "";
        // Battery and firmware are appended only when authenticated and connectionInfo is present.
        // For example, batteryLevel 57 appends 57% followed by firmwareRevision after the address.
        if (authenticated && host.connectionInfo != null) {
            // Battery is batteryLevel clamped at 0, so -1 shows as "0%".
            subtitle = subtitle + "  电量 " + Math.max(host.batteryLevel, 0) + "%  固件 " + host.connectionInfo.firmwareRevision;
        }

        String status;
        if (identityMatch) {
            int state = host.connectionState;
            if (state == 0) {
                status = "连接中";
            } else if (state == 1) {
                // While authenticated, the status text depends on whether dataReady is set yet.
                status = host.dataReady ? "正常" : "准备中";
            } else if (state == 2) {
                status = "断开中";
            } else {
                status = "";
            }
        } else {
            status = "";
        }

        return host.createDeviceRow(ctx, title, subtitle, status, authenticated, connecting,
                new DeviceActionTask(host, authenticated, dev, 0));
    }

    private static View createMidiRow(DeviceManagerDialog host, int index, ViewGroup parent) {
        String status;
        Context ctx = parent.getContext();
        DeviceEntry entry = (DeviceEntry) host.midiDevices.get(index);

        // The connected MIDI device is identified by comparing connectedMidiAddress with this entry's
        // address. A null connectedMidiAddress matches no row.
        boolean identityMatch = host.connectedMidiAddress != null && host.connectedMidiAddress.equals(entry.address);
        // midiState 4 marks the row authenticated and 3 marks it connecting; any other state sets
        // neither flag.
        boolean authenticated = identityMatch && host.midiState == 4;
        boolean connecting = identityMatch && host.midiState == 3;

        String subtitle = entry.address + "  RSSI " + entry.rssi + " dBm";
        String title = entry.name;

        int stateCode;
        if (identityMatch) {
            // The status comes from schemeOrdinal of midiState, not from midiState itself. Codes
            // 2, 3 and 4 select a text, and any other code gives an empty status, including the 0
            // used for a non-matching row.
            stateCode = CryptoSupport.schemeOrdinal(host.midiState);
        } else {
            stateCode = 0;
        }

        switch (stateCode) {
            case 2:
                status = "连接中";
                break;
            case 3:
                status = "正常";
                break;
            case 4:
                status = "异常";
                break;
            default:
                status = "";
                break;
        }

        return host.createDeviceRow(ctx, title, subtitle, status, authenticated, connecting,
                new DeviceActionTask(host, authenticated, entry, 1));
    }
}
