/*
 * Starts the PDT editor. main first adds an architecture-matched SWT jar to the class path, then
 * reads config.txt, then parses the command line, and all three fill the static fields below. The
 * config file must be read before parsing, because its flags enable the "multi", "auto_xml" and
 * "xml_from" arguments. From those fields, main builds a PDT package, loads a file for XML export,
 * and/or opens either the multi-edit window or the main window inside a data-binding realm on the
 * SWT display. Any of "version", xml_from or a complete package pair clears _loadGUI and skips the
 * window.
 */
package galveRen.gui;

import DataManager.Enums;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLClassLoader;

import org.eclipse.core.databinding.observable.Realm;
import org.eclipse.jface.databinding.swt.SWTObservables;
import org.eclipse.swt.widgets.Display;

import packaging.NvarPackage;
import packaging.PdtPackage;

import galveRen.DataStore;
import galveRen.InformationStore;
import galveRen.PdtFile;

/**
 * this class hold the main function of the FDK pdt editor, default
 * will open the main window, but there is an option to open the muti edit window
 * the compition between the editor launch mode, will be according to the
 * configuration file named config.txt and the command line arguments
 */
public class Launcher
{
	// command line argument keys
	private static final String INPUT_PDT_PATH_ARG_TEXT = "INPUT_PDT_PATH";
	private static final String OUTPUT_PDT_PATH_ARG_TEXT = "OUTPUT_PDT_PATH";
	private static final String MULTI_PDT_ARG_TEXT = "multi";

	/**
	 * Lists only the two path keys. It is printed once, after the first rejected argument.
	 */
	private static final String USAGE_MESSAGE = "Valid arguments: " + INPUT_PDT_PATH_ARG_TEXT + "=<input pdt path>" +
												", " + OUTPUT_PDT_PATH_ARG_TEXT + "=<output pdt path>.";
	private static final String CONFIG_FILE_PATH = "config.txt";

	/**
	 * Print Version (no window)
	 */
	private static final String PRINT_VERSION_ARG = "version";

	/**
	 * export a pdt to XML from command line
	 */
	private static final String EXPORT_XML_FROM_FILE_ARG = "xml_from";

	/**
	 * open the editor window, and export the pdt to xml automatically after each "save"
	 */
	private static final String AUTO_XML_EXPORT_TEXT = "auto_xml";

	/**
	 * import external sensors data after opening the pdt
	 */
	private static final String IMPORT_SENSORS_FROM_ARG = "import_sensors_from";

	/**
	 * keep only imported sensors (imported from the "import_sensors_from" argument)
	 */
	private static final String KEEP_ONLY_IMPORTED_SENSORS_ARG = "import_and_replace";

	/**
	 * the xml according to which a package is created
	 */
	private static final String PDT_PACKAGE_FROM_ARG = "pdt_package_from";
	
	/**
	 * the file to which the created package is written
	 */
	private static final String PDT_PACKAGE_TO_ARG = "pdt_package_to";

	/**
	 * silent validation mode, passed to the main window and used to
	 * select the FDK run type.
	 */
	private static final String SILENT_VALIDATION_ARG = "silent_validation";
	
	/**
	 * get an xml path (in an xml format) that will indicate after which devices
	 * we should filter some of it's sensors.
	 */
	private static final String SENSOR_FILTERING_XML_ARG = "sensor_filtering";
	
	/**
	 * get an ex_env argument to indicate which type of PDT it is (one of the enum values).
	 */
	private static final String EXECUTION_ENV_ARG = "ex_env";

	/**
	 * run from FDK to validate
	 */
	private static final String FDK_RUN_ARG = "fdk_run";

	/**
	 * external info xml to load
	 */
	private static final String EXTERNAL_INFO_XML_ARG = "external_info";

	/**
	 * Each path keeps the first value given. A repeated key fails the null check, matches no other
	 * branch and is reported as an unknown argument.
	 */
	private static String inputPdtPath = null;
	private static String outputPdtPath = null;

	// Set by the "import_sensors_from" argument.
	// indicates what and where to import external information
	private static String _importExternalFilesPath = null;
	/**
	 * Set by import_and_replace and passed to the main window together with the import path.
	 */
	private static boolean _keepOnlyImportedSensors = false;
	/**
	 * Set only from config.txt (EXPORT_XML TRUE). It gates auto_xml and xml_from during argument
	 * parsing.
	 */
	private static boolean _exportXmlEnabled = false;
	/**
	 * Set only from config.txt (MULTI_EDIT TRUE). Without it, "multi" falls through to key=value
	 * parsing, splits to one piece and is reported as unknown.
	 */
	private static boolean _multiEditEnabled = false;
	private static String _inputForXmlExport = null;
	/**
	 * Cleared by "version", by xml_from, and by main when both package arguments are present. When
	 * it is false, main only prints the success line.
	 */
	private static boolean _loadGUI = true;
	private static boolean _multi = false;
	private static boolean _autoExportXml = false;
	private static String _pdtPackageXml = null;
	private static String _pdtPackageDest = null;
	private static boolean _silentValidation = false;
	private static String _sensorFilteringXmlPath = null;
	private static boolean _fdkRun = false;
	private static String _externalInfoXmlPath = null;
	
	/**
	 * Reflectively calls the protected addURL of the application class loader to append
	 * external_lib/swt/swt_x64.jar when sun.arch.data.model contains "64", and swt_x86.jar
	 * otherwise, resolved against the working directory. It runs first in main, before anything
	 * uses SWT. Any failure, including a class loader that is not a URLClassLoader, is printed
	 * with the attempted path and startup continues.
	 */
	private static void loadSwtLib()
	{
		String swtJarPath = "";
		try
		{
			// add the SWT jar matching the JVM architecture to the class path

			String archModel = System.getProperty("sun.arch.data.model").toLowerCase();
			URLClassLoader classLoader = (URLClassLoader) Launcher.class.getClassLoader();
            Method m = URLClassLoader.class.getDeclaredMethod("addURL", URL.class);
            m.setAccessible(true);
            
            String arch = archModel.contains("64") ? "x64": "x86";
	    	swtJarPath = "external_lib/swt/swt_" + arch + ".jar";
            m.invoke(classLoader, new File(swtJarPath).toURI().toURL());
        }
        catch (Exception e)
        {
        	System.out.println("Cannot load the SWT jar file: " + swtJarPath);
        	e.printStackTrace();
        }
	}
	
	/**
	 * function that prints a property from the information store
	 * @param propertyName
	 */
	public static void printProperty(String propertyName)
    {
    	try
        {
	        InformationStore store = InformationStore.getInstance();
	        // Prints name="value" to standard output. Exceptions from the store are printed and
	        // swallowed.
	        System.out.println(propertyName + "=\"" + store.getProperty(propertyName) + "\"");
        }
        catch(Exception e)
        {
	        e.printStackTrace();
        }    	
    }
	
	/**
	 * parse arguments to local variables.
	 * each "key-pair" will be seperated by '='.
	 *
	 * @param args - command lind arguments
	 */
	private static void parseArguments(String[] args)
	{
        // Arguments are handled in order. The bare flags are matched case-insensitively first, and
        // anything else must be exactly one key=value pair. The first bad argument sets error,
        // stops the loop and prints the usage text, but fields already set stay in effect and main
        // still runs.
        boolean error = false;

        for (String arg : args)
        {
            // Prints the version at once, during parsing, so it appears before any effect of later
            // arguments.
            if (arg.toLowerCase().equals(PRINT_VERSION_ARG))
            {
                printProperty("Version");
                _loadGUI = false;
            }
            else if (_multiEditEnabled && arg.toLowerCase().equals(MULTI_PDT_ARG_TEXT))
            {
                _multi = true;
            }
            else if (_exportXmlEnabled && arg.toLowerCase().equals(AUTO_XML_EXPORT_TEXT))
            {
            	// after each "save" request, export to XML (if applicable)
            	_autoExportXml = true;
            }
            else if (arg.toLowerCase().equals(KEEP_ONLY_IMPORTED_SENSORS_ARG))
            {
            	// indicate that working with the importing information, the PDT has to 
            	// contain only what's inside the XML, no more no less
            	_keepOnlyImportedSensors = true;
            }
            else if (arg.toLowerCase().equals(SILENT_VALIDATION_ARG))
            {
            	_silentValidation = true;
            }
            else if (arg.toLowerCase().equals(FDK_RUN_ARG))
            {
            	_fdkRun = true;
            }
            else
            {
                // get key value pair. "key=value" format
                String[] argumentStrings = arg.split("=");
                // split drops trailing empty strings, so "INPUT_PDT_PATH=" gives length 1 and
                // "INPUT_PDT_PATH=a=b" gives length 3. Both are rejected, so a value can never
                // contain '='.
                if (argumentStrings.length != 2)
                {
                    System.err.println("ERROR: Unknown Argument: [" + arg + "].");
                    error = true;
                    break;
                }

                // remove spaces and make the case sensitivity of the key insensitive.
                String keyString = argumentStrings[0].trim().toUpperCase();

                // current string is the value. not to be uppered because it can be a file path which is case sensitive.
                String valueString = argumentStrings[1];

                if (inputPdtPath == null && keyString.equals(INPUT_PDT_PATH_ARG_TEXT.trim().toUpperCase()))
                {
                	inputPdtPath = valueString;
                }
                else if (outputPdtPath == null && keyString.toUpperCase().trim().equals(OUTPUT_PDT_PATH_ARG_TEXT.trim().toUpperCase()))
                {
                	outputPdtPath = valueString;
                }
                else if (_exportXmlEnabled && keyString.toUpperCase().equals(EXPORT_XML_FROM_FILE_ARG.toUpperCase()))
                {
                	_inputForXmlExport = valueString;
                	// load to GUI set as false only if we arrived here.
                	_loadGUI = false;
                }
                else if (keyString.toUpperCase().equals(IMPORT_SENSORS_FROM_ARG.toUpperCase()))
                {
                	_importExternalFilesPath = valueString;
                }
                else if (keyString.toUpperCase().equals(PDT_PACKAGE_FROM_ARG.toUpperCase()))
                {
                	_pdtPackageXml = valueString;
                }
                else if (keyString.toUpperCase().equals(PDT_PACKAGE_TO_ARG.toUpperCase()))
                {
                	_pdtPackageDest = valueString;
                }
                else if (keyString.toUpperCase().equals(SENSOR_FILTERING_XML_ARG.toUpperCase()))
                {
                	_sensorFilteringXmlPath = valueString;
                }
                else if (keyString.toUpperCase().equals(EXECUTION_ENV_ARG.toUpperCase()))
                {
                	// An unrecognised environment name is reported but does not set error, so
                	// parsing continues with the next argument.
                	try
                	{
                		DataStore.getInstance().setFdkExecutionEnv(Enums.ExecutionEnvironments.getValueByPDTExName(valueString));
                	}
                	catch (Exception e)
                	{
    	                System.err.println("Error while trying to parse the excution env. arguemnt: " + valueString);
                	}
                }
                else if (keyString.toUpperCase().equals(EXTERNAL_INFO_XML_ARG.toUpperCase()))
                {
                	_externalInfoXmlPath = valueString;
                }
                else
                {
                    System.err.println("ERROR: Unknown Argument: [" + argumentStrings[0] + "].");
                    error = true;
                    break;
                }
            }
        }

        if (error)
        {
            System.err.println(USAGE_MESSAGE);
        }
    }

	/**
	 * read specific properties from a predefined config galveRen configuration file.
	 * this function reads the predefined file, and assign variables according to
	 * the values that were read.
	 */
	public static void readConfigFile()
	{
		// Resolved against the working directory. A missing file leaves both feature flags false.
		File configFile = new File(CONFIG_FILE_PATH);

		// in case it doesn't exist it's as we wouldn't have read it
		if (!configFile.exists())
		{
			return;
		}

		String line = null;
		BufferedReader in = null;

		try
		{
			in = new BufferedReader(new FileReader(configFile.getAbsolutePath()));

			while ((line = in.readLine()) != null)
			{
				String[] linePieces;

				// separate the comment section
				linePieces = line.split("#");

				// A line made only of '#' characters splits to an empty array and is skipped.
				if (linePieces.length == 0)
				{
					continue;
				}

				// at the moment we only want the first piece
				String actualConfigText = linePieces[0];

				// split at white spaces
				linePieces = actualConfigText.split("\\s+");
				// Example: "EXPORT_XML true  # note" keeps "EXPORT_XML true  ", which splits into
				// two pieces. A line with leading whitespace gets an empty first piece and three
				// pieces, so it is ignored, as are blank lines.
				if (linePieces.length != 2)
				{
					// every feature line consist of 2 pieces: textID + value
					continue;
				}

				// Name and value are both upper-cased, so "export_xml True" also enables the
				// feature. Only the value TRUE turns a flag on, and nothing turns one off.
				String feature = linePieces[0].toUpperCase();
				String value = linePieces[1].toUpperCase();

				if (feature.equals("EXPORT_XML") && value.equals("TRUE"))
				{
					_exportXmlEnabled = true;
				}

				if (feature.equals("MULTI_EDIT") && value.equals("TRUE"))
				{
					_multiEditEnabled = true;
				}
			}

		}
		catch (FileNotFoundException e)
		{
			e.printStackTrace();
		}
		catch (IOException e)
		{
			e.printStackTrace();
		}
		finally
		{
			try
			{
				if (in != null)
					in.close();
			}
			catch (IOException e)
			{
				e.printStackTrace();
			}
		}
	}

	/**
	 * entry point of the editor
	 *
	 */
	public static void main(String[] args)
	{
		// The order matters: the SWT jar is added before anything uses SWT, and the config flags
		// must be set before parseArguments checks them.
		loadSwtLib();
		readConfigFile();
		parseArguments(args);
		
		// Package mode needs both arguments; with only one, nothing is built and the GUI still
		// opens. A build failure returns from main at once, skipping the export and the GUI.
		// auto_xml is forwarded to the package through setExportXml.
		if (_pdtPackageXml != null && _pdtPackageDest != null)
		{
			_loadGUI = false;
			PdtPackage pdtPackage = new PdtPackage();
			pdtPackage.setExportXml(_autoExportXml);
			try
			{
				pdtPackage.BuildPackage(_pdtPackageXml);
			}
			catch (Exception e)
			{
                System.err.println("Package building has failed: " + e.getMessage());
				return;
			}
			pdtPackage.writePackage(_pdtPackageDest);
		}
		
		// The store is cleared first, so only this file is loaded. An NVAR package is loaded
		// through its XML and fails if no current PDT file results. Any other path is treated as a
		// binary PDT whose XML destination is the input path plus ".xml", e.g. "a.pdt" gives
		// "a.pdt.xml". A failure prints a message and main continues.
		if (_inputForXmlExport != null)
		{
			DataStore dataStore = DataStore.getInstance();
			DataStore.getInstance().clearData();
			try
            {
				if (NvarPackage.isNVARPackage(_inputForXmlExport))
				{
					DataStore.getInstance().setNVARPackageXml(_inputForXmlExport);
					DataStore.getInstance().loadNVARPackage(_inputForXmlExport);
					if (DataStore.getInstance().getCurrentPdtFile() == null)
					{
						throw new Exception("Bad PDT file");
					}
				}
				else
				{
					dataStore.setXmlDestPath(new File(_inputForXmlExport + ".xml"));
					dataStore.loadFromPdtBin(new PdtFile(_inputForXmlExport));					
				}
            }
			catch (Exception e)
            {
	            System.out.println("Failed to export The XML representation: " + e.getMessage());
            }
		}

		if (_loadGUI)
		{
			// get the default display
			Display display = Display.getDefault();
			System.err.println("Initialization Succeeded");
			// Runs the window code with the display's realm as the default, which the data-binding
			// observables in the windows need.
			Realm.runWithDefault(SWTObservables.getRealm(display), new Runnable()
				{
				    public void run()
				    {
						// An FDK run picks FDK_RUN_PROJECT when silent_validation was given and
						// FDK_EDIT_PDT otherwise, and always loads external info, even with a null
						// path and outside the try below. Without an FDK run, external info is
						// loaded only when a path was given, and its failures are only printed.
						if (_fdkRun)
						{
							if (_silentValidation)
							{
								DataStore.getInstance().setRunType(DataStore.RunType.FDK_RUN_PROJECT);
							}
							else
							{
								DataStore.getInstance().setRunType(DataStore.RunType.FDK_EDIT_PDT);
							}
							
							DataStore.getInstance().initPDTExternalInfo(_externalInfoXmlPath);
						}
						else if (_externalInfoXmlPath != null) 
						{
							try
							{
								DataStore.getInstance().initPDTExternalInfo(_externalInfoXmlPath);
							}
							catch(Exception e)
							{
								System.out.println("Failed loading the external info file: " + e.getMessage());
							}
						}
						
				        try
				        {
							// _multi can be true only when MULTI_EDIT was enabled in config.txt.
							// The main window receives both paths, which may be null, plus the
							// import and filtering settings before open.
							if (_multi)
							{
								MultiPdtEdit multiEdit = new MultiPdtEdit(_autoExportXml);
								multiEdit.open();
							}
							else
							{
								NewMainWindow mainWindow = new NewMainWindow(inputPdtPath, outputPdtPath, _silentValidation, _autoExportXml);
								mainWindow.setImportProperties(_importExternalFilesPath, _keepOnlyImportedSensors);
								mainWindow.setSensorFilteringProperties(_sensorFilteringXmlPath);

								mainWindow.open();
							}
				        }
				        catch (Exception e)
				        {
				            e.printStackTrace();
				        }
				    }
				});
		}
		else
		{
			System.err.println("Initialization Succeeded");
		}
	}
}
