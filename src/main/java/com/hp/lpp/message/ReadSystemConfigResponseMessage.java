/*
 * Parses the printer's reply to a system-configuration read as a run of records, each an attribute
 * id byte followed by a value whose width depends on that id. The loop reads records until the
 * buffer is drained and stores each value in its nullable field, where the getters expose it.
 * WriteSystemConfigRequestMessage emits the same id and value layout.
 */
package com.hp.lpp.message;

import com.hp.lpp.exception.DeserializeParseException;
import com.hp.lpp.message.model.RgbColor;
import com.hp.lpp.message.model.SystemConfigAttribute;
import com.hp.lpp.util.HPLPPByteBuffer;

/**
 * When you send a ReadSystemConfig Request Message, this is your response.	
 * <ul>
 * <li>- Name/Value: (see SystemConfigAttribute class)
 * <li> Note that this message has possible multiple parameter/length pairs.
 * <li> Attributes not present in the response stay null.
 * </ul>
 */
public class ReadSystemConfigResponseMessage extends BaseMessage
{
	//Read Attributes
    private Short sleepTimer;
    private Short offTimer;
	private RgbColor userColor;
    private Boolean pausePrinting;
	private Byte hostsThreshold;
    private Byte volumeLevel;
    private Byte hapticLevel;

	public ReadSystemConfigResponseMessage()
	{
		super(BaseMessage.CommandCode.RD_SYS_CFG_RSP);
	}

	@Override
	public void deserializeMessage(HPLPPByteBuffer data) throws DeserializeParseException
	{
		// Records may arrive in any order; if an id repeats, the later value overwrites the
		// earlier one.
		while (data.remaining() > 0)
        {
            byte attributeId = data.readByte();

            // The id byte decides how many value bytes follow: a short for each timer, a color for
            // the user color, and one byte for the rest.
            switch (SystemConfigAttribute.valueOf(attributeId))
			{
				case SLEEP_TIMER:
					this.sleepTimer = data.readShort();
					break;
				case OFF_TIMER:
					this.offTimer = data.readShort();
					break;
                case USER_COLOR:
                    this.userColor = data.readColor();
                    break;
                case PAUSE_PRINTING:
                    // Any nonzero byte counts as true; for example 0x00 gives false and 0x02 gives
                    // true.
                    this.pausePrinting = (data.readByte() != 0);
                    break;
                case HOSTS_THRESHOLD:
                    this.hostsThreshold = data.readByte();
                    break;
                case VOLUME_LEVEL:
                    this.volumeLevel = data.readByte();
                    break;
                case HAPTIC_LEVEL:
                    this.hapticLevel = data.readByte();
                    break;
                // An id that maps to a constant with no case here stops parsing with an exception,
                // because the width of its value is not known.
                default:
                    throw new DeserializeParseException("Invalid Argument");
			}
        }
    }

    public Short getSleepTimer()
    {
        return sleepTimer;
    }

    public Short getOffTimer()
    {
        return offTimer;
    }

    public RgbColor getUserColor()
    {
        return userColor;
    }

    public Boolean getPausePrinting()
    {
        return pausePrinting;
    }

    public Byte getHostsThreshold()
    {
        return hostsThreshold;
    }

    public Byte getVolumeLevel()
    {
        return volumeLevel;
    }

    public Byte getHapticLevel()
    {
        return hapticLevel;
    }

}
