/*
 * Wraps one Bluetooth LE insole, from its advertised identity to a live GATT link that streams
 * data to caller interfaces. The instance is built either from a scan result's manufacturer data
 * or from values passed in directly. A connect* method picks a ConnectionTypeManager and its
 * endpoint, then connect opens GATT with a delayed watchdog that retries until the insole is
 * ready. The GATT callback runs a descriptor-write chain: request subscription, then the
 * endpoint's groups, then battery, then ready. After that, each notification goes to the metrics,
 * request, battery, capa or imu handler, and disconnect tears all of this down.
 */
package fr.solnedex.insoleapi.models;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.ScanResult;
import android.content.Context;
import android.os.Handler;
import android.util.Log;

import fr.solnedex.insoleapi.endpoints.Battery;
import fr.solnedex.insoleapi.endpoints.Capa;
import fr.solnedex.insoleapi.endpoints.Endpoint;
import fr.solnedex.insoleapi.endpoints.IMU;
import fr.solnedex.insoleapi.endpoints.MetricImuCapa;
import fr.solnedex.insoleapi.endpoints.Metrics;
import fr.solnedex.insoleapi.endpoints.Request;
import fr.solnedex.insoleapi.endpoints.requests.ImuConfig;
import fr.solnedex.insoleapi.endpoints.requests.PowerMode;
import fr.solnedex.insoleapi.endpoints.requests.Sleep;
import fr.solnedex.insoleapi.endpoints.requests.SwitchMode;
import fr.solnedex.insoleapi.endpoints.requests.Versions;
import fr.solnedex.insoleapi.interfaces.CapaInterface;
import fr.solnedex.insoleapi.interfaces.ImuInterface;
import fr.solnedex.insoleapi.interfaces.InsoleInfoInterface;
import fr.solnedex.insoleapi.interfaces.MetricInterface;
import fr.solnedex.insoleapi.managers.ConnectionTypeManager;
import fr.solnedex.insoleapi.managers.InsoleBluetoothManager;
import fr.solnedex.insoleapi.managers.RawDataManager;
import fr.solnedex.insoleapi.utils.ConnectionTimes;
import fr.solnedex.insoleapi.utils.FrameParser;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Timer;
import java.util.TimerTask;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Insole {
    /**
     * Gets the side appended by both constructors, giving for example "Insole left" in log output.
     */
    private String TAG = "Insole ";
    private BluetoothGatt bluetoothGatt;
    /**
     * Becomes true only at the end of the descriptor-write chain. resetFlags and disconnect clear
     * it, and calibrate, initAlgo and the retry runnable all read it.
     */
    private boolean isReady = false;
    private IMU imu = null;
    private Capa capa = null;
    private Metrics metrics = null;
    /**
     * Built only by connectMetricImuCapa, where it is the endpoint whose groups get subscribed,
     * while metrics is built alongside it.
     */
    private MetricImuCapa mMetricImuCapa = null;
    private Battery battery;
    private ConnectionTypeManager connectionType;

    private String deviceName;
    private String macAddress;
    private String footSide;
    private int size;
    private int number;
    /**
     * Read from the advertisement, or 255 when the advertisement has no byte for it; the manual
     * constructor leaves it at 0.
     */
    private int batteryScanInfo;
    private int protocolVersion;

    private HashMap<String,Object> versions;

    private Context context;
    private boolean bleAutoConnect;
    private Runnable connectionRunnable;
    private Handler connectionHandler;
    /**
     * connectProcess adds one entry per connection attempt, so the last entry always belongs to
     * the current attempt and receives the connected and disconnected timestamps.
     */
    private ArrayList<ConnectionTimes> connectionTimes = new ArrayList<>();

    private InsoleInfoInterface insoleInfoInterface;
    private Request request;

    // RSSI timer
    private Timer rssiTimer;
    private TimerTask rssiTimerTask;


    /**
     * Reads the first manufacturer data entry byte by byte: size, then side (1 means left, any
     * other value right), then an optional protocol version and an optional battery byte. For
     * example, the bytes {40, 1} give size 40, left, protocol 0 and battery 255.
     */
    public Insole(ScanResult result){

        // A Handler created without a Looper argument binds to the calling thread's Looper, so the
        // retry runnable runs on that thread, which must have one.
        connectionHandler = new Handler();

        ByteBuffer buffer = FrameParser.setEndianness(ByteBuffer.wrap(result.getScanRecord().getManufacturerSpecificData().valueAt(0)));

        this.size = FrameParser.getUint8(buffer);
        this.footSide = FrameParser.getUint8(buffer) == 1 ? "left" : "right";

        // The remaining() checks keep a two-byte advertisement from throwing
        // BufferUnderflowException; the missing fields get fixed defaults instead.
        if(buffer.remaining() == 0) this.protocolVersion = 0;
        else this.protocolVersion = FrameParser.getUint8(buffer);

        if(buffer.remaining() == 0) this.batteryScanInfo = 255;
        else this.batteryScanInfo = FrameParser.getUint8(buffer);

        this.macAddress = result.getDevice().getAddress();
        this.deviceName = result.getScanRecord().getDeviceName();

        this.TAG += this.footSide;

        retrieveInsoleNumber();
    }


    /**
     * Has no advertisement data, so protocolVersion is forced to 0, which makes getNbCopMetrics
     * return 0 and passes version 0 to Metrics.
     */
    public Insole(String macAddress, String deviceName, int size, String footSide){

        connectionHandler = new Handler();
        this.size = size;
        this.footSide = footSide;
        this.macAddress = macAddress;
        this.deviceName = deviceName;
        this.protocolVersion = 0;
        this.TAG += this.footSide;

        retrieveInsoleNumber();
    }


    /**
     * Takes the number from the device name. For example, "SolneDex 12 40L" gives 12. A null name or
     * a name that does not match gives 0. find() allows text around the match.
     */
    private void retrieveInsoleNumber(){
        if(this.deviceName == null){
            this.number = 0;
            return;
        }
        Pattern pattern = Pattern.compile("SolneDex ([0-9]+) [0-9]{2}[LR]");
        Matcher matcher = pattern.matcher(this.deviceName);
        if(matcher.find()) this.number = Integer.parseInt(matcher.group(1)) ;
        else this.number = 0;
    }

    public boolean isRightSide(){
        // Only the exact string "right" counts as right; any other side string makes isLeftSide
        // true.
        return this.footSide.equals("right");
    }

    public boolean isLeftSide(){
        return !isRightSide();
    }

    public String getDeviceName() {
        return this.deviceName;
    }

    public String getMacAddress(){
        return this.macAddress;
    }

    public String getSide() {
        return footSide;
    }

    public int getSize() {
        return this.size;
    }

    public int getNumber() {
        return number;
    }

    public ArrayList<ConnectionTimes> getConnectionTimes() {
        return connectionTimes;
    }

    public boolean isReady(){
        return isReady;
    }

    public boolean hasVersions(){
        // Always false before a connect call, because request is created in connect; true once the
        // versions handler holds at least one entry.
        if(request == null) return false;
        return request.getHandlerVersions().getVersions().size() > 0;
    }

    public HashMap<String, Object> getVersions(){
        // Returns the handler's live map when connected, otherwise a new empty map, so callers
        // never get null.
        if(request != null){
            return request.getHandlerVersions().getVersions();
        }
        return new HashMap<String, Object>();
    }

    public int getNbCopMetrics(){
        // Protocol version 0 means no centre-of-pressure metrics; every other version reports 16.
        if(this.protocolVersion == 0) return 0;
        return 16;
    }

    public int getNbCapaSensor(){
        return 19;
    }


    public int getBatteryScanInfo() {
        return batteryScanInfo;
    }

    public void setBatteryScanInfo(int batteryScanInfo) {
        this.batteryScanInfo = batteryScanInfo;
    }

    public int getProtocolVersion() {
        return protocolVersion;
    }

    public void listenMetricsData(){
        // Writes the mode switch whenever a GATT client exists, without waiting for isReady.
        if(bluetoothGatt != null) SwitchMode.setMetricModeMode(bluetoothGatt);
    }

    public void listenImuCapaData(){
        if(bluetoothGatt != null) SwitchMode.setRawDataMode(bluetoothGatt);
    }

    public void connectMetric(Context context, MetricInterface metricInterface, InsoleInfoInterface insoleInfoInterface, boolean watchRSSI, ArrayList<Integer> copMetricID, boolean bleAutoConnect) {
        // Metrics must exist before connect, because onCharacteristicChanged checks the metrics
        // field first when routing frames.
        this.metrics = new Metrics(
                metricInterface,
                this.isRightSide(),
                copMetricID,
                this.protocolVersion
        );
        this.connectionType = new ConnectionTypeManager(this.metrics);
        this.connectionType.setMetric();
        connect(context, insoleInfoInterface, watchRSSI, bleAutoConnect);
    }

    /**
     * Builds both Metrics and MetricImuCapa. The manager drives subscription through
     * MetricImuCapa, but incoming frames are still tested against metrics first.
     */
    public void connectMetricImuCapa(Context context, MetricInterface metricInterface, CapaInterface capaInterface, ImuInterface imuInterface, InsoleInfoInterface insoleInfoInterface, boolean watchRSSI, ArrayList<Integer> copMetricID, boolean bleAutoConnect, Endpoint.CONNECTION_MODE connectionMode) {
        this.capa = new Capa(capaInterface, this.isRightSide());
        this.imu = new IMU(imuInterface, this.isRightSide());

        // create the different manager depending on the selected metrics
        this.metrics = new Metrics(
                metricInterface,
                this.isRightSide(),
                copMetricID,
                this.protocolVersion
        );
        this.mMetricImuCapa = new MetricImuCapa(
                metricInterface,
                this.isRightSide(),
                copMetricID,
                this.protocolVersion,
                connectionMode
        );

        // set the header manager
        this.connectionType = new ConnectionTypeManager(this.mMetricImuCapa);
        this.connectionType.setDualMode();
        connect(context, insoleInfoInterface, watchRSSI, bleAutoConnect);
    }


    public void connectImuCapa(Context context, CapaInterface capaInterface, ImuInterface imuInterface, InsoleInfoInterface insoleInfoInterface, boolean watchRSSI, boolean bleAutoConnect) {
        this.capa = new Capa(capaInterface, this.isRightSide());
        this.imu = new IMU(imuInterface, this.isRightSide());

        // create the different manager depending on the selected metrics
        RawDataManager rawDataManager = new RawDataManager(this.isRightSide());

        // set the header manager
        this.connectionType = new ConnectionTypeManager(rawDataManager);
        this.connectionType.setImuCapa();

        connect(context, insoleInfoInterface, watchRSSI, bleAutoConnect);
    }


    public void connectCharge(Context context, InsoleInfoInterface insoleInfoInterface, boolean watchRSSI, boolean bleAutoConnect) {
        // This Battery is both the connection type's endpoint and the battery field, and connect
        // keeps it instead of replacing it.
        this.battery = new Battery(insoleInfoInterface, this.isRightSide());
        this.connectionType = new ConnectionTypeManager(this.battery);
        this.connectionType.setCharge();
        connect(context, insoleInfoInterface, watchRSSI, bleAutoConnect);
    }


    public void connectRawFrequencies(Context context, InsoleInfoInterface insoleInfoInterface, boolean watchRSSI, boolean bleAutoConnect) {
        // Has no endpoint; onDescriptorWrite marks this type ready as soon as the request
        // descriptor is written.
        this.connectionType = new ConnectionTypeManager();
        this.connectionType.setRawFrequencies();
        connect(context, insoleInfoInterface, watchRSSI, bleAutoConnect);
    }



    // -------------------------   CONNECTION PROCESS  ---------------------------- //
    private void connect(Context context, InsoleInfoInterface insoleInfoInterface, boolean watchRSSI, boolean bleAutoConnect) {
        // Sets the shared state the GATT callback reads (interface, battery, a fresh Request),
        // builds the retry runnable, then starts the first attempt.
        this.insoleInfoInterface = insoleInfoInterface;
        // Outside charge mode a new Battery is made here, so battery is non-null whenever the
        // callback dereferences it.
        this.battery = this.connectionType.isCharge() ? this.battery : new Battery(insoleInfoInterface, this.isRightSide());
        this.request = new Request(insoleInfoInterface, this.isRightSide());
        this.bleAutoConnect = bleAutoConnect;
        this.context = context;
        // Closes the stale client and tries again if the insole is still not ready after the
        // delay. connectProcess posts this runnable again each time, so attempts repeat every 7 s
        // until isReady.
        connectionRunnable = new Runnable() {
            @Override
            public void run() {
                if(!isReady && bluetoothGatt != null){
                    bluetoothGatt.close();
                    connectProcess();
                }
            }
        };

        // Closes a client from an earlier connect call so only one GATT connection stays open.
        if(bluetoothGatt != null) bluetoothGatt.close();
        connectProcess();

        // Starts polling once per second; the readings arrive through onReadRemoteRssi.
        if(watchRSSI) watchRSSI();
    }

    private void connectProcess(){
        // Each attempt gets its own ConnectionTimes entry and replaces any pending retry, so at
        // most one retry runnable stays queued.
        connectionTimes.add(new ConnectionTimes(footSide));
        connectionHandler.removeCallbacks(connectionRunnable);
        // A new callback object is made on every attempt, so its readiness flags always start
        // false.
        bluetoothGatt = new InsoleBluetoothManager(context).getRemoteDevice(macAddress).connectGatt(context, bleAutoConnect, getBluetoothGattCallback());
        // retry the connection if the insole is not ready after 7 seconds
        connectionHandler.postDelayed(connectionRunnable, 7000L);
    }

    private BluetoothGattCallback getBluetoothGattCallback() {
        // Each callback instance keeps its own readiness flags for the two subscription stages;
        // both must be true before the insole is reported ready.
        return new BluetoothGattCallback() {
            private boolean connectionTypeReady = false;
            private boolean batteryReady = false;

            void resetFlags(){
                connectionTypeReady = false;
                batteryReady = false;
                // Also clears the outer isReady, so a dropped link makes the public requests and
                // the retry runnable treat the insole as not ready.
                isReady = false;
            }

            @Override
            public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
                super.onConnectionStateChange(gatt, status, newState);
                Log.d(TAG, "BLE connection state: "+newState+" - with status: "+status);
                switch (newState) {
                    case BluetoothProfile.STATE_CONNECTED:
                        // Asks for high connection priority, then starts service discovery;
                        // subscription starts only once discovery succeeds.
                        gatt.requestConnectionPriority(BluetoothGatt.CONNECTION_PRIORITY_HIGH);
                        gatt.discoverServices();
                        break;
                    case BluetoothProfile.STATE_DISCONNECTED:
                        // On a drop: reset the flags, stamp the disconnect, tell the caller, close
                        // this client and reconnect at once with a new attempt entry and retry
                        // timer.
                        resetFlags();
                        updateDisconnectedTimestamp();
                        insoleInfoInterface.onDisconnect(isRightSide());
                        gatt.close();
                        connectProcess();
                        break;
                    default:
                        Log.d(TAG, "Unknown state: "+newState+" - with status: "+status);
                        break;
                }
            }

            @Override
            public void onServicesDiscovered(BluetoothGatt gatt, int status) {
                super.onServicesDiscovered(gatt, status);
                // Starts the descriptor-write chain; every later subscription step is triggered
                // from onDescriptorWrite, one write at a time.
                if (status == BluetoothGatt.GATT_SUCCESS) request.subscribe(gatt);
                else Log.d(TAG, "Discover Service failed with status: "+status);
            }

            @Override
            public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
                super.onDescriptorWrite(gatt, descriptor, status);
                // Each successful descriptor write moves the chain forward one step; a failed
                // write logs and stops the chain, leaving the retry runnable to reconnect.
                if (status == BluetoothGatt.GATT_SUCCESS) {
                    if(request.isDescriptor(descriptor)){
                        // Raw-frequency mode counts as ready right after the request descriptor,
                        // then falls through to the battery step.
                        if(connectionType.isRawFrequencies()) connectionTypeReady = true;
                        else if(connectionType.shouldSwitchRawMode()) SwitchMode.setRawDataMode(gatt);
                        else{
                            Endpoint endpoint = connectionType.getEndpoint();
                            endpoint.subscribe(gatt);
                        }
                        // For every other mode the request step ends here, and the next descriptor
                        // write continues the chain.
                        if(!connectionType.isRawFrequencies()) return;
                    } else if (!connectionType.isRawFrequencies()){
                        Endpoint endpoint = connectionType.getEndpoint();
                        // Once endpoint.isDescriptor accepts the written descriptor, the
                        // connection type counts as subscribed; until then each write drives the
                        // next group below.
                        if(endpoint.isDescriptor(descriptor)) connectionTypeReady = true;
                    }

                    // check if battery is ready
                    if(battery.isDescriptor(descriptor)) batteryReady = true;

                    // subscribe
                    if(!connectionTypeReady){
                        // Each cast relies on the matching connect* method having given
                        // ConnectionTypeManager that endpoint type, for example METRIC with the
                        // Metrics from connectMetric.
                        switch (connectionType.getType()){
                            case IMU_CAPA:
                                RawDataManager rawDataManager = (RawDataManager) connectionType.getEndpoint();
                                rawDataManager.subscribeNextGroup(gatt, descriptor);
                                break;
                            case METRIC:
                                Metrics copMetrics = (Metrics) connectionType.getEndpoint();
                                copMetrics.subscribeNextGroup(gatt, descriptor);
                                break;
                            case DUAL_MODE:
                                MetricImuCapa metricImuCapa = (MetricImuCapa) connectionType.getEndpoint();
                                metricImuCapa.subscribeNextGroup(gatt, descriptor);
                                break;
                            default:
                                Log.d(TAG, "Connection Type not ready: "+connectionType.getType());
                                break;
                        }
                    }else if(!batteryReady){
                        // The battery's own descriptor write comes back here, sets batteryReady
                        // and reaches the ready branch.
                        battery.subscribe(gatt);
                    }else{
                        // Final step: stamp the connection, mark ready, notify, ask for versions,
                        // and in charge or raw-frequency mode start the extra listening request.
                        updateConnectedTimestamp();
                        isReady = true;
                        insoleInfoInterface.onReady(isRightSide());
                        Versions.request(gatt);

                        if(connectionType.isCharge()) request.listenBQ(gatt);
                        else if(connectionType.isRawFrequencies()) request.listenRawFrequencies(gatt);
                    }
                }else{
                    Log.d(TAG, "Descriptor Write failed with status: "+status);
                }
            }

            @Override
            public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
                super.onCharacteristicChanged(gatt, characteristic);

                // setEndianness fixes the byte order before any handler reads the value.
                ByteBuffer buffer = FrameParser.setEndianness(ByteBuffer.wrap(characteristic.getValue()));

                // Checks handlers in order: metrics (when built), request, battery, capa, imu.
                // Anything else is only logged.
                if(metrics != null && metrics.isCharacteristic(characteristic)) metrics.newFrame(buffer, metrics.getFrameID(characteristic));
                else if(request.isCharacteristic(characteristic)) request.newFrame(buffer, gatt, connectionType);
                else if(battery.isCharacteristic(characteristic)) battery.newFrame(buffer);
                else if(capa != null && capa.isCharacteristic(characteristic)) capa.newFrame(buffer);
                else if(imu != null && imu.isCharacteristic(characteristic)){
                    // Capa also gets the IMU frame through a duplicate, which has its own position
                    // so both handlers read from the start. The duplicate does not keep the byte
                    // order, so it is set again.
                    if (capa != null) capa.newFrameImu(FrameParser.setEndianness(buffer.duplicate()));
                    imu.newFrame(buffer);
                }
                else Log.d(TAG, "Unknown characteristic: "+characteristic.getUuid().toString());
            }

            @Override
            public void onReadRemoteRssi(BluetoothGatt gatt, int rssi, int status) {
                super.onReadRemoteRssi(gatt, rssi, status);
                // Forwards every RSSI reading, whatever the status, tagged with this insole's
                // side.
                insoleInfoInterface.onRSSI(rssi, isRightSide());
            }
        };
    }


    // --------------------------------- CONNECTION TIMES -----------------------------------------
    private void updateConnectedTimestamp(){
        // Stamps the current attempt's entry. An empty list, possible only after
        // flushConnectionTimes, gets a new reset entry instead.
        ConnectionTimes connectionTimes;
        if(this.connectionTimes.isEmpty()){
            connectionTimes = new ConnectionTimes(footSide);
            connectionTimes.reset();
            connectionTimes.setConnectedTimestamp();
            this.connectionTimes.add(connectionTimes);
        }else{
            this.connectionTimes.get(this.connectionTimes.size() - 1).setConnectedTimestamp();
        }
    }

    private void updateDisconnectedTimestamp(){
        ConnectionTimes connectionTimes;
        // Same rule as updateConnectedTimestamp, applied to the disconnect time.
        if(this.connectionTimes.isEmpty()){
            connectionTimes = new ConnectionTimes(footSide);
            connectionTimes.reset();
            connectionTimes.setDisconnectedTimestamp();
            this.connectionTimes.add(connectionTimes);
        }else{
            this.connectionTimes.get(this.connectionTimes.size() - 1).setDisconnectedTimestamp();
        }
    }

    public void flushConnectionTimes(){
        // disconnect also calls this, so the history covers only the current session.
        this.connectionTimes.clear();
    }
    // --------------------------------- END CONNECTION TIMES -----------------------------------------


    // -------------------------------- REQUESTS -------------------------------------------------
    public void calibrate(){
        // Ignored until the descriptor chain has finished; initAlgo follows the same rule.
        if(!isReady) return;
        if(this.request != null) this.request.getHandlerCalibration().requestCalibration1(this.bluetoothGatt);
    }


    public void initAlgo(){
        if(!isReady) return;
        if(this.request != null) this.request.getHandlerAlgo().requestInit(this.bluetoothGatt);
    }


    public Request getRequestHandler(){
        return this.request;
    }


    public void startSynchroProcess(){
        // Does nothing until connect has created both a GATT client and a synchro handler.
        if(this.bluetoothGatt == null || this.request == null || this.request.getHandlerSynchro() == null) return;
        this.request.getHandlerSynchro().startSynchro(this.bluetoothGatt);
    }

    public void getSynchroInfo(){
        // Checking bluetoothGatt also covers request: connect assigns request before any client is
        // opened, and nothing sets it back to null.
        if(this.bluetoothGatt == null) return;
        this.request.getHandlerSynchro().requestSynchroInfo(this.bluetoothGatt);
    }

    public void requestVersions(){
        // The requests from here on need only a GATT client and do not wait for isReady.
        if(this.bluetoothGatt == null) return;
        Versions.request(bluetoothGatt);
    }


    public void requestImuConfig(){
        if(this.bluetoothGatt == null) return;
        ImuConfig.request(bluetoothGatt);
    }


    public void getBattery(){
        // Returns early when battery is null; connect always sets it, so that happens only before
        // a connect call.
        if(this.bluetoothGatt == null || this.battery == null) return;
        this.battery.request(this.bluetoothGatt);
    }


    public void requestPowerMode(){
        if(this.bluetoothGatt == null) return;
        PowerMode.request(this.bluetoothGatt);
    }


    public void requestClearFMEM(){
        if(this.bluetoothGatt == null) return;
        // Request is non-null here for the same reason as in getSynchroInfo.
        this.request.getHandlerSynchro().requestClearFMEM(this.bluetoothGatt);
    }


    public void deepSleep(){
        if(this.bluetoothGatt == null) return;
        Sleep.request(this.bluetoothGatt);
    }
    // -------------------------------- END REQUESTS -------------------------------------------------



    // ---------------------------------- RSSI -------------------------------------------------------
    private void watchRSSI() {
        // Cancels any earlier timer first so repeated connects never leave two polling threads;
        // the new timer fires immediately and then every 1000 ms.
        stopRSSI();
        rssiTimer  = new Timer();
        rssiTimerTask = new TimerTask(){
            @Override
            public void run() {
                if(bluetoothGatt != null) bluetoothGatt.readRemoteRssi();
            }
        };
        rssiTimer.schedule(rssiTimerTask, 0, 1000);
    }


    private void stopRSSI(){
        // A cancelled Timer cannot be scheduled again, so watchRSSI always builds a new one.
        if(rssiTimer != null) rssiTimer.cancel();
        if(rssiTimerTask != null) rssiTimerTask.cancel();
    }
    // ---------------------------------- END RSSI -------------------------------------------------



    public void disconnect() {
        // Stops polling and clears the history before closing. With bluetoothGatt null and isReady
        // false, a retry runnable still queued finds nothing to do.
        stopRSSI();
        flushConnectionTimes();
        if(this.bluetoothGatt != null) {
            this.bluetoothGatt.close();
            this.bluetoothGatt = null;
        }
        if(capa != null) capa.clean();
        if(imu != null) imu.clean();
        if(metrics != null) metrics.clean();
        if(request != null) request.clean();
        isReady = false;
    }
}
