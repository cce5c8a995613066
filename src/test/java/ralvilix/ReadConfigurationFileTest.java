/*
 * Writes a configurationFile with a commented line, keys with odd spacing and case, an unknown key
 * and an empty value, then reads it and checks the parsed values.
 */
package ralvilix;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ReadConfigurationFileTest {
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	@Test
	public void readsKeysWithoutCaseOrSpacingAndSkipsCommentsAndUnknownKeys() throws Exception {
		File file = folder.newFile("configurationFile");
		// The commented 9 must not win over 5. The unknown key and the empty SSH Counter Timeout
		// must not stop the last line's 4 from being read.
		Files.write(file.toPath(), Arrays.asList("# ConnectionLimit = 9", "Connection Limit = 5",
				"Unknown Key = 1", "SSH Counter Timeout =", "cloud-ip = localhost", "ssh connection LIMIT=4"));

		ReadConfigurationFile configReader = new ReadConfigurationFile();
		configReader.readConfiguration(file.getPath());

		assertEquals(5, configReader.connectionLimit);
		assertEquals("localhost", configReader.cloudIP);
		assertEquals(4, configReader.sshCountLimit);
	}
}
