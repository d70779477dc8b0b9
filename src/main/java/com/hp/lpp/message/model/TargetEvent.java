/*
 * Turns a raw event message into a typed event. The event code picks an identifier, the identifier
 * decides how wide the event info must be, and one of the nested subclasses is built around the
 * decoded value. Each subclass fixes its identifier and payload type, so callers branch on
 * getIdentifier and read the value from getPayload. An unknown code, or event info of the wrong
 * shape, yields null instead of an exception.
 */
package com.hp.lpp.message.model;

import com.hp.lpp.message.TargetEventMessage;
import com.hp.lpp.util.HPLPPByteBuffer;

/**
 * T is the payload type each subclass binds: Void for events that carry no info, or Byte, Short or
 * Integer for events that carry one fixed-width value.
 */
public abstract class TargetEvent<T> {

  private TargetEventIdentifier identifier;
  private T payload;

  /**
   * Package-private, so instances come from the nested subclasses, which fromTargetEventMessage
   * normally builds.
   */
  TargetEvent(TargetEventIdentifier identifier, T payload) {
     this.identifier = identifier;
     this.payload = payload;
  }

  public static TargetEvent fromTargetEventMessage(TargetEventMessage message) {
    TargetEventIdentifier identifier = TargetEventIdentifier.valueOf(message.getEventCode());

    // Codes not present in TargetEventIdentifier, such as 0 or 14, stop here.
    if (identifier == null) {
      return null;
    }

    switch (identifier) {
      case INVALID_TIME:
        // Events without a value accept only absent info; any info array, even an empty one, makes
        // the message invalid and returns null.
        return message.getEventInfo() == null ? new InvalidTimeTargetEvent(null) : null;
      case SECURITY_MODE_CHANGED:
        return message.getEventInfo() == null ? new SecurityModeChangedTargetEvent(null) : null;
      case PRINT_TIMEOUT:
        return message.getEventInfo() == null ? new PrintTimeoutTargetEvent(null) : null;
      case PRINT_STATUS_CHANGED:
        // One-byte events: info of any other length, or absent info, gives null rather than a
        // partial read.
        Byte printStatus = getByteEventInfo(message.getEventInfo());
        return printStatus != null ? new PrintStatusChangedTargetEvent(printStatus) : null;
      case BATTERY_LEVEL_WARNING:
        Byte batteryLevel = getByteEventInfo(message.getEventInfo());
        return batteryLevel != null ? new BatteryLevelWarningTargetEvent(batteryLevel) : null;
      case PRINT_PROGRESS_CHANGED:
        Byte printProgress = getByteEventInfo(message.getEventInfo());
        return printProgress != null ? new PrintProgressChangedTargetEvent(printProgress) : null;
      case CONNECTION_SLOT_FREE:
        Byte connectionSlot = getByteEventInfo(message.getEventInfo());
        return connectionSlot != null ? new ConnectionSlotFreeTargetEvent(connectionSlot) : null;
      case SUPPLY_LEVEL_WARNING:
        Byte supplyLevel = getByteEventInfo(message.getEventInfo());
        return supplyLevel != null ? new SupplyLevelWarningTargetEvent(supplyLevel) : null;
      case JOB_COMPLETE:
        // Job events carry a two-byte job id, and exactly two bytes are required.
        Short completedJobId = getShortEventInfo(message.getEventInfo());
        return completedJobId != null ? new JobCompleteTargetEvent(completedJobId) : null;
      case JOB_COPY_COMPLETE:
        Short copyCompletedJobId = getShortEventInfo(message.getEventInfo());
        return copyCompletedJobId != null ? new JobCopyCompleteTargetEvent(copyCompletedJobId) : null;
      case JOB_ADDED:
        Short addedJobId = getShortEventInfo(message.getEventInfo());
        return addedJobId != null ? new JobAddedTargetEvent(addedJobId) : null;
      case ENGINE_MESSAGE:
        // Four-byte values, so a 3- or 5-byte info array returns null.
        Integer engineMessageCode = getIntEventInfo(message.getEventInfo());
        return engineMessageCode != null ? new EngineMessageTargetEvent(engineMessageCode) : null;
      case VIRTUAL_REPORT_READY:
        Integer count = getIntEventInfo(message.getEventInfo());
        return count != null ? new VirtualReportReadyTargetEvent(count) : null;
      // Reached only by identifiers that have no case above, which then decode to null.
      default:
        return null;
    }
  }

  /**
   * The byte, short and int helpers share one shape: null info gives null, and the wrapped buffer
   * must hold exactly the value's width, so trailing or missing bytes are rejected instead of
   * ignored.
   */
  private static Byte getByteEventInfo(byte[] eventInfo) {
    if (eventInfo == null) {
      return null;
    }

    HPLPPByteBuffer eventInfoBuffer = new HPLPPByteBuffer(eventInfo);

    if (eventInfoBuffer.remaining() != 1) {
      return null;
    }

    return eventInfoBuffer.readByte();
  }

  private static Short getShortEventInfo(byte[] eventInfo) {
    if (eventInfo == null) {
      return null;
    }

    HPLPPByteBuffer eventInfoBuffer = new HPLPPByteBuffer(eventInfo);

    if (eventInfoBuffer.remaining() != 2) {
      return null;
    }

    // The order of the two bytes is whatever HPLPPByteBuffer.readShort applies.
    return eventInfoBuffer.readShort();
  }

  private static Integer getIntEventInfo(byte[] eventInfo) {
    if (eventInfo == null) {
      return null;
    }

    HPLPPByteBuffer eventInfoBuffer = new HPLPPByteBuffer(eventInfo);

    if (eventInfoBuffer.remaining() != 4) {
      return null;
    }

    return eventInfoBuffer.readInt();

  }

  /**
   * The identifier is fixed by the subclass constructor, so it always matches the concrete class.
   */
  public TargetEventIdentifier getIdentifier() {
    return identifier;
  }

  public T getPayload() {
    return payload;
  }

  /**
   * Payload-free events pass null through the Void payload, so getPayload always returns null for
   * them.
   */
  public static class InvalidTimeTargetEvent extends TargetEvent<Void> {
    InvalidTimeTargetEvent(Void payload) {
      super(TargetEventIdentifier.INVALID_TIME, payload);
    }
  }

  public static class SecurityModeChangedTargetEvent extends TargetEvent<Void> {
    SecurityModeChangedTargetEvent(Void payload) {
      super(TargetEventIdentifier.SECURITY_MODE_CHANGED, payload);
    }
  }

  public static class PrintTimeoutTargetEvent extends TargetEvent<Void> {
    PrintTimeoutTargetEvent(Void payload) {
      super(TargetEventIdentifier.PRINT_TIMEOUT, payload);
    }
  }


  public static class PrintStatusChangedTargetEvent extends TargetEvent<Byte> {
    PrintStatusChangedTargetEvent(Byte payload) {
      super(TargetEventIdentifier.PRINT_STATUS_CHANGED, payload);
    }
  }


  public static class BatteryLevelWarningTargetEvent extends TargetEvent<Byte> {
    BatteryLevelWarningTargetEvent(Byte payload) {
      super(TargetEventIdentifier.BATTERY_LEVEL_WARNING, payload);
    }
  }


  public static class PrintProgressChangedTargetEvent extends TargetEvent<Byte> {
    PrintProgressChangedTargetEvent(Byte payload) {
      super(TargetEventIdentifier.PRINT_PROGRESS_CHANGED, payload);
    }
  }


  public static class ConnectionSlotFreeTargetEvent extends TargetEvent<Byte> {
    ConnectionSlotFreeTargetEvent(Byte payload) {
      super(TargetEventIdentifier.CONNECTION_SLOT_FREE, payload);
    }
  }


  public static class SupplyLevelWarningTargetEvent extends TargetEvent<Byte> {
    SupplyLevelWarningTargetEvent(Byte payload) {
      super(TargetEventIdentifier.SUPPLY_LEVEL_WARNING, payload);
    }
  }


  public static class JobCompleteTargetEvent extends TargetEvent<Short> {
    JobCompleteTargetEvent(Short payload) {
      super(TargetEventIdentifier.JOB_COMPLETE, payload);
    }
  }


  public static class JobCopyCompleteTargetEvent extends TargetEvent<Short> {
    JobCopyCompleteTargetEvent(Short payload) {
      super(TargetEventIdentifier.JOB_COPY_COMPLETE, payload);
    }
  }

  public static class JobAddedTargetEvent extends TargetEvent<Short> {
    JobAddedTargetEvent(Short payload) {
      super(TargetEventIdentifier.JOB_ADDED, payload);
    }
  }

  public static class EngineMessageTargetEvent extends TargetEvent<Integer> {
    EngineMessageTargetEvent(Integer payload) {
      super(TargetEventIdentifier.ENGINE_MESSAGE, payload);
    }
  }

  public static class VirtualReportReadyTargetEvent extends TargetEvent<Integer> {
    VirtualReportReadyTargetEvent(Integer payload) {
      super(TargetEventIdentifier.VIRTUAL_REPORT_READY, payload);
    }
  }
}
