/*
 * Exposes Bluetooth printing to JavaScript through the jsmethod_ methods of a UZModule.
 * openBluetooth places a panel with a bonded and an unbonded list in the window and registers a
 * broadcast receiver. searchDevicesh starts discovery, and each found device is added to one list
 * as a name|address row. Tapping an unbonded row starts pairing, and the BOND_BONDED broadcast
 * moves that row to the bonded list. Tapping a bonded row, or calling jsmethod_connect, opens the
 * static RFCOMM socket and stores the address in preferences, after which send and jsmethod_send
 * write GBK bytes to it. searchDevicesh needs openBluetooth first, because the bonded list is only
 * created there.
 */
package com.dorrobex.xrprint;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.uzmap.pkg.uzcore.UZWebView;
import com.uzmap.pkg.uzcore.annotation.UzJavascriptMethod;
import com.uzmap.pkg.uzcore.uzmodule.UZModule;
import com.uzmap.pkg.uzcore.uzmodule.UZModuleContext;

import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Every field is per instance except btSocket, which is static, so a connection made through one
 * module instance is what send in any instance writes to.
 */
public class xrprint extends UZModule {
    /**
     * The one adapter used for discovery, pairing, remote device lookup and connection;
     * mBluetoothAdapter below is a separate field.
     */
    private BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
    private ArrayList<BluetoothDevice> unbondDevices = null;
    private ArrayList<BluetoothDevice> bondDevices = null;
    private ListView unbondDevicesListView = null;
    private ListView bondDevicesListView = null;
    private AlertDialog.Builder mAlert;
    /**
     * Replaced through replaceSocket and closed through closeSocket by connect and
     * jsmethod_connect; connectDevice and ConnectThread assign and close it directly.
     */
    public static BluetoothSocket btSocket;
    /**
     * Field initializers run after the super(webView) call in the constructor, so getContext()
     * already has a value here, and unbondedListView and xr_view are built with it.
     */
    private Context context = getContext();
    private ListView bondedListView;
    private ListView unbondedListView = new ListView(context);
    private LinearLayout xr_view = new LinearLayout(context);

    /**
     * Backing rows for the bonded and unbonded lists, each formatted as name|address; a device
     * with no name gives a row that starts with null, since the name is concatenated as is.
     */
    private List<String> xr_bd = new ArrayList<String>();
    private List<String> xr_unbd = new ArrayList<String>();
    /**
     * Set only after createBond is invoked without an exception, so a failed reflective call
     * leaves the previous pairing row in place.
     */
    private String xr_pairing_row = "";
    private int xr_pairing_index = 0;
    /**
     * Checked by send and jsmethod_send before writing; it becomes true only after
     * btSocket.connect() returns.
     */
    private boolean isConnection = false;
    public BluetoothDevice btDev = null;

    private UZModuleContext xrUz = null;
    /**
     * Set by a bonded-row tap and copied to xr_saved_address only once that connection succeeds.
     */
    private String xr_address = "";
    private String xr_saved_address = "";
    /**
     * Guards registerReceiver; nothing in this class clears it.
     */
    private boolean isRegistered = false;

    // test function
    @UzJavascriptMethod
    public void jsmethod_showAlert(final UZModuleContext moduleContext) {
        // mAlert also acts as a guard: while a dialog is up, a second call does nothing and gets
        // no callback.
        if (null == mAlert) {
            final String showMsg = moduleContext.optString("msg");
            mAlert = new AlertDialog.Builder(mContext);
            mAlert.setTitle("这是标题");
            mAlert.setMessage(showMsg);
            mAlert.setCancelable(false);
            mAlert.setPositiveButton("确定", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                    // Cleared on dismissal so the next showAlert call can build a new dialog.
                    mAlert = null;
                    JSONObject ret = new JSONObject();
                    try {
                        ret.put("buttonIndex", 1);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    moduleContext.success(ret, true);
                }
            });
            mAlert.show();
        }
    }

    /**
     * The host builds the module from its web view; field initializers such as context run after
     * this super call.
     */
    public xrprint(UZWebView webView) {
        super(webView);
    }

    //蓝牙状态的监听
    private void initIntentFilter() {
        // 设置广播信息过滤
        IntentFilter intentFilter = new IntentFilter();
        // Found devices fill the lists, discovery end gives a toast, bond changes drive the
        // pairing move, and adapter state changes are logged; discovery start is received but does
        // nothing.
        intentFilter.addAction(BluetoothDevice.ACTION_FOUND);
        intentFilter.addAction(BluetoothAdapter.ACTION_DISCOVERY_STARTED);
        intentFilter.addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
        intentFilter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
        intentFilter.addAction(BluetoothDevice.ACTION_BOND_STATE_CHANGED);

        // 注册广播接收器，接收并处理搜索结果
        // Only once, so that a second openBluetooth does not deliver each broadcast twice.
        if (!isRegistered) {
            context.registerReceiver(receiver, intentFilter);
            isRegistered = true;
        }
    }

    /**
     * Steps run in order: build the panel, put it in the window, register the receiver, then check
     * the adapter.
     */
    public void jsmethod_openBluetooth(final UZModuleContext moduleContext) {
        // read parameter
        init_xr_view();
        xrUz = moduleContext;
        int x = moduleContext.optInt("x");
        int y = moduleContext.optInt("y");
        int w = moduleContext.optInt("w");
        int h = moduleContext.optInt("h");

        // An omitted size, 0, fills the parent.
        if (w == 0) {
            w = RelativeLayout.LayoutParams.MATCH_PARENT;
        }
        if (h == 0) {
            h = RelativeLayout.LayoutParams.MATCH_PARENT;
        }
        // The panel starts one parent width to the right and ends in place; with a duration of 0
        // it shows at its final position at once.
        Animation anim = new TranslateAnimation(Animation.RELATIVE_TO_PARENT, 1.0f,
                Animation.RELATIVE_TO_PARENT, 0.0f, Animation.RELATIVE_TO_PARENT, 0.0f,
                Animation.RELATIVE_TO_PARENT, 0.0f);
        anim.setDuration(0);
        xr_view.setAnimation(anim);
        // Example: x=10, y=20, w=0, h=300 gives a panel as wide as the parent, 300 high, 10 from
        // the left edge and 20 from the top.
        RelativeLayout.LayoutParams rlp = new RelativeLayout.LayoutParams(w, h);
        rlp.leftMargin = x;
        rlp.topMargin = y;

        // A second call moves the panel: a view can be in the window only once.
        removeViewFromCurWindow(xr_view);
        insertViewToCurWindow(xr_view, rlp);
        initIntentFilter();

        // When Bluetooth is off, the enable request is started and the success callback goes out
        // at once, without waiting for the user's answer.
        if (!bluetoothAdapter.isEnabled()) {
            Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
            this.startActivityForResult(enableBtIntent, 1);
            JSONObject ret = new JSONObject();
            try {
                ret.put("msg", "蓝牙已经打开中");
            } catch (JSONException e) {
                e.printStackTrace();
            }
            moduleContext.success(ret, true);
        } else {
            JSONObject ret = new JSONObject();
            try {
                ret.put("msg", "蓝牙已经打开");
            } catch (JSONException e) {
                e.printStackTrace();
            }
            moduleContext.success(ret, true);
        }
    }

    private LinearLayout findViewById(int xr_id) {
        return null;
    }

    /**
     * The panel is built once, guarded by bondedListView being null. The order is bonded title,
     * bonded list, unbonded title, unbonded list. The item listeners are set again on every call.
     */
    private void init_xr_view() {
        if (bondedListView == null) {
            xr_view.setOrientation(LinearLayout.VERTICAL);
            bondedListView = new ListView(mContext);
            TextView bondedTitle = new TextView(context);
            bondedTitle.setText("已绑定设备");
            bondedTitle.setBackgroundColor(0XFFF32D2D);
            xr_view.setBackgroundColor(0XFFDCD2D0);
            bondedTitle.setTextColor(Color.WHITE);
            xr_view.addView(bondedTitle);
            xr_view.addView(bondedListView);
            TextView unbondedTitle = new TextView(context);
            unbondedTitle.setText("未绑定设备");
            xr_view.addView(unbondedTitle);
            unbondedTitle.setBackgroundColor(0XFFF32D2D);
            unbondedTitle.setTextColor(Color.WHITE);
            xr_view.addView(unbondedListView);

            // Both lists start with the single placeholder row; getData builds a new list for each
            // adapter, so the two adapters share no list.
            unbondedListView.setAdapter(new ArrayAdapter<String>(mContext, android.R.layout.simple_list_item_1, getData()));
            bondedListView.setAdapter(new ArrayAdapter<String>(mContext, android.R.layout.simple_list_item_1, getData()));
        }

        // These listeners are bound again on every openBluetooth call, replacing the previous
        // ones.
        unbondedListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapter, View view, int i, long id) {
                // The item is the row string from the adapter's list, which is xr_unbd once a
                // device has been found, so position i is also its index in xr_unbd.
                String str = (String) unbondedListView.getItemAtPosition(i);

                if (str != "暂无数据") {
                    //绑定蓝牙的api“createBond”
                    String address = str.split("\\|")[1];
                    // Example: the row Printer|X gives X, which getRemoteDevice turns into a
                    // device object.
                    BluetoothDevice btDev = bluetoothAdapter.getRemoteDevice(address);
                    try {
                        // createBond is called through reflection and completes later.
                        // xr_pairing_row and xr_pairing_index record the tapped row so the
                        // BOND_BONDED branch of the receiver can move it between lists.
                        Method createBondMethod = BluetoothDevice.class.getMethod("createBond");
                        createBondMethod.invoke(btDev);

                        // Recorded only after a createBond call that did not throw, so the
                        // receiver matches the broadcast against this row.
                        xr_pairing_row = str;
                        xr_pairing_index = i;
                    } catch (Exception e) {
                        // Shown only when the reflective call throws; a pairing the device refuses
                        // is reported through the bond broadcast instead.
                        Toast.makeText(context, "配对失败！", Toast.LENGTH_SHORT).show();
                    }
                }
            }
        });

        bondedListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapter, View view, int i, long id) {
                String str = (String) bondedListView.getItemAtPosition(i);
                if (str != "暂无数据") {
                    String address = str.split("\\|")[1];
                    // btDev is set on the UI thread before the worker starts, and connect reads it
                    // through replaceSocket.
                    btDev = bluetoothAdapter.getRemoteDevice(address);
                    xr_address = address;
                    // connect() blocks, so it runs off the UI thread.
                    new Thread() {
                        @Override
                        public void run() {
                            connect();
                        }
                    }.start();

                }
            }
        });
    }

    /**
     * 连接设备
     */
    private void connect() {
        // The same UUID is used in jsmethod_connect, connectDevice and ConnectThread, so each path
        // opens the same service record.
        UUID xrUuid = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");

        try {
		    /* 创建socket */
            replaceSocket(xrUuid);
            Log.d("BlueToothTestActivity", "开始连接...");
            // Goes through toast(), which posts to the main looper, because this method runs on
            // the worker thread.
            toast("开始连接...");
            // connect() blocks the calling thread until the link is up or fails. On failure only
            // isConnection is cleared, the socket is closed and no callback is made.
            btSocket.connect();
            toast("连接成功...");
            /////保存地址////
            xr_saved_address = xr_address;
            // The "address" key in file "xr" is read back by jsmethod_get_address, and commit writes
            // synchronously.
            SharedPreferences preferences = getContext().getSharedPreferences("xr", Context.MODE_PRIVATE);
            // Overwrites any earlier saved address, so only the last successful connection is
            // kept.
            SharedPreferences.Editor editor = preferences.edit();
            editor.putString("address", xr_saved_address);

            editor.commit();
            // Set last, after the address is committed, so send sees a connection only once its
            // address is stored.
            isConnection = true;
        } catch (IOException e) {
            // The failed socket stays in btSocket after close, so a later send would write to a
            // closed socket only if isConnection were still true, which this line prevents.
            isConnection = false;
            closeSocket(btSocket);

            e.printStackTrace();

        }

    }

    /** Makes a new socket to btDev and closes the one in use, unless the same one is handed out. */
    private void replaceSocket(UUID uuid) throws IOException {
        // The new socket is created before the old one is closed; if creation throws, btSocket
        // keeps the old socket and nothing is closed.
        BluetoothSocket oldSocket = btSocket;
        btSocket = btDev.createRfcommSocketToServiceRecord(uuid);
        if (oldSocket != btSocket) {
            closeSocket(oldSocket);
        }
    }

    /** Closes a socket that is replaced or whose connection failed, unless there is none. */
    private void closeSocket(BluetoothSocket socket) {
        // btSocket is null before the first connection, so the first replaceSocket passes null
        // here.
        if (socket != null) {
            try {
                socket.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /** Shows a toast from any thread: connect() runs off the UI thread. */
    private void toast(final String text) {
        // A Handler on the main looper runs the Runnable on the UI thread, whichever thread calls
        // toast.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(context, text, Toast.LENGTH_SHORT).show();
            }
        });
    }

    //读取蓝牙连接后保存的地址
    public void jsmethod_get_address(final UZModuleContext moduleContext) {
        SharedPreferences sp = getContext().getSharedPreferences("xr", Context.MODE_PRIVATE);
        // An empty string comes back when no connection has ever succeeded.
        String value = sp.getString("address", "");

        Log.v("xr", "|||" + value);
        JSONObject ret = new JSONObject();
        try {
            // Status is 1 even when the value is empty, so the caller has to check value to see
            // whether an address was saved.
            ret.put("status", 1);
            ret.put("value", value);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        moduleContext.success(ret, true);


    }

    public void jsmethod_hide(final UZModuleContext moduleContext) {
        if (xr_view != null) {
            // Only the view is removed: the receiver stays registered and both lists keep their
            // rows, so openBluetooth shows them again.
            removeViewFromCurWindow(xr_view);
        }
    }

    //连接蓝牙
    public void jsmethod_connect(final UZModuleContext moduleContext) {

        // Discovery is stopped first because an ongoing scan slows down a Bluetooth connection.
        UUID xrUuid = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");
        if (bluetoothAdapter.isDiscovering())
            bluetoothAdapter.cancelDiscovery();
        try {
		    /* 创建socket */
            if (moduleContext.optString("address").length() > 3) {
                // An address argument longer than 3 characters picks a new device; otherwise the
                // btDev from a bonded-row tap or an earlier call is reused, and with none the
                // IOException path reports failure.
                btDev = bluetoothAdapter.getRemoteDevice(moduleContext.optString("address"));
            } else if (btDev == null) {
                // Thrown so that a call with no device goes through the same status 0 reply as a
                // failed connection.
                throw new IOException("no device to connect to");
            }


            replaceSocket(xrUuid);
            Log.d("BlueToothTestActivity", "开始连接...");
            // Unlike connect(), this runs on the thread that calls the JS method, so it toasts
            // directly and btSocket.connect() blocks that thread.
            Toast.makeText(context, "开始连接...", Toast.LENGTH_SHORT).show();

            btSocket.connect();
            Toast.makeText(context, "连接成功...", Toast.LENGTH_SHORT).show();

            // Here the flag is set before the address is saved, the opposite order to connect().
            isConnection = true;

            /////保存地址////
            xr_saved_address = btDev.getAddress();
            // Saves btDev's own address rather than xr_address, so a connection by address
            // argument is saved too.
            SharedPreferences preferences = getContext().getSharedPreferences("xr", Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = preferences.edit();
            editor.putString("address", xr_saved_address);

            editor.commit();

            JSONObject ret = new JSONObject();
            try {
                ret.put("status", 1);
                ret.put("msg", "连接成功");
            } catch (JSONException e) {
            }
            moduleContext.success(ret, true);

        } catch (IOException e) {
            // Failure is reported through success with status 0, so the caller tells the outcome
            // from status, not from which callback fires.
            isConnection = false;
            closeSocket(btSocket);

            JSONObject ret = new JSONObject();
            try {
                ret.put("status", 0);
                ret.put("msg", "连接失败");
            } catch (JSONException e1) {
                e1.printStackTrace();
            }
            moduleContext.success(ret, true);

            Toast.makeText(context, "连接失败...", Toast.LENGTH_SHORT).show();
        }
    }


    /**
     * Java-side counterpart of jsmethod_send: same checks and write, but no callback, only toasts.
     */
    public void send(String sendData) {
        if (isConnection) {
            System.out.println("开始打印！！");
            byte[] msgBuffer;
            try {
                // GBK turns each ASCII character into one byte and each common Chinese character
                // into two, so a two-character Chinese string gives 4 bytes; an unsupported
                // charset would throw UnsupportedEncodingException, an IOException caught below.
                msgBuffer = sendData.getBytes("gbk");
                // Writes to the static socket that connect or jsmethod_connect left open.
                OutputStream os = btSocket.getOutputStream();
                os.write(msgBuffer, 0, msgBuffer.length);
                os.flush();
            } catch (IOException e) {
                Toast.makeText(context, "发送失败！", Toast.LENGTH_SHORT).show();
            }

        } else {
            Toast.makeText(context, "设备未连接，请重新连接！", Toast.LENGTH_SHORT).show();
        }
    }

    public void jsmethod_send(final UZModuleContext moduleContext) {
        if (isConnection) {
            System.out.println("开始打印！！");
            byte[] msgBuffer;
            try {
                // The data argument is encoded as GBK; an empty string writes zero bytes and still
                // reports status 1.
                msgBuffer = moduleContext.optString("data").getBytes("gbk");
                OutputStream os = btSocket.getOutputStream();
                os.write(msgBuffer, 0, msgBuffer.length);
                os.flush();
                JSONObject ret = new JSONObject();
                try {
                    ret.put("status", 1);
                    ret.put("msg", "打印成功");
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                moduleContext.success(ret, true);

            } catch (IOException e) {

                JSONObject ret = new JSONObject();
                try {
                    ret.put("status", 0);
                    ret.put("msg", "打印失败");
                } catch (JSONException e1) {
                    e1.printStackTrace();
                }
                moduleContext.success(ret, true);

                Toast.makeText(context, "打印失败！", Toast.LENGTH_SHORT).show();
            }

        } else {

            // Not being connected gives the same status 0 reply as a failed write; only the toast
            // text differs.
            JSONObject ret = new JSONObject();
            try {
                ret.put("status", 0);
                ret.put("msg", "打印失败");
            } catch (JSONException e) {
                e.printStackTrace();
            }
            moduleContext.success(ret, true);

            Toast.makeText(context, "设备未连接，请重新连接！", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Returns a new list holding only the placeholder row on each call.
     */
    private List<String> getData() {
        List<String> data = new ArrayList<String>();

        data.add("暂无数据");

        return data;
    }

    /**
     * Clears what the lists show, then starts a scan whose results arrive through the receiver.
     */
    public void jsmethod_searchDevicesh(final UZModuleContext moduleContext) {
        try {
            if (bluetoothAdapter.isDiscovering())
                bluetoothAdapter.cancelDiscovery();

            // Only the adapters are reset; xr_bd and xr_unbd keep their rows, and each device
            // found is appended to them.
            unbondedListView.setAdapter(new ArrayAdapter<String>(mContext, android.R.layout.simple_list_item_1, getData()));
            // bondedListView is null until openBluetooth builds the panel, so before then this
            // throws, the catch below swallows it and no scan starts.
            bondedListView.setAdapter(new ArrayAdapter<String>(mContext, android.R.layout.simple_list_item_1, getData()));

            // startDiscovery returns at once; each found device arrives later as an ACTION_FOUND
            // broadcast.
            bluetoothAdapter.startDiscovery();
        } catch (Exception ex) {

        }
    }

    /**
     * 查找周边设备的广播接收器
     */
    private BroadcastReceiver receiver = new BroadcastReceiver() {

        ProgressDialog progressDialog = null;

        // Runs on the main thread, so it can set list adapters directly.
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // 找到设备后的广播
            if (BluetoothDevice.ACTION_FOUND.equals(action)) {
                BluetoothDevice device = intent
                        .getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                // 配对过的设备和未配对过的设备分离。
                if (device.getBondState() == BluetoothDevice.BOND_BONDED) {
                    addBandDevices(device);
                } else {
                    addUnbondDevices(device);
                }
            } else if (BluetoothAdapter.ACTION_DISCOVERY_STARTED.equals(action)) {

            } else if (BluetoothAdapter.ACTION_DISCOVERY_FINISHED.equals(action)) {
                System.out.println("设备搜索完毕");
                Toast.makeText(context, "设备搜索完毕", Toast.LENGTH_SHORT).show();
            } else if (BluetoothDevice.ACTION_BOND_STATE_CHANGED.equals(action)) {
                Toast.makeText(context, "配对广播", Toast.LENGTH_SHORT).show();
                BluetoothDevice device = intent
                        .getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                // The bond state is read from the device in the broadcast, not from the device
                // that was tapped.
                switch (device.getBondState()) {
                    case BluetoothDevice.BOND_BONDING:
                        Log.d("BlueToothTestActivity", "正在配对......");
                        Toast.makeText(context, "正在配对......", Toast.LENGTH_SHORT).show();
                        break;
                    case BluetoothDevice.BOND_BONDED:
                        Log.d("BlueToothTestActivity", "完成配对");

                        Toast.makeText(context, "完成配对", Toast.LENGTH_SHORT).show();
                        // 把刚配对的设备从未绑定列表移到已绑定列表
                        // Only the tapped device is moved: another device that bonds changes no list.
                        if (!xr_pairing_row.endsWith("|" + device.getAddress())) {
                            break;
                        }
                        // Example: a row tapped at position 2 is removed from index 2 of xr_unbd
                        // and appended at the end of xr_bd.
                        xr_bd.add(xr_pairing_row);
                        xr_unbd.remove(xr_pairing_index);

                        // New adapters are set so both lists redraw from the changed backing
                        // lists.
                        bondedListView.setAdapter(new ArrayAdapter<String>(mContext, android.R.layout.simple_list_item_1, xr_bd));
                        unbondedListView.setAdapter(new ArrayAdapter<String>(mContext, android.R.layout.simple_list_item_1, xr_unbd));
                        break;
                    // BOND_NONE has no break and falls through to default, so it only logs.
                    case BluetoothDevice.BOND_NONE:
                        Log.d("BlueToothTestActivity", "取消配对");
                    default:
                        break;
                }
            }

            // A separate if rather than another else branch; it reads the state from the adapter
            // itself, not from the broadcast extras.
            if (BluetoothAdapter.ACTION_STATE_CHANGED.equals(action))// 状态改变的广播
            {
                if (bluetoothAdapter.getState() == BluetoothAdapter.STATE_ON) {
                    System.out.println("--------打开蓝牙-----------");
                } else if (bluetoothAdapter.getState() == BluetoothAdapter.STATE_OFF) {
                    System.out.println("--------关闭蓝牙-----------");
                }
            }
        }

    };

    /**
     * Appends one row and sets a new adapter over the whole list, so every row is redrawn after
     * each found device.
     */
    public void addUnbondDevices(BluetoothDevice device) {

        System.out.println("未绑定设备名称：" + device.getName());
        xr_unbd.add(device.getName() + "|" + device.getAddress());
        unbondedListView.setAdapter(new ArrayAdapter<String>(mContext, android.R.layout.simple_list_item_1, xr_unbd));
    }

    /**
     * Same as addUnbondDevices but for the bonded list, and it also logs the name.
     */
    public void addBandDevices(BluetoothDevice device) {

        System.out.println("已绑定设备名称：" + device.getName());
        Log.v("xr", "已绑定设备名称：" + device.getName());
        xr_bd.add(device.getName() + "|" + device.getAddress());
        bondedListView.setAdapter(new ArrayAdapter<String>(mContext, android.R.layout.simple_list_item_1, xr_bd));
    }

    /**
     * Logs the name of each entry in unbondDevices; the map list it builds stays local and is not
     * shown anywhere.
     */
    private void addUnbondDevicesToListView() {
        ArrayList<HashMap<String, Object>> listData = new ArrayList<HashMap<String, Object>>();
        int count = unbondDevices.size();
        System.out.println("未绑定设备数量：" + count);
        for (int i = 0; i < count; i++) {
            HashMap<String, Object> map = new HashMap<String, Object>();
            map.put("deviceName", unbondDevices.get(i).getName());
            System.out.println(unbondDevices.get(i).getName());
            Log.v("xr", "未绑定设备：" + unbondDevices.get(i).getName());
            listData.add(map);
        }

    }

    public BluetoothAdapter mBluetoothAdapter;


    private String mactekHartModemName;
    private UUID mactekHartModemUuid;

    void afterFoundBtHartModem(BluetoothDevice btDev, UUID btDevUuid) {

    }

    /**
     * 配对（如未配对）并连接设备
     */
    protected void connectDevice() {
        try {
            // createBond runs asynchronously, so the connect below may run before pairing
            // finishes, fail, and count as one attempt.
            if (btDev.getBondState() == BluetoothDevice.BOND_NONE) {
                Method createBondMethod = BluetoothDevice.class.getMethod("createBond");
                Log.e("TAG", "开始配对");
                createBondMethod.invoke(btDev);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        bluetoothAdapter.cancelDiscovery();
        try {
            //发起连接请求，如果在此之前，配对的代码没有执行，则显示未连接
            if (btSocket == null) {
                btSocket = btDev.createRfcommSocketToServiceRecord(UUID.fromString("00001101-0000-1000-8000-00805F9B34FB"));
            }
            btSocket.connect();
            // Success resets the failure count so a later ConnectThread gets its full number of
            // tries.
            connetTime = 0;
            Log.v("xr", "连接成功");
            connected = true;
        } catch (IOException e) {
            Log.v("xr", "连接失败");
            // Counts consecutive failures; ConnectThread stops retrying once this goes above 10.
            connetTime++;
            connected = false;

            try {
                btSocket.close();
                btSocket = null;
            } catch (IOException e2) {
                Log.e("xr", "Cannot close connection when connection failed");
            }
        } finally {
            // Cleared after every attempt, successful or not.
            connecting = false;
        }
    }

    /**
     * Connects to the device with a given address by calling connectDevice in a loop until it
     * connects or runs out of tries.
     */
    private class ConnectThread extends Thread {

        String macAddress = "";

        public ConnectThread(String mac) {
            macAddress = mac;
        }

        public void run() {
            connecting = true;
            connected = false;
            if (mBluetoothAdapter == null) {
                mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
            }
            // The lookup uses bluetoothAdapter; mBluetoothAdapter is only filled in above.
            btDev = bluetoothAdapter.getRemoteDevice(macAddress); // 根据蓝牙地址映射的蓝牙设备
            bluetoothAdapter.cancelDiscovery(); // 配对前关闭扫描
            // 创建一个Socket连接：只需要服务器在注册时的UUID号
            try {
                btSocket = btDev.createRfcommSocketToServiceRecord(UUID.fromString("00001101-0000-1000-8000-00805F9B34FB"));
            } catch (IOException e) {
                Log.v("xr", "Socket", e);
            }


            // connetTime is not reset when the thread starts, so from 0 there are at most 11
            // attempts (0 through 10), and a count left from an earlier failed run leaves fewer.
            while (!connected && connetTime <= 10) {
                connectDevice(); // 连接
            }
        }

        // 关闭连接
        public void cancel() {
            // Closes whatever btSocket holds, which may be a socket opened by another path, since
            // the field is shared.
            try {
                btSocket.close();
                btSocket = null;
            } catch (Exception e) {
                e.printStackTrace();
            }finally{
                connecting = false;
            }
        }

    }

    /**
     * Boxed values that stay null until ConnectThread.run or connectDevice assigns them.
     */
    public Boolean connected, connecting;
    /**
     * Starts at 0 and is reset only by a successful connectDevice.
     */
    public int connetTime;

}
