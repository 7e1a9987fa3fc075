package galveRen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.ArrayList;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import galveRen.validation.Validator;
import galveRen.validation.Validator.Issue;

/**
 * Ignored issues of an FDK run (fdk_run without external_info=): "Ignore Issue" and "Restore All
 * Ignored Issues" change the current PDT's list, Save writes it to pdt_external_info.xml beside
 * the PDT, and loading the PDT reads it back.
 */
public class IgnoredIssuesTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private DataStore _ds;

	@Before
	public void setUp() {
		_ds = DataStore.getInstance();
		_ds.clearData();
		_ds.setRunType(DataStore.RunType.FDK_EDIT_PDT);
		_ds.initPDTExternalInfo(null);
	}

	/** Loads (or, for a new folder, creates and saves) "pdt.bin": one device without sensors. */
	private PdtFile open(File dir) throws Exception {
		String path = new File(dir, "pdt.bin").getPath();
		PdtFile f;
		if (new File(path).exists()) {
			f = SamplePdt.load(path);
		}
		else {
			_ds.clearData();
			f = SamplePdt.newPdt(path);
			_ds.saveToPdtBin(f);
		}
		f.checkValidity(new Validator());
		return f;
	}

	/** The warning "This device has no sensors." of the PDT's only device. */
	private static Issue noSensors(PdtFile f) {
		ArrayList<Issue> issues = f.getAllIssues();
		assertEquals(1, issues.size());
		assertEquals("This device has no sensors.", issues.get(0).getBasicMessage());
		return issues.get(0);
	}

	@Test
	public void ignoredIssuesAreSavedReadBackAndRestored() throws Exception {
		File dir = tmp.newFolder();
		PdtFile f = open(dir);
		Issue issue = noSensors(f);
		assertTrue(f.hasActiveIssues() && issue.isIgnorable());

		f.ignoreIssue(issue);
		assertFalse(f.hasActiveIssues());
		f.saveAllIgnoredIssues();
		assertTrue(new File(dir, "pdt_external_info.xml").isFile());

		f = open(dir);
		assertFalse(f.hasActiveIssues());
		assertTrue(noSensors(f).isIgnored());
		assertTrue(f.hasIgnoredIssues());

		// Edit > Restore All Ignored Issues, then Save
		f.clearAllIgnoredIssues();
		assertTrue(f.hasActiveIssues());
		f.saveAllIgnoredIssues();

		f = open(dir);
		assertTrue(f.hasActiveIssues());
		assertFalse(f.hasIgnoredIssues());
	}

	@Test
	public void anotherPdtDoesNotTakeOverTheIgnoredIssues() throws Exception {
		PdtFile a = open(tmp.newFolder("a"));
		a.ignoreIssue(noSensors(a));
		a.saveAllIgnoredIssues();

		// File > Load of a PDT in a folder without pdt_external_info.xml
		File dirB = tmp.newFolder("b");
		PdtFile b = open(dirB);
		assertTrue(b.hasActiveIssues());
		b.saveAllIgnoredIssues();
		assertFalse(open(dirB).hasIgnoredIssues());
		assertFalse(open(tmp.getRoot().toPath().resolve("a").toFile()).hasActiveIssues());
	}
}
