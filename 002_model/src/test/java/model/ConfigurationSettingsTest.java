/*
 * Exercises ConfigurationSettings: reading "Key : value" lines from a config file, the defaults
 * kept when a file or value is missing, validation that appends ERROR and WARNING lines to a
 * caller's StringBuilder, and a write then load round trip. Each test builds its files in a fresh
 * TemporaryFolder, so no test sees another's files. One test changes the os.arch system property
 * and restores it afterwards.
 */
package model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;

import org.junit.Assume;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ConfigurationSettingsTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * Creates any missing parent folders first, so names such as lib/arapi9.1.jar work.
	 */
	private File write(String name, String text) throws IOException {
		File f = new File(tmp.getRoot(), name);
		f.getParentFile().mkdirs();
		try (FileWriter w = new FileWriter(f)) {
			w.write(text);
		}
		return f;
	}

	/**
	 * The collected messages double as the assertion text, so a wrong result shows what validation
	 * said.
	 */
	private String validate(ConfigurationSettings settings, boolean expected) {
		StringBuilder messages = new StringBuilder();
		assertEquals(messages.toString(), expected, settings.validateSettings(messages));
		return messages.toString();
	}

	@Test
	public void loadReadsKnownKeys() throws Exception {
		// Covers a value that is not a number, an unknown key, a colon inside a value and a line
		// with no colon. Loading is expected to succeed despite all of them.
		File cfg = write("config.cfg", "Memory_Max_MB : 2048\nMemory_Initial_MB : lots\nUnknown_Key : 1\n"
				+ "Path_To_ARAPI_LIB : C:\\AR\\lib\nOther_RT_Params : -Dx=a:b\nno colon here\n");
		ConfigurationSettings settings = new ConfigurationSettings();
		int initial = settings.getInitialMemory();
		assertTrue(settings.loadConfig(cfg));
		assertEquals(2048, settings.getMaxMemory());
		// The non-numeric value leaves the constructor's default in place.
		assertEquals(initial, settings.getInitialMemory());
		assertEquals("C:\\AR\\lib", settings.getARAPILib());
		assertEquals("-Dx=a:b", settings.getOtherJVMParams());
		// A file with no ConfigVersion key is expected to count as current.
		assertTrue(settings.isCurrentVersion());
	}

	@Test
	public void missingFileKeepsDefaults() throws Exception {
		File cfg = new File(tmp.getRoot(), "config.cfg");
		ConfigurationSettings settings = new ConfigurationSettings();
		// A missing file reports false but the settings still record its absolute path.
		assertFalse(settings.loadConfig(cfg));
		assertEquals(cfg.getAbsolutePath(), settings.getConfigFilePath());
		assertFalse(settings.cfgFileExists());
		assertEquals("java", settings.getPathToJava());
		assertFalse(settings.getARAPISupported());
	}

	@Test
	public void validateReportsErrors() throws Exception {
		ConfigurationSettings settings = new ConfigurationSettings();
		settings.setInitialMemory(512);
		settings.setMaxMemory(256);
		// When max is below initial, an ERROR is produced and validation returns false.
		assertEquals("ERROR: Max Memory should not be less than Initial Memory.\n", validate(settings, false));

		settings.setMaxMemory(512);
		// Points the library path at a plain file so the directory check fails.
		settings.setARAPILib(write("lib.jar", "").getPath());
		assertEquals("ERROR: AR API Library path is not a valid directory.\n", validate(settings, false));
	}

	@Test
	public void validateChecksArApiJars() throws Exception {
		for (String jar : new String[] {"arapiext9.1.jar", "arapi9.1.jar", "log4j-1.2.14.jar"}) {
			write("lib/" + jar, "");
		}
		ConfigurationSettings settings = new ConfigurationSettings();
		settings.setARAPILib(new File(tmp.getRoot(), "lib").getPath());
		assertTrue(validate(settings, true).startsWith("WARNING: AR API Library directory"));

		write("lib/ardoc9.1.jar", "");
		assertEquals("", validate(settings, true));
	}

	@Test
	public void validateChecksDriverNames() throws Exception {
		ConfigurationSettings settings = new ConfigurationSettings();
		settings.setOracleDriverPath(write("oracle.jar", "").getPath());
		settings.setSQLServerDriverPath(write("sqljdbc4.jar", "").getPath());
		// Misnamed driver files only produce warnings, so validation still returns true.
		String messages = validate(settings, true);
		assertTrue(messages, messages.contains("WARNING: The Oracle Driver indicated is invalid."));
		assertTrue(messages, messages.contains("WARNING: The SQL Server Driver indicated is invalid."));
		assertTrue(messages, messages.contains("[Selected file must be named sqljdbc42.jar or mssql-jdbc-6.2.2.jre8.jar]"));

		settings.setOracleDriverPath(write("ojdbc7.jar", "").getPath());
		settings.setSQLServerDriverPath(write("mssql-jdbc-6.2.2.jre8.jar", "").getPath());
		assertEquals("", validate(settings, true));
	}

	@Test
	public void savedSettingsLoadBack() throws Exception {
		ConfigurationSettings settings = new ConfigurationSettings();
		settings.setConfigFilePath(new File(tmp.getRoot(), "config.cfg").getPath());
		settings.setInitialMemory(256);
		settings.setMaxMemory(768);
		// A null Java path is expected to be written and read back as "java".
		settings.setPathToJava(null);
		settings.setOracleDriverPath("D:\\drivers\\ojdbc7.jar");
		settings.setSQLServerDriverPath("mssql.jar");
		settings.setSQLServerUnsupported();
		settings.setOtherJVMParams("-Xss2m");
		assertTrue(settings.writeSettings());
		assertTrue(settings.cfgFileExists());

		ConfigurationSettings loaded = new ConfigurationSettings();
		assertTrue(loaded.loadConfig(new File(settings.getConfigFilePath())));
		assertEquals(256, loaded.getInitialMemory());
		assertEquals(768, loaded.getMaxMemory());
		assertEquals("java", loaded.getPathToJava());
		assertEquals("D:\\drivers\\ojdbc7.jar", loaded.getOracleDriverPath());
		// The unsupported SQL Server flag must survive the save and reload.
		assertFalse(loaded.getSQLServerSupported());
		assertEquals("-Xss2m", loaded.getOtherJVMParams());

		// /dev/full opens for writing but every write fails for lack of space. The test is skipped
		// where the device is missing or not writable.
		Assume.assumeTrue(new File("/dev/full").canWrite());
		settings.setConfigFilePath("/dev/full");
		try {
			settings.writeSettings();
			fail("A full disk was reported as written");
		} catch (Exception ex) {
			assertTrue(ex.getMessage(), ex.getMessage().startsWith("ERROR: Failure while writing config file"));
		}
	}

	@Test
	public void olderConfigVersionStaysOlder() throws Exception {
		File cfg = write("config.cfg", "ConfigVersion : 3.6\n");
		ConfigurationSettings settings = new ConfigurationSettings();
		settings.loadConfig(cfg);
		assertFalse(settings.isCurrentVersion());
		// Saving must not bump the stored version, so the reloaded file is still not current.
		settings.writeSettings();

		ConfigurationSettings loaded = new ConfigurationSettings();
		loaded.loadConfig(cfg);
		assertFalse(loaded.isCurrentVersion());
	}

	@Test
	public void platformSetsDefaults() throws Exception {
		// Runs only off Windows, where the default AR API folder is empty.
		Assume.assumeFalse(Utility.isWindows());
		assertEquals("", Utility.getDefaultARAPILibFolder());
		String arch = System.getProperty("os.arch");
		try {
			// The constructor reads os.arch, so each new instance picks up the value just set:
			// 32-bit x86 gives 512/128 MB, amd64 gives 1024/512 MB.
			System.setProperty("os.arch", "x86");
			ConfigurationSettings settings = new ConfigurationSettings();
			assertEquals(512, settings.getMaxMemory());
			assertEquals(128, settings.getInitialMemory());
			System.setProperty("os.arch", "amd64");
			settings = new ConfigurationSettings();
			assertEquals(1024, settings.getMaxMemory());
			assertEquals(512, settings.getInitialMemory());
		} finally {
			// Restores the real architecture so later tests see the true platform.
			System.setProperty("os.arch", arch);
		}
	}
}
