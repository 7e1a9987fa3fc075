/*
 * Replacement for an outside packaging library, written from this project's callers (Launcher's
 * pdt_package_from / pdt_package_to arguments). It is not the original library; the input XML
 * format below is this replacement's own.
 */
package packaging;

import galveRen.DataStore;

import java.io.File;
import java.nio.file.Files;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Builds an NVAR package from an XML description and writes it through NvarPackage.
 *
 * Input XML:
 *   <PdtPackage Name="pdt">
 *     <Pdt Path="pdt.bin"/>
 *     <DebugConfiguration Path="trace_config"/>
 *   </PdtPackage>
 * Name (optional) is the PDT given name stored in the package. Pdt and DebugConfiguration are each
 * optional, at most once, but at least one must be there. A relative Path is resolved against the
 * XML file's folder. Other elements are ignored.
 *
 * With setExportXml(true), writePackage also exports the package as XML the way the editor does
 * for a loaded package: "<package>_XML_files/PDT_content.xml" and "trace_config.xml".
 */
public class PdtPackage {

	private boolean _exportXml = false;
	private NvarPackage _package = null;

	public PdtPackage() {
	}

	public void setExportXml(boolean exportXml) {
		_exportXml = exportXml;
	}

	/** Reads the XML description and the files it names into memory. */
	public void BuildPackage(String xmlPath) throws Exception {
		File xmlFile = new File(xmlPath);
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
		Document doc = factory.newDocumentBuilder().parse(xmlFile);
		Element root = doc.getDocumentElement();
		if (!root.getNodeName().equals("PdtPackage"))
			throw new Exception("Bad package XML file, the root element must be PdtPackage: " + xmlPath);

		File folder = xmlFile.getAbsoluteFile().getParentFile();
		byte[] pdtContent = readPart(root, "Pdt", folder);
		byte[] debugConfContent = readPart(root, "DebugConfiguration", folder);
		if (pdtContent == null && debugConfContent == null)
			throw new Exception("The package XML names neither a Pdt nor a DebugConfiguration file: " + xmlPath);

		NvarPackage nvarPackage = new NvarPackage();
		String name = root.getAttribute("Name");
		nvarPackage.setPdtGivenName(name.isEmpty() ? null : name);
		nvarPackage.setPdtContent(pdtContent);
		nvarPackage.setDebugConfContent(debugConfContent);
		_package = nvarPackage;
	}

	/**
	 * Writes the built package to destPath, then the XML export if it is on. Failures come out as
	 * RuntimeException, because the caller handles no checked exception here.
	 */
	public void writePackage(String destPath) {
		try {
			_package.setBinPath(destPath);
			_package.writeNvarPackage();
			System.out.println("An NVAR package has been saved at: " + destPath);
			if (_exportXml)
				exportXml(destPath);
		}
		catch (Exception e) {
			throw new RuntimeException("Package writing has failed: " + e.getMessage(), e);
		}
	}

	/** Loads the written package through DataStore, which writes the XML files as it reads. */
	private void exportXml(String packagePath) throws Exception {
		DataStore dataStore = DataStore.getInstance();
		dataStore.clearData();
		try {
			dataStore.setNVARPackageXml(packagePath);
			dataStore.loadNVARPackage(packagePath);
		}
		finally {
			// releases the package file and leaves no loaded data behind
			dataStore.clearData();
		}
	}

	/** Bytes of the file named by the only child element elementName, or null when there is none. */
	private static byte[] readPart(Element root, String elementName, File folder) throws Exception {
		Element part = null;
		for (Node n = root.getFirstChild(); n != null; n = n.getNextSibling()) {
			if (n.getNodeType() == Node.ELEMENT_NODE && n.getNodeName().equals(elementName)) {
				if (part != null)
					throw new Exception("The package XML has more than one " + elementName + " element.");
				part = (Element) n;
			}
		}
		if (part == null)
			return null;

		String path = part.getAttribute("Path");
		File file = new File(path);
		if (!file.isAbsolute())
			file = new File(folder, path);
		return Files.readAllBytes(file.toPath());
	}
}
