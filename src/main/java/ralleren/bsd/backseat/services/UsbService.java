/*
 * Runs a bound Android service that finds an attached USB device, gets permission for it, opens it
 * as a 9600-baud serial port and exchanges framed messages with a meter. Discovery starts from
 * onBind and from the attach broadcast. Once permission is held, or once the permission broadcast
 * reports a grant, a ConnectionThread creates and configures the port, registers the read
 * callbacks and sends the unlock sequence. Incoming bytes are reassembled into frames delimited by
 * 0x02 and 0x03 and handed to every registered UsbServiceConnectionCallback. Clients reach the
 * service through a Messenger whose handler writes bytes, registers or unregisters callbacks and
 * requests meter status. Command methods synchronize on the static serialPort, and several of them
 * busy-wait before or between writes.
 */
package ralleren.bsd.backseat.services;

import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbManager;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.util.Log;
import android.widget.Toast;

import ralleren.bsd.backseat.classes.ReceiverManager;
import ralleren.bsd.backseat.common.StaticDeclarations;
import ralleren.bsd.backseat.common.StaticFunctions;
import ralleren.bsd.backseat.messages.ByteArray;
import ralleren.bsd.backseat.messages.MessageId;
import ralleren.bsd.backseat.usbserial.CDCSerialDevice;
import ralleren.bsd.backseat.usbserial.UsbSerialDevice;
import ralleren.bsd.backseat.usbserial.UsbSerialInterface;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;

public class UsbService extends Service {

    private UsbManager usbManager;
    /**
     * device, connection and serialPort are static, so every instance of the service in the
     * process shares them. ConnectionThread reads device and connection and stores the opened port
     * back into serialPort.
     */
    private static UsbDevice device;
    private static UsbDeviceConnection connection;
    private static UsbSerialDevice serialPort;

    /**
     * Set true as soon as a connection is opened, which is before ConnectionThread opens the port.
     * It is cleared on detach and destroy, and ACTION_USB_ATTACHED is ignored while it is true.
     */
    private boolean serialPortConnected;
    static private boolean meterSupportsAutoFareUpdate;
    static private boolean isMeterON;

    /**
     * This private action is used both for the permission PendingIntent and for the receiver
     * filter, so the user's grant or denial comes back to usbReceiver.
     */
    private static final String ACTION_USB_PERMISSION = "com.android.example.USB_PERMISSION";
    /**
     * These two strings match the platform UsbManager attach and detach actions that setFilter
     * registers for.
     */
    public static final String ACTION_USB_ATTACHED = "android.hardware.usb.action.USB_DEVICE_ATTACHED";
    public static final String ACTION_USB_DETACHED = "android.hardware.usb.action.USB_DEVICE_DETACHED";
    public static final String ACTION_USB_CONNECTED= "ralleren.bsd.backseat.usbservice.USB_CONNECTED";
    public static final String ACTION_USB_PERMISSION_GRANTED = "ralleren.bsd.backseat.usbservice.USB_PERMISSION_GRANTED";
    public static final String ACTION_USB_PERMISSION_NOT_GRANTED = "ralleren.bsd.backseat.usbservice.USB_PERMISSION_NOT_GRANTED";
    public static final String ACTION_USB_DISCONNECTED = "ralleren.bsd.backseat.usbservice.USB_DISCONNECTED";
    public static final String ACTION_USB_NOT_SUPPORTED = "ralleren.bsd.backseat.usbservice.USB_NOT_SUPPORTED";
    public static final String ACTION_NO_USB = "ralleren.bsd.backseat.usbservice.NO_USB";

    public static final String ACTION_USB_READY = "ralleren.bsd.backseat.connectivityservices.USB_READY";
    public static final String ACTION_CDC_DRIVER_NOT_WORKING = "ralleren.bsd.backseat.connectivityservices.ACTION_CDC_DRIVER_NOT_WORKING";
    public static final String ACTION_USB_DEVICE_NOT_WORKING = "ralleren.bsd.backseat.connectivityservices.ACTION_USB_DEVICE_NOT_WORKING";

    private static final int BAUD_RATE = 9600;

    /**
     * Shared across instances and cancelled in onDestroy. A cancelled java.util.Timer cannot
     * schedule tasks again, so after the first destroy it accepts no more tasks in this process.
     */
    private static Timer queryTripDataTimer = new Timer();
    private Context context;

    public static final int MESSAGE_FROM_SERIAL_PORT = 0;

    /**
     * These are the what codes posted to mHandler when CTS or DSR changes; the new line state
     * itself is not sent.
     */
    public static final int CTS_CHANGE = 1;
    public static final int DSR_CHANGE = 2;

    private Messenger usbMessenger;

    /**
     * Holds the registered clients. Copy-on-write lets the serial read thread iterate over a
     * snapshot while the Messenger handler adds or removes entries, with no extra locking.
     */
    private CopyOnWriteArrayList<UsbServiceConnectionCallback> service_callback = new CopyOnWriteArrayList<UsbServiceConnectionCallback>();
    ScheduledExecutorService scheduler = Executors.newSingleThreadScheduledExecutor();

    private static TimerTask meter_tt = null;
    private Handler mHandler;
    private static int offset=0;

    /**
     * Holds a partially received frame between read callbacks. A position above 0 means a 0x02 has
     * been seen and its 0x03 has not yet arrived.
     */
    ByteBuffer pendingBuffer = ByteBuffer.allocate(1024);

    /**
     * Called with whatever chunk the driver read, which may hold part of a frame, one frame or
     * several. Frames are assembled byte by byte in pendingBuffer, so a frame split across two
     * callbacks is still recovered.
     */
    private UsbSerialInterface.UsbReadCallback mCallback = new UsbSerialInterface.UsbReadCallback() //Defining a Callback which triggers whenever data is read.
    {
        @Override
        public void onReceivedData(byte[] data) {
            try {
                byte b;
                ArrayList<byte[]> fullMessages = new ArrayList<byte[]>();
                for(int i =0;i<data.length;i++){
                     b = data[i];
                    // A 0x02 byte always starts a new frame and discards any partial one, even
                    // when it appears in the middle of a frame.
                    if(String.format("%02x",b).equals("02")){
                        pendingBuffer.clear();
                        pendingBuffer.put(b);
                    }else if(pendingBuffer.position()>0){
                        pendingBuffer.put(b);
                        // A 0x03 ends a frame only once more than three bytes are buffered. For 02
                        // 41 42 03 the position reaches 4 on the 03, so a 4-byte frame is emitted.
                        // For 02 41 03 the position is only 3, so buffering continues.
                        if(pendingBuffer.position()>3 && String.format("%02x",b).equals("03")){
                            int size = pendingBuffer.position();
                            byte[] fullMessage = new byte[size];
                            // Rewinding to 0 and reading size bytes copies exactly the frame, and
                            // clear resets the buffer for the next one. If 1024 bytes fill up
                            // without a terminator, put throws and the catch logs it; frames
                            // collected earlier in that same call are then not delivered.
                            pendingBuffer.position(0);
                            pendingBuffer.get(fullMessage);
                            pendingBuffer.clear();
                            fullMessages.add(fullMessage);
                        }
                    }
                }

                // Frames are delivered only after the whole chunk has been scanned. Each frame has
                // at least four bytes, so fullMessage[1], read as the message ID for the log,
                // always exists.
                for (byte[] fullMessage : fullMessages) {
                    Log.d(getClass().getSimpleName(),"Bytes from Meter <-- " + ByteArray.byteArrayToHexString(fullMessage) + "  -  "+new String(fullMessage, "utf-8"));
                    StaticFunctions.WriteinLogFile("USB","Bytes From Meter: "+ ByteArray.byteArrayToHexString(fullMessage)+"  -  "+ MessageId.getMessageId(fullMessage[1]).toString() + "\n");

                    // Each registered callback receives the same array instance, in registration
                    // order, on the thread that invokes onReceivedData.
                    Iterator<UsbServiceConnectionCallback> services_notify = service_callback.iterator();
                    while (services_notify.hasNext()) {
                        UsbServiceConnectionCallback service_notify = services_notify.next();
                        service_notify.meterMessageReceived(fullMessage);
                    }
                }
                // Chunks that completed no frame, including ones that only extended a partial
                // frame, are logged raw instead.
                if (fullMessages.isEmpty()) {
                    StaticFunctions.WriteinLogFile("USB","Bytes From USB: "+ByteArray.byteArrayToHexString(data)+"\n");
                }
            }catch (Exception e) {
                String errorMsg = "[Exception in  UsbService:UsbReadCallback mCallback:] \n["+e.getLocalizedMessage() + "]";
                StaticFunctions.WriteinLogFile("USB Exception",errorMsg+"\n");
                Log.d("Backseat", errorMsg);
            }
        }
    };

    private UsbSerialInterface.UsbCTSCallback ctsCallback = new UsbSerialInterface.UsbCTSCallback() {
        @Override
        public void onCTSChanged(boolean state) {
            // Forwards only a bare notification, and only when mHandler has been set.
            if(mHandler != null)
                mHandler.obtainMessage(CTS_CHANGE).sendToTarget();
        }
    };

    private UsbSerialInterface.UsbDSRCallback dsrCallback = new UsbSerialInterface.UsbDSRCallback() {
        @Override
        public void onDSRChanged(boolean state) {
            if(mHandler != null)
                mHandler.obtainMessage(DSR_CHANGE).sendToTarget();
        }
    };

    /**
     * Waits 100 ms while holding the serialPort lock, then writes an empty array. A null
     * serialPort makes the synchronized statement throw, and the catch logs that.
     */
    private void go_Vacant(){
        try {
            synchronized (serialPort){
                wait_for_miliseconds(100);
                write(new byte[] {});
            }
        }catch (Exception e) {
            String errorMsg = "[Exception in  UsbService:go_Vacant:] \n[" + e.getLocalizedMessage() + "]";
            StaticFunctions.WriteinLogFile("USB Exception", errorMsg + "\n");
            Log.d("Backseat", errorMsg);
        }
    }

    /**
     * Returns false only when an exception escapes this try, for example when a null serialPort
     * makes the synchronized statement throw. write catches its own errors, so a failed write
     * still returns true.
     */
    public Boolean enable_MDT_validation(){
        try {
            synchronized (serialPort) {
                write(MessageId.ENABLE_MDT_VALIDATION);
            }
            Log.d(getClass().getSimpleName(), "Bytes To Meter --> " + ByteArray.byteArrayToHexString(MessageId.ENABLE_MDT_VALIDATION));
        }catch (Exception e) {
            String errorMsg = "[Exception in  UsbService:enable_MDT_validation:] \n["+e.getLocalizedMessage() + "]";
            StaticFunctions.WriteinLogFile("USB Exception",errorMsg+"\n");
            Log.d("Backseat", errorMsg);
            return false;
        }
        return true;
    }

    /**
     * Unlike the other commands, this checks serialPort first, so with no port it writes nothing
     * and still returns true. Otherwise it holds the lock through a 300 ms wait before writing.
     */
    public Boolean Request_Meter_Status(){
        try {
            if (serialPort != null) {
                synchronized (serialPort) {
                    wait_for_miliseconds(300);
                    write(MessageId.REQUEST_METER_STATUS);
                    Log.d(getClass().getSimpleName(), "Bytes To Meter --> " + ByteArray.byteArrayToHexString(MessageId.REQUEST_METER_STATUS));
                }
            }
        }catch (Exception e) {
            String errorMsg = "[Exception in  UsbService:Request_Meter_Status:] \n["+e.getLocalizedMessage() + "]";
            StaticFunctions.WriteinLogFile("USB Exception",errorMsg+"\n");
            Log.d("Backseat", errorMsg);
            return false;
        }
        return true;
    }

    /**
     * Same result rule as enable_MDT_validation: false only when the synchronized statement or the
     * log call throws.
     */
    public Boolean disable_MDT_validation(){
        try{
            synchronized (serialPort) {
                write(MessageId.DISABLE_MDT_VALIDATION);
            }
            Log.d(getClass().getSimpleName(), "Bytes To Meter --> " + ByteArray.byteArrayToHexString(MessageId.DISABLE_MDT_VALIDATION));
        }catch (Exception e) {
            String errorMsg = "[Exception in  UsbService:disable_MDT_validation:] \n["+e.getLocalizedMessage() + "]";
            StaticFunctions.WriteinLogFile("USB Exception",errorMsg+"\n");
            Log.d("Backseat", errorMsg);
            return false;
        }
        return true;
    }

    /**
     * Sends UNLOCK_METER, pauses 300 ms, then disables MDT validation, all under one lock. Java
     * monitors are reentrant, so the nested synchronized block in disable_MDT_validation does not
     * block. The result reflects only this method's own try block; a false from the nested call is
     * not passed on.
     */
    public Boolean unlockMeter(){
        try{
            synchronized (serialPort) {
                write(MessageId.UNLOCK_METER);
                Log.d(getClass().getSimpleName(), "Bytes To Meter --> " + ByteArray.byteArrayToHexString(MessageId.UNLOCK_METER));
                wait_for_miliseconds(300);
                disable_MDT_validation();
            }
        }catch (Exception e) {
            String errorMsg = "[Exception in  UsbService:unlockMeter:] \n["+e.getLocalizedMessage() + "]";
            StaticFunctions.WriteinLogFile("USB Exception",errorMsg+"\n");
            Log.d("Backseat", errorMsg);
            return false;
        }
        return true;

    }

    /**
     * Mirror of unlockMeter: LOCK_METER, a 300 ms pause, then enable_MDT_validation under the same
     * reentrant lock, with the nested result ignored.
     */
    public Boolean lockMeter(){
        try{
            synchronized (serialPort) {
                write(MessageId.LOCK_METER);
                Log.d(getClass().getSimpleName(), "Bytes To Meter --> " + ByteArray.byteArrayToHexString(MessageId.LOCK_METER));
                wait_for_miliseconds(300);
                enable_MDT_validation();
            }
        }catch (Exception e) {
            String errorMsg = "[Exception in  UsbService:lockMeter:] \n["+e.getLocalizedMessage() + "]";
            StaticFunctions.WriteinLogFile("USB Exception",errorMsg+"\n");
            Log.d("Backseat", errorMsg);
            return false;
        }

    return true;
    }

    /**
     * XORs every byte of the block. Bytes are sign-extended to int first, so the result can be
     * negative: {0x01, 0x80} gives 1 ^ -128 = -127. An empty array gives 0. A null array throws
     * inside the try, is logged, and 0 is returned.
     */
    protected int calculateBlockChecksum(byte[] responseData) {
        int checkSum =0;
        try {

        Log.d(getClass().getSimpleName(), "Calculating - Block Checksum Data: " + ByteArray.byteArrayToHexString(responseData));
        for (int i=0; i<responseData.length; i++){
            checkSum ^= responseData[i];}
        }catch (Exception e) {
            String errorMsg = "[Exception in  UsbService:calculateBlockChecksum:] \n["+e.getLocalizedMessage() + "]";
            StaticFunctions.WriteinLogFile("USB Exception",errorMsg+"\n");
            Log.d("Backseat", errorMsg);
        }
            return checkSum;
    }

    /**
     * Waits 100 ms under the lock and sends REQUEST_METER_TRIP_DATA. Any reply arrives
     * asynchronously through mCallback, not as a return value.
     */
    public void queryMeterTripData(){
        try {

            synchronized (serialPort) {
                wait_for_miliseconds(100);
                write(MessageId.REQUEST_METER_TRIP_DATA);
            }
        } catch (Exception e) {
            String errorMsg = "[Exception in  UsbService:queryMeterTripData:] \n["+e.getLocalizedMessage() + "]";
            StaticFunctions.WriteinLogFile("USB Exception",errorMsg+"\n");
            Log.d("Backseat", errorMsg);
        }
    }

    @Override
    public void onCreate() {
        try {
            this.context = this;
            serialPortConnected = false;
            // The receiver is registered before any device scan, so the permission result and the
            // attach and detach events are delivered to usbReceiver.
            setFilter();
            usbManager = (UsbManager) getSystemService(Context.USB_SERVICE);
            usbMessenger = new Messenger(new MessageHandler());
            // This runs on every creation, so a restart under START_STICKY also clears the
            // lock-mode flag and shows the system bar again.
            StaticDeclarations.PUT_DEVICE_IN_LOCK_MODE = false;

            StaticFunctions.WriteinLogFile("PIM Lock Status ", "Screen Unlocked" + "\n");
            StaticFunctions.showSystemBar(StaticDeclarations.GLOBAL_CONTEXT);

        } catch (Exception e) {
            String errorMsg = "[Exception in UsbService:onCreate:] \n["+e.getLocalizedMessage() + "]";
            StaticFunctions.WriteinLogFile("USB Exception",errorMsg+"\n");
            Log.d("Backseat", errorMsg);
        }
    }

    /**
     * Scans for a device on every bind, so each new binding can prompt for permission or reopen
     * the port. Returns null only if the setup here throws.
     */
    @Override
    public IBinder onBind(Intent intent) {
        try {
            // These guards cover the case where onCreate threw before assigning the fields,
            // because its catch swallows the error.
            if(usbManager == null) usbManager = (UsbManager) getSystemService(Context.USB_SERVICE);

            if(usbMessenger == null) usbMessenger = new Messenger(new MessageHandler());

            findSerialPortDevice();

            return usbMessenger.getBinder();
        }catch (Exception e) {
            String errorMsg = "[Exception in  UsbService:onBind:] \n["+e.getLocalizedMessage() + "]";
            StaticFunctions.WriteinLogFile("USB Exception",errorMsg+"\n");
            Log.d("Backseat", errorMsg);
        }
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        // START_STICKY asks the system to recreate the service after it is killed; onCreate then
        // runs again.
        return Service.START_STICKY;
    }

    @Override
    public void onDestroy() {

        try {
            // Cleanup runs in this order: flag, receiver, port, connection, scheduler, timer. If
            // one step throws, the later steps are skipped.
            serialPortConnected = false;
            ReceiverManager.init(this).unregisterReceiver(usbReceiver);
            if (serialPort != null) serialPort.close();
            if (connection != null) connection.close();
            scheduler.shutdown();
            queryTripDataTimer.cancel();
            StaticFunctions.showToast("Usb Service Destroyed", Toast.LENGTH_SHORT);
        }catch (Exception e) {
            String errorMsg = "[Exception in  UsbService:onDestroy:] \n["+e.getLocalizedMessage() + "]";
            StaticFunctions.WriteinLogFile("USB Exception",errorMsg+"\n");
            Log.d("Backseat", errorMsg);
        }
        // Kept outside the try so the superclass is notified even if cleanup throws.
        super.onDestroy();
    }

    /*
 * Write to the serial port
 */
    public void write(byte[] data)
    {
        // Writes nothing when serialPort is null. The log line reads data[1] as the message ID, so
        // an array shorter than two bytes throws after the bytes were sent, and only that
        // exception is logged.
        try {
            if (serialPort != null) {
                serialPort.write(data);
                StaticFunctions.WriteinLogFile("USB","Bytes To Meter: " + ByteArray.byteArrayToHexString(data)+"  -  "+MessageId.getMessageId(data[1]).toString() + "\n");
            }
        }catch (Exception e) {
            String errorMsg = "[Exception in UsbService:write] \n["+e.getLocalizedMessage() + "]";
            StaticFunctions.WriteinLogFile("USB Exception",errorMsg+"\n");
            Log.d("Backseat", errorMsg);
        }
    }

    private void findSerialPortDevice()
    {
        try {
        // This snippet will try to open the first encountered usb device connected, excluding usb root hubs
            HashMap<String, UsbDevice> usbDevices = usbManager.getDeviceList();
            // An empty device list and a list with no matching device both end with the same
            // ACTION_NO_USB broadcast.
            if(!usbDevices.isEmpty())
            {
                boolean keep = false;
                for(Map.Entry<String, UsbDevice> entry : usbDevices.entrySet())
                {
                    UsbDevice usbDevice = entry.getValue();
                    int deviceVID = usbDevice.getVendorId();
                    int devicePID = usbDevice.getProductId();

                    // The first entry in the map's iteration order that passes this test is taken.
                    // HashMap order is unspecified, so when several devices qualify the choice is
                    // arbitrary.
                    if (deviceVID != 0x1d6b && (devicePID != 0x0001 || devicePID != 0x0002 || devicePID != 0x0003))
                    {
                        // There is a device connected to our Android device. Try to open it as a Serial Port.
                        device = usbDevice;

                        // Without permission the open is put off. The grant arrives in usbReceiver
                        // as ACTION_USB_PERMISSION, which repeats the steps in the else branch.
                        if (!usbManager.hasPermission(device)) {
                            requestUserPermission();
                        }
                        else {

                            // Any previous port and connection are closed before the static fields
                            // are replaced.
                            if (serialPort != null) serialPort.close();
                            if (connection != null) connection.close();

                            sendBroadcast(new Intent(ACTION_USB_PERMISSION_GRANTED));

                            connection = usbManager.openDevice(device);
                            // Set before the port is actually opened, so an attach event that
                            // arrives meanwhile does not start a second scan.
                            serialPortConnected = true;
                            Thread connectionThread = new ConnectionThread();
                            connectionThread.start();
                        }

                        // keep records that a candidate was found, whether or not permission was
                        // held, so ACTION_NO_USB is sent only when nothing matched.
                        keep = true;
                        break;
                    }
                }
                if(!keep)
                {
                    // Only usb root hubs were listed
                    Intent intent = new Intent(ACTION_NO_USB);
                    sendBroadcast(intent);
                }
            }
            else
            {
                // There is no USB devices connected
                Intent intent = new Intent(ACTION_NO_USB);
                sendBroadcast(intent);
            }
        }catch (Exception e) {
            String errorMsg = "[Exception in  UsbService:findSerialPortDevice:] \n["+e.getLocalizedMessage() + "]";
            StaticFunctions.WriteinLogFile("USB Exception",errorMsg+"\n");
            Log.d("Backseat", errorMsg);
        }
    }

    private void setFilter()
    {try {
        // Listens only for the private permission action and the platform attach and detach
        // actions.
        IntentFilter filter = new IntentFilter();
        filter.addAction(ACTION_USB_PERMISSION);
        filter.addAction(ACTION_USB_ATTACHED);
        filter.addAction(ACTION_USB_DETACHED);
        ReceiverManager.init(this).registerReceiver(usbReceiver, filter);
    }catch (Exception e) {
        String errorMsg = "[Exception in  UsbService:setFilter:] \n["+e.getLocalizedMessage() + "]";
        StaticFunctions.WriteinLogFile("USB Exception",errorMsg+"\n");
        Log.d("Backseat", errorMsg);
    }
    }

    /*
     * Request user permission. The response will be received in the BroadcastReceiver
     */
    public void requestUserPermission()
    {try {
        // The system fires this PendingIntent as the ACTION_USB_PERMISSION broadcast, with
        // EXTRA_PERMISSION_GRANTED added. Nothing is requested while device is still null.
        PendingIntent permissionIntent = PendingIntent.getBroadcast(this, 0, new Intent(ACTION_USB_PERMISSION), 0);
        if(device != null)
        {
            usbManager.requestPermission(device, permissionIntent);
        }
    }catch (Exception e) {
        String errorMsg = "[Exception in  UsbService:requestUserPermission:] \n["+e.getLocalizedMessage() + "]";
        StaticFunctions.WriteinLogFile("USB Exception",errorMsg+"\n");
        Log.d("Backseat", errorMsg);
    }
    }

    /**
     * Busy-waits on the calling thread, keeping the CPU and any lock that thread holds, until the
     * wall-clock difference exceeds milisecond. A call with 300 returns once the difference
     * reaches 301 ms.
     */
    public void wait_for_miliseconds(long milisecond){
        try {

        Date start = new Date(System.currentTimeMillis());//current Date
        while (new Date(System.currentTimeMillis()).getTime() - start.getTime() <= milisecond){}
        }catch (Exception e) {
            String errorMsg = "[Exception in  UsbService:wait_for_miliseconds:] \n["+e.getLocalizedMessage() + "]";
            StaticFunctions.WriteinLogFile("USB Exception",errorMsg+"\n");
            Log.d("Backseat", errorMsg);
        }
    }

    /*
        Handler that handles the messages sent to the service's Messenger
     */
    class MessageHandler extends Handler
    {
        @Override
        public void handleMessage(Message msg)
        {try {
            // Codes: 1000 writes msg.obj as bytes after 100 ms; 1111 and 2222 add or remove
            // msg.obj as a callback, and the contains checks keep duplicates out; 1001 requests
            // meter status. Other codes are ignored. The handler is built without a Looper
            // argument in onCreate or onBind, so it runs on the service's main thread, and the
            // busy waits block that thread. A msg.obj of the wrong type throws a
            // ClassCastException, which the catch logs.
            switch (msg.what)
            {
                case 1000: // write data

                    if(serialPort != null) {
                        synchronized (serialPort) {
                            wait_for_miliseconds(100);
                            write((byte[]) msg.obj);
                        }
                    }
                    break;

                case 1111: // register client
                    if(!service_callback.contains(msg.obj))
                        service_callback.add((UsbServiceConnectionCallback)msg.obj);
                    break;

                case 2222: // unregister client
                    if(service_callback.contains(msg.obj))
                        service_callback.remove(msg.obj);
                    break;

                case 1001: // request meter status
                    Request_Meter_Status();
                    break;
            }
        }catch (Exception e) {
            String errorMsg = "[Exception in UsbService:MessageHandler:handleMessage] \n["+e.getLocalizedMessage() + "]";
            StaticFunctions.WriteinLogFile("USB Exception",errorMsg+"\n");
            Log.d("Backseat", errorMsg);
        }
        }
    }
    /*
    * This BroadcastReceiver intercepts the android.hardware.usb.action.USB_DEVICE_ATTACHED and
    * android.hardware.usb.action.USB_DEVICE_DETACHED Intent, to properly manage the
    * disconnection and eventual incorrect connection of the device.
    */
    private final BroadcastReceiver usbReceiver = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            switch (action) {
                case ACTION_USB_PERMISSION:
                    try {
                        // The permission broadcast is expected to carry extras; the system adds
                        // EXTRA_PERMISSION_GRANTED to it.
                        boolean granted = intent.getExtras().getBoolean(UsbManager.EXTRA_PERMISSION_GRANTED);
                        if (granted) // User accepted our USB connection. Try to open the device as a serial port
                        {
                            // The granted path repeats findSerialPortDevice's open sequence: close
                            // the old objects, announce the grant, open the connection, set the
                            // flag, start the thread.
                            if (serialPort != null) serialPort.close();
                            if (connection != null) connection.close();

                            context.sendBroadcast(new Intent(ACTION_USB_PERMISSION_GRANTED));

                            connection = usbManager.openDevice(device);
                            serialPortConnected = true;
                            Thread connectionThread = new ConnectionThread();
                            connectionThread.start();
                        } else  // User not accepted our USB connection. Notify and ask again
                        {
                            context.sendBroadcast(new Intent(ACTION_USB_PERMISSION_NOT_GRANTED));
                            // A denial prompts again right away, so the user keeps being asked
                            // until they grant.
                            requestUserPermission();
                        }
                    } catch (Exception e) {
                        String errorMsg = "[Exception in  UsbService:usbReceiver ACTION_USB_PERMISSION:] \n["+e.getLocalizedMessage() + "]";
                        StaticFunctions.WriteinLogFile("USB Exception",errorMsg+"\n");
                        Log.d("Backseat", errorMsg);
                    }
                    break;
                case ACTION_USB_ATTACHED:
                    // Ignored while a port is connected, so a device attached later does not
                    // replace the current one.
                    if (!serialPortConnected) {
                        sendBroadcast(new Intent(ACTION_USB_CONNECTED));
                        findSerialPortDevice(); // A USB device has been attached. Try to open it as a Serial port
                    }
                    break;
                case ACTION_USB_DETACHED:
                    try {
                        // Usb device was disconnected. Notify and close the port
                        context.sendBroadcast(new Intent(ACTION_USB_DISCONNECTED));
                        serialPortConnected = false;
                        if (serialPort != null) serialPort.close();
                        if (connection != null) connection.close();
                    } catch (Exception e) {
                        String errorMsg = "[Exception in  UsbService:usbReceiver ACTION_USB_DETACHED:] \n["+e.getLocalizedMessage() + "]";
                        StaticFunctions.WriteinLogFile("USB Exception",errorMsg+"\n");
                        Log.d("Backseat", errorMsg);
                    }
                    break;
            }
        }
    };

    /*
 * A simple thread to open a serial port.
 */
    private class ConnectionThread extends Thread
    {
        @Override
        public void run()
        {
            // Reads the static device and connection that were assigned just before start(), so
            // both must be set before the thread is launched.
            try {
                serialPort = UsbSerialDevice.createUsbSerialDevice(device, connection);
                if(serialPort != null)
                {
                    if(serialPort.open())
                    {
                        // 8 data bits, 1 stop bit, no parity, no flow control
                        serialPort.setBaudRate(BAUD_RATE);
                        serialPort.setDataBits(UsbSerialInterface.DATA_BITS_8);
                        serialPort.setStopBits(UsbSerialInterface.STOP_BITS_1);
                        serialPort.setParity(UsbSerialInterface.PARITY_NONE);
                        serialPort.setFlowControl(UsbSerialInterface.FLOW_CONTROL_OFF);
                        // The read callback is registered before unlockMeter runs, so the meter's
                        // replies to the unlock sequence reach mCallback.
                        serialPort.read(mCallback);
                        serialPort.getCTS(ctsCallback);
                        serialPort.getDSR(dsrCallback);

                        Intent intent = new Intent(ACTION_USB_READY);
                        // Extras combine the numeric ID with the name the device reports, such as
                        // vendor ID, a dash, then the manufacturer name.
                        intent.putExtra("Manufacturer", device.getVendorId() + " - " + device.getManufacturerName());
                        intent.putExtra("Product", device.getProductId() + " - " + device.getProductName());
                        context.sendBroadcast(intent);

                        // Runs on this thread, which is blocked for at least 300 ms between the
                        // unlock and disable writes.
                        unlockMeter();
                    }
                    else
                    {
                        // Serial port could not be opened, maybe an I/O error or if CDC driver was chosen, it does not really fit
                        if(serialPort instanceof CDCSerialDevice)
                        {
                            Intent intent = new Intent(ACTION_CDC_DRIVER_NOT_WORKING);
                            context.sendBroadcast(intent);
                        }
                        else
                        {
                            Intent intent = new Intent(ACTION_USB_DEVICE_NOT_WORKING);
                            context.sendBroadcast(intent);
                        }
                    }
                }
                else
                {
                    // No driver for given device, even generic CDC driver could not be loaded
                    Intent intent = new Intent(ACTION_USB_NOT_SUPPORTED);
                    context.sendBroadcast(intent);
                }
            }catch (Exception e) {
                String errorMsg = "[Exception in  UsbService:ConnectionThread:] \n["+e.getLocalizedMessage() + "]";
                StaticFunctions.WriteinLogFile("USB Exception",errorMsg+"\n");
                Log.d("Backseat", errorMsg);
            }
        }
    }
}
