/*
 * Serves one WebSocket client. handleFrame reads incoming frames, answers control frames and
 * reassembles fragmented messages, then passes each complete text or binary message to
 * handleCommand. handleCommand parses a JSON command, queries or drives the Bluetooth, recording,
 * cache and activity objects held by the ServiceSession, and replies with a JSON response. Every
 * outgoing frame is written to the same output stream under a lock on this object, so replies,
 * pongs and close echoes never interleave. readyState tracks the close handshake, and
 * closeConnection shuts both streams and removes the connection from the server's set. A
 * successful subscribe adds a type to subscriptions and pushes an initial snapshot of that type
 * through sendSnapshot.
 */
package app.websocket;

import util.ErrorLogger;

import protocol.CloseFrame;
import protocol.Handshake;
import protocol.Headers;
import protocol.HandshakeRequest;
import protocol.Frame;
import protocol.Opcode;
import protocol.ProtocolException;
import protocol.WebSocketLog;

import app.scan.MusicWebView;

import com.google.gson.JsonParser;

import app.ble.BluetoothStateResolver;

import recording.RecordingManager;

import protocol.Message;
import protocol.MessageType;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.Set;
import java.util.logging.Level;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 单个客户端 WebSocket 连接：帧处理、命令分发与消息发送。
 */
public final class WebSocketConnection {

    /**
     * The owning session. Commands read its bleManager, recordingManager, cache, activityRef,
     * mainHandler and json fields, and closeConnection removes this object from its connections
     * set.
     */
    public final ServiceSession server;
    /**
     * Built around this connection; the constructor fills in its response headers for the upgrade.
     */
    public final Handshake handshake;
    /**
     * Data-type names the client asked for through subscribe. It is wrapped in a synchronized set,
     * so each single add, remove or lookup runs under the set's own lock.
     */
    public final Set<String> subscriptions;
    /**
     * Fragments of the message being reassembled, in arrival order. The list is cleared when a new
     * sequence starts and again after the merged message is handled.
     */
    public final LinkedList<Frame> pendingFrames = new LinkedList<>();
    /**
     * Opcode of the first fragment while a fragmented message is open, and null otherwise.
     * handleFrame uses it to detect out-of-order fragments and as the opcode of the merged frame.
     */
    public Opcode continuationOpcode = null;

    /**
     * Taken from the handshake request, so the connection keeps reading the same buffered stream
     * that carried the upgrade request.
     */
    public final BufferedInputStream input;
    /**
     * Not set by the constructor. Every send writes to whatever stream has been assigned here, and
     * closeConnection skips this stream while it is null.
     */
    public OutputStream output;

    // 连接状态：1 初始，3 打开，4 关闭中，5 已关闭
    public int readyState = 1;

    /**
     * Needs the request's input stream; the output stream must be assigned separately before any
     * frame is sent.
     */
    public WebSocketConnection(ServiceSession server, HandshakeRequest req) {
        this.server = server;
        this.handshake = new Handshake(this);
        this.input = req.input;

        // 设置 WebSocket 握手响应头
        Headers respHeaders = handshake.headers;
        // The WebSocket protocol requires Upgrade and Connection headers in the switching response
        // before the client accepts the upgrade. The keys are stored here in lower case.
        respHeaders.put("upgrade", "websocket");
        respHeaders.put("connection", "Upgrade");

        this.subscriptions = Collections.synchronizedSet(new HashSet<>());
    }

    // ------------------------------------------------------------------------
    // 连接生命周期
    // ------------------------------------------------------------------------

    public final void closeConnection(int code) {
        // State 5 means already closed, so repeated calls do nothing and neither stream is closed
        // twice.
        if (readyState == 5) {
            return;
        }

        if (input != null) {
            // Each stream is closed in its own try block, so a failure closing input still lets
            // output close and lets the state change and removal run.
            try {
                input.close();
            } catch (IOException e) {
                WebSocketLog.logger.log(Level.FINE, "close failed", e);
            }
        }
        if (output != null) {
            try {
                output.close();
            } catch (IOException e) {
                WebSocketLog.logger.log(Level.FINE, "close failed", e);
            }
        }

        // Marks the connection closed and drops it from the server's connections, so it is no
        // longer tracked there.
        readyState = 5;
        server.connections.remove(this);
    }

    // ------------------------------------------------------------------------
    // 帧处理
    // ------------------------------------------------------------------------

    public final void handleFrame(Frame frame) throws ProtocolException {
        // 处理关闭帧（关闭码 0 表示无关闭码）
        if (frame.opcode == Opcode.Close) {
            // These defaults apply when the close frame is not a CloseFrame: an empty reason and
            // code 1, so the echo below still carries a two-byte code.
            String reason = "";
            int code = 1;
            if (frame instanceof CloseFrame) {
                CloseFrame closeFrame = (CloseFrame) frame;
                code = closeFrame.code;
                reason = closeFrame.reason;
            }
            // The previous state picks the step. 4 means a close was already seen, so this frame
            // finishes the handshake and tears the connection down. 3 means the connection was
            // open, so a close is echoed and the state stays 4 until the next close frame. Any
            // other state closes at once.
            int previousState = readyState;
            if (previousState == 4) {
                closeConnection(code);
                return;
            }
            readyState = 4;
            if (previousState == 3) {
                byte[] payload;
                if (code != 0) {
                    // The payload is a two-byte code followed by the UTF-8 reason. With an encoded
                    // value of 0x1234 and reason "bye", the payload is 0x12, 0x34, 'b', 'y', 'e',
                    // five bytes in all. Code 0 sends an empty payload instead.
                    byte[] reasonBytes = reason.getBytes(Frame.UTF8);
                    payload = new byte[reasonBytes.length + 2];
                    // encodeCloseCode's result is written big-endian, and only its low 16 bits
                    // reach the payload.
                    int encoded = ErrorLogger.encodeCloseCode(code);
                    payload[0] = (byte) (encoded >> 8);
                    payload[1] = (byte) (encoded & 0xFF);
                    System.arraycopy(reasonBytes, 0, payload, 2, reasonBytes.length);
                } else {
                    payload = new byte[0];
                }
                Frame response = new CloseFrame(Opcode.Close, payload);
                // Locked on this, the same monitor that sendText and the pong path use, so the
                // close frame's bytes never interleave with another frame being written.
                synchronized (this) { response.send(output); }
            } else {
                closeConnection(code);
            }
            return;
        }

        // 处理 Ping
        if (frame.opcode == Opcode.Ping) {
            // The pong echoes the ping payload unchanged, as the WebSocket protocol requires.
            Frame pong = new Frame(Opcode.Pong, frame.payload);
            synchronized (this) { pong.send(output); }
            return;
        }

        // 忽略 Pong
        if (frame.opcode == Opcode.Pong) {
            return;
        }

        // 分片帧：收集后合并
        if (!frame.fin || frame.opcode == Opcode.Continuation) {
            LinkedList<Frame> curr = pendingFrames;
            // A non-continuation opcode with fin false starts a sequence. Starting one while
            // another is still open is rejected.
            if (frame.opcode != Opcode.Continuation) {
                if (continuationOpcode != null) {
                    throw new ProtocolException(3,
                            "Previous continuous frame sequence not completed.");
                }
                continuationOpcode = frame.opcode;
                curr.clear();
                curr.add(frame);
            } else if (frame.fin) {
                if (continuationOpcode == null) {
                    throw new ProtocolException(3,
                            "Continuous frame sequence was not started.");
                }
                curr.add(frame);

                Opcode code = continuationOpcode;
                Frame concat = new Frame();
                concat.opcode = code;
                concat.fin = true;

                // The total is summed as a long, so a total beyond Integer.MAX_VALUE is caught
                // before the array is allocated. For fragments of 4, 3 and 5 bytes, the total is
                // 12 and they land at offsets 0, 4 and 7.
                long length = curr.stream()
                        .mapToLong(f -> f.payload.length)
                        .sum();
                if (length < 0 || length > Integer.MAX_VALUE) {
                    throw new ProtocolException(9, "Max frame length has been exceeded.");
                }

                int lenInt = (int) length;
                concat.length = lenInt;
                byte[] merged = new byte[lenInt];
                int offset = 0;
                for (Frame f : curr) {
                    System.arraycopy(f.payload, 0, merged, offset, f.payload.length);
                    offset += f.payload.length;
                }
                concat.payload = merged;
                concat.length = lenInt;
                // A null text forces handleCommand to decode the merged bytes as UTF-8 instead of
                // reusing text from any fragment.
                concat.text = null;

                handleCommand(concat);
                // The sequence state is reset only after dispatch. handleCommand catches every
                // Throwable itself, so these resets still run.
                continuationOpcode = null;
                curr.clear();
            } else {
                // A middle continuation without a started sequence is rejected. Otherwise it is
                // appended and waits for the final fragment.
                if (continuationOpcode == null) {
                    throw new ProtocolException(3,
                            "Continuous frame sequence was not started.");
                }
                curr.add(frame);
            }
            return;
        }

        // 单个完整帧
        if (continuationOpcode != null) {
            throw new ProtocolException(3, "Continuous frame sequence not completed.");
        }
        // Text and Binary are handled alike, because handleCommand decodes either payload as UTF-8
        // text.
        if (frame.opcode == Opcode.Text || frame.opcode == Opcode.Binary) {
            handleCommand(frame);
            return;
        }
        throw new ProtocolException(3, "Non control or continuous frame expected.");
    }

    // ------------------------------------------------------------------------
    // 命令处理
    // ------------------------------------------------------------------------

    public final void handleCommand(Frame frame) {
        try {
            // Frames built by the merge path or by sendText may already carry text. Otherwise the
            // payload is decoded once and cached on the frame.
            if (frame.text == null) {
                frame.text = new String(frame.payload, Frame.UTF8);
            }

            String msg = frame.text;
            if (msg == null) return;

            // 心跳响应
            if ("ping".equalsIgnoreCase(msg.trim())) {
                sendText("pong");
                return;
            }

            JSONObject obj;
            try {
                // Text that is not a JSON object is dropped without a reply.
                obj = new JSONObject(msg);
            } catch (org.json.JSONException e) {
                return;
            }

            // optString yields an empty string for a missing key. A message without command is
            // therefore ignored, and a missing requestId is echoed back as "".
            String command = obj.optString("command");
            String requestId = obj.optString("requestId");
            if (command.isEmpty()) return;

            // result holds the reply value as text, even when that text is JSON. handled turns
            // false only for unknown commands, which get no reply.
            String result = null;
            boolean handled = true;

            switch (command) {
                case "getCurrentDeviceInfo":
                    // Without the manager, each command returns a fixed value in the same shape as
                    // its normal result, so the client can parse both the same way.
                    if (server.bleManager != null) {
                        result = server.bleManager.getDeviceInfoJson();
                    } else {
                        result = "{\"connected\":false}";
                    }
                    break;
                case "isBluetoothEegReceiving":
                    if (server.bleManager != null) {
                        result = String.valueOf(server.bleManager.streamsActive);
                    } else {
                        result = "false";
                    }
                    break;
                case "isScanning":
                    if (server.bleManager != null) {
                        result = String.valueOf(server.bleManager.scanning.get());
                    } else {
                        result = "false";
                    }
                    break;
                case "checkBluetoothState":
                    if (server.bleManager != null) {
                        result = server.bleManager.getBluetoothStateJson();
                    } else {
                        result = "{\"bleSupported\":false,\"bluetoothEnabled\":false,\"permissionsGranted\":false}";
                    }
                    break;
                case "getFoundDevices":
                    if (server.bleManager != null) {
                        result = server.bleManager.getDeviceListJson();
                    } else {
                        result = "[]";
                    }
                    break;
                case "startRecording": {
                    String sessionId = obj.optString("sessionId");
                    String fileName = obj.optString("fileName");
                    // Recording starts only when both managers exist, because the current device
                    // info JSON is passed to startRecording along with the client's session id and
                    // file name.
                    if (server.recordingManager != null && server.bleManager != null) {
                        String deviceJson = server.bleManager.getDeviceInfoJson();
                        boolean ok = server.recordingManager.startRecording(sessionId, fileName, deviceJson);
                        result = String.valueOf(ok);
                    } else {
                        result = "false";
                    }
                    break;
                }
                case "pauseRecording": {
                    String sessionId = obj.optString("sessionId");
                    if (server.recordingManager != null) {
                        boolean ok = server.recordingManager.pauseRecording(sessionId);
                        result = String.valueOf(ok);
                    } else {
                        result = "false";
                    }
                    break;
                }
                case "resumeRecording": {
                    String sessionId = obj.optString("sessionId");
                    if (server.recordingManager != null) {
                        boolean ok = server.recordingManager.resumeRecording(sessionId);
                        result = String.valueOf(ok);
                    } else {
                        result = "false";
                    }
                    break;
                }
                case "addMarker": {
                    String marker = obj.optString("marker");
                    if (server.recordingManager != null) {
                        boolean ok = server.recordingManager.appendEvent(marker);
                        result = String.valueOf(ok);
                    } else {
                        result = "false";
                    }
                    break;
                }
                case "stopRecording": {
                    String recordingToken = obj.optString("token");
                    String sessionId = obj.optString("sessionId");
                    String fileName = obj.optString("fileName");
                    if (server.recordingManager != null) {
                        // Calls stopRecording with the client's token and session id and the fixed
                        // reason "user_end".
                        boolean ok = server.recordingManager.stopRecording(recordingToken, sessionId, "user_end");
                        result = String.valueOf(ok);
                    } else {
                        result = "false";
                    }
                    break;
                }
                case "getRecordingState":
                    if (server.recordingManager != null) {
                        RecordingManager manager = server.recordingManager;
                        int state;
                        // The state field is read while holding the manager's monitor.
                        synchronized (manager) {
                            state = manager.state;
                        }
                        // 录制状态取值 1..4
                        switch (state) {
                            // Any value outside these cases throws. The outer catch logs it, and
                            // no response is sent.
                            case 1:
                                result = "IDLE";
                                break;
                            case 2:
                                result = "COLLECTING";
                                break;
                            case 3:
                                result = "PAUSED";
                                break;
                            case 4:
                                result = "ENDING";
                                break;
                            default:
                                throw new NullPointerException();
                        }
                    } else {
                        result = "IDLE";
                    }
                    break;
                case "openDeviceManager":
                    if (server.activityRef != null) {
                        // UI work is posted to mainHandler, so "true" means the request was
                        // queued, not that it finished.
                        server.mainHandler.post(server.activityRef::openDeviceManager);
                        result = "true";
                    } else {
                        result = "false";
                    }
                    break;
                case "startScan":
                    if (server.bleManager != null && server.activityRef != null) {
                        String blState = server.bleManager.getBluetoothStateJson();
                        JSONObject blObj = null;
                        boolean canScan = true;
                        String errMsg = null;
                        try {
                            blObj = new JSONObject(blState);
                            // The checks run in order and the first failure wins. A device with
                            // BLE and permissions but Bluetooth off gets BT_DISABLED. A device
                            // lacking both BLE support and Bluetooth gets BLE_NOT_SUPPORTED.
                            if (!blObj.optBoolean("bleSupported", false)) {
                                canScan = false;
                                errMsg = "当前设备不支持BLE";
                                result = "{\"success\":false,\"errorCode\":\"BLE_NOT_SUPPORTED\",\"error\":\"" + errMsg + "\"}";
                            } else if (!blObj.optBoolean("bluetoothEnabled", false)) {
                                canScan = false;
                                errMsg = "请在系统设置中开启蓝牙";
                                result = "{\"success\":false,\"errorCode\":\"BT_DISABLED\",\"error\":\"" + errMsg + "\"}";
                            } else if (!blObj.optBoolean("permissionsGranted", false)) {
                                canScan = false;
                                errMsg = "蓝牙权限未授予，请在系统设置中允许蓝牙权限";
                                result = "{\"success\":false,\"errorCode\":\"PERMISSION_DENIED\",\"error\":\"" + errMsg + "\"}";
                            }
                        } catch (JSONException e) {
                            // 状态无法解析时照常开始扫描
                        }
                        // canScan stays true when all three flags are set or when the state did
                        // not parse. Only then is the scan posted and success returned,
                        // overwriting nothing else.
                        if (canScan) {
                            server.mainHandler.post(server.activityRef::startScan);
                            result = "{\"success\":true}";
                        }
                    } else {
                        result = "{\"success\":false,\"error\":\"服务未初始化\"}";
                    }
                    break;
                case "stopScan":
                    if (server.activityRef != null) {
                        server.mainHandler.post(server.activityRef::stopScan);
                        result = "true";
                    } else {
                        result = "false";
                    }
                    break;
                case "connectDevice": {
                    String mac = obj.optString("mac");
                    if (server.bleManager != null && server.activityRef != null) {
                        // The checks run in order: empty MAC, then a device the scan has not
                        // found, then Bluetooth off. The connect is posted only when all three
                        // pass.
                        if (mac.isEmpty()) {
                            result = "{\"success\":false,\"error\":\"MAC地址不能为空\"}";
                        } else {
                            boolean found = server.bleManager.hasFoundDevice(mac);
                            if (!found) {
                                result = "{\"success\":false,\"errorCode\":\"DEVICE_NOT_FOUND\",\"error\":\"未找到指定设备，请先扫描设备\"}";
                            } else {
                                // Success is set before the Bluetooth check and is overwritten
                                // only when Bluetooth is reported off.
                                result = "{\"success\":true}";
                                // 连接前检查蓝牙是否开启；状态无法解析时照常连接
                                try {
                                    String blState = server.bleManager.getBluetoothStateJson();
                                    JSONObject blObj = new JSONObject(blState);
                                    if (!blObj.optBoolean("bluetoothEnabled", false)) {
                                        result = "{\"success\":false,\"error\":\"蓝牙未开启\"}";
                                    } else {
                                        // The task captures mac and reads activityRef when it runs
                                        // on the main handler.
                                        server.mainHandler.post(() -> server.activityRef.connectDevice(mac));
                                    }
                                } catch (JSONException e) {
                                    server.mainHandler.post(() -> server.activityRef.connectDevice(mac));
                                }
                            }
                        }
                    } else {
                        result = "{\"success\":false,\"error\":\"服务未初始化\"}";
                    }
                    break;
                }
                case "disconnectDevice":
                    if (server.activityRef != null) {
                        server.mainHandler.post(server.activityRef::disconnectDevice);
                        result = "true";
                    } else {
                        result = "false";
                    }
                    break;
                case "subscribe": {
                    String dataType = obj.optString("dataType");
                    if (!dataType.isEmpty()) {
                        // Adding a type that is already present leaves the set unchanged but still
                        // returns "true", so its snapshot is sent again.
                        subscriptions.add(dataType);
                        result = "true";
                    } else {
                        result = "false";
                    }
                    break;
                }
                case "unsubscribe": {
                    String dataType = obj.optString("dataType");
                    if (!dataType.isEmpty()) {
                        // Removing a type that was never subscribed still returns "true".
                        subscriptions.remove(dataType);
                        result = "true";
                    } else {
                        result = "false";
                    }
                    break;
                }
                case "clearCache":
                    if (server.activityRef != null) {
                        server.mainHandler.post(server.activityRef::clearCache);
                    }
                    // Returns "true" even when activityRef is missing and nothing was posted.
                    result = "true";
                    break;
                case "getCacheInfo":
                    if (server.cache != null) {
                        result = server.cache.getInfoJson();
                    } else {
                        result = "{\"totalBytes\":0,\"fileCount\":0,\"limitBytes\":0}";
                    }
                    break;
                case "getCacheSize":
                    if (server.cache != null) {
                        result = String.valueOf(server.cache.getSize());
                    } else {
                        result = "0";
                    }
                    break;
                case "clearResourceCache":
                    if (server.cache != null) {
                        for (File f : server.cache.listFiles()) {
                            // Individual delete results are not checked, and "true" is returned
                            // regardless.
                            f.delete();
                        }
                    }
                    result = "true";
                    break;
                case "preloadUrls": {
                    if (server.cache != null) {
                        // urls is read as text and parsed by server.json into a string array; for
                        // example, ["a","b"] gives two URLs. A null parse result skips preloading.
                        String urlsStr = obj.optString("urls");
                        String[] urls = server.json.fromJson(
                                urlsStr, String[].class);
                        if (urls != null) {
                            server.cache.preload(urls);
                        }
                    }
                    result = "true";
                    break;
                }
                case "getAppVersion":
                    result = "2.0";
                    break;
                case "getAppVersionCode":
                    result = String.valueOf(20);
                    break;
                case "getStatusBarHeight":
                    result = String.valueOf(ServiceSession.statusBarHeight(server));
                    break;
                case "saveImageToGallery": {
                    String imgUrl = obj.optString("url");
                    String fileName = obj.optString("fileName");
                    String albumName = obj.optString("albumName");
                    // The permission refusal applies only when activityRef exists. With no
                    // activity, the save goes straight to imageSaver.
                    if (server.activityRef != null && !server.activityRef.hasStoragePermission()) {
                        result = "{\"success\":false,\"errorCode\":\"NO_PERMISSION\",\"message\":\"没有保存图片所需权限\"}";
                    } else {
                        result = server.imageSaver.saveImage(imgUrl, fileName, albumName);
                    }
                    break;
                }
                case "getWebEngineInfo":
                    if (server.activityRef != null) {
                        // The engine defaults to "system" when there is no activity or no web
                        // view.
                        MusicWebView wv = server.activityRef.activity.webContainer;
                        String engine = "system";
                        if (wv != null) {
                            engine = wv.getEngineName();
                        }
                        result = "{\"engine\":\"" + engine + "\"}";
                    } else {
                        result = "{\"engine\":\"system\"}";
                    }
                    break;
                default:
                    handled = false;
                    break;
            }

            // Unknown commands and null results send nothing back.
            if (!handled) return;
            if (result == null) return;

            JSONObject response;
            // The envelope is {type, command, requestId, result}. result is a string field, so
            // JSON results such as {"connected":false} arrive as escaped text that the client must
            // parse again.
            try {
                response = new JSONObject();
                response.put("type", "response");
                response.put("command", command);
                response.put("requestId", requestId);
                response.put("result", result);
            } catch (org.json.JSONException e) {
                return;
            }

            sendText(response.toString());

            // 处理订阅：发送初始快照 (subscribe 命令成功订阅后立即发送对应类型的快照)
            if ("subscribe".equals(command) && "true".equals(result)) {
                // The snapshot is sent after the response, so a client waiting on its requestId
                // gets the subscribe reply first.
                String dataType = obj.optString("dataType");
                sendSnapshot(dataType);
            }

        } catch (Throwable ex) {
            // Any failure in a command, including a failed send, is logged under this tag and is
            // not passed back to handleFrame.
            ErrorLogger.logError(ex, new StringBuilder("onMessage error: "), "EEGWebSocketServer");
        }
    }

    // ------------------------------------------------------------------------
    // 消息发送
    // ------------------------------------------------------------------------

    public final void sendText(String text) {
        // Every outgoing message is a single final text frame. mask is null because the WebSocket
        // protocol sends server-to-client frames unmasked.
        Frame frame = new Frame(Opcode.Text, true);
        frame.mask = null;
        frame.payload = text.getBytes(Frame.UTF8);
        frame.length = frame.payload.length;
        frame.text = text;
        // Uses the same monitor as the close and pong paths, so concurrent senders write whole
        // frames one at a time.
        synchronized (this) { frame.send(output); }
    }

    // ------------------------------------------------------------------------
    // 快照推送
    // ------------------------------------------------------------------------

    public final void sendSnapshot(String type) {
        // A null or empty type sends nothing.
        if (type == null || type.isEmpty()) return;
        try {
            // valueOf needs the exact constant name. An unknown or differently-cased name throws
            // IllegalArgumentException, which is caught below without a reply.
            MessageType st = MessageType.valueOf(type);
            Object data;

            // 按 MessageType 的序号选择快照内容
            switch (st.ordinal()) {
                case 7:
                    if (server.bleManager == null) return;
                    data = server.bleManager.eegRecorder.eegData;
                    if (data == null) return;
                    break;
                case 8:
                    if (server.bleManager == null) return;
                    data = JsonParser.parseString(server.bleManager.getDeviceListJson());
                    break;
                case 9:
                    if (server.bleManager == null) return;
                    data = JsonParser.parseString(server.bleManager.getConnectionStateJson());
                    break;
                case 10:
                    if (server.bleManager == null) return;
                    data = JsonParser.parseString(server.bleManager.getDeviceInfoJson());
                    break;
                case 13:
                    // Ordinal 13 runs even when bleManager is null, passing it and the context to
                    // BluetoothStateResolver.
                    data = JsonParser.parseString(BluetoothStateResolver.resolve(
                            server.bleManager, server.context).toString());
                    break;
                default:
                    return;
            }

            // Message wraps the type and data and is serialized by server.json, the same
            // serializer that preloadUrls uses for parsing.
            Message msg = new Message(st, data);
            String json = server.json.toJson(msg);
            sendText(json);
        } catch (IllegalArgumentException ignored) {
            // unknown type, ignore
        } catch (Throwable ex) {
            // All failures other than an unknown type name are logged under the same tag as
            // command errors.
            ErrorLogger.logError(ex, new StringBuilder("send snapshot failed: "), "EEGWebSocketServer");
        }
    }
}
