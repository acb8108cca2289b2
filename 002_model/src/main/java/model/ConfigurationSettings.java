/*
 * Keeps the launcher's memory sizes, library and driver paths, extra JVM parameters and java
 * executable path, and stores them as "Tag : value" lines. The memory defaults depend on
 * Utility.is64BitArchitecture. loadConfig records the file's absolute path and, when that is a
 * regular file, loadSettings overwrites fields from matching tags. validateSettings appends ERROR
 * and WARNING lines to a caller's StringBuilder, and writeSettings rewrites the whole file at
 * configFilePath from the current fields. Setters turn null into the field defaults, so the path
 * fields are never null and the empty-string tests in the get...Supported methods cannot throw.
 */
package model;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;

/**
 * Holds the launcher settings and reads them from / writes them to the config file.
 *
 */
public class ConfigurationSettings {
	
	/**
	 * Tags are matched against the trimmed text before the first colon of a line, so a tag must
	 * not contain a colon. The same constants name the lines that are written back.
	 */
	public static final String MEMORY_MAX_TAG = "Memory_Max_MB";
	public static final String MEMORY_INITIAL_TAG = "Memory_Initial_MB";
	public static final String PATH_TO_AR_API_LIB_TAG = "Path_To_ARAPI_LIB";
	public static final String PATH_TO_OJDBC_DRIVER_TAG = "Oracle_Driver_Location";
	public static final String PATH_TO_MSSQL_DRIVER_TAG = "MSSQL_Driver_Location";
	public static final String OTHER_JVM_PARAMS_TAG = "Other_RT_Params";
	public static final String PATH_TO_JAVA_EXE_TAG = "Path_To_Java_Exec";

	/**
	 * A file without this tag leaves configVersion at its prior value, which starts as
	 * CONFIG_VERSION.
	 */
	public static final String CONFIG_VERSION_TAG = "ConfigVersion";

	/**
	 * This is a relative name, resolved against the working directory. It is the default for
	 * configFilePath and the file loadConfig reads when given null.
	 */
	public static final String CONFIG_FILE_NAME = "config.cfg";
	public static final String CONFIG_VERSION = "3.7";

	/**
	 * Defaults are in MB: 1024 max and 512 initial on a 64-bit system, and 512 and 128 otherwise.
	 * Valid numeric tags in the file replace them.
	 */
	private int maxMemory = Utility.is64BitArchitecture() ? 1024 : 512;
	private int initMemory = Utility.is64BitArchitecture() ? 512 : 128;
	/**
	 * An empty string means the library or driver is not configured; the get...Supported methods
	 * test exactly that.
	 */
	private String arApiPath = "";
	private String ojdbcPath = "";
	private String mssqlPath = "";
	private String otherJVMParams = "";
	/**
	 * Also the fallback that setPathToJava(null) restores.
	 */
	private String pathToJava = "java";  

	private String configFilePath = CONFIG_FILE_NAME;
	
	/**
	 * Overwritten from the file on load. writeSettings writes it back unchanged, so an older file
	 * keeps its old version when saved and isCurrentVersion stays false for it.
	 */
	private String configVersion = CONFIG_VERSION;

	/**
	 * @return the initialMemory
	 */
	public int getInitialMemory() {
		return initMemory;
	}

	/**
	 * @param initialMemory the initialMemory to set
	 */
	public void setInitialMemory(int initialMemory) {
		this.initMemory = initialMemory;
	}

	/**
	 * @return the configFilePath
	 */
	public String getConfigFilePath() {
		return configFilePath;
	}

	/**
	 * @return the maxMemory
	 */
	public int getMaxMemory() {
		return maxMemory;
	}

	/**
	 * @param maxMemory the maxMemory to set
	 */
	public void setMaxMemory(int maxMemory) {
		this.maxMemory = maxMemory;
	}

	/**
	 * @return the arApiPath
	 */
	public String getARAPILib() {
		return arApiPath;
	}

	/**
	 * True for any non-empty path that was loaded or set, whether or not it is valid;
	 * validateSettings does the actual check.
	 */
	public boolean getARAPISupported(){
		return !arApiPath.isEmpty();
	}
	
	public String getOracleDriverPath(){
		return ojdbcPath;
	}
	
	public String getSQLServerDriverPath(){
		return mssqlPath;
	}

	public boolean getOracleSupported(){
		return !ojdbcPath.isEmpty();
	}
	
	public boolean getSQLServerSupported(){
		return !mssqlPath.isEmpty();
	}
	
	
	/**
	 * Clear the arApiPath
	 */
	public void setARAPIUnsupported(){
		this.arApiPath = "";
	}
	
	/**
	 * Clear the ojdbcPath
	 */
	public void setOracleUnsupported(){
		this.ojdbcPath = "";
	}
	
	/**
	 * Clear the mssqlPath
	 */
	public void setSQLServerUnsupported(){
		this.mssqlPath = "";
	}
	
	/**
	 * @return the pathToJava
	 */
	public String getPathToJava(){
		return pathToJava;
	}
	
	/**
	 * @param newPath the pathToJava to set
	 */
	public void setPathToJava(String newPath){
		if(newPath == null){
			// A null path falls back to the field's initial default.
			this.pathToJava = "java";
		}else{
			this.pathToJava = newPath;
		}

	}
	
	/**
	 * @param arApiPath the arApiPath to set
	 */
	public void setARAPILib(String arApiPath) {
		if(arApiPath == null){
			this.arApiPath = "";
		}else{
			this.arApiPath = arApiPath;
		}

	}

	/**
	 * @param ojdbcLocation the ojdbcPath to set
	 */
	public void setOracleDriverPath(String ojdbcLocation) {
		if(ojdbcLocation == null){
			this.ojdbcPath = "";
		}else{
			this.ojdbcPath = ojdbcLocation;
		}

	}
	
	/**
	 * @param mssqlLocation the mssqlPath to set
	 */
	public void setSQLServerDriverPath(String mssqlLocation) {
		if(mssqlLocation == null){
			this.mssqlPath = "";
		}else{
			this.mssqlPath = mssqlLocation;
		}

	}

	/**
	 * @param configFilePath the configFilePath to set
	 */
	public void setConfigFilePath(String configFilePath) {
		// Null restores the relative default name rather than leaving the path unset, so
		// writeSettings always has a path to open.
		if(configFilePath == null){
			this.configFilePath = CONFIG_FILE_NAME;
		}else{
			this.configFilePath = configFilePath;
		}
		
	}

	/**
	 * @return the otherJVMParams
	 */
	public String getOtherJVMParams() {
		return otherJVMParams;
	}

	/**
	 * @param otherJVMParams the otherJVMParams to set
	 */
	public void setOtherJVMParams(String otherJVMParams) {
		if(otherJVMParams == null){
			this.otherJVMParams = "";
		}else{
			this.otherJVMParams = otherJVMParams;
		}
		
	}

	/**
	 * A null argument selects config.cfg in the working directory. The absolute path is stored
	 * before the existence check, so even when false is returned because no regular file is there,
	 * a later writeSettings creates the file at that location.
	 */
	public boolean loadConfig(File cfgFile) throws Exception{
		if(cfgFile == null) cfgFile = new File(ConfigurationSettings.CONFIG_FILE_NAME);
		this.configFilePath = cfgFile.getAbsolutePath();
		if(cfgFile.isFile()){
			return loadSettings(cfgFile);	
		}else{
			return false;
		}
	}
	
	/**
	 * Each line is split at its first colon only, so a Windows path keeps its own colon. For
	 * example, "Path_To_ARAPI_LIB : C:\lib" gives the header "Path_To_ARAPI_LIB" and the value
	 * "C:\lib". Lines without a colon and unknown tags are ignored, and a repeated tag keeps its
	 * last value.
	 */
	private boolean loadSettings(File cfgFile) throws Exception{

		BufferedReader reader;
		try {
			reader = new BufferedReader(new FileReader(cfgFile));
		} catch (FileNotFoundException ex) {
			throw new Exception(String.format("ERROR: Unable to find config file [%s]\n",cfgFile.getAbsoluteFile()),ex);
		}

		try {
			String line = reader.readLine();
			String[] splitLine;

			while(line != null){
				splitLine = line.split(":",2);
				if ((splitLine.length >= 2)&&(splitLine[0] != null)&&(splitLine[1] != null)){
					String header = splitLine[0].trim(); 
					String value = splitLine[1].trim();
					// Every pair, recognised or not, is echoed to standard output as it is read.
					System.out.printf("%s:%s\n", header, value);
					switch(header){
					case CONFIG_VERSION_TAG:
						this.configVersion = value;
						break;
					case MEMORY_MAX_TAG:
						// A non-integer value such as "1g" is dropped, and the earlier value (the
						// default or an earlier line's) is kept.
						try {
							this.maxMemory = Integer.parseInt(value);
						} catch (NumberFormatException ex) {

						}
						break;
					case MEMORY_INITIAL_TAG:
						try {
							this.initMemory = Integer.parseInt(value);
						} catch (NumberFormatException ex) {

						}
						break;
					case PATH_TO_AR_API_LIB_TAG:
						// Path values are stored exactly as read; validateSettings is where they
						// are tested.
						this.arApiPath = value;
						break;
					case PATH_TO_OJDBC_DRIVER_TAG:
						this.ojdbcPath = value;
						break;
					case PATH_TO_MSSQL_DRIVER_TAG:
						this.mssqlPath = value;
						break;
					case OTHER_JVM_PARAMS_TAG:
						this.otherJVMParams = value;
						break;
					case PATH_TO_JAVA_EXE_TAG:
						this.pathToJava = value;
						break;
					}

				}
				line = reader.readLine();
			}

		} catch (IOException ex) {
			throw new Exception(String.format("ERROR: Failure while reading config file %s\n",cfgFile.getAbsoluteFile()),ex);
		}finally {
			try {
				reader.close();
			} catch (IOException ex) {

			}
		}
		// True means the file was opened and read, not that any tag was found.
		return true;
	}
	
	/**
	 * Ensures that the settings held are valid and can be written.
	 * @param messages a StringBuilder which holds warning messages 
	 * @return true if no errors exist
	 */
	public boolean validateSettings(StringBuilder messages){
		// Only a max below initial, or an AR API path that is not a directory, counts as an error.
		// Failed jar checks only add WARNING lines and leave the result true. For example, max 256
		// with initial 512 appends an ERROR line and returns false.
		boolean hasErrors =  false;
		if (this.maxMemory<this.initMemory){
			messages.append("ERROR: Max Memory should not be less than Initial Memory.\n");
			hasErrors = true;
		}
		
		if (!this.arApiPath.isEmpty()){
			File f = new File(arApiPath);
			// A directory is further checked by Utility.checkForARAPIJars, and that check's
			// exception message is embedded in the warning.
			if(f.isDirectory()){
				try{
					Utility.checkForARAPIJars(f);
				}catch(Exception ex){
					messages.append(String.format("WARNING: AR API Library directory indicated does not contain all required API files to support AR System interaction\n     [%s]\n",ex.getMessage()));
				}
			}else{
				messages.append("ERROR: AR API Library path is not a valid directory.\n");
				hasErrors = true;
			}
		}
		
		// Empty paths are skipped, so an unconfigured driver produces no message at all.
		if (!this.ojdbcPath.isEmpty()){
			try{
				File f = new File(ojdbcPath);
				Utility.checkForOracleDriver(f);
			}catch(Exception ex){
				messages.append(String.format("WARNING: The Oracle Driver indicated is invalid. Select the location of file ojdbc6.jar or ojdbc7.jar\n     [%s]\n",ex.getMessage()));
			}
		}
		
		if (!this.mssqlPath.isEmpty()){
			try{
				File f = new File(mssqlPath);
				Utility.checkForSQLServerDriver(f);
			}catch(Exception ex){
				messages.append(String.format("WARNING: The SQL Server Driver indicated is invalid. Select the location of file sqljdbc42.jar or mssql-jdbc-6.2.2.jre8.jar\n     [%s]\n",ex.getMessage()));
			}
		}
			
		return !hasErrors;
	}

	/**
	 * Check to see if the config file referenced by configFilePath exists.
	 * @return if the config file exists.
	 */
	public boolean cfgFileExists(){
		return (configFilePath != null && new File(configFilePath).isFile());
	}

	public boolean isCurrentVersion(){
		return this.configVersion.equals(ConfigurationSettings.CONFIG_VERSION);
	}
	
	/**
	 * Creates the file if it is missing, then truncates it and writes every field in a fixed
	 * order, one "tag : value" per line with the platform line separator. The split at the first
	 * colon and the trim in loadSettings remove the spaces, so single-line values read back as
	 * their trimmed form. Returns true or throws, and does not call validateSettings first.
	 */
	public boolean writeSettings() throws Exception{

		File configFile = new File(this.configFilePath);
		if (!configFile.isFile()){
			try{
				configFile.createNewFile();
			}catch(IOException ex){
				throw new Exception(String.format("ERROR: Unable to create config file [%s]\n%s",configFile.getAbsolutePath(),ex.getMessage()));
			}
		}
		
		// Checked after creation, so a read-only existing file is rejected before anything
		// truncates it.
		if(!configFile.canWrite()){
			throw new Exception(String.format("ERROR: Unable to write to config file [%s]\n",configFile.getAbsolutePath()));
		}

		BufferedWriter writer;
		try {
			// With append set to false, the previous contents are replaced rather than added to.
			writer = new BufferedWriter(new FileWriter(configFile, false));
		} catch (IOException ex) {
			throw new Exception(String.format("ERROR: Error while writing to config file [%s]\n%s\n",configFile.getAbsolutePath(),ex.getMessage()), ex);
		}

		try {

			writer.write(String.format("%s : %s%n", CONFIG_VERSION_TAG, this.configVersion));
			writer.write(String.format("%s : %d%n", MEMORY_INITIAL_TAG, this.initMemory));
			writer.write(String.format("%s : %d%n", MEMORY_MAX_TAG, this.maxMemory));
			writer.write(String.format("%s : %s%n", PATH_TO_JAVA_EXE_TAG, this.pathToJava));
			writer.write(String.format("%s : %s%n", PATH_TO_AR_API_LIB_TAG, this.arApiPath));
			writer.write(String.format("%s : %s%n", PATH_TO_OJDBC_DRIVER_TAG, this.ojdbcPath));
			writer.write(String.format("%s : %s%n", PATH_TO_MSSQL_DRIVER_TAG, this.mssqlPath));
			writer.write(String.format("%s : %s%n", OTHER_JVM_PARAMS_TAG, this.otherJVMParams));
			writer.flush();
		} catch (IOException ex) {
			throw new Exception(String.format("ERROR: Failure while writing config file %s\n",configFile.getAbsolutePath()),ex);
		}finally {
			try {
				writer.close();
			} catch (IOException ex) {

			}
		}
		return true;

	}


}
