import java.io.File;
import java.text.ParseException;

import licensing.LicenceKeys;
import model.ConfigurationSettings;

/**
 * Shows a caller of the library: version, this machine's MAC, a licence key's characters and the
 * launcher settings loaded, validated and saved.
 *
 * java -cp 001_licensing/target/classes:002_model/target/classes example/Example.java [config file] [licence key]
 */
public class Example {

	public static void main(String[] args) throws Exception {
		System.out.printf("Version: %s\n", LicenceKeys.getVersion());
		System.out.printf("MAC Address: %s\n", LicenceKeys.getLocalMacAddress());

		// The key is checked only when a second argument is given, and only for its characters.
		if (args.length > 1) {
			try {
				LicenceKeys.validateKey(args[1]);
				System.out.println("Licence Key characters are valid.");
			} catch (ParseException ex) {
				System.out.println(ex.getMessage());
			}
		}

		ConfigurationSettings settings = new ConfigurationSettings();
		File cfgFile = args.length > 0 ? new File(args[0]) : null;
		if (!settings.loadConfig(cfgFile)) {
			System.out.printf("Config file [%s] not found, using the defaults.\n", settings.getConfigFilePath());
		}

		StringBuilder messages = new StringBuilder();
		// Messages are printed even when the result is true, since warnings do not make it false.
		boolean valid = settings.validateSettings(messages);
		System.out.print(messages);
		System.out.printf("Settings valid: %b\n", valid);

		// The settings are saved even when validation failed.
		settings.writeSettings();
		System.out.printf("Settings saved to [%s]\n", settings.getConfigFilePath());
	}
}
