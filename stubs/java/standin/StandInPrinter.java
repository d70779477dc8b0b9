// Stand-in for the printer device, not the real device: it speaks the protocol of com.hp.lpp's
// messages on Robolectric's Bluetooth shadows so that the project's own code can run.
package standin;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothServerSocket;
import android.bluetooth.BluetoothSocket;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.os.SystemClock;
import android.util.Log;

import com.hp.lpp.message.BaseMessage;
import com.hp.lpp.message.BaseMessage.CommandCode;
import com.hp.lpp.message.FileWriteResponseMessage;
import com.hp.lpp.message.InterfaceControlRequestMessage;
import com.hp.lpp.message.model.BatteryStatus;
import com.hp.lpp.message.model.CapStatus;
import com.hp.lpp.message.model.FeatureTable;
import com.hp.lpp.message.model.JobProperty;
import com.hp.lpp.message.model.JobPropertyFields;
import com.hp.lpp.message.model.PrintStatus;
import com.hp.lpp.message.model.QueueStatus;
import com.hp.lpp.message.model.RgbColor;
import com.hp.lpp.message.model.SecurityMode;
import com.hp.lpp.message.model.StatusFields;
import com.hp.lpp.message.model.SupplyType;
import com.hp.lpp.message.model.SystemAttributeFields;
import com.hp.lpp.message.model.SystemConfigAttribute;
import com.hp.lpp.message.model.TargetEventIdentifier;
import com.hp.lpp.message.model.TriggerActionIdentifier;
import com.hp.lpp.message.model.UpdateTimingIdentifier;
import com.hp.lpp.message.model.UpdateTypeIdentifier;
import com.hp.lpp.message.model.VirtualReport;
import com.hp.lpp.transport.MessageType;
import com.hp.lpp.util.HPLPPByteBuffer;

import org.json.JSONObject;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowBluetoothLeScanner;
import org.robolectric.shadows.ShadowBluetoothServerSocket;
import org.robolectric.shadows.ShadowBluetoothSocket;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.zip.CRC32;

/**
 * Stand-in for the printer device, not the real device. Started with its {@link Settings}, it
 * registers itself for its address with Robolectric's Bluetooth shadows, advertises over BLE on
 * demand and serves every RFCOMM socket the host dials to that address and every GATT connection
 * it opens ({@link StandInBleLink}), one thread of its own per
 * link. Every answer is computed by {@link #answer(byte[])} from its state and from what it
 * received; what it received stays readable in its public fields.
 * <p>
 * Robolectric keeps one shared RFCOMM socket for all devices and no list of listening server
 * sockets, so the runs that connect to it list {@link DeviceShadow} and {@link AdapterShadow} in
 * Robolectric's shadows (robolectric.properties or @Config).
 */
public class StandInPrinter {
    private static final String LOG_TAG = "StandInPrinter";

    /**
     * Error codes sent in an ErrorMessage. The client maps 5 to NOT_FOUND and 12 to NOT_ALLOWED;
     * 2 is this stand-in's code for a request it can't parse or doesn't support.
     */
    public static final byte ERROR_INVALID = 0x02;
    public static final byte ERROR_NOT_FOUND = 0x05;
    public static final byte ERROR_NOT_ALLOWED = 0x0C;

    /**
     * UUID of the 128-bit service data that HPLPPAdRecord reads.
     */
    private static final UUID SERVICE_DATA_UUID = UUID.fromString("6822d239-7b61-4718-bdc1-189221946209");
    private static final byte[] SYNC = {0x48, 0x50, 0x2b};
    /**
     * Command code, file handle and remaining length in front of the data of a file read answer.
     */
    private static final int FILE_READ_HEADER = 6;

    private static final Map<String, StandInPrinter> PRINTERS = new ConcurrentHashMap<>();
    private static final Map<UUID, BluetoothServerSocket> SERVER_SOCKETS = new ConcurrentHashMap<>();

    /**
     * The printer's state. Writes from the host (name, attributes, configuration) change these
     * fields, so they also show what was written.
     */
    public static class Settings {
        public String address = "00:11:22:33:44:55";
        /** Bluetooth name and the custom name attribute. */
        public String name = "Stand-in printer";
        public String immutableName = "Stand-in printer";
        public short superModel = 19944;
        public short subModel = 1;
        /** Advertised flags: 0x1 owned, 0x2 publicly available, 0x4 accepting connections. */
        public short flags = 0x6;
        public int rssi = -50;
        public int batteryLevel = 80;
        public boolean charging = false;
        public int supplyLevel = 70;
        public SupplyType supplyType = SupplyType.CARTRIDGE;
        public short supplyVersion = 1;
        public String supplySelectability = "";
        public CapStatus capStatus = CapStatus.CAPPED;
        /** Hosts already connected, as reported in the status. */
        public int numberOfHosts = 0;
        /** 0 means no limit. */
        public int hostsThreshold = 3;
        /** Below the 1024 bytes of Robolectric's socket pipe, so a frame never waits for room. */
        public int maxMessageSize = 512;
        /** Null gives one made from the address. */
        public String serialNumber;
        /** Null gives one made from the address. */
        public UUID deviceId;
        public String softwareVersion = "1.0.0";
        public String hardwareVersion = "1.0";
        public short protocolVersion = 1;
        public short featureSetVersion = 1;
        public long bornOnDate = 1700000000000L;
        public SecurityMode securityMode = SecurityMode.OPEN;
        public byte setup = 1;
        public String regionRelockKey = "";
        public short sleepTimer = 5;
        public short offTimer = 30;
        public RgbColor userColor = RgbColor.fromBytes((byte) 0x00, (byte) 0x80, (byte) 0xFF);
        /** Non-zero holds received jobs in the queue until printing resumes. */
        public byte pausePrinting = 0;
        public int volumeLevel = 5;
        public int hapticLevel = 5;
        /** Answered to a BLE interface config request. */
        public short bleMtu = 20;
        public byte bleAckPeriod = 0;
    }

    /**
     * A print job: its properties as written by the host and the image bytes received so far.
     */
    public static class Job {
        public final short id;
        public final int length;
        public final JobProperty properties = new JobProperty();
        private final ByteArrayOutputStream data = new ByteArrayOutputStream();

        Job(short id, int length) {
            this.id = id;
            this.length = length;
            properties.setJobID(id);
            properties.setNumCopies(1);
        }

        public byte[] getData() {
            return data.toByteArray();
        }

        @Override
        public String toString() {
            return "job " + id + ": " + properties.getNumCopies() + " copies of " + data.size() + "/" + length + " bytes";
        }
    }

    /**
     * A file open on the printer: one the host writes (print image, firmware) or one it reads
     * (feature table, virtual report).
     */
    private static class OpenFile {
        final byte handle;
        final int length;
        final ByteArrayOutputStream written;
        final byte[] content;
        final Job job;
        final byte[] uid;
        int readPosition;
        boolean paused;

        OpenFile(byte handle, int length, ByteArrayOutputStream written, byte[] content, Job job, byte[] uid) {
            this.handle = handle;
            this.length = length;
            this.written = written;
            this.content = content;
            this.job = job;
            this.uid = uid;
        }
    }

    public final Settings settings;
    public final BluetoothDevice device;
    /** Jobs the printer holds, by id: being received, or received while printing is paused. */
    public final Map<Short, Job> jobs = Collections.synchronizedMap(new LinkedHashMap<>());
    public final List<Job> printed = new CopyOnWriteArrayList<>();
    public final List<Short> droppedJobs = new CopyOnWriteArrayList<>();
    /** The last firmware image received in full, or null. */
    public volatile byte[] firmware;
    /** Time set by the host, in milliseconds, or null while the printer's time is invalid. */
    public volatile Long clockMillis;
    /** One line for each request received and each thing done, in order. */
    public final List<String> log = new CopyOnWriteArrayList<>();

    /**
     * Payloads waiting to be sent unasked, one queue per link that is up. A link of another
     * transport adds its own queue here to receive target events.
     */
    final List<BlockingQueue<byte[]>> outboxes = new CopyOnWriteArrayList<>();

    private final Map<Byte, OpenFile> files = new HashMap<>();
    private OpenFile firmwareFile;
    private short lastJobId = 0;
    private byte lastHandle = 0;
    private int hostMaxMessageSize;

    private StandInPrinter(Settings settings) {
        this.settings = settings;
        if (settings.serialNumber == null) {
            settings.serialNumber = "SN" + settings.address.replace(":", "");
        }
        if (settings.deviceId == null) {
            settings.deviceId = UUID.nameUUIDFromBytes(settings.address.getBytes(StandardCharsets.UTF_8));
        }
        hostMaxMessageSize = settings.maxMessageSize;
        device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(settings.address);
        ShadowBluetoothDevice shadow = Shadow.extract(device);
        shadow.setName(settings.name);
        shadow.setType(BluetoothDevice.DEVICE_TYPE_DUAL);
        shadow.setGattConnectionInterceptor(gatt -> new StandInBleLink(this, gatt));
        if (!(shadow instanceof DeviceShadow)) {
            Log.w(LOG_TAG, "DeviceShadow is not in Robolectric's shadows; RFCOMM links won't reach " + settings.address);
        }
    }

    /**
     * Starts a printer with these settings and registers it for its address, replacing any
     * printer started before at that address.
     */
    public static StandInPrinter start(Settings settings) {
        StandInPrinter printer = new StandInPrinter(settings);
        PRINTERS.put(settings.address, printer);
        printer.log("started as " + settings.name + " at " + settings.address);
        return printer;
    }

    /**
     * Sends one BLE advertisement: flags, complete local name, and service data holding super
     * model, flags and sub model. Active scans get it at once, and scans started later get it too.
     */
    public void advertise() {
        byte[] name = settings.name.getBytes(StandardCharsets.UTF_8);
        byte[] record = new byte[3 + 2 + name.length + 2 + 16 + 6];
        new HPLPPByteBuffer(record)
                .writeByte((byte) 2).writeByte((byte) 0x01).writeByte((byte) 0x06)
                .writeByte((byte) (1 + name.length)).writeByte((byte) 0x09).writeByteArray(name)
                .writeByte((byte) (1 + 16 + 6)).writeByte((byte) 0x21).writeUUID(SERVICE_DATA_UUID)
                .writeShort(settings.superModel).writeShort(settings.flags).writeShort(settings.subModel);
        ScanResult result = new ScanResult(device, ScanRecord.parseFromBytes(record), settings.rssi, SystemClock.elapsedRealtimeNanos());
        ShadowBluetoothLeScanner scanner = Shadow.extract(BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner());
        scanner.addScanResult(result);
        for (ScanCallback callback : scanner.getScanCallbacks()) {
            callback.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, result);
        }
        log("advertised super model " + settings.superModel + ", flags " + settings.flags + ", sub model " + settings.subModel);
    }

    /**
     * Sends a target event with its info (null for none) over every link that is up.
     */
    public void sendTargetEvent(TargetEventIdentifier identifier, byte[] info) {
        byte[] payload = new byte[3 + (info == null ? 0 : info.length)];
        HPLPPByteBuffer buffer = new HPLPPByteBuffer(payload);
        buffer.writeByte(CommandCode.TARGET_EVT.getValue()).writeShort(identifier.getValue());
        if (info != null) {
            buffer.writeByteArray(info);
        }
        log("target event " + identifier + " to " + outboxes.size() + " link(s)");
        for (BlockingQueue<byte[]> outbox : outboxes) {
            outbox.add(payload);
        }
    }

    /**
     * Sends an ENGINE_MESSAGE target event carrying the code, e.g. 66120.
     */
    public void sendEngineMessage(int code) {
        byte[] info = new byte[4];
        new HPLPPByteBuffer(info).writeInt(code);
        sendTargetEvent(TargetEventIdentifier.ENGINE_MESSAGE, info);
    }

    /**
     * Answers one request payload (command code first, no envelope) with one response payload,
     * an ErrorMessage for what the printer can't do.
     */
    public synchronized byte[] answer(byte[] request) {
        byte[] response = new byte[8192];
        HPLPPByteBuffer in = new HPLPPByteBuffer(request);
        HPLPPByteBuffer out = new HPLPPByteBuffer(response);
        StringBuilder note = new StringBuilder();
        byte code = request.length > 0 ? request[0] : 0;
        CommandCode command = CommandCode.valueOf(code);
        byte error;
        try {
            in.readByte();
            error = command == null ? ERROR_INVALID : answer(command, in, out, note);
        } catch (RuntimeException e) {
            note.append(e);
            error = ERROR_INVALID;
        }
        if (error != 0) {
            log(command + ":" + note + " -> error " + error);
            return new byte[]{CommandCode.ERROR.getValue(), code, error};
        }
        log(command + (note.length() > 0 ? ":" + note : ""));
        return Arrays.copyOf(response, out.getPosition());
    }

    /**
     * Writes the answer to out and returns 0, or returns the error code.
     */
    private byte answer(CommandCode command, HPLPPByteBuffer in, HPLPPByteBuffer out, StringBuilder note) {
        switch (command) {
            case CONN_SETUP_REQ:
                hostMaxMessageSize = in.readShortAsInt();
                note.append(" host max message size ").append(hostMaxMessageSize);
                out.writeByte(CommandCode.CONN_SETUP_RSP.getValue()).writeShort((short) settings.maxMessageSize)
                        .writeByte(settings.securityMode.getValue());
                return 0;
            case RD_STATUS_REQ:
                out.writeByte(CommandCode.RD_STATUS_RSP.getValue());
                while (in.hasRemaining()) {
                    StatusFields field = StatusFields.valueOf(in.readByte());
                    if (field == null || !writeStatus(field, out)) {
                        return ERROR_INVALID;
                    }
                    note.append(' ').append(field);
                }
                return 0;
            case RD_SYS_ATT_REQ:
                out.writeByte(CommandCode.RD_SYS_ATT_RSP.getValue());
                while (in.hasRemaining()) {
                    SystemAttributeFields field = SystemAttributeFields.valueOf(in.readByte());
                    if (field == null || !writeAttribute(field, out)) {
                        return ERROR_INVALID;
                    }
                    note.append(' ').append(field);
                }
                return 0;
            case WR_SYS_ATT_REQ:
                while (in.hasRemaining()) {
                    SystemAttributeFields field = SystemAttributeFields.valueOf(in.readByte());
                    if (field == SystemAttributeFields.CUSTOM_NAME) {
                        settings.name = in.readString();
                        ((ShadowBluetoothDevice) Shadow.extract(device)).setName(settings.name);
                        note.append(" CUSTOM_NAME=").append(settings.name);
                    } else if (field == SystemAttributeFields.SECURITY_MODE) {
                        SecurityMode mode = SecurityMode.valueOf(in.readByte());
                        if (mode == null) {
                            return ERROR_INVALID;
                        }
                        settings.securityMode = mode;
                        note.append(" SECURITY_MODE=").append(mode);
                    } else if (field == SystemAttributeFields.SETUP) {
                        settings.setup = in.readByte();
                        note.append(" SETUP=").append(settings.setup);
                    } else if (field == SystemAttributeFields.REGION_RELOCK_KEY) {
                        settings.regionRelockKey = in.readString();
                        note.append(" REGION_RELOCK_KEY=").append(settings.regionRelockKey);
                    } else {
                        note.append(' ').append(field).append(" is read-only");
                        return ERROR_NOT_ALLOWED;
                    }
                }
                out.writeByte(CommandCode.WR_SYS_ATT_RSP.getValue());
                return 0;
            case RD_SYS_CFG_REQ:
                out.writeByte(CommandCode.RD_SYS_CFG_RSP.getValue());
                while (in.hasRemaining()) {
                    SystemConfigAttribute attribute = SystemConfigAttribute.valueOf(in.readByte());
                    if (attribute == null) {
                        return ERROR_INVALID;
                    }
                    out.writeByte(attribute.getValue());
                    switch (attribute) {
                        case SLEEP_TIMER: out.writeShort(settings.sleepTimer); break;
                        case OFF_TIMER: out.writeShort(settings.offTimer); break;
                        case USER_COLOR: out.writeRgbColor(settings.userColor); break;
                        case PAUSE_PRINTING: out.writeByte(settings.pausePrinting); break;
                        case HOSTS_THRESHOLD: out.writeByte((byte) settings.hostsThreshold); break;
                        case VOLUME_LEVEL: out.writeByte((byte) settings.volumeLevel); break;
                        case HAPTIC_LEVEL: out.writeByte((byte) settings.hapticLevel); break;
                        default: return ERROR_INVALID;
                    }
                    note.append(' ').append(attribute);
                }
                return 0;
            case WR_SYS_CFG_REQ:
                while (in.hasRemaining()) {
                    SystemConfigAttribute attribute = SystemConfigAttribute.valueOf(in.readByte());
                    if (attribute == null) {
                        return ERROR_INVALID;
                    }
                    Object value;
                    switch (attribute) {
                        case SLEEP_TIMER: value = settings.sleepTimer = in.readShort(); break;
                        case OFF_TIMER: value = settings.offTimer = in.readShort(); break;
                        case USER_COLOR:
                            settings.userColor = in.readColor();
                            value = String.format("#%02X%02X%02X", settings.userColor.getRed(), settings.userColor.getGreen(), settings.userColor.getBlue());
                            break;
                        case PAUSE_PRINTING: value = settings.pausePrinting = in.readByte(); break;
                        case HOSTS_THRESHOLD: value = settings.hostsThreshold = in.readByteAsInt(); break;
                        case VOLUME_LEVEL: value = settings.volumeLevel = in.readByteAsInt(); break;
                        case HAPTIC_LEVEL: value = settings.hapticLevel = in.readByteAsInt(); break;
                        default: return ERROR_INVALID;
                    }
                    note.append(' ').append(attribute).append('=').append(value);
                }
                printWaitingJobs(note);
                out.writeByte(CommandCode.WR_SYS_CFG_RSP.getValue());
                return 0;
            case PRINT_START_REQ: {
                byte fileType = in.readByte();
                Job job = new Job(++lastJobId, in.readInt());
                jobs.put(job.id, job);
                OpenFile file = open(job.length, job.data, null, job, null);
                note.append(" job ").append(job.id).append(", file type ").append(fileType).append(", ").append(job.length).append(" bytes");
                out.writeByte(CommandCode.PRINT_START_RSP.getValue()).writeByte(file.handle).writeShort(job.id);
                return 0;
            }
            case WR_JOB_PROP_REQ: {
                Job job = jobs.get(in.readShort());
                if (job == null) {
                    return ERROR_NOT_FOUND;
                }
                note.append(" job ").append(job.id);
                while (in.hasRemaining()) {
                    JobPropertyFields field = JobPropertyFields.valueOf(in.readByte());
                    if (field == null || !readJobProperty(field, in, job.properties)) {
                        return ERROR_INVALID;
                    }
                    note.append(' ').append(field);
                }
                note.append(", copies ").append(job.properties.getNumCopies());
                out.writeByte(CommandCode.WR_JOB_PROP_RSP.getValue());
                return 0;
            }
            case RD_JOB_PROP_REQ: {
                Job job = jobs.get(in.readShort());
                if (job == null) {
                    return ERROR_NOT_FOUND;
                }
                note.append(" job ").append(job.id);
                out.writeByte(CommandCode.RD_JOB_PROP_RSP.getValue()).writeShort(job.id);
                while (in.hasRemaining()) {
                    JobPropertyFields field = JobPropertyFields.valueOf(in.readByte());
                    if (field == null || !writeJobProperty(field, job.properties, out)) {
                        return ERROR_INVALID;
                    }
                }
                return 0;
            }
            case LIST_JOBS_REQ:
                out.writeByte(CommandCode.LIST_JOBS_RSP.getValue());
                synchronized (jobs) {
                    for (Short id : jobs.keySet()) {
                        out.writeShort(id);
                    }
                    note.append(' ').append(jobs.keySet());
                }
                return 0;
            case DROP_JOB_REQ: {
                short id = in.readShort();
                note.append(" job ").append(id);
                Job job = jobs.remove(id);
                if (job == null) {
                    return ERROR_NOT_FOUND;
                }
                files.values().removeIf(file -> file.job == job);
                droppedJobs.add(id);
                out.writeByte(CommandCode.DROP_JOB_RSP.getValue());
                return 0;
            }
            case FILE_WRITE_REQ: {
                OpenFile file = files.get(in.readByte());
                if (file == null || file.written == null) {
                    return ERROR_NOT_FOUND;
                }
                // A write without data asks to pause the transfer; data for a paused file is
                // refused until an update start resumes it.
                if (file.paused) {
                    return ERROR_NOT_ALLOWED;
                }
                byte status = FileWriteResponseMessage.STATUS_CANCELLED;
                file.paused = !in.hasRemaining();
                if (!file.paused) {
                    byte[] data = in.readByteArray(in.remaining());
                    file.written.write(data, 0, data.length);
                    status = file.written.size() >= file.length ? FileWriteResponseMessage.STATUS_COMPLETE : FileWriteResponseMessage.STATUS_OK;
                }
                note.append(" handle ").append(file.handle).append(", ").append(file.written.size()).append('/').append(file.length)
                        .append(file.paused ? " bytes, paused" : " bytes");
                out.writeByte(CommandCode.FILE_WRITE_RSP.getValue()).writeByte(file.handle).writeByte(status)
                        .writeInt(file.written.size()).writeInt(file.length);
                if (status == FileWriteResponseMessage.STATUS_COMPLETE) {
                    files.remove(file.handle);
                    if (file.job == null) {
                        firmware = file.written.toByteArray();
                        note.append(", firmware complete");
                    } else {
                        printWaitingJobs(note);
                    }
                }
                return 0;
            }
            case UPD_START_REQ: {
                int length = in.readInt();
                int type = in.readInt();
                byte[] uid = in.readByteArray(in.remaining());
                OpenFile file = firmwareFile;
                if (file == null || !files.containsKey(file.handle) || file.length != length || !Arrays.equals(file.uid, uid)) {
                    file = firmwareFile = open(length, new ByteArrayOutputStream(), null, null, uid);
                }
                file.paused = false;
                note.append(' ').append(length).append(" bytes, type ").append(type)
                        .append(", from offset ").append(file.written.size());
                out.writeByte(CommandCode.UPD_START_RSP.getValue()).writeByte(file.handle).writeInt(file.written.size());
                return 0;
            }
            case UPD_APPLY_REQ: {
                int crc = in.readInt();
                UpdateTimingIdentifier timing = UpdateTimingIdentifier.valueOf(in.readByte());
                note.append(String.format(" crc %08X, timing %s", crc, timing));
                if (firmware == null) {
                    return ERROR_NOT_ALLOWED;
                }
                CRC32 check = new CRC32();
                check.update(firmware);
                if (timing == null || (int) check.getValue() != crc) {
                    return ERROR_INVALID;
                }
                note.append(", applied ").append(firmware.length).append(" bytes");
                out.writeByte(CommandCode.UPD_APPLY_RSP.getValue());
                return 0;
            }
            case FEATURE_DISCOVERY_REQ: {
                OpenFile file = open(0, null, featureTable(), null, null);
                note.append(" table in handle ").append(file.handle).append(", ").append(file.content.length).append(" bytes");
                out.writeByte(CommandCode.FEATURE_DISCOVERY_RSP.getValue()).writeByte(file.handle).writeByte(FeatureTable.Format.BINARY.getValue());
                return 0;
            }
            case VIRTUAL_REPORT_REQ: {
                short reportId = in.readShort();
                OpenFile file = open(0, null, virtualReport(reportId), null, null);
                note.append(" report ").append(reportId).append(" in handle ").append(file.handle);
                out.writeByte(CommandCode.VIRTUAL_REPORT_RSP.getValue()).writeByte(file.handle).writeByte(VirtualReport.Format.JSON.getValue());
                return 0;
            }
            case FILE_READ_REQ: {
                OpenFile file = files.get(in.readByte());
                if (file == null || file.content == null) {
                    return ERROR_NOT_FOUND;
                }
                int count = in.readByte() != FileWriteResponseMessage.STATUS_OK ? 0
                        : Math.min(file.content.length - file.readPosition, Math.min(hostMaxMessageSize, settings.maxMessageSize) - FILE_READ_HEADER);
                int remaining = count == 0 ? 0 : file.content.length - file.readPosition - count;
                out.writeByte(CommandCode.FILE_READ_RSP.getValue()).writeByte(file.handle).writeInt(remaining)
                        .writeByteArray(file.content, file.readPosition, count);
                file.readPosition += count;
                if (remaining == 0) {
                    files.remove(file.handle);
                }
                note.append(" handle ").append(file.handle).append(", ").append(count).append(" bytes, ").append(remaining).append(" left");
                return 0;
            }
            case TRIGGER_ACTION_REQ: {
                TriggerActionIdentifier action = TriggerActionIdentifier.valueOf(in.readShort());
                note.append(' ').append(action);
                if (action == null) {
                    return ERROR_INVALID;
                }
                if (action == TriggerActionIdentifier.RESUME_PRINT) {
                    settings.pausePrinting = 0;
                    printWaitingJobs(note);
                }
                out.writeByte(CommandCode.TRIGGER_ACTION_RSP.getValue());
                return 0;
            }
            case SET_TIME_REQ:
                clockMillis = in.readJavaTimestamp();
                note.append(' ').append(new Date(clockMillis)).append(", offset ").append(in.readInt());
                out.writeByte(CommandCode.SET_TIME_RSP.getValue());
                return 0;
            case ENGINE_MESSAGE_ACTION_REQ:
                note.append(" message ").append(in.readInt()).append(", action ").append(in.readInt());
                out.writeByte(CommandCode.ENGINE_MESSAGE_ACTION_RSP.getValue());
                return 0;
            case IF_CONFIG_REQ: {
                byte interfaceCode = in.readByte();
                out.writeByte(CommandCode.IF_CONFIG_RSP.getValue()).writeByte(interfaceCode);
                if (interfaceCode == BaseMessage.BTC_INTERFACE_CODE) {
                    String hostMac = BluetoothAdapter.getDefaultAdapter().getAddress();
                    note.append(" Bluetooth Classic, host ").append(hostMac);
                    if (hostMac == null) {
                        return ERROR_NOT_FOUND;
                    }
                    out.writeMAC(hostMac);
                    return 0;
                } else if (interfaceCode == BaseMessage.BLE_INTERFACE_CODE) {
                    note.append(" BLE, host ack period ").append(in.readByte());
                    out.writeShort(settings.bleMtu).writeByte(settings.bleAckPeriod);
                    return 0;
                }
                return ERROR_INVALID;
            }
            case IF_CTRL_REQ: {
                byte interfaceCode = in.readByte();
                byte request = in.readByte();
                if (interfaceCode == BaseMessage.BTC_INTERFACE_CODE && request == InterfaceControlRequestMessage.BTC_REQUEST_LISTEN) {
                    note.append(" listen on Bluetooth Classic");
                } else if (interfaceCode == BaseMessage.BTC_INTERFACE_CODE && request == InterfaceControlRequestMessage.BTC_REQUEST_UUID_RECONNECT) {
                    String hostMac = in.readMacAddress();
                    int value = in.readInt();
                    UUID uuid = new UUID(((value & 0xFFFFFFFFL) << 32) | 0x1000L, 0x800000805F9B34FBL);
                    note.append(" connect back to ").append(hostMac).append(" on ").append(uuid);
                    BluetoothServerSocket serverSocket = SERVER_SOCKETS.get(uuid);
                    if (serverSocket == null) {
                        return ERROR_NOT_FOUND;
                    }
                    connectBack(serverSocket);
                } else if (interfaceCode == BaseMessage.BLE_INTERFACE_CODE && request == InterfaceControlRequestMessage.BLE_REQUEST_FAST) {
                    note.append(" BLE fast connection");
                } else {
                    return ERROR_INVALID;
                }
                out.writeByte(CommandCode.IF_CTRL_RSP.getValue());
                return 0;
            }
            default:
                return ERROR_INVALID;
        }
    }

    private boolean writeStatus(StatusFields field, HPLPPByteBuffer out) {
        Job receiving = receiving();
        out.writeByte(field.getValue());
        switch (field) {
            case SYSTEM_FLAGS:
                // Bits as SystemFlags reads them: invalid time, critical battery, print busy,
                // out of paper (never), low on supplies, low battery.
                out.writeInt((clockMillis == null ? 0x01 : 0) | (settings.batteryLevel <= 5 ? 0x02 : 0)
                        | (receiving != null ? 0x04 : 0) | (settings.supplyLevel <= 10 ? 0x10 : 0)
                        | (settings.batteryLevel <= 20 ? 0x20 : 0));
                return true;
            case PRINT_STATUS:
                out.writeByte((settings.pausePrinting != 0 ? PrintStatus.PAUSED : receiving != null ? PrintStatus.PRINTING : PrintStatus.IDLE).getValue());
                return true;
            case BATTERY_LEVEL: out.writeByte((byte) settings.batteryLevel); return true;
            case PRINT_PROGRESS: out.writeByte((byte) (receiving == null ? 0 : receiving.data.size() * 100L / Math.max(1, receiving.length))); return true;
            case CURRENT_JOB: out.writeShort(receiving == null ? 0 : receiving.id); return true;
            case BATTERY_STATUS: out.writeByte((settings.charging ? BatteryStatus.CHARGING : BatteryStatus.IN_USE).getValue()); return true;
            case QUEUE_STATUS: out.writeByte((jobs.isEmpty() ? QueueStatus.EMPTY : QueueStatus.NOT_EMPTY).getValue()); return true;
            case CURRENT_JOB_COPY_PROGRESS: out.writeByte((byte) 0); return true;
            case NUMBER_OF_HOSTS: out.writeByte((byte) settings.numberOfHosts); return true;
            case SUPPLY_TYPE: out.writeByte(settings.supplyType.getValue()); return true;
            case SUPPLY_LEVEL: out.writeByte((byte) settings.supplyLevel); return true;
            case SUPPLY_VERSION: out.writeShort(settings.supplyVersion); return true;
            case SUPPLY_SELECTABILITY: out.writeStringVariableLength(settings.supplySelectability); return true;
            case CAP_STATUS: out.writeByte(settings.capStatus.getValue()); return true;
            default: return false;
        }
    }

    private boolean writeAttribute(SystemAttributeFields field, HPLPPByteBuffer out) {
        out.writeByte(field.getValue());
        switch (field) {
            case SOFTWARE_VERSION: out.writeStringVariableLength(settings.softwareVersion); return true;
            case PROTOCOL_VERSION: out.writeShort(settings.protocolVersion); return true;
            case IMMUTABLE_NAME: out.writeStringVariableLength(settings.immutableName); return true;
            case CUSTOM_NAME: out.writeStringVariableLength(settings.name); return true;
            case SERIAL_NUMBER: out.writeStringVariableLength(settings.serialNumber); return true;
            case DEVICE_ID: out.writeUUID(settings.deviceId); return true;
            case SECURITY_MODE: out.writeByte(settings.securityMode.getValue()); return true;
            case FEATURE_SET_VERSION: out.writeShort(settings.featureSetVersion); return true;
            case DEVICE_SUPER_MODEL: out.writeShort(settings.superModel); return true;
            case DEVICE_SUB_MODEL: out.writeShort(settings.subModel); return true;
            case BLUETOOTH_MAC_ADDRESS: out.writeMAC(settings.address); return true;
            case HARDWARE_VERSION: out.writeStringVariableLength(settings.hardwareVersion); return true;
            case BORN_ON_DATE: out.writeJavaTimestamp(settings.bornOnDate); return true;
            case SETUP: out.writeByte(settings.setup); return true;
            case REGION_RELOCK_KEY: out.writeStringVariableLength(settings.regionRelockKey); return true;
            default: return false;
        }
    }

    private static boolean readJobProperty(JobPropertyFields field, HPLPPByteBuffer in, JobProperty properties) {
        switch (field) {
            case NUM_COPIES: properties.setNumCopies(in.readByteAsInt()); return true;
            case JOB_COLOR_LABEL: properties.setRgbColor(in.readColor()); return true;
            case JOB_NAME: properties.setJobName(in.readString()); return true;
            case SUBMISSION_TIME: properties.setTimestamp(in.readJavaTimestamp()); return true;
            case AUXILIARY_URL: properties.setAuxiliaryURL(in.readString()); return true;
            case JOB_DIRECTION: properties.setJobDirection(in.readInt()); return true;
            case LOOP_MODE: properties.setLoopMode(in.readInt()); return true;
            case LOOPS: properties.setLoops(in.readInt()); return true;
            case INTENSITY: properties.setIntensity(in.readInt()); return true;
            default: return false;
        }
    }

    /**
     * Writes the field's tag and value; a property never written is left out.
     */
    private static boolean writeJobProperty(JobPropertyFields field, JobProperty properties, HPLPPByteBuffer out) {
        Object value;
        switch (field) {
            case NUM_COPIES: value = properties.getNumCopies(); break;
            case JOB_COLOR_LABEL: value = properties.getRgbColor(); break;
            case JOB_NAME: value = properties.getJobName(); break;
            case SUBMISSION_TIME: value = properties.getTimestamp(); break;
            case AUXILIARY_URL: value = properties.getAuxiliaryURL(); break;
            case JOB_DIRECTION: value = properties.getJobDirection(); break;
            case LOOP_MODE: value = properties.getLoopMode(); break;
            case LOOPS: value = properties.getLoops(); break;
            case INTENSITY: value = properties.getIntensity(); break;
            default: return false;
        }
        if (value == null) {
            return true;
        }
        out.writeByte(field.getValue());
        if (value instanceof Byte) {
            out.writeByte((Byte) value);
        } else if (value instanceof RgbColor) {
            out.writeRgbColor((RgbColor) value);
        } else if (value instanceof String) {
            out.writeStringVariableLength((String) value);
        } else if (value instanceof Long) {
            out.writeJavaTimestamp((Long) value);
        } else {
            out.writeInt((Integer) value);
        }
        return true;
    }

    /**
     * Binary feature table in the layout FeatureTable.createFromData reads: everything this
     * printer answers, under its feature set version, with no metrics databases and no palette.
     */
    private byte[] featureTable() {
        byte[] table = new byte[1024];
        HPLPPByteBuffer out = new HPLPPByteBuffer(table);
        out.writeShort(settings.featureSetVersion);
        out.writeByte((byte) JobPropertyFields.values().length);
        for (JobPropertyFields field : JobPropertyFields.values()) {
            out.writeByte(field.getValue());
        }
        out.writeByte((byte) SystemAttributeFields.values().length);
        for (SystemAttributeFields field : SystemAttributeFields.values()) {
            out.writeByte(field.getValue());
        }
        out.writeByte((byte) StatusFields.values().length);
        for (StatusFields field : StatusFields.values()) {
            out.writeByte(field.getValue());
        }
        out.writeByte((byte) SystemConfigAttribute.values().length);
        for (SystemConfigAttribute attribute : SystemConfigAttribute.values()) {
            out.writeByte(attribute.getValue());
        }
        out.writeByte((byte) TriggerActionIdentifier.values().length);
        for (TriggerActionIdentifier action : TriggerActionIdentifier.values()) {
            out.writeShort(action.getValue());
        }
        out.writeByte((byte) UpdateTypeIdentifier.values().length);
        for (UpdateTypeIdentifier type : UpdateTypeIdentifier.values()) {
            out.writeInt(type.getValue());
        }
        out.writeByte((byte) UpdateTimingIdentifier.values().length);
        for (UpdateTimingIdentifier timing : UpdateTimingIdentifier.values()) {
            out.writeByte(timing.getValue());
        }
        out.writeByte((byte) 0).writeByte((byte) 0).writeByte((byte) 0);
        return Arrays.copyOf(table, out.getPosition());
    }

    /**
     * JSON report of the printer's state and of what it has printed.
     */
    private byte[] virtualReport(short reportId) {
        Map<String, Object> report = new LinkedHashMap<>();
        report.put("report", reportId);
        report.put("name", settings.name);
        report.put("serialNumber", settings.serialNumber);
        report.put("softwareVersion", settings.softwareVersion);
        report.put("batteryLevel", settings.batteryLevel);
        report.put("supplyLevel", settings.supplyLevel);
        report.put("jobsQueued", jobs.size());
        report.put("jobsPrinted", printed.size());
        report.put("copiesPrinted", printed.stream().mapToInt(job -> job.properties.getNumCopies()).sum());
        return new JSONObject(report).toString().getBytes(StandardCharsets.UTF_8);
    }

    private OpenFile open(int length, ByteArrayOutputStream written, byte[] content, Job job, byte[] uid) {
        OpenFile file = new OpenFile(++lastHandle, length, written, content, job, uid);
        files.put(file.handle, file);
        return file;
    }

    /**
     * The print job whose image is still coming in, if any.
     */
    private Job receiving() {
        for (OpenFile file : files.values()) {
            if (file.job != null && !file.paused) {
                return file.job;
            }
        }
        return null;
    }

    /**
     * Prints every job received in full, unless printing is paused.
     */
    private void printWaitingJobs(StringBuilder note) {
        if (settings.pausePrinting != 0) {
            return;
        }
        for (Job job : new ArrayList<>(jobs.values())) {
            if (job.data.size() >= job.length) {
                jobs.remove(job.id);
                printed.add(job);
                note.append("; printed ").append(job);
            }
        }
    }

    /**
     * Holds the printer's lock, so a line from another thread, such as a link that a request
     * brings up, comes after the line of the request being answered.
     */
    synchronized void log(String line) {
        log.add(line);
        Log.d(LOG_TAG, settings.address + " " + line);
    }

    /**
     * Serves a socket the host dials: the link thread starts once the host has connected it.
     */
    private void serve(BluetoothSocket socket) {
        Thread thread = new Thread(() -> runLink(socket), "StandInPrinter-" + settings.address);
        thread.setDaemon(true);
        thread.start();
    }

    /**
     * Connects into the host's listening server socket and serves that link.
     */
    private void connectBack(BluetoothServerSocket serverSocket) {
        Thread thread = new Thread(() -> {
            BluetoothSocket socket = ((ShadowBluetoothServerSocket) Shadow.extract(serverSocket)).deviceConnected(device);
            try {
                socket.connect();
            } catch (IOException e) {
                log("connect back failed: " + e);
                return;
            }
            runLink(socket);
        }, "StandInPrinter-" + settings.address);
        thread.setDaemon(true);
        thread.start();
    }

    /**
     * Reads frames from the host and answers each, and sends queued target events, until the host
     * closes the socket. Only this thread writes to the host, as a Java pipe fails once the thread
     * that last wrote to it has ended.
     */
    private void runLink(BluetoothSocket socket) {
        ShadowBluetoothSocket shadow = Shadow.extract(socket);
        InputStream fromHost = shadow.getOutputStreamSink();
        OutputStream toHost = shadow.getInputStreamFeeder();
        BlockingQueue<byte[]> outbox = new LinkedBlockingQueue<>();
        byte[] pending = new byte[0];
        try {
            for (int waited = 0; !socket.isConnected(); waited += 10) {
                if (waited > 5000) {
                    return;
                }
                Thread.sleep(10);
            }
            outboxes.add(outbox);
            log("Bluetooth Classic link up");
            while (socket.isConnected()) {
                int available = fromHost.available();
                if (available > 0) {
                    byte[] chunk = new byte[available];
                    int count = fromHost.read(chunk);
                    byte[] data = Arrays.copyOf(pending, pending.length + count);
                    System.arraycopy(chunk, 0, data, pending.length, count);
                    pending = answerFrames(data, toHost);
                } else {
                    byte[] event = outbox.poll(10, TimeUnit.MILLISECONDS);
                    if (event != null) {
                        toHost.write(frame(event));
                        toHost.flush();
                    }
                }
            }
        } catch (IOException | InterruptedException e) {
            Log.d(LOG_TAG, "Link ended: " + e);
        }
        outboxes.remove(outbox);
        log("Bluetooth Classic link down");
    }

    /**
     * Answers every complete frame in data and returns the bytes left over. A frame is the three
     * sync bytes, a type byte giving the width of the length field (BYTE 1, INT 4, others 2), the
     * length, then the payload.
     */
    private byte[] answerFrames(byte[] data, OutputStream toHost) throws IOException {
        int pos = 0;
        while (data.length - pos >= 4) {
            if (data[pos] != SYNC[0] || data[pos + 1] != SYNC[1] || data[pos + 2] != SYNC[2]) {
                pos++;
                continue;
            }
            byte type = data[pos + 3];
            int width = type == MessageType.BYTE.getValue() ? 1 : type == MessageType.INT.getValue() ? 4 : 2;
            if (data.length - pos < 4 + width) {
                break;
            }
            HPLPPByteBuffer header = new HPLPPByteBuffer(Arrays.copyOfRange(data, pos + 4, pos + 4 + width));
            int length = width == 1 ? header.readByteAsInt() : width == 4 ? header.readInt() : header.readShortAsInt();
            if (data.length - pos - 4 - width < length) {
                break;
            }
            byte[] request = Arrays.copyOfRange(data, pos + 4 + width, pos + 4 + width + length);
            pos += 4 + width + length;
            toHost.write(frame(answer(request)));
            // A pipe's reader waits up to a second unless the writer flushes.
            toHost.flush();
        }
        return Arrays.copyOfRange(data, pos, data.length);
    }

    /**
     * Wraps a payload in the Bluetooth Classic envelope, with the narrowest length field.
     */
    static byte[] frame(byte[] payload) {
        MessageType type = payload.length < 0x100 ? MessageType.BYTE : payload.length < 0x10000 ? MessageType.SHORT : MessageType.INT;
        int width = type == MessageType.BYTE ? 1 : type == MessageType.SHORT ? 2 : 4;
        byte[] frame = new byte[4 + width + payload.length];
        HPLPPByteBuffer out = new HPLPPByteBuffer(frame).writeByteArray(SYNC).writeByte(type.getValue());
        if (width == 1) {
            out.writeByte((byte) payload.length);
        } else if (width == 2) {
            out.writeShort((short) payload.length);
        } else {
            out.writeInt(payload.length);
        }
        out.writeByteArray(payload);
        return frame;
    }

    /**
     * Shadow of BluetoothDevice that hands each RFCOMM socket dialed to a started printer's
     * address to that printer; other addresses get Robolectric's shared socket.
     */
    @Implements(BluetoothDevice.class)
    public static class DeviceShadow extends ShadowBluetoothDevice {
        @RealObject
        private BluetoothDevice realDevice;

        @Implementation
        protected BluetoothSocket createRfcommSocketToServiceRecord(UUID uuid) throws IOException {
            StandInPrinter printer = PRINTERS.get(realDevice.getAddress());
            if (printer == null) {
                return super.createRfcommSocketToServiceRecord(uuid);
            }
            BluetoothSocket socket = Shadow.newInstanceOf(BluetoothSocket.class);
            printer.serve(socket);
            return socket;
        }
    }

    /**
     * Shadow of BluetoothAdapter that remembers each listening RFCOMM server socket by UUID, so a
     * printer asked to connect back can find the host's socket.
     */
    @Implements(BluetoothAdapter.class)
    public static class AdapterShadow extends ShadowBluetoothAdapter {
        @Implementation
        protected BluetoothServerSocket listenUsingInsecureRfcommWithServiceRecord(String name, UUID uuid) {
            BluetoothServerSocket socket = super.listenUsingInsecureRfcommWithServiceRecord(name, uuid);
            SERVER_SOCKETS.put(uuid, socket);
            return socket;
        }
    }
}
