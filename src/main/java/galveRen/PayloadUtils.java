/*
 * Decodes one sensor payload from a binary stream and maps payloads, or bare format numbers, to
 * the GUI windows that edit them. createNewPayload reads a four-byte header (one-byte InfoId,
 * one-byte Reserved, two-byte DataLength), then picks a bus, GPIO or calibration-family payload by
 * InfoId. Calibration and configuration payloads share InfoId 0x02 and are told apart by the
 * format kind that CalibrationPayload.getCalibrationType reports for the sensor's LUID. The same
 * kind numbers (0 to 4 for calibrations; 100, 101 and 103 for configurations) recur in every
 * switch and instanceof chain here, so a new kind must be added to each of them.
 */
package galveRen;

import java.util.List;

import binTools.BinReader;

import org.w3c.dom.Element;

import galveRen.CalibrationPayload.PayloadFormatInfo;
import galveRen.gui.SensorModifier;
import galveRen.gui.calibration.AgmVirtualCalibrationEditor;
import galveRen.gui.calibration.AlsCalibrationEditor;
import galveRen.gui.calibration.CalibrationEditor;
import galveRen.gui.calibration.CalibrationEditorOpener;
import galveRen.gui.calibration.CustomCalibrationEditor;
import galveRen.gui.calibration.GeneralCalibrationEditor;
import galveRen.gui.calibration.NewCalibration;
import galveRen.gui.configuration.EcConfiguration;
import galveRen.gui.configuration.LidModeConfiguration;
import galveRen.gui.configuration.SdoConfiguration;

/**
 * Helpers for reading payloads and opening their editors.
 */
public class PayloadUtils
{
	
	/**
	 * Reads a payload header and creates the matching payload.
	 *
	 * @param luid the LUID of the sensor
	 * @param br the binary reader
	 * @param parent the parent XML element
	 * @return the payload
	 * @throws Exception if the info ID is not recognized
	 */
	public static Payload createNewPayload(Luid luid,BinReader br,Element parent) throws Exception
	{
		// Each header field is also recorded under the parent XML element, so the header must be
		// read in this order before any payload body.
		Payload p=null;
		
		// Read the Info ID of payload
		int infoId=br.readNewField("InfoId", 1, false,parent).value;
		
		// Read the reserved field
		br.readNewField("Reserved", 1, false,parent);
		
		// Read the data length
		int dataLength=br.readNewField("DataLength", 2, false,parent).value;
		
		// DataLength is read for every payload but is passed on only to the ALS and custom
		// calibration constructors; the others size themselves.
		switch(infoId)
		{
			case BusPayload.INFO_ID: // This is a bus payload.
				p=BusPayload.newBusPayload(br,parent);
				break;
			case GpioPayload.INFO_ID: // This is a GPIO payload.
				p=new GpioPayload(br,parent);
				break;
			case CalibrationPayload.INFO_ID: // Calibration payload
				// Get format ID
				int formatId = br.readNewField("FormatId", 1, false, parent).value;
				
				// Determine which calibration to use.
				int supportedCalibration = CalibrationPayload.getCalibrationType(luid, formatId, false).get(0).format;
				// Only the first entry of the returned list is used; an empty list makes get(0)
				// throw, and that exception leaves this method.
				switch(supportedCalibration)
				{
					case GeneralCalibrationPayload.CALIBRATION_TYPE:
						p=new GeneralCalibrationPayload(formatId,br,parent);
						break;
					case AlsCalibrationPayload.CALIBRATION_TYPE:
						p=new AlsCalibrationPayload(formatId,dataLength,br,parent);
						break;
					case VirtualAcclCalibrationPayload.CALIBRATION_TYPE:
						p=new VirtualAcclCalibrationPayload(formatId,br,parent);
						break;
					case VirtualGyroCalibrationPayload.CALIBRATION_TYPE:
						p=new VirtualGyroCalibrationPayload(formatId,br,parent);
						break;
					case VirtualMagCalibrationPayload.CALIBRATION_TYPE:
						p=new VirtualMagCalibrationPayload(formatId,br,parent);
						break;
					case LidModeConfigurationPayload.CONFIGURATION_TYPE: // This is LID mode configuration
						p=new LidModeConfigurationPayload(formatId,br,parent);
						break;
					case EcConfigurationPayload.CONFIGURATION_TYPE: // This is EC configuration
						p=new EcConfigurationPayload(formatId,br,parent);
						break;
					case SdoConfigurationPayload.CONFIGURATION_TYPE: // This is SDO configuration
						p=new SdoConfigurationPayload(formatId,br,parent);
						break;
					// Any kind not listed, including 102, is read as an opaque custom calibration
					// of DataLength bytes.
					default:
						p=new CustomCalibrationPayload(formatId,dataLength,br,parent);
				}
				break;
			// Any InfoId other than 0x00, 0x01 or 0x02 stops decoding with an exception that
			// carries the ID.
			default:
				throw new Exception("Error: Unrecognized info ID of payload ("+infoId+").");
		}
		
		return p;
	}
	
	/**
	 * Gets a calibration editor for a new calibration of the given format.
	 *
	 * @param formatId the calibration format
	 * @param s the sensor
	 * @param opener the opener
	 * @return the calibration editor, or null if the format has none
	 */
	public static CalibrationEditor getCalibrationEditor(int formatId,Sensor s,CalibrationEditorOpener opener)
	{
		CalibrationEditor editor=null;

		// Format numbers here are the same kinds as in createNewPayload; passing null as the
		// payload tells the editor to start a new calibration, and any other format, such as 5,
		// returns null.
		switch (formatId)
		{
			case GeneralCalibrationPayload.CALIBRATION_TYPE:
				editor=new GeneralCalibrationEditor(opener,null,s);
				break;
			case AlsCalibrationPayload.CALIBRATION_TYPE:
				editor=new AlsCalibrationEditor(opener,null,s);
				break;
			case VirtualAcclCalibrationPayload.CALIBRATION_TYPE:
				editor=new AgmVirtualCalibrationEditor(opener,VirtualAcclCalibrationPayload.CALIBRATION_TYPE,s);
				break;
			case VirtualGyroCalibrationPayload.CALIBRATION_TYPE:
				editor=new AgmVirtualCalibrationEditor(opener,VirtualGyroCalibrationPayload.CALIBRATION_TYPE,s);
				break;
			case VirtualMagCalibrationPayload.CALIBRATION_TYPE:
				editor=new AgmVirtualCalibrationEditor(opener,VirtualMagCalibrationPayload.CALIBRATION_TYPE,s);
				break;
		}
		
		return editor;
	}
	
	/**
	 * Gets a calibration editor for an existing calibration payload.
	 *
	 * @param p the calibration payload
	 * @param s the sensor
	 * @param opener the opener
	 * @return the calibration editor, or null if the payload type has none
	 */
	public static CalibrationEditor getCalibrationEditor(CalibrationPayload p,Sensor s,CalibrationEditorOpener opener)
	{
		CalibrationEditor editor=null;
		
		// Checks only calibration payload classes, so a configuration payload such as
		// LidModeConfigurationPayload yields null here and must go through
		// openConfigurationWindow.
		if(p instanceof GeneralCalibrationPayload)
			editor=new GeneralCalibrationEditor(opener,(GeneralCalibrationPayload)p,s);
		else if(p instanceof AlsCalibrationPayload)
			editor=new AlsCalibrationEditor(opener,(AlsCalibrationPayload)p, s);
		else if(p instanceof AgmVirtualCalibrationPayload)
			editor=new AgmVirtualCalibrationEditor(opener,(AgmVirtualCalibrationPayload)p,s);
		else if(p instanceof CustomCalibrationPayload)
			editor=new CustomCalibrationEditor(opener,(CustomCalibrationPayload)p,s);
		
		return editor;
	}
	
	/**
	 * Opens the calibration window.
	 *
	 * @param p the calibration payload, or null for a new calibration
	 * @param s the sensor
	 * @param opener the opener
	 * @throws Exception if the sensor does not support any calibration
	 */
	public static void openCalibrationWindow(CalibrationPayload p,Sensor s,CalibrationEditorOpener opener) throws Exception
	{
		// A null payload means nothing exists yet, so a chooser for a new calibration opens
		// instead of an editor.
		if(p==null)
		{
			NewCalibration calibration=new NewCalibration(0,opener,s);
			calibration.open();
		}
		else
		{
			CalibrationEditor editor=getCalibrationEditor(p,s,opener);

			if(editor!=null)
			{
				editor.open();
			}
			else
			{
				// Reached when getCalibrationEditor recognised none of the calibration payload
				// classes.
				throw new Exception("This sensor does not support any calibration.");
			}
		}
	}
	
	/**
	 * Opens the configuration window.
	 *
	 * @param p the configuration payload, or null for a new configuration
	 * @param s the sensor
	 * @param mod the sensor modifier
	 * @throws Exception if the sensor does not support any configuration
	 */
	public static void openConfigurationWindow(ConfigurationPayload p,Sensor s,SensorModifier mod) throws Exception
	{
		// Set by any branch that opens a window; if it stays false, the check at the end throws.
		boolean supported=false;
		if(p==null)
		{
			List<PayloadFormatInfo> types = null;
			try
			{
				// The -1 format ID asks for every kind the sensor supports; the false flag is the
				// same as in createNewPayload.
				types=CalibrationPayload.getCalibrationType(s.getLuid(), -1, false);
				// No break after a match, so a sensor that lists several configuration kinds gets
				// one window per kind, such as both a LID mode and an EC window.
				for(PayloadFormatInfo type : types)
				{
					if(type.format==LidModeConfigurationPayload.CONFIGURATION_TYPE)
					{
						supported=true;
						LidModeConfiguration conf=new LidModeConfiguration(mod,null,s);
						conf.open();
					}
					else if(type.format==EcConfigurationPayload.CONFIGURATION_TYPE)
					{
						supported=true;
						EcConfiguration conf=new EcConfiguration(mod,null,s);
						conf.open();
					}
					else if(type.format==SdoConfigurationPayload.CONFIGURATION_TYPE)
					{
						supported=true;
						SdoConfiguration conf=new SdoConfiguration(mod,null,s);
						conf.open();
					}
				}
			}
			catch (Exception e1)
			{
				// A failed lookup is only printed; supported is still false, so the caller gets
				// the "does not support" exception instead.
				e1.printStackTrace();
			}
		}
		else
		{
			if(p instanceof LidModeConfigurationPayload)
			{
				supported=true;
				new LidModeConfiguration(mod,(LidModeConfigurationPayload)p,s).open();
			}
			else if(p instanceof EcConfigurationPayload)
			{
				supported=true;
				new EcConfiguration(mod,(EcConfigurationPayload)p,s).open();
			}
			else if(p instanceof SdoConfigurationPayload)
			{
				supported=true;
				new SdoConfiguration(mod,(SdoConfigurationPayload)p,s).open();
			}
		}
		
		// Applies to both branches: no matching configuration kind for a new configuration, or an
		// unknown payload class for an existing one.
		if(!supported)
		{
			throw new Exception("This sensor does not support any configuration.");
		}
	}
}
