/*
 * Static helpers that locate and check external library files and read platform details from
 * system properties and environment variables. getDefaultARAPILibFolder tries the Windows install
 * folders in getWINDefaultARAPI and then runs checkForARAPIJars. That check takes a version suffix
 * from an arapiext jar and requires the matching arapi and ardoc jars plus the log4j jar, looking
 * each one up through hasFile. The driver checks look only at whether the file exists and at its
 * name, and every check reports failure by throwing an Exception whose message callers show. The
 * TYPE_ constants are plain int codes.
 */
package model;

import java.io.File;
import java.io.FilenameFilter;

public class Utility {

	/**
	 * These statics are not final, and the checks read them at each call, so changing one changes
	 * which files are accepted.
	 */
	public static String AR_API_JAR_PREFIX = "arapi";
	public static String AR_API_JAR_EXT_PREFIX = "arapiext";
	public static String AR_API_JAR_DOC_PREFIX = "ardoc";
	public static String AR_API_LOG4J = "log4j-1.2.14.jar";
	
	/**
	 * Tries up to four candidate folders in order: the arserver\api\lib and api\lib layouts under
	 * ProgramW6432, then the same two under ProgramFiles(X86). It keeps the first that is a
	 * directory, printing each attempted path, and returns null when none exists.
	 */
	public static File getWINDefaultARAPI(){
		File f;
		f = new File(String.format("%s\\BMC Software\\AR System\\arserver\\api\\lib",System.getenv("ProgramW6432")));
		System.out.printf("Default AR API Path: %s",f.getAbsolutePath());
		if(!f.isDirectory()){
			f = new File(String.format("%s\\BMC Software\\AR System\\api\\lib",System.getenv("ProgramW6432")));
			System.out.printf("Default AR API Path: %s",f.getAbsolutePath());
		}
		if(!f.isDirectory()){
			f = new File(String.format("%s\\BMC Software\\AR System\\arserver\\api\\lib",System.getenv("ProgramFiles(X86)")));
			System.out.printf("Default AR API Path: %s",f.getAbsolutePath());
		}
		
		if(!f.isDirectory()){
			f = new File(String.format("%s\\BMC Software\\AR System\\api\\lib",System.getenv("ProgramFiles(X86)")));
			System.out.printf("Default AR API Path: %s",f.getAbsolutePath());
		}
		
		if(f.isDirectory()){
			return f;
		}
		return null;
	}
	
	public static void checkForARAPIJars(File libFolder) throws Exception{
		
		//Get Version from arapiext
		File[] files = libFolder.listFiles(new FilenameFilter() {
			@Override
			public boolean accept(File dir, String name) {
				return name.startsWith(AR_API_JAR_EXT_PREFIX) && name.endsWith(".jar");
			}
		});

		if(files.length == 0){
			throw new  Exception(String.format("Unable to detect the %s... jar file in the folder %s." , AR_API_JAR_EXT_PREFIX, libFolder.getAbsolutePath()));
		}
		// The suffix is everything after the prefix, including the extension. For
		// arapiext91_build002.jar it is 91_build002.jar, so the required files become
		// arapi91_build002.jar and ardoc91_build002.jar. When several arapiext jars exist, the
		// first one returned by listFiles decides.
		String fileSuffix = files[0].getName().substring(AR_API_JAR_EXT_PREFIX.length());

		if(!hasFile(libFolder, AR_API_JAR_PREFIX+fileSuffix)) throw new Exception(String.format("Unable to detect the %s file in the folder %s." , AR_API_JAR_PREFIX+fileSuffix, libFolder.getAbsolutePath()));
		if(!hasFile(libFolder, AR_API_JAR_DOC_PREFIX+fileSuffix)) throw new Exception(String.format("Unable to detect the %s file in the folder %s." , AR_API_JAR_DOC_PREFIX+fileSuffix, libFolder.getAbsolutePath()));
		if(!hasFile(libFolder, AR_API_LOG4J)) throw new Exception(String.format("Unable to detect the %s file in the folder %s." , AR_API_LOG4J, libFolder.getAbsolutePath()));
		return;
	}

	public static void checkForOracleDriver(File ojdbcFile) throws Exception{
		if(!(ojdbcFile.exists() && ojdbcFile.isFile())){
			throw new Exception(String.format("Unable to locate file %s" , ojdbcFile));
		}else{
			// Any .jar whose name starts with ojdbc is accepted here.
			if(!(ojdbcFile.getName().endsWith(".jar")  && ojdbcFile.getName().startsWith("ojdbc"))){
				throw new Exception("Selected file must be named ojdbc6.jar or ojdbc7.jar");
			}
		}
		return;
	}
	
	public static void checkForSQLServerDriver(File mssqlFile) throws Exception{
		if(!(mssqlFile.exists() && mssqlFile.isFile())){
			throw new Exception(String.format("Unable to locate file %s" , mssqlFile));
		}else{
			// Only these two exact names pass.
			if(!(mssqlFile.getName().endsWith(".jar")  && (mssqlFile.getName().equals("sqljdbc42.jar") || mssqlFile.getName().equals("mssql-jdbc-6.2.2.jre8.jar")))){
				throw new Exception("Selected file must be named sqljdbc42.jar or mssql-jdbc-6.2.2.jre8.jar");
			}
		}
		return;
	}
	
	private static boolean hasFile(File dir, String fileName) {
		// Filters the directory listing to the exact name, then requires the match to be a regular
		// file, so a subfolder with that name does not count.
		File[] files = dir.listFiles((dir1, name) -> name.equals(fileName));
		if(files.length>0){
			if(files[0].isFile()) return true;
		}
		return false;
	}
	
	
	public static boolean isWindows() {
		return System.getProperty("os.name").toLowerCase().startsWith("windows");
	}
	
	public boolean isMacOS() {
		return System.getProperty("os.name").toLowerCase().startsWith("mac os x");
	}
	
	public static void logOSName(){
		System.out.printf("OS: %s\n", System.getProperty("os.name"));
	}
	
    public static boolean is64BitArchitecture() {
        // Off Windows, the JVM's os.arch decides: values such as amd64 or aarch64 end in 64. On
        // Windows the environment decides: a 32-bit process on 64-bit Windows sees x86 in
        // PROCESSOR_ARCHITECTURE but AMD64 in PROCESSOR_ARCHITEW6432.
        boolean is64Bit = System.getProperty("os.arch").endsWith("64");
        if (isWindows()) {
            String arch = System.getenv("PROCESSOR_ARCHITECTURE");
            String wow64Arch = System.getenv("PROCESSOR_ARCHITEW6432");
            return arch.endsWith("64") || (wow64Arch != null && wow64Arch.endsWith("64"));
        }
        return is64Bit;
    }
	
    /**
     * Returns the detected folder only if it passes checkForARAPIJars, whose exception propagates
     * to the caller. Off Windows, or when no folder is found, it returns an empty string, which
     * ConfigurationSettings treats as unsupported.
     */
    public static String getDefaultARAPILibFolder() throws Exception{
    	
    	if(isWindows()){
    		File f = getWINDefaultARAPI();
    		if(f != null){
    			checkForARAPIJars(f);
    			return f.getAbsolutePath();
    		}
    	}
    	return "";
    }
    
    /**
     * Across these constants the codes 0 through 12 each appear exactly once, so every code is
     * distinct.
     */
    public static final int TYPE_ABORT_RETRY_SKIP = 12;
    public static final int TYPE_ABORT_RETRY = 9;
    public static final int TYPE_ABORT_SKIP_OVERRIDE_RETRY = 7;
    public static final int TYPE_CANCEL_CONTINUE = 6;
    public static final int TYPE_ERROR = 2;
    
    public static final int TYPE_YESNOCANCEL = 5;
    public static final int TYPE_INFO = 0;  
    public static final int TYPE_YESNO = 4;  
    public static final int TYPE_CONFIRM = 3; 
    public static final int TYPE_WARNING = 1;  
    public static final int TYPE_USE_INVALIDATE_CANCEL = 10;
    public static final int TYPE_YESNO_WARNING = 8;
    public static final int TYPE_ABORT_RETRY_OVERRIDE = 11;

}
