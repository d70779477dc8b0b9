/*
 * Builds a report string, held in a public final field, from raw bytes according to a declared
 * format. JSON is normalized by parsing and re-serializing it, and plain text is kept as decoded.
 */
package com.hp.lpp.message.model;

import com.hp.lpp.exception.HPLPPException;

import org.json.JSONException;
import org.json.JSONObject;

public class VirtualReport {

  public final String virtualReport;

  private VirtualReport(final String virtualReport) {
    this.virtualReport = virtualReport;
  }

  /**
   * A null format makes the switch throw NullPointerException before any case is chosen.
   */
  public static VirtualReport createFromData(final byte[] data, final Format format) throws HPLPPException {
    switch (format) {
      case JSON:
        return createFromJSON(data);
      case TXT:
        return createFromTXT(data);
      default:
        throw new HPLPPException("Unrecognized virtual report format " + format);
    }
  }

  private static VirtualReport createFromJSON(final byte[] data) throws HPLPPException {
    try {
      // Decodes with the platform default charset, so non-ASCII bytes may read differently on
      // different platforms.
      String dataAsString = new String(data);
      try {
        JSONObject jsonObject = new JSONObject(dataAsString);
        // Stores the re-serialized object, so spacing and key order can differ from the received
        // bytes; a top-level array or other non-object text fails to parse.
        return new VirtualReport(jsonObject.toString());
      } catch (final JSONException e) {
        throw new HPLPPException("Failure parsing JSON virtual report", e);
      }
    } catch (final Exception e) {
      throw new HPLPPException("Failure parsing JSON virtual report", e);
    }
  }

  private static VirtualReport createFromTXT(final byte[] data) throws HPLPPException {
    try {
      String dataAsString = new String(data);
      return new VirtualReport(dataAsString);
    } catch (final Exception e) {
      throw new HPLPPException("Failure parsing TXT virtual report", e);
    }
  }

  public enum Format {
    TXT((byte) 0x01), JSON((byte) 0x02);

    private byte mValue;

    Format(final byte value) { mValue = value;}

    public byte getValue() {
      return mValue;
    }

    /**
     * Scans both values in turn, and an unknown byte gives null.
     */
    public static Format fromValue(byte value) {
      for (Format format : Format.values()) {
        if (format.getValue() == value) {
          return format;
        }
      }
      return null;
    }
  }
}
