/*
 * Drives ToothbrushService end to end on Robolectric. The @Before step builds and binds the
 * service, opens the link on the shadow GATT, and gives that shadow a toothbrush service with
 * indicate, write, OTA and version characteristics. It then lets the connection run through
 * discovery and indication. Each test calls the binder, checks the bytes the shadow recorded as
 * last written, and plays the toothbrush by calling the GATT callback with an indicated value. It
 * reads the outcome from the broadcasts collected in received, and the main looper must be idled
 * after each step because broadcasts only arrive when it runs.
 */
package zalvotia.net.cn.toothbrushlibrary.toothbrush;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static zalvotia.net.cn.toothbrushlibrary.bleprofile.BleProfileService.*;
import static zalvotia.net.cn.toothbrushlibrary.toothbrush.ToothbrushService.*;
import static zalvotia.net.cn.toothbrushlibrary.utils.ToothbrushBleConfigTest.bytes;
import static zalvotia.net.cn.toothbrushlibrary.utils.ToothbrushBleConfigTest.frame;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.os.SystemClock;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowBluetoothGatt;

import java.io.File;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.UUID;

import zalvotia.net.cn.toothbrushlibrary.ToothbrushSDK;
import zalvotia.net.cn.toothbrushlibrary.entity.BatteryState;
import zalvotia.net.cn.toothbrushlibrary.entity.GearBean;
import zalvotia.net.cn.toothbrushlibrary.entity.HistoryData;
import zalvotia.net.cn.toothbrushlibrary.entity.WorkData;
import zalvotia.net.cn.toothbrushlibrary.entity.WorkState;
import zalvotia.net.cn.toothbrushlibrary.utils.ToothbrushBleConfig;

/**
 * Each job as an app runs it: the service is created and bound, connected behind the licence check
 * to Robolectric's shadow GATT, which plays the toothbrush, and every answer is read from the
 * broadcasts an app's receiver gets.
 */
@RunWith(RobolectricTestRunner.class)
public class ToothbrushServiceTest {
    private static final String ADDRESS = "00:11:22:AA:BB:CC";
    /**
     * The same descriptor UUID BleManager writes; without it on the indicate characteristic,
     * discovery would end as unsupported.
     */
    private static final UUID CCCD = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
    /**
     * Every action the service broadcasts, so one receiver sees the full order of events.
     */
    private static final String[] ACTIONS = {ACTION_DEVICE_STATE_CHANGED, ACTION_DEVICE_ERROR,
            ACTION_RESULT_CHANGED, ACTION_RESULT_STATE, ACTION_WORK_STATE_CHANGED, ACTION_BATTERY_STATE_CHANGED,
            ACTION_HISTORY_DATA_CHANGED, ACTION_WORK_DATA_CHANGED, ACTION_OTA_STATE_CHANGED,
            ACTION_AUTH_STATE_CHANGED, ACTION_VERSION_CHANGED, ACTION_GEAR_CHANGED, ACTION_VOLTAGE, CLOSE_BROADCAST};

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * Every broadcast in arrival order; the helpers filter it by action.
     */
    private final List<Intent> received = new ArrayList<>();
    private ServiceController<ToothbrushService> controller;
    private ToothbrushService.ToothbrushBinder binder;
    private BluetoothDevice device;
    private BluetoothGatt gatt;
    private ShadowBluetoothGatt shadowGatt;
    private BluetoothGattCharacteristic indicate;

    @Before
    public void connect() {
        Application app = RuntimeEnvironment.getApplication();
        IntentFilter filter = new IntentFilter();
        for (String action : ACTIONS) {
            filter.addAction(action);
        }
        // Registered before the service is created, so the first state broadcasts are caught;
        // RECEIVER_NOT_EXPORTED keeps it to broadcasts from within the app.
        app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                received.add(intent);
            }
        }, filter, Context.RECEIVER_NOT_EXPORTED);

        Intent intent = new Intent(app, ToothbrushService.class).putExtra(EXTRA_DEVICE_ADDRESS, ADDRESS);
        // Only create runs, not startCommand, because startCommand goes through the licence check,
        // which refuses every key, as the first test shows.
        controller = Robolectric.buildService(ToothbrushService.class, intent).create();
        binder = (ToothbrushService.ToothbrushBinder) controller.get().onBind(intent);
        device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(ADDRESS);
        // What onStartCommand does once the licence check has passed.
        ToothbrushManager.getToothbrushManager().connect(controller.get(), device);
        // The shadow keeps every GATT the device has opened, and the newest one is the link just
        // made.
        List<BluetoothGatt> gatts = shadowOf(device).getBluetoothGatts();
        gatt = gatts.get(gatts.size() - 1);
        shadowGatt = shadowOf(gatt);

        BluetoothGattService service = new BluetoothGattService(ToothbrushManager.TOOTHBRUSH_SERVICE_UUID,
                BluetoothGattService.SERVICE_TYPE_PRIMARY);
        indicate = characteristic(service, ToothbrushManager.INDICATE_CHARACTERISTIC_UUID,
                BluetoothGattCharacteristic.PROPERTY_INDICATE);
        indicate.addDescriptor(new BluetoothGattDescriptor(CCCD, BluetoothGattDescriptor.PERMISSION_WRITE));
        characteristic(service, ToothbrushManager.WRITE_CHARACTERISTIC_UUID, BluetoothGattCharacteristic.PROPERTY_WRITE);
        characteristic(service, ToothbrushManager.OTA_CHARACTERISTIC_UUID, BluetoothGattCharacteristic.PROPERTY_WRITE);
        // These bytes are what the version read in onLinkReady returns; the resulting text is
        // checked by the second test.
        characteristic(service, ToothbrushManager.VERSION_CHARACTERISTIC_UUID, BluetoothGattCharacteristic.PROPERTY_READ)
                .setValue(new byte[]{0x3A, 0x0F, 12});
        shadowGatt.addDiscoverableService(service);
        shadowGatt.allowCharacteristicNotification(indicate);
        // Starts the chain; by the time idle returns, the three connection states and the version
        // broadcast have arrived, as the second test checks.
        shadowGatt.notifyConnection(ADDRESS);
        idle();
    }

    @After
    public void destroy() {
        // Destroys the service after each test; the manager singleton is static and stays, which
        // is why connect picks the newest GATT.
        controller.destroy();
    }

    private static BluetoothGattCharacteristic characteristic(BluetoothGattService service, UUID uuid, int property) {
        BluetoothGattCharacteristic characteristic = new BluetoothGattCharacteristic(uuid, property, 0);
        service.addCharacteristic(characteristic);
        return characteristic;
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Acts as the toothbrush: sets the value and calls the callback the link registered, as an
     * indication would, then idles so the resulting broadcast is delivered.
     */
    private void reply(byte[] value) {
        indicate.setValue(value);
        shadowGatt.getGattCallback().onCharacteristicChanged(gatt, indicate);
        idle();
    }

    /**
     * Whatever the link wrote last, on any characteristic, so one check covers both command and
     * OTA writes.
     */
    private byte[] written() {
        return shadowGatt.getLatestWrittenBytes();
    }

    private List<Intent> all(String action) {
        List<Intent> intents = new ArrayList<>();
        for (Intent intent : received) {
            if (action.equals(intent.getAction())) {
                intents.add(intent);
            }
        }
        return intents;
    }

    /**
     * Fails the test with a message, rather than throwing, when the action never arrived.
     */
    private Intent last(String action) {
        List<Intent> intents = all(action);
        assertFalse("no " + action, intents.isEmpty());
        return intents.get(intents.size() - 1);
    }

    /**
     * A missing extra shows as -1, so a malformed broadcast fails the comparison.
     */
    private List<Integer> states() {
        List<Integer> states = new ArrayList<>();
        for (Intent intent : all(ACTION_DEVICE_STATE_CHANGED)) {
            states.add(intent.getIntExtra(EXTRA_DEVICE_STATE, -1));
        }
        return states;
    }

    /**
     * The state extra is a byte, compared here as an int.
     */
    private void assertResultState(int type, int state) {
        Intent intent = last(ACTION_RESULT_STATE);
        assertEquals(type, intent.getIntExtra(EXTRA_STATE_TYPE, -1));
        assertEquals(state, intent.getByteExtra(EXTRA_STATE, (byte) -1));
    }

    private void assertResult(int type, String result) {
        Intent intent = last(ACTION_RESULT_CHANGED);
        assertEquals(type, intent.getIntExtra(EXTRA_RESULT_TYPE, -1));
        assertEquals(result, intent.getStringExtra(EXTRA_RESULT));
    }

    @Test
    public void licenceRefusesEveryKeyAndTheServiceConnectsNothing() {
        Application app = RuntimeEnvironment.getApplication();
        // Any key and secret are refused with SecurityException, leaving the SDK unchecked and
        // every did rejected.
        assertThrows(SecurityException.class, () -> ToothbrushSDK.getInstance().init(app, "key", "secret"));
        assertFalse(ToothbrushSDK.getInstance().isCheck());
        assertFalse(ToothbrushSDK.getInstance().checkDid(0x0105));

        int gatts = shadowOf(device).getBluetoothGatts().size();
        // startCommand hits the same check; the unchanged GATT count proves no connection was
        // attempted.
        assertThrows(SecurityException.class, () -> controller.startCommand(0, 1));
        assertEquals(gatts, shadowOf(device).getBluetoothGatts().size());
    }

    @Test
    public void connectBroadcastsEachStepAndReadsTheVersion() {
        // The states follow BleManager's order: connected before discovery, services discovered
        // before the descriptor write, indication success after it.
        assertEquals(List.of(STATE_CONNECTED, STATE_SERVICES_DISCOVERED, STATE_INDICATION_SUCCESS), states());
        assertTrue(binder.isConnected());
        assertEquals("20181015_V1.2", last(ACTION_VERSION_CHANGED).getStringExtra(EXTRA_VERSION));
    }

    @Test
    public void disconnectEndsTheLinkAndStopsTheService() {
        // The shadow answers the disconnect with a disconnected state, so BleManager closes the
        // link and the service stops itself.
        binder.disconnect();
        idle();
        assertTrue(shadowGatt.isClosed());
        assertEquals(STATE_DISCONNECTED, (int) states().get(3));
        assertFalse(binder.isConnected());
        assertTrue(shadowOf(controller.get()).isStoppedBySelf());

        // A second disconnect, with the link already closed, still broadcasts disconnected, making
        // five states.
        binder.disconnect();
        idle();
        assertEquals(5, states().size());
        assertEquals(STATE_DISCONNECTED, (int) states().get(4));
    }

    @Test
    public void linkErrorsBroadcastTheErrorThenDisconnected() {
        // Status 133 on the indication write goes through fail: the error broadcast comes first,
        // then a disconnected state, and the link is closed.
        shadowGatt.getGattCallback().onDescriptorWrite(gatt, indicate.getDescriptor(CCCD), 133);
        idle();
        assertEquals(133, last(ACTION_DEVICE_ERROR).getIntExtra(EXTRA_DEVICE_ERROR_CODE, 0));
        assertEquals(STATE_DISCONNECTED, (int) states().get(3));
        assertTrue(shadowGatt.isClosed());

        // Even with newState disconnected, status 8 counts as an error, so the three failures give
        // errors 133, 129 and 8, each followed by a disconnected state.
        shadowGatt.getGattCallback().onServicesDiscovered(gatt, 129);
        shadowGatt.getGattCallback().onConnectionStateChange(gatt, 8, BluetoothGatt.STATE_DISCONNECTED);
        idle();
        List<Intent> errors = all(ACTION_DEVICE_ERROR);
        assertEquals(129, errors.get(1).getIntExtra(EXTRA_DEVICE_ERROR_CODE, 0));
        assertEquals(8, errors.get(2).getIntExtra(EXTRA_DEVICE_ERROR_CODE, 0));
        assertEquals(List.of(1, 2, 3, 0, 0, 0), states());

        // A device without the toothbrush service.
        shadowGatt.removeDiscoverableService(gatt.getService(ToothbrushManager.TOOTHBRUSH_SERVICE_UUID));
        shadowGatt.addDiscoverableService(new BluetoothGattService(UUID.randomUUID(), 0));
        // Rediscovery through the shadow still reaches the registered callback, and the unknown
        // service makes findCharacteristics return null.
        gatt.discoverServices();
        idle();
        Intent error = last(ACTION_DEVICE_ERROR);
        assertNotNull(error.getStringExtra(EXTRA_DEVICE_ERROR_MSG));
        assertEquals(ToothbrushManager.ERROR_DEVICE_NOT_SUPPORTED, error.getIntExtra(EXTRA_DEVICE_ERROR_CODE, 0));
        // One more state broadcast follows this error, making seven.
        assertEquals(7, states().size());
    }

    @Test
    public void workStateIsQueriedAndReported() {
        binder.queryWorkState();
        assertArrayEquals(frame(0x05, 0x01, 0x01), written());

        // From this reply the asserts pick work state 1, the mode, frequency 3, duty 4, duration 2
        // and work node 6.
        reply(frame(0x06, 0x07, 0x01, ToothbrushBleConfig.CLEAN_MODE, 0x03, 0x04, 0x02, 0x05, 0x06));
        WorkState state = (WorkState) last(ACTION_WORK_STATE_CHANGED).getSerializableExtra(EXTRA_WORK_STATE);
        assertEquals(1, state.getWorkState());
        assertEquals(ToothbrushBleConfig.CLEAN_MODE, state.getMode());
        assertEquals(3, state.getFreqLevel());
        assertEquals(4, state.getDutyLevel());
        assertEquals(2, state.getDuration());
        assertEquals(6, state.getWorkNode());

        // With mode byte 0x0C and the last two bytes missing, the reply is reported as unknown
        // text, and no second work state is broadcast.
        reply(frame(0x06, 0x07, 0x01, 0x0C, 0x03, 0x04, 0x02));
        assertEquals(RESULT_TYPE_UNKNOWN, last(ACTION_RESULT_CHANGED).getIntExtra(EXTRA_RESULT_TYPE, -1));
        assertEquals(1, all(ACTION_WORK_STATE_CHANGED).size());
    }

    @Test
    public void workParamsAreCheckedWrittenAndAcknowledged() {
        WorkState state = new WorkState();
        state.setMode(ToothbrushBleConfig.WHITE_MODE);
        state.setFreqLevel((byte) 3);
        state.setDutyLevel((byte) 8);
        state.setDuration((byte) 0x19);
        // The frame ends with 0x03, 0x08 and 0x19, the levels and duration just set.
        binder.setWorkParam(state);
        assertArrayEquals(frame(0x03, 0x04, 0x02, 0x03, 0x08, 0x19), written());

        state.setDutyLevel((byte) 9);
        // Duty 9 is refused before anything is written, so the last written frame is still the
        // previous one.
        assertThrows(UnsupportedOperationException.class, () -> binder.setWorkParam(state));
        assertArrayEquals(frame(0x03, 0x04, 0x02, 0x03, 0x08, 0x19), written());

        // Reply 0x04 acknowledges the parameters, and its 0x00 becomes state 0 under
        // STATE_SET_PARAM.
        reply(frame(0x04, 0x01, 0x00));
        assertResultState(STATE_SET_PARAM, 0);
    }

    @Test
    public void changeWorkStateWritesItsCommand() {
        binder.changeWorkState();
        assertArrayEquals(frame(0x09, 0x01, 0x01), written());
    }

    @Test
    public void batteryIsQueriedAndReported() {
        binder.queryBatteryState();
        assertArrayEquals(frame(0x07, 0x01, 0x01), written());

        reply(frame(0x08, 0x05, 0x01, 0x02, 0x03, 0x0E, 0x74, 0x96, 0x03, 0xE8));
        BatteryState state = (BatteryState) last(ACTION_BATTERY_STATE_CHANGED).getSerializableExtra(EXTRA_BATTERY_STATE);
        assertEquals(1, state.getChargerState());
        assertEquals(3.7, state.getBattery(), 1e-9);
        assertEquals(1500, state.getMaxElectricity());
        assertEquals(1000, state.getCapacity());
    }

    @Test
    public void serialNumberIsSetAndRead() {
        // The hex text "1A2B" is written low byte first as 0x2B 0x1A and zero-padded to four
        // bytes.
        binder.setDeviceSN("1A2B");
        assertArrayEquals(frame(0x0C, 0x05, 0x01, 0x2B, 0x1A, 0x00, 0x00), written());
        // A non-hex character is refused with IllegalArgumentException.
        assertThrows(IllegalArgumentException.class, () -> binder.setDeviceSN("12G4"));
        binder.queryDeviceSN();
        assertArrayEquals(frame(0x0C, 0x01), written());

        // The read reply carries the same four bytes low first, and the result text puts them back
        // high first as eight hex digits.
        reply(frame(0x0D, 0x05, 0x00, 0x2B, 0x1A, 0x00, 0x00));
        assertResult(RESULT_TYPE_SN, "00001A2B");
        // The shorter 0x0D reply is instead the acknowledgement of a set, reported under
        // STATE_SET_ID.
        reply(frame(0x0D, 0x02, 0x01, 0x00));
        assertResultState(STATE_SET_ID, 0);
    }

    @Test
    public void clockIsSetAndRead() {
        // Robolectric's clock stands still: set it to 1700000000 s = 0x6553F100, sent low byte first.
        SystemClock.setCurrentTimeMillis(1700000000000L);
        binder.setTime();
        assertArrayEquals(frame(0x0E, 0x05, 0x01, 0x00, 0xF1, 0x53, 0x65), written());
        binder.queryTime();
        assertArrayEquals(frame(0x0E, 0x01), written());

        // The same four bytes in a 0x0F reply come back formatted in the default time zone,
        // matching a SimpleDateFormat built with the same pattern.
        reply(frame(0x0F, 0x05, 0x00, 0x00, 0xF1, 0x53, 0x65));
        assertResult(RESULT_TYPE_TIME, new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(1700000000000L)));
        reply(frame(0x0F, 0x02, 0x01, 0x00));
        assertResultState(STATE_SET_TIME, 0);
    }

    @Test
    public void historyIsCountedCancelledDeletedAndRead() {
        // Query and delete differ only in the last byte, 0x01 and 0x03.
        binder.operateHistory(ToothbrushBleConfig.QUERY_HISTORY);
        assertArrayEquals(frame(0x10, 0x01, 0x01), written());
        binder.operateHistory(ToothbrushBleConfig.DELETE_HISTORY);
        assertArrayEquals(frame(0x10, 0x01, 0x03), written());

        // The two bytes 0x01 0x02 form the count high first, 258.
        reply(frame(0x11, 0x03, 0x01, 0x01, 0x02));
        assertEquals(0x0102, last(ACTION_HISTORY_DATA_CHANGED).getIntExtra(EXTRA_HISTORY_COUNT, -1));
        // The third byte 0x02 selects the cancel result and 0x03 the delete result; the last byte
        // is the state.
        reply(frame(0x11, 0x02, 0x02, 0x00));
        assertResultState(STATE_CANCEL_HISTORY, 0);
        reply(frame(0x11, 0x02, 0x03, 0x01));
        assertResultState(STATE_DELETE_HISTORY, 1);

        // Record 2: clean mode 3/4, 2 minutes, started at 1700000000, 120 s brushing, one overload
        // of 5 s, 60 s left and 50 s right.
        reply(bytes(0xAC, 0x00, 0x12, 0x00, 0x00, 0x02, 0x00, 0x01, 0x03, 0x04, 0x02,
                0x00, 0xF1, 0x53, 0x65, 0x00, 0x78, 0x01, 0x00, 0x05));
        // The first packet alone broadcasts nothing; the only history broadcast so far is the
        // count.
        assertEquals(1, all(ACTION_HISTORY_DATA_CHANGED).size());
        // The second packet completes the record, and only then is it broadcast.
        reply(bytes(0x01, 0x00, 0x3C, 0x00, 0x32, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0));
        HistoryData history = (HistoryData) last(ACTION_HISTORY_DATA_CHANGED).getSerializableExtra(EXTRA_HISTORY_DATA);
        assertEquals(2, history.getIndex());
        WorkData data = history.getWorkData();
        assertEquals(ToothbrushBleConfig.CLEAN_MODE, data.getMode());
        assertEquals(4, data.getDutyLevel());
        assertEquals(120, data.getWorkTime());
        assertEquals(1, data.getOverPowerCount());
        assertEquals(5, data.getOverPowerTime());
        assertEquals(60, data.getLeftBrushTime());
        assertEquals(50, data.getRightBrushTime());
        assertEquals(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(1700000000000L)), data.getStartTime());

        // Record 3 in soft mode 5/6 ends with a short packet.
        reply(bytes(0xAC, 0x00, 0x12, 0x00, 0x00, 0x03, 0x00, ToothbrushBleConfig.SOFT_MODE, 0x05, 0x06, 0x02,
                0x00, 0xF1, 0x53, 0x65, 0x00, 0x78, 0x01, 0x00, 0x05));
        // A five-byte second packet is enough to complete a record.
        reply(bytes(0x01, 0x00, 0x3C, 0x00, 0x32));
        history = (HistoryData) last(ACTION_HISTORY_DATA_CHANGED).getSerializableExtra(EXTRA_HISTORY_DATA);
        assertEquals(3, history.getIndex());
        assertEquals(5, history.getWorkData().getFreqLevel());
        assertEquals(6, history.getWorkData().getDutyLevel());
    }

    @Test
    public void workDataAfterBrushingIsJoinedAndReported() {
        reply(bytes(0xAC, 0x00, 0x13, 0x10, 0x00, ToothbrushBleConfig.PRESET_MODE, 0x02, 0x00, 0x02,
                0x00, 0xF1, 0x53, 0x65, 0x00, 0x78, 0x00, 0x00, 0x00, 0x00, 0x3C));
        // Work data also needs both packets before anything is broadcast.
        assertTrue(all(ACTION_WORK_DATA_CHANGED).isEmpty());
        reply(bytes(0x11, 0x00, 0x32, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0));
        WorkData data = (WorkData) last(ACTION_WORK_DATA_CHANGED).getSerializableExtra(EXTRA_WORK_DATA);
        assertEquals(ToothbrushBleConfig.PRESET_MODE, data.getMode());
        assertEquals(2, data.getPresetId());
        assertEquals(120, data.getWorkTime());
        assertEquals(60, data.getLeftBrushTime());
        assertEquals(50, data.getRightBrushTime());

        // A history start whose second packet was lost gives way to the next work data, which
        // ends with a short packet here; gum care 3/4 keeps its levels.
        reply(bytes(0xAC, 0x00, 0x12, 0x00, 0x00, 0x04, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0));
        reply(bytes(0xAC, 0x00, 0x13, 0x10, 0x00, ToothbrushBleConfig.GUM_CARE_MODE, 0x03, 0x04, 0x02,
                0x00, 0xF1, 0x53, 0x65, 0x00, 0x78, 0x00, 0x00, 0x00, 0x00, 0x3C));
        reply(bytes(0x11, 0x00, 0x32));
        data = (WorkData) last(ACTION_WORK_DATA_CHANGED).getSerializableExtra(EXTRA_WORK_DATA);
        assertEquals(ToothbrushBleConfig.GUM_CARE_MODE, data.getMode());
        assertEquals(3, data.getFreqLevel());
        assertEquals(4, data.getDutyLevel());
        assertEquals(50, data.getRightBrushTime());
    }

    @Test
    public void pairingSendsTheTimeAndReportsTheAuthState() {
        // The long goes out as its eight bytes, high first.
        binder.requestPair(0x0102030405060708L);
        assertArrayEquals(frame(0x17, 0x08, 1, 2, 3, 4, 5, 6, 7, 8), written());
        // Reply 0x16 carries the auth state byte straight through to the broadcast.
        reply(frame(0x16, 0x01, 0x02));
        assertEquals(2, last(ACTION_AUTH_STATE_CHANGED).getByteExtra(EXTRA_AUTH_STATE, (byte) 0));
    }

    @Test
    public void gearsAreQueriedAndReported() {
        binder.queryGear();
        assertArrayEquals(frame(0x19, 0x01, 0x01), written());
        // The asserts expect the normal modes {1, 2} and the advanced modes {5, 7, 6} from this
        // reply.
        reply(frame(0x19, 0x03, 0x01, 0x06, 0x02, 0x02, 0x05, 0x07));
        GearBean gears = (GearBean) last(ACTION_GEAR_CHANGED).getSerializableExtra(EXTRA_GEAR);
        assertArrayEquals(new Byte[]{1, 2}, gears.getGears()[0]);
        assertArrayEquals(new Byte[]{5, 7, 6}, gears.getGears()[1]);
    }

    @Test
    public void didIsSetAndAcknowledged() {
        binder.setDid(0x0105);
        // Only the low two bytes of the did are sent, high first.
        assertArrayEquals(frame(0x1A, 0x01, 0x01, 0x05), written());
        reply(frame(0x1A, 0x01, 0x00));
        // The acknowledgement is reported with DID itself as the state type.
        assertResultState(ToothbrushBleConfig.DID, 0);
    }

    @Test
    public void voltageIsReadAndSet() {
        binder.getVoltage();
        assertArrayEquals(frame(0x1C, 0x02), written());
        binder.setVoltage(false, bytes(0x10));
        // Reading is 0x1C 0x02 and setting is 0x1C 0x01, followed here by 0x01, the parameter byte
        // and 0x00.
        assertArrayEquals(frame(0x1C, 0x01, 0x01, 0x10, 0x00), written());

        // 0x0CE4 = 3300 appears as the VDD line, and the final 0x64 = 100 ends the text.
        reply(bytes(0xAC, 0x00, 0x1C, 0x02, 0x0C, 0xE4, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0x64));
        String text = last(ACTION_VOLTAGE).getStringExtra(EXTRA_VOLTAGE);
        assertTrue(text, text.contains("VDD:3300\n") && text.endsWith(":100"));
        reply(bytes(0xAC, 0x00, 0x1C, 0x01, 0x00));
        // A set reply is echoed as its first four bytes in unsigned decimal, 0xAC = 172, 0, 0x1C =
        // 28 and 1, followed by the result byte.
        assertEquals("172,0,28,1,result:0", last(ACTION_VOLTAGE).getStringExtra(EXTRA_VOLTAGE));
    }

    @Test
    public void sleepWritesItsCommand() {
        binder.setSleepCmd();
        assertArrayEquals(frame(0x1D, 0x01, 0x02), written());
    }

    @Test
    public void advertisingIsSetAndRead() {
        binder.setCloseBroadcastCmd(bytes(0x05));
        // The one given byte is sent, followed by 0x00.
        assertArrayEquals(frame(0x1E, 0x01, 0x05, 0x00), written());
        binder.getCloseBroadcastCmd();
        assertArrayEquals(frame(0x1E, 0x02), written());

        reply(frame(0x1E, 0x01, 0x05));
        Intent set = last(CLOSE_BROADCAST);
        assertEquals(ToothbrushBleConfig.CLOSE_BROADCAST_SET, set.getIntExtra(CLOSE_BROADCAST_TYPE, -1));
        assertEquals(5, set.getIntExtra(CLOSE_BROADCAST_DATA, -1));
        // The get reply's two bytes 0x01 0x2C, read high first, give 300.
        reply(frame(0x1E, 0x02, 0x01, 0x2C));
        Intent get = last(CLOSE_BROADCAST);
        assertEquals(ToothbrushBleConfig.CLOSE_BROADCAST_GET, get.getIntExtra(CLOSE_BROADCAST_TYPE, -1));
        assertEquals(300, get.getIntExtra(CLOSE_BROADCAST_DATA, -1));
    }

    @Test
    public void nameIsSetWithinSixteenBytes() {
        binder.setName("Brush");
        // Three header bytes, the five ASCII letters and twelve zero bytes fill exactly 20 bytes.
        assertArrayEquals(bytes(0xAC, 0x00, 0x1B, 'B', 'r', 'u', 's', 'h', 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0), written());
        // Seventeen characters exceed the 16-byte limit and are refused before writing.
        assertThrows(UnsupportedOperationException.class, () -> binder.setName("12345678901234567"));
        reply(frame(0x1B, 0x01, 0x00));
        assertResultState(ToothbrushBleConfig.DEVICE_NAME, 0);
    }

    @Test
    public void disconnectRequestIsAnswered() {
        // The manager answers the toothbrush's request at once, with no broadcast, and the answer
        // equals a 0x0B frame.
        reply(frame(0x0A, 0x01, 0x01));
        assertArrayEquals(ToothbrushBleConfig.initCmd(ToothbrushBleConfig.APP_RECEIVED_DISCONNECT, null), written());
        assertArrayEquals(frame(0x0B, 0x01, 0x01), written());
    }

    @Test
    public void unparsedDataIsReportedAsHex() {
        // A well-formed frame of an unknown command is printed as spaced upper-case hex.
        reply(frame(0x30, 0x01));
        assertResult(RESULT_TYPE_UNKNOWN, "AC 00 30 01 00 00 00 00 00 00 00 00 31 FF");
        // A packet without the frame header is printed as it came.
        reply(bytes(0x55, 0x01, 0x02));
        assertResult(RESULT_TYPE_UNKNOWN, "55 01 02");
    }

    @Test
    public void updateSendsTheFileInAcknowledgedPackets() throws Exception {
        byte[] firmware = new byte[45];
        for (int i = 0; i < firmware.length; i++) {
            firmware[i] = (byte) i;
        }
        File file = folder.newFile("firmware.bin");
        Files.write(file.toPath(), firmware);
        // The shadow acknowledges each OTA write, so this one call and the idle run the whole
        // transfer.
        binder.startUpdate(file.getPath());
        idle();

        // The last packet is the five-byte tail, bytes 40 to 44.
        assertArrayEquals(Arrays.copyOfRange(firmware, 40, 45), written());
        List<Intent> ota = all(ACTION_OTA_STATE_CHANGED);
        // Three progress broadcasts, one per acknowledged packet, then one success broadcast.
        assertEquals(4, ota.size());
        assertEquals(20 * 100f / 45, ota.get(0).getFloatExtra(EXTRA_OTA_PROGRESS, -1), 1e-4);
        assertEquals(40 * 100f / 45, ota.get(1).getFloatExtra(EXTRA_OTA_PROGRESS, -1), 1e-4);
        assertEquals(100f, ota.get(2).getFloatExtra(EXTRA_OTA_PROGRESS, -1), 1e-4);
        assertTrue(ota.get(3).getBooleanExtra(EXTRA_OTA_SUCCESS, false));

        // A missing file fails in update itself, and the OTA result text carries the exception
        // message, which names the file.
        binder.startUpdate(new File(folder.getRoot(), "missing.bin").getPath());
        idle();
        Intent result = last(ACTION_RESULT_CHANGED);
        assertEquals(RESULT_TYPE_OTA, result.getIntExtra(EXTRA_RESULT_TYPE, -1));
        assertTrue(result.getStringExtra(EXTRA_RESULT).contains("missing.bin"));
    }

    @Test
    public void rebootWritesTheRebootCommand() {
        binder.reboot();
        // The reboot byte goes to the OTA characteristic, and written sees it like any other
        // write.
        assertArrayEquals(ToothbrushManager.REBOOT_COMMAND, written());
    }
}
