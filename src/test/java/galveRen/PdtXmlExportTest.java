/*
 * The XML representation that DataStore writes, when a destination is set, on every load and save
 * of a PDT binary: one element per field, nested as the binary is.
 */
package galveRen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.xpath.XPathFactory;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class PdtXmlExportTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	private DataStore store = DataStore.getInstance();

	@Before
	@After
	public void clearStore() {
		store.clearData();
	}

	/** Loading and saving a PDT export every field to the XML destination. */
	@Test
	public void loadedAndSavedPdtExportEveryField() throws Exception {
		File bin = folder.newFile("pdt.bin");
		SamplePdt.saveAndClear(SamplePdt.build(bin.getPath()));

		File loadedXml = new File(folder.getRoot(), "loaded.xml");
		store.setXmlDestPath(loadedXml);
		PdtFile loaded = new PdtFile(bin.getPath());
		store.loadFromPdtBin(loaded);
		File savedXml = new File(folder.getRoot(), "saved.xml");
		store.setXmlDestPath(savedXml);
		store.saveToPdtBin(loaded);

		for (File xml : new File[] { loadedXml, savedXml }) {
			Document doc = parse(xml);
			assertEquals("4", text(doc, "/ISH/FormatVersion"));
			assertEquals("7", text(doc, "/ISH/SkuId"));
			String bdt = "/ISH/PdtEntry1/BdtInfo/";
			assertEquals("4", text(doc, bdt + "NumBdtElements"));
			assertEquals("209", text(doc, bdt + "BdtElement1/Bus2/HighSpeedSdaHold"));
			assertEquals("3", text(doc, bdt + "BdtElement3/FormFactor"));
			String hdt = "/ISH/PdtEntry2/SensorInfo/HDT/";
			assertEquals(String.valueOf(0x1234), text(doc, hdt + "Device2/VendorId"));
			assertEquals("1", text(doc, hdt + "Device2/Luid1/InstanceID"));
			String entry = "/ISH/PdtEntry2/SensorInfo/SDT/*[starts-with(name(), 'SensorEntry')]";
			String accel = entry + "[Luid/SensorType='115' and Luid/Flags='2']/";
			assertEquals("54", text(doc, accel + "updateModeByte")); // bus 2, GPIO 1, calibration 3
			assertEquals("12", text(doc, accel + "Payload2/GPIO2/PinNumber"));
			assertEquals("-5", text(doc, accel + "Payload3/Scaling/Offset/OffsetX"));
			assertEquals("-8191", text(doc, accel + "Payload3/Scaling/Matrix/Mat12")); // -0.25 at scale 32766
			assertEquals("1200", text(doc, entry + "[Luid/SensorType='65']/Payload2/AlsCalibrationV1/Step3/LuxValue"));
			assertEquals("250", text(doc, entry + "[Luid/SensorType='1024']/Payload1/LidModeConfiguration/ConfigurationRow2/ExitAngle"));
		}
		// Both exports hold the same fields with the same values, in the order of the binary.
		assertEquals(leafTexts(parse(loadedXml)), leafTexts(parse(savedXml)));
	}

	/** A load that fails still exports what was read; a folder destination gets PDT_content.xml. */
	@Test
	public void failedLoadExportsWhatWasReadIntoFolder() throws Exception {
		byte[] content = SamplePdt.build(null).getPdtBinaryContent();
		File dir = folder.newFolder("xml");
		store.setXmlDestPath(dir);
		try {
			// Cut inside the second bus of the I2C board table.
			store.loadFromPdtBin(new PdtFile(null), Arrays.copyOf(content, 40));
			fail();
		} catch (Exception expected) {
		}
		Document doc = parse(new File(dir, "PDT_content.xml"));
		assertEquals("4", text(doc, "/ISH/FormatVersion"));
		assertEquals("109", text(doc, "/ISH/PdtEntry1/BdtInfo/BdtElement1/Bus1/HighSpeedSdaHold"));
	}

	private static Document parse(File xml) throws Exception {
		return DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(xml);
	}

	private static String text(Document doc, String xpath) throws Exception {
		Node node = (Node) XPathFactory.newInstance().newXPath().evaluate(xpath, doc, javax.xml.xpath.XPathConstants.NODE);
		if (node == null)
			throw new AssertionError("No element " + xpath);
		return node.getTextContent();
	}

	/** The text of every element without child elements, in document order. */
	private static ArrayList<String> leafTexts(Document doc) {
		ArrayList<String> res = new ArrayList<String>();
		NodeList all = doc.getElementsByTagName("*");
		for (int i = 0; i < all.getLength(); i++) {
			Element e = (Element) all.item(i);
			if (e.getElementsByTagName("*").getLength() == 0)
				res.add(e.getTextContent());
		}
		return res;
	}
}
