/*
 * Holds one value decoded from a received packet together with its numeric ID. The constructor
 * that is called decides which one slot is filled: string, short, int, float, byte array or image.
 * Slots that are not filled keep sentinel defaults from Defines. Each typed getter compares its
 * slot with that sentinel and throws WrongDataException on a match, so callers must ask for the
 * type they expect. The string and number constructors also store a text form that getPrintValue
 * returns.
 */
package ch.leica.sdk.commands;

import ch.leica.sdk.Defines;
import ch.leica.sdk.ErrorHandling.WrongDataException;
import ch.leica.sdk.Logging.Logs;
import ch.leica.sdk.Types;

public class ReceivedDataPacket {
	/**
	 * Header banner string for inclusion in Logs.
	 */
	private final String CLASSTAG = "ReceivedDataPacket";
	/**
	 * Set to -1 when the string or byte-array constructor gets null; stays 0 after the no-arg
	 * constructor or a null image.
	 */
	public int dataId;
	// -9999 marks a numeric value that was not received
	String receivedString 	= Defines.defaultStringValue;
	Image receivedImage 	= null;
	short receivedShort 	= Defines.defaultShortValue;
	int receivedInt			= Defines.defaultIntValue;
	float receivedFloat 	= Defines.defaultFloatValue;
	byte[] receivedBytes 	= null;
	/**
	 * Stays null for byte-array and image packets unless setPrintValue is called.
	 */
	String printValue;

	/**
	 * Leaves every slot at its default, so every typed getter throws and getPrintValue returns
	 * null.
	 */
	public ReceivedDataPacket() {
	}

	/**
	 * Constructor for a packet holding string data.
	 *
	 * @param dataID ID of the received packet.
	 * @param data   {@link String}.
	 */
	ReceivedDataPacket(int dataID, String data) {
		String methodName = CLASSTAG + "." + CLASSTAG + " (int,String)";
		if (data != null) {
			Logs.log(Types.LogTypes.debug, methodName, "ID: " + dataID + " Data: " + data);
			dataId = dataID;
			receivedString = data;
			setPrintValue(data);
		} else {
			Logs.log(Types.LogTypes.codeerror, methodName, "Data Received NULL");
			// -1 marks the packet as failed, since no value slot is filled.
			dataId = -1;
			receivedString = Defines.defaultStringValue;
		}
	}
	ReceivedDataPacket(int dataID, short received) {
		String methodName = CLASSTAG + "." + CLASSTAG + " (int,short)";
		Logs.log(Types.LogTypes.debug, methodName, "ID: " + dataID + " Data: " + received);
		dataId = dataID;
		receivedShort = received;
		setPrintValue(String.valueOf(received));
	}

	ReceivedDataPacket(int dataID, int received) {
		String methodName = CLASSTAG + "." + CLASSTAG + " (int,int)";
		Logs.log(Types.LogTypes.debug, methodName, "ID: " + dataID + " Data: " + received);
		dataId 		= dataID;
		receivedInt = received;
		setPrintValue(String.valueOf(received));
	}

	ReceivedDataPacket(int dataID, float received) {
		String methodName = CLASSTAG + "." + CLASSTAG + " (int,float)";
		Logs.log(Types.LogTypes.debug, methodName, "ID: " + dataID + " Data: " + received);
		dataId 			= dataID;
		receivedFloat 	= received;
		setPrintValue(String.valueOf(received));
	}

	ReceivedDataPacket(int dataID, byte[] bytes) {
		String methodName = CLASSTAG + "." + CLASSTAG + " (String)";
		if (bytes != null) {
			dataId = dataID;
			receivedBytes = bytes;
		} else {
			Logs.log(Types.LogTypes.codeerror, methodName, "Data Received NULL");
			dataId = -1;
			// receivedString already holds this default, so getStringValue still throws; only the
			// -1 ID marks the failure.
			receivedString = Defines.defaultStringValue;
		}
	}

	ReceivedDataPacket(int dataID, Image image) {
		String methodName = CLASSTAG + "." + CLASSTAG + " (LiveImage)";
		if (image != null) {
			dataId = dataID;
			receivedImage = image;
		} else {
			Logs.log(Types.LogTypes.codeerror, methodName, "Data Received NULL");
			// An empty Image is put in its place, so getImage returns it instead of throwing, and
			// dataId stays 0.
			receivedImage = new Image();
		}
	}

	ReceivedDataPacket(int dataID, LiveImage liveImage) {
		String methodName = CLASSTAG + "." + CLASSTAG + " (LiveImage)";
		if (liveImage != null) {
			dataId = dataID;
			// LiveImage goes into the Image-typed slot, so callers of getImage must downcast to
			// reach LiveImage members.
			receivedImage = liveImage;
		} else {
			Logs.log(Types.LogTypes.codeerror, methodName, "Data Received NULL");
			receivedImage = new LiveImage();
		}
	}

	public Image getImage() throws WrongDataException {
		if(this.receivedImage == null) {
			throw new WrongDataException("Received Image is null. check the receivedData is correct(Logs) or check you are really expecting an Image. ");
		} else {
			return receivedImage;
		}
	}

	public String getStringValue() throws WrongDataException {
		// A value that really arrived but equals the sentinel cannot be told apart from a missing
		// one and also throws; the same holds for the number getters.
		if(this.receivedString.equals(Defines.defaultStringValue)) {
			throw new WrongDataException("receivedString is empty. check the receivedData is correct(Logs) or check you are really expecting an Image. ");
		} else {
			return this.receivedString;
		}
	}

	public short getShortValue() throws WrongDataException {
		if(this.receivedShort == Defines.defaultShortValue) {
			throw new WrongDataException("receivedString is empty. check the receivedData is correct(Logs) or check you are really expecting an Image. ");
		} else {
			return this.receivedShort;
		}
	}

	public int getIntValue() throws WrongDataException {
		if(this.receivedInt == Defines.defaultIntValue) {
			throw new WrongDataException("receivedString is empty. check the receivedData is correct(Logs) or check you are really expecting an Image. ");
		} else {
			return this.receivedInt;
		}
	}

	public float getFloatValue() throws WrongDataException {
		// Exact float equality: only the very sentinel value throws, and any value that differs
		// from it, even slightly, is returned.
		if(this.receivedFloat == Defines.defaultFloatValue) {
			throw new WrongDataException("receivedString is empty. check the receivedData is correct(Logs) or check you are really expecting an Image. ");
		} else {
			return this.receivedFloat;
		}
	}

	public String getPrintValue() {
		return printValue;
	}

	/**
	 * Public, so callers can replace the text built by a constructor or give byte-array and image
	 * packets a display text.
	 */
	public void setPrintValue(String printValue) {
		this.printValue = printValue;
	}
}
