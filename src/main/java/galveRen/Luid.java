/*
 * Models a Luid as typed fields (sensor type, model stored as _sensorSubTypeId, vendor, instance)
 * plus an 8-bit flags value kept as eight booleans. It converts between that form and an integer
 * flags value, a 16-digit hex string and readable text. A Luid can be built from raw values,
 * copied, or seeded from a SensorData record. When seeded from SensorData, the low six flag bits
 * are taken directly, while the not_exposed and custom bits follow per-flag rules that also record
 * whether the code fixes them. Changing type, model or vendor drops the attached metadata; an
 * instance change keeps it. Name lookups go through InformationStore and fall back to the decimal
 * number on any exception.
 */
package galveRen;

import DataManager.Enums;
import DataManager.SensorData;

import binTools.Common;

import javax.xml.bind.DatatypeConverter;

import galveRen.validation.Validator;

public class Luid
{
	/**
	 * Each managed range is a two-element {low, high} pair for the matching id field; the type
	 * range stops at 0x7FFF, half of what its two-byte field can hold.
	 */
	public static final int[] SENSOR_TYPE_INTEL_MANAGED_RANGE = {0,0x7FFF};
	public static final int[] VENDOR_ID_INTEL_MANAGED_RANGE = {0,0xFF};
	public static final int[] MODEL_ID_INTEL_MANAGED_RANGE = {0,0xFF};
	
	/**
	 * Field widths in bytes; 2+2+2+1+1 gives the 8 bytes that getHexValue lays out.
	 */
	public static final int SENSOR_TYPE_FIELD_SIZE = 2;
	public static final int VENDOR_FIELD_SIZE = 2;
	public static final int MODEL_FIELD_SIZE = 2;
	public static final int INSTANCE_FIELD_SIZE = 1;
	public static final int FLAGS_FIELD_SIZE = 1;
	
	/**
	 * Largest unsigned value each width can hold: 65535 for the two-byte fields and 255 for the
	 * one-byte instance.
	 */
	public static final int SENSOR_TYPE_FIELD_MAX_VALUE = (int) Math.pow(2, 16)-1;
	public static final int VENDOR_FIELD_MAX_VALUE = (int) Math.pow(2, 16)-1;
	public static final int MODEL_FIELD_MAX_VALUE = (int) Math.pow(2, 16)-1;
	public static final int INSTANCE_FIELD_MAX_VALUE = (int) Math.pow(2, 8)-1;
	
	public static final int BITS_IN_BYTE = 8;
	
	private int _sensorTypeId;
	private int _sensorSubTypeId;
	private int _vendorId;
	private int _instanceId;
	
	// NOTE: The values in the Flags class are read and written directly ONLY in this class.
	// Other access goes through the getters/setters, or through the full flags value using getFlags() and setFlags(int).
	private class Flags
	{
		/**
		 * Bit 0 of the flags value; the fields below follow in order up to _custom at bit 7, the
		 * same order getFlags and setFlags walk.
		 */
		public boolean _calibrated;
		public boolean _physical;
		public boolean _ms_ext;
		public boolean _android_ext;
		/**
		 * Bit 4, read and written through getIsSynthetic and setIsSynthetic.
		 */
		public boolean _reserved1;
		public boolean _reserved2;
		/**
		 * Bits 6 (0x40) and 7 (0x80); setFlags only decodes these when its second argument is
		 * true, and setMetadataFlags applies its own rules to them.
		 */
		public boolean _not_exposed;
		public boolean _custom;	
	}

	private Flags _flagsContent = new Flags();
	/**
	 * Starts true, so a Luid built from raw values counts as modified; only the SensorData
	 * constructor resets it, and no flag setter changes it.
	 */
	private boolean _flagsModified = true;
	
	// Holds the managed metadata associated with this Luid
	private SensorData _givenMetadata = null;
	
	// If not exposed and the custom flags are defined in the document with DEFINE_IN_PDT, the following booleans define
	// if there are also marked with those flags in the code (therefore cannot be changed by the user)
	private boolean _codeDefinesNotExposedFlag = false;
	private boolean _codeDefinesCustomFlag = false;
	
	/**
	 * All eight bits are decoded, so not_exposed and custom come straight from the given value; no
	 * metadata is attached.
	 */
	public Luid(int sensorTypeId, int sensorSubTypeId, int vendorId, int instanceId, int flags)
	{
		_sensorTypeId = sensorTypeId;
		_sensorSubTypeId = sensorSubTypeId;
		_vendorId = vendorId;
		_instanceId = instanceId;
		this.setFlags(flags);
	}
	
	public Luid(SensorData metadata)
	{
		_givenMetadata = metadata;
		_sensorTypeId = metadata.getTypeId();
		_sensorSubTypeId = metadata.getModelId();
		_vendorId = metadata.getVendorId();
		_instanceId = metadata.getInstanceId();
		setMetadataFlags(metadata);
		// Flags taken from the metadata don't count as a modification
		this.setFlagsModified(false);
	}
	
	/**
	 * Copies the ids and all eight flag bits but not _givenMetadata or the two code-defined
	 * markers, so the copy starts with no metadata and both markers false.
	 */
	public Luid(Luid other)
	{
		_sensorTypeId = other._sensorTypeId;
		_sensorSubTypeId = other._sensorSubTypeId;
		_vendorId = other._vendorId;
		_instanceId = other._instanceId;
		this.setFlags(other.getFlags());
		
		// Keep the modification state of the copied Luid
		_flagsModified = other._flagsModified;
	}
	
	@Override
	public Luid clone()
	{
		return new Luid(this);
	}
	
	@Override
	public boolean equals(Object other)
	{
		// Instance id and all eight flag bits take part, unlike staticEquals; instanceof is
		// already false for null.
		if ((other != null) && (other instanceof Luid))
		{
			Luid otherLuid = (Luid) other;
			return (this._sensorTypeId  == otherLuid._sensorTypeId &&
					this._sensorSubTypeId == otherLuid._sensorSubTypeId &&
					this._vendorId     == otherLuid._vendorId &&
					this._instanceId   == otherLuid._instanceId &&
					this.getFlags()      == otherLuid.getFlags());
		}
		return false;
	}
	
	// Returns 'true' if this Luid and the other parameter match in the static fields (including static flags)
	public boolean staticEquals(Luid other)
	{
		// Ignores the instance id and the not_exposed and custom bits, and other must not be null;
		// two Luids differing only in instance 0 versus 1 are staticEqual but not equal.
		return (this._sensorTypeId  == other._sensorTypeId &&
				this._sensorSubTypeId == other._sensorSubTypeId &&
				this._vendorId     == other._vendorId &&
				this.staticEqualFlags(other));
	}
	
	/**
	 * @param other
	 * @return True if the static flags of 'other' and this instance match.
	 */
	public boolean staticEqualFlags(Luid other)
	{
		// Compares bits 0 to 4 only, so flags 0x82 and 0x02 match here.
		return (this.getIsCalibrated() == other.getIsCalibrated() &&
				this.getIsPhysical() == other.getIsPhysical() &&
				this.getIsMsExt() == other.getIsMsExt() &&
				this.getIsAndroidExt() == other.getIsAndroidExt() &&
				this.getIsSynthetic() == other.getIsSynthetic());
	}
	
	/**
	 * Called by the type, model and vendor setters before they store the new value.
	 */
	public void clearMetaDataInfo()
	{
		// Should be done for every change of one of the static fields
		_givenMetadata = null;
		
		// Clear the 'code defined' flags (custom and not exposed)
		_codeDefinesNotExposedFlag = false;
		_codeDefinesCustomFlag = false;
	}
	
	public int getSensorTypeId()
	{
		return _sensorTypeId;
	}
	
	public String getSensorTypeIdStr()
	{	
		try
		{
			// Resolve the specific sensor's name
			return InformationStore.getInstance().getSensorTypeName(_sensorTypeId, _flagsContent._physical);
		}
		catch(Exception e)
		{
			e.printStackTrace();
			// Falling back to the decimal id makes toString treat the type as having no resolved
			// name.
			return String.valueOf(_sensorTypeId);
		}
	}
	
	public void setSensorTypeId(int sensorTypeId)
	{	
		// Clear the metadata from this Luid due to type change
		this.clearMetaDataInfo();
		_sensorTypeId = sensorTypeId;
	}
	
	public int getSensorSubTypeId()
	{
		return _sensorSubTypeId;
	}
	
	/**
	 * @return Model name of this Luid.
	 */
	public String getSensorSubTypeIdStr()
	{	
		// A model name from the metadata wins; otherwise the store is queried with the physical
		// bit, type, vendor, model and the full flags value.
		if (_givenMetadata != null && _givenMetadata.getModelName() != null)
		{
			return _givenMetadata.getModelName();
		}
		else
		{
			try
			{
				// Look for a 'resolved' modelId in the information store, with the Luid's code as a key
				return InformationStore.getInstance().getModelName(this.getIsPhysical(), _sensorTypeId, _vendorId, _sensorSubTypeId, this.getFlags());
			}
			catch(Exception e)
			{
				e.printStackTrace();
				return String.valueOf(_sensorSubTypeId);
			}
		}
	}
	
	public void setSensorSubTypeId(int sensorSubTypeId)
	{
		// Clear the metadata from this Luid due to model change
		this.clearMetaDataInfo();
		_sensorSubTypeId = sensorSubTypeId;
	}
	
	public int getVendorId()
	{
		return _vendorId;
	}
	
	public String getVendorIdStr()
	{
		try
		{
			// Resolve the specific vendor's name
			return InformationStore.getInstance().getVendorName(this.getVendorId());
		}
		catch(Exception e)
		{
			e.printStackTrace();
			return String.valueOf(this.getVendorId());
		}
	}
	
	public void setVendorId(int vendorId)
	{
		// Clear the metadata from this Luid due to vendor change
		this.clearMetaDataInfo();
		_vendorId = vendorId;
	}
	
	public int getInstanceId()
	{
		return _instanceId;
	}
	
	public void setInstanceId(int instanceId)
	{
		// The metadata is kept on instance change
		_instanceId = instanceId;
	}
	
	// Builds the flags byte from the flag booleans (most significant bit first)
	public int getFlags()
	{
		// Example: only custom and physical set gives "10000010", parsed as 130 (0x82).
		String flagsStr = "";
		flagsStr += (_flagsContent._custom ? '1' : '0');
		flagsStr += (_flagsContent._not_exposed ? '1' : '0');
		flagsStr += (_flagsContent._reserved2 ? '1' : '0');
		flagsStr += (_flagsContent._reserved1 ? '1' : '0');
		flagsStr += (_flagsContent._android_ext ? '1' : '0');
		flagsStr += (_flagsContent._ms_ext ? '1' : '0');
		flagsStr += (_flagsContent._physical ? '1' : '0');
		flagsStr += (_flagsContent._calibrated ? '1' : '0');
		return Integer.parseInt(flagsStr, 2);
	}
	
	// Setter for the flags; the 'not exposed' and 'custom' bits are only set when isDefinedAsVer5 is true
	public void setFlags(int flags, boolean isDefinedAsVer5)
	{
		// toBinaryString drops leading zeros, so padding to at least 8 characters keeps
		// charAt(length-8) in range. Bits are read from the right end, so anything above bit 7
		// (including the upper bits of a negative value) is ignored. Example: 2 gives "10", which
		// is padded to "00000010" and sets only _physical.
		String flagsStr = Integer.toBinaryString(flags);
		
		String leadingZerosStr = new String();
		for (int i=flagsStr.length(); i<BITS_IN_BYTE; i++)
		{
			leadingZerosStr += "0";
		}
		flagsStr = leadingZerosStr + flagsStr;
		
		_flagsContent._calibrated = flagsStr.charAt(flagsStr.length()-1)=='1';
		_flagsContent._physical = flagsStr.charAt(flagsStr.length()-2)=='1';
		_flagsContent._ms_ext = flagsStr.charAt(flagsStr.length()-3)=='1';
		_flagsContent._android_ext = flagsStr.charAt(flagsStr.length()-4)=='1';
		_flagsContent._reserved1 = flagsStr.charAt(flagsStr.length()-5)=='1';
		_flagsContent._reserved2 = flagsStr.charAt(flagsStr.length()-6)=='1';
		
		// When false, the current not_exposed and custom values are left as they are.
		if (isDefinedAsVer5)
		{
			_flagsContent._not_exposed = flagsStr.charAt(flagsStr.length()-7)=='1';
			_flagsContent._custom = flagsStr.charAt(flagsStr.length()-8)=='1';
		}
	}
	
	public void setFlags(int flags)
	{
		// The one-argument form decodes all eight bits.
		this.setFlags(flags,true);
	}
	
	public boolean getIsCalibrated()
	{
		return _flagsContent._calibrated;
	}

	public void setIsCalibrated(boolean isCalibrated)
	{
		this._flagsContent._calibrated = isCalibrated;
	}
	
	public boolean getIsPhysical()
	{
		return _flagsContent._physical;
	}

	public void setIsPhysical(boolean isPhysical)
	{
		this._flagsContent._physical = isPhysical;
	}
	
	public boolean getIsMsExt()
	{
		return _flagsContent._ms_ext;
	}

	public void setIsMsExt(boolean isMsExt)
	{
		this._flagsContent._ms_ext = isMsExt;
	}
	
	public boolean getIsAndroidExt()
	{
		return _flagsContent._android_ext;
	}

	public void setIsAndroidExt(boolean isAndroidExt)
	{
		this._flagsContent._android_ext = isAndroidExt;
	}
	
	public boolean getIsSynthetic()
	{
		// reserved1 bit is currently used as is_synthetic
		return _flagsContent._reserved1;
	}

	public void setIsSynthetic(boolean isSynthetic)
	{
		this._flagsContent._reserved1 = isSynthetic;
	}
	
	public boolean getIsNotExposed()
	{
		return _flagsContent._not_exposed;
	}

	public void setIsNotExposed(boolean isNotExposed)
	{
		this._flagsContent._not_exposed = isNotExposed;
	}
	
	public boolean getIsCustom()
	{
		return _flagsContent._custom;
	}

	public void setIsCustom(boolean isCustom)
	{
		this._flagsContent._custom = isCustom;
	}

	public boolean isCodeDefinesNotExposed()
	{
		return _codeDefinesNotExposedFlag;
	}

	public boolean isCodeDefinesCustom()
	{
		return _codeDefinesCustomFlag;
	}
	
	public void setMetadataFlags(Luid other)
	{
		// Bits 0 to 5 and both code-defined markers come from other, while this Luid keeps its own
		// not_exposed and custom values.
		this.setFlags(other.getFlags(), false);		// Don't change the 'not exposed' and 'custom' flags
		_codeDefinesNotExposedFlag = other._codeDefinesNotExposedFlag;
		_codeDefinesCustomFlag = other._codeDefinesCustomFlag;
	}
	
	public void setMetadataFlags(SensorData metadata)
	{
		int flags = metadata.getFlagsAsInteger();
		// A negative value leaves every flag and marker unchanged.
		if (flags < 0) { return; }	// Invalid flags
		
		// The non-metadata flags
		this.setFlags(flags, false);		// Don't change the 'not exposed' and 'custom' flags (handled below)
		
		// The "not exposed" and 'custom' flags
		boolean notExposedFlag = ((flags & 0x40) > 0);
		// 0x40 is bit 6 (_not_exposed) and 0x80 is bit 7 (_custom), matching getFlags.
		boolean customFlag = ((flags & 0x80) > 0);

		// Example: flags 0xC2 with both flag values null sets physical, marks both bits as
		// code-defined and turns custom and not_exposed on. Flags 0x02 leaves any true value the
		// user set and leaves both markers false.
		if (metadata.getCustomFlagvalue()==null)
		{
			// No custom flag value given: the flags bit decides
			_codeDefinesCustomFlag = customFlag;
			_flagsContent._custom = (customFlag || _flagsContent._custom);	// Just keep 'true' status
		}
		else
		{
			// The code defines the flag unless it is DEFINE_IN_PDT
			_codeDefinesCustomFlag = !(metadata.getCustomFlagvalue().equals(Enums.FlagValues.DEFINE_IN_PDT));
			// If it is code defined, take the value from the given flags
			if (_codeDefinesCustomFlag)
			{
				// With DEFINE_IN_PDT this branch is skipped and the user's current value stays.
				_flagsContent._custom = customFlag;
			}
		}
		
		if (metadata.getNotExposedFlagvalue()==null)
		{
			// No not_exposed flag value given: the flags bit decides
			_codeDefinesNotExposedFlag = notExposedFlag;
			_flagsContent._not_exposed = (notExposedFlag || _flagsContent._not_exposed);	// Just keep 'true' status
		}
		else
		{
			// The code defines the flag unless it is DEFINE_IN_PDT
			_codeDefinesNotExposedFlag = !(metadata.getNotExposedFlagvalue().equals(Enums.FlagValues.DEFINE_IN_PDT));
			// If it is code defined, take the value from the given flags
			if (_codeDefinesNotExposedFlag)
			{
				_flagsContent._not_exposed = notExposedFlag;
			}
		}
	}
	
	public boolean isModelIdEqualToMetadatas(int model)
	{
		// Always false after a type, model or vendor change, because those clear _givenMetadata.
		if (_givenMetadata != null)
		{
			return (model == _givenMetadata.getModelId());
		}
		return false;
	}

	public SensorData getGivenMetadata()
	{
		return _givenMetadata;
	}
	
	public void onPdtFormatVersionUpdate(int oldVersion, int newVersion)
	{
		// When the PDT version is updated to version 4, Android extended types 0x76 and 0x20F
		// get new type ids, and the extension flags are cleared.
		if (oldVersion < 4 && newVersion >= 4) 
		{
			// The remap tests android_ext before it is cleared below; moving the clearing first
			// would stop every remap. It fires only once, since a later call with oldVersion of 4
			// or more does nothing.
			if (_sensorTypeId == 0x76 && _flagsContent._android_ext) 
			{
				_sensorTypeId = 0x0241;
			}
			else if (_sensorTypeId == 0x20f && _flagsContent._android_ext) 
			{
				_sensorTypeId = 0x0242;
			}

			// Clearing _reserved1 also clears the synthetic flag.
			_flagsContent._ms_ext       = false;
			_flagsContent._android_ext  = false;
			_flagsContent._reserved1    = false;
		}
	}

	public void checkValidity(Validator validator, Sensor parentSensor)
	{
	}

	public String getHexValue()
	{
		// Each field becomes a byte array of its width; for the two-byte fields the two array
		// elements are written in swapped order.
		byte[] sensorType = Common.intToByteArr(SENSOR_TYPE_FIELD_SIZE, _sensorTypeId);
		byte[] vendor     = Common.intToByteArr(VENDOR_FIELD_SIZE,      _vendorId)    ;
		byte[] sensorSubType = Common.intToByteArr(MODEL_FIELD_SIZE,     _sensorSubTypeId);
		byte[] instance   = Common.intToByteArr(INSTANCE_FIELD_SIZE,    _instanceId)  ;
		byte[] flags      = Common.intToByteArr(FLAGS_FIELD_SIZE,       getFlags());

		// Little-endian layout: type, vendor, model, instance, flags
		byte[] hexValue = new byte[8];
		hexValue[0] = sensorType[1];
		hexValue[1] = sensorType[0];

		hexValue[2] = vendor[1];
		hexValue[3] = vendor[0];

		hexValue[4] = sensorSubType[1];
		hexValue[5] = sensorSubType[0];

		hexValue[6] = instance[0];

		hexValue[7] = flags[0];
		
		// Eight bytes print as 16 uppercase hex digits.
		return DatatypeConverter.printHexBinary(hexValue);
	}
	
	public String getStaticFlagsStr()
	{
		String result = "";
		// Labels are joined with ", " and the first two characters are stripped, leaving
		// "Physical" for flags 0x02 and an empty string for 0.
		result += this.getIsCalibrated() ? ", Calibrated" : "";
		result += this.getIsPhysical() ? ", Physical" : "";
		result += this.getIsMsExt() ? ", Microsoft extanded" : "";
		result += this.getIsAndroidExt() ? ", Android extanded" : "";
		result += this.getIsSynthetic() ? ", Sythetic" : "";
		
		// Remove the first ", "
		if (result.startsWith(",")) { result = result.substring(2); }
		
		return result;
	}
	
	public String getFlagsStr()
	{
		// Starts from the already-trimmed static text, so the strip below only matters when no
		// static flag is set; for example, 0x40 gives "Not exposed".
		String result = "" + this.getStaticFlagsStr();
		result += this.getIsNotExposed() ? ", Not exposed" : "";
		result += this.getIsCustom() ? ", Custom" : "";
		
		// Remove the first ", "
		if (result.startsWith(",")) { result = result.substring(2); }
		
		return result;
	}
	
	public static String getStaticFlagsStr(int flags)
	{
		// A throwaway Luid with zero ids decodes all eight bits of flags so the instance
		// formatting can be reused.
		return new Luid(0, 0, 0, 0, flags).getStaticFlagsStr();
	}
	
	public static String getFlagsStr(int flags)
	{
		return new Luid(0, 0, 0, 0, flags).getFlagsStr();
	}
	
	@Override
	public String toString()
	{
		// For types, vendors and models that have resolved names, add the names after their values
		String typeStr = (String.valueOf(this.getSensorTypeId()).equals(this.getSensorTypeIdStr()))
				? "" : (" (" + this.getSensorTypeIdStr() + ")");
		String vendorStr = (String.valueOf(this.getVendorId()).equals(this.getVendorIdStr()))
				? "" : (" (" + this.getVendorIdStr() + ")");
		String modelStr = (String.valueOf(this.getSensorSubTypeId()).equals(this.getSensorSubTypeIdStr()))
				? "" : (" (" + this.getSensorSubTypeIdStr() + ")");
		
		return "type: " + this.getSensorTypeId() + typeStr +
			   ", model: " + this.getSensorSubTypeId() + modelStr +
			   ", vendor: " + this.getVendorId() + vendorStr +
			   ", instance: " + this.getInstanceId() +
			   ", flags: {" + this.getFlagsStr() + "}";
	}
	
	public static void main(String[] args)
	{	
		// Prints the hex form of type 115, model 1, vendor 1, instance 0 and flags 130 (custom and
		// physical).
		Luid luid1 = new Luid(115,1,1,0,130);
		System.out.println(luid1.getHexValue());	
	}

	public boolean isFlagsModified()
	{
		return _flagsModified;
	}

	public void setFlagsModified(boolean flagsModified)
	{
		_flagsModified = flagsModified;
	}
}
