/*
 * Reads runtime entries from the rtl_entries table, checks each one against Java classes found by
 * reflection on the classpath, and rewrites the table's negative-id rows with the entries that
 * have a Java implementation. main runs a fixed sequence: read the -s schema, open a connection,
 * check both version strings, load classes into the static classes map, fill javaentriesList, then
 * write it back. fillJavaEntries and addJavaEntries share the static maps javaentriesList and
 * jeNotSupportedTypes, so the fill must finish before the write. Each accepted entry is stored
 * under its positive source id, and the value holds the negated id that becomes the new table key.
 */
import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.URL;
import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import ru.cft.platform.configuration.utils.SettingHelper;
import ru.cft.platform.configuration.utils.Utils;

public class Uploader {

    private static final Logger log = LogManager.getLogger(Uploader.class);
    // подключение к БД
    private static String SCHEMA = "";
    private static final char DOT  = '.';
    private static final char SLASH = '/';
    private static final char BACK_SLASH = '\\';
    private static final String CLASS_SUFFIX = ".class";
    /**
     * Leading and trailing commas let a lookup of "," + name + "," match only a whole type name:
     * ",DATE," is found, but ",DAT," is not.
     */
    private static final String BASE_TYPES = ",BLOB,BOOLEAN,CLOB,DATE,INTEGER,NUMBER,RAW,STRING,TIMESTAMP,";
    private static final String PL_SQL = "PL_SQL";
    private static final String JAVA = "JAVA";
    /**
     * Minimum versions passed to the Version.ge check in checkVersion.
     */
    private static final String IBSO_VERSION = "7.3.7.3";
    private static final String JAVA_VERSION = "7.3.10";
    /**
     * Keyed by upper-cased simple class name, so a later class with the same simple name replaces
     * an earlier one; loadClasses fills it before fillJavaEntries looks anything up.
     */
    private static HashMap<String, Class<?>> classes;
    
    /**
     * One row to insert into rtl_entries: id becomes column 1, methodId and name form column 3,
     * type is column 4, params is column 5 (negative means NULL) and features is column 6. While
     * an entry is parked in jeNotSupportedTypes, id holds the source id of the entry it depends
     * on.
     */
    static class JavaEntries {
    	int id;
    	String methodId;
    	String name;
    	String type;
    	int params;
    	String features;

    	public JavaEntries(int id, String methodId, String name, String type, int params, String features) {
    		this.id = id;
    		this.methodId = methodId;
    		this.name = name;
    		this.type = type;
    		this.params = params;
    		this.features = features;
    	}    
    }
    /**
     * Accepted entries keyed by positive source id, each holding the negated id; dependent types
     * call containsKey on this map to test whether the entry they reference was accepted.
     */
    private static HashMap<Integer, JavaEntries> javaentriesList = new HashMap<Integer, JavaEntries>();
    /**
     * Type entries whose referenced entry was not yet accepted when their row was read, keyed by
     * their own source id; they are resolved after the query loop.
     */
    private static HashMap<Integer, JavaEntries> jeNotSupportedTypes = new HashMap<Integer, JavaEntries>();

    public static void main(String args[]) {
    	List<String> argsList = Arrays.asList(args);
    	if (argsList.contains("-s")) {
    		// If -s is the last argument, get throws IndexOutOfBoundsException because this
    		// position is past the end of the list.
    		int positionSchema = argsList.indexOf("-s")+1;
    		SCHEMA = argsList.get(positionSchema);
    	}
        // SCHEMA stays empty when -s is absent, and the run then stops with status 1.
        if (SCHEMA.isEmpty()) {
        	log.error("Parameter -s <SHEMA> is empty!");
        	System.exit(1);
        } 
        // config holds the connection URL, the user and the encrypted password at indexes 0, 1 and
        // 2, in the order openConnection takes them.
        String[] config = SettingHelper.parseConfig(SCHEMA);
        Connection connection = openConnection(config[0], config[1], config[2]);
        // проверим версию IBSO и java-компилятора
        if (!checkVersion(connection)) {
        	log.error("IBSO version must be " + IBSO_VERSION + " or higher and Java-compiler version must be " + JAVA_VERSION + " or higher!");
        	// A failed version check ends the run with status 0, unlike the missing-schema case.
        	System.exit(0);
        }
        // загрузим все классы IBSO
        classes = new HashMap<String, Class<?>>();
        // Must run before fillJavaEntries, which resolves every package name through classes.
        loadClasses();
        // построчно пройдемся по таблице java_entries в IBSO
        // проверим, что по ним есть скомпилированная java-часть
        fillJavaEntries(connection);
        // добавим fake java_entries в Kernel
        addJavaEntries(connection);
        // закрываем все
    	try {
			// A failure while closing is only printed; the run still logs its end.
			connection.close();
		} catch (SQLException e) {
			e.printStackTrace();
		}
        log.info("the end...");
    }
    
    
    /**
     * Загрузка всех методов ядра
     */
    private static void loadClasses() {
    	log.info("loading classes...");
    	String prefix = "";
    	Class<?> loadedClass = null;
    	
    	// The four package scans go through putAll, so for a repeated simple name the package
    	// scanned last wins.
    	prefix = "ru.cft.platform.business.runtime.core";
    	classes.putAll(getClassesInPackage(prefix));
    	
    	prefix = "ru.cft.platform.business.runtime.oracle";
    	classes.putAll(getClassesInPackage(prefix));
    	
    	prefix = "ru.cft.platform.business.app.runtime";
    	classes.putAll(getClassesInPackage(prefix));
    	
    	prefix = "ru.cft.platform.core.runtime.exception";
    	classes.putAll(getClassesInPackage(prefix));
    	
    	// These three names are loaded as single classes, not scanned as packages; when getClass
    	// returns null, the name is simply left out.
    	prefix = "ru.cft.platform.core.runtime.standard";
    	loadedClass = getClass(prefix);
    	if (loadedClass!=null) {
    		classes.put(loadedClass.getSimpleName().toUpperCase(), loadedClass);
    	}
    	
    	prefix = "ru.cft.platform.business.runtime.Context";
    	loadedClass = getClass(prefix);
    	if (loadedClass!=null) {
    		classes.put(loadedClass.getSimpleName().toUpperCase(), loadedClass);
    	}
    	
    	prefix = "ru.cft.platform.business.runtime.test.framework.pass";
    	loadedClass = getClass(prefix);
    	if (loadedClass!=null) {
    		classes.put(loadedClass.getSimpleName().toUpperCase(), loadedClass);
    	}
    	
    	log.info("Loaded classes: " + classes.size());
    }

    /**
     * load all classes in a package
     */
    private static HashMap<String, Class<?>> getClassesInPackage(String packageName) {
        log.trace("loading classes for " + packageName + " ...");
        HashMap<String, Class<?>> classes = new HashMap<String, Class<?>>();
        // Resource paths use slashes, so a.b.c becomes a/b/c.
        String path = packageName.replace(DOT, SLASH);
        ClassLoader classLoader = Thread.currentThread().getContextClassLoader();
        Enumeration<URL> resources;
        try {
            // A package can exist in several classpath roots, such as a directory and a jar, and
            // each root yields its own URL.
            resources = classLoader.getResources(path);
        } catch (IOException e) {
            log.error("Could not retrieve URL resource: " + path, e);
            return classes;
        }
    	while (resources.hasMoreElements()) {
            // Only %20 is decoded. The URL path is used as a file path, which exists for a
            // directory root but not for a jar URL of the form file:/x.jar!/a/b.
            File file = new File(resources.nextElement().getFile().replace("%20", " "));
            classes.putAll(findClasses(file, packageName));
        }
       	return classes;
    }

    /**
     * load all classes in a package from a directory or a jar
     */
    private static final HashMap<String, Class<?>> findClasses(File file, String packageName) {
    	HashMap<String, Class<?>> classes = new HashMap<String, Class<?>>();
    	String path = packageName.replace(DOT, SLASH);
        if (file.exists()) {
        	for (File ff : file.listFiles()) {
            	String fileName = ff.getName();
            	if (ff.isDirectory()) {
                 	// Subdirectories recurse with the package name extended, so nested packages
                 	// are included.
                 	classes.putAll(findClasses(ff, packageName + DOT + fileName));
                } else if (fileName.endsWith(CLASS_SUFFIX)) {
                	// Drops the .class suffix: Foo.class becomes Foo and is loaded as
                	// packageName.Foo.
                	fileName = fileName.substring(0, fileName.length() - CLASS_SUFFIX.length());
                	Class<?> loadedClass = getClass(packageName + DOT + fileName);
                	if (loadedClass!=null) {
                		classes.put(loadedClass.getSimpleName().toUpperCase(), loadedClass);
                    }
                }
     		}  
		} else {
           	try {
           		// Cuts off everything from .jar! onward and the file: scheme, so
           		// file:/lib/x.jar!/a/b gives /lib/x.jar.
           		String jarPath = file.getPath().replaceFirst("[.]jar[!].*", ".jar").replaceFirst("file:", "");
    			JarFile jarFile = new JarFile(jarPath);
                Enumeration<JarEntry> entries = jarFile.entries();
                while (entries.hasMoreElements()) {
                    JarEntry entry = entries.nextElement();
                    String entryName = entry.getName();
                    // Takes every file entry under the package path, subpackages included; the
                    // length check skips an entry that is only the package path plus a slash.
                    if (!entry.isDirectory() && entryName.startsWith(path) && entryName.length() > path.length() + 1) {
                        String className = entryName.replace(SLASH, DOT).replace(BACK_SLASH, DOT);
                        // The last six characters, the length of .class, are removed from each
                        // name.
                        className = className.substring(0, className.length() - CLASS_SUFFIX.length());
                    	Class<?> loadedClass = getClass(className);
                    	if (loadedClass!=null) {
                    		classes.put(loadedClass.getSimpleName().toUpperCase(), loadedClass);
                        }
                     }
                }
                jarFile.close();
    		} catch (IOException e) {
    			log.error("IOException loading " + packageName + " (" + file + ")", e);
    		}
        }
    	return classes;
    }
   
    /** 
     * Загрузка java-класса
     */
    private static final Class<?> getClass(String className) {
    	try {
        	log.trace("loading class " + className);
			// Class.forName also initializes the class, so a failing static initializer shows up
			// here as an Error.
			return Class.forName(className);
		} catch (Exception e) {
			log.error("error loading class " + className + " : " + e.getMessage(), e);
		} catch (Error e) {
			log.error("error loading class " + className + " : " + e.getMessage(), e);
		}
        return null;
    }

    /** 
     * Открытие соединения с БД
     */
    private static Connection openConnection(String url, String user, String pass) {
        log.info("open connection...");
        PreparedStatement ps = null;
        Connection connection = null;
    	try {
            try {
            	// Without the driver class the run stops at once with status 1.
            	Class.forName("oracle.jdbc.driver.OracleDriver").newInstance();
            } catch (Exception e) {
                e.printStackTrace();
                System.exit(1);
            }
            // The stored password is decrypted just before connecting.
            connection = DriverManager.getConnection(url, user, Utils.decrypt(pass));
            // Setting current_schema to the user makes the unqualified table names in later
            // statements, such as rtl_entries and methods, resolve in that schema.
            ps = connection.prepareStatement("alter session set current_schema = " + user);
            ps.executeUpdate();
            ps.close();
    	} catch (SQLException e) {
            log.error(e.getMessage(), e);
            System.exit(1);
    	}
        return connection;
    }
    
    /** 
     * Сравнение версий (с точностью до субинкремента)
     */
    public boolean lt(String version, String version2) {
    	String[] parts = version.split("\\.");
    	int major = Integer.parseInt(parts[0]);
    	int minor = Integer.parseInt(parts[1]);
    	int sequence = Integer.parseInt(parts[2]);
    	int revision = Integer.parseInt(parts[3]);
    	
    	parts = version2.split("\\.");
    	int major2 = Integer.parseInt(parts[0]);
    	int minor2 = Integer.parseInt(parts[1]);
    	int sequence2 = Integer.parseInt(parts[2]);
    	int revision2 = Integer.parseInt(parts[3]);
    	
    	if (major == major2) {
    		if (minor == minor2) {
    			if (sequence == sequence2) {
    				return revision < revision2;
    			}
    			return sequence < sequence2;
    		}
    		return minor < minor2;
    	}
    	return major < major2;
    }

    
    /** 
     * Проверка версии IBSO и java-компилятора
     */
    private static boolean checkVersion(Connection connection) {
        log.info("check versions...");
        CallableStatement callable = null;
        boolean result = false;   

        try {
        	String versionText1 = "";
        	String versionText2 = "";
        	// One anonymous block returns both version strings through two VARCHAR out parameters,
        	// read back by position.
        	callable = connection.prepareCall("begin ?:=Inst_Info.get_version(); ?:=plp2java.get_version(); end;");
            callable.registerOutParameter(1, java.sql.Types.VARCHAR);
            callable.registerOutParameter(2, java.sql.Types.VARCHAR);
            callable.executeUpdate();
            versionText1 = callable.getString(1);
            versionText2 = callable.getString(2);
            // A null or empty string from either function fails the check; the finally block still
            // closes the statement.
            if ((versionText1 == null) || versionText1.isEmpty() || (versionText2 == null) || versionText2.isEmpty()) {
                return false;
            } else {
            	// Version is reached by reflection and compared with its ge(String) method. Any
            	// exception here, including a null class from getClass, is caught below and yields
            	// false.
            	Class<?> vClass = getClass("ru.cft.platform.core.container.Version");
            	// IBSO версия
            	Object version1 = vClass.getConstructor(String.class).newInstance(versionText1);
            	// Версия java-фреймворка
            	Object version2 = vClass.getConstructor(String.class).newInstance(versionText2); 
            	Method method = vClass.getMethod("ge", String.class);
            	// Both conditions must hold: the first version is at least IBSO_VERSION and the
            	// second is at least JAVA_VERSION.
            	if (((boolean) method.invoke(version1, IBSO_VERSION))&&((boolean) method.invoke(version2, JAVA_VERSION))) {
            		result = true;
            	}
           	}
        } catch (Exception e) {
        	result = false;
        } finally {
            try {
            	if (callable != null) {
            		callable.close();
            	}
            } catch (SQLException e) {
            	log.error(e.getMessage());
            }
        }
        return result;
    }
    
    /**
     * Построчно пройдемся по таблице java_entries в IBSO
     * Проверим, что по ним есть скомпилированная java-часть
     */
    private static void fillJavaEntries(Connection connection) {
        log.info("java_entries filling...");
        PreparedStatement ps = null;
        ResultSet rs = null;
 
        // Each row is one rtl_entries entry outer-joined to its lowest-position parameter, so an
        // entry without parameters still appears, with PARAMS -1. PACK_NAME and METH_NAME split
        // the external name at its first dot, and PACK_NAME falls back to METHOD_ID when there is
        // no dot. JAVA_METH_NAME is converted only for types T and V. Sorting by METHOD_ID,
        // PACK_NAME, METH_NAME, TYPE and PARAMS puts rows that share a package next to each other,
        // and the loop reuses reflection data across such rows.
        String sql = "select ID, METHOD_ID, NAME, PACK_NAME, a.METH_NAME, decode(instr('TV',type), 0, a.METH_NAME, plp2java.get_java_name(a.METH_NAME)) JAVA_METH_NAME, TYPE, " +
        		"PARAMS, FEATURES, CLASS_ID, PAR_NAME, FLAG from ( select ID, METHOD_ID, NAME, nvl(substr(EXT_NAME, 1, instr(EXT_NAME,'.')-1), METHOD_ID) PACK_NAME, " +
        		"substr(EXT_NAME, instr(EXT_NAME,'.')+1, length(EXT_NAME) - instr(EXT_NAME,'.')) METH_NAME, TYPE, nvl(PARAMS,-1) PARAMS, FEATURES, CLASS_ID, PAR_NAME, FLAG " +
        		"from (select plp2java.get_external_type(re.NAME) EXT_NAME, re.* from rtl_entries re) t, rtl_parameters rp where t.id > 0 and t.id = rp.rtl_id(+) and " +
        		"nvl(rp.pos,0) = (select nvl(min(tt.pos),0) from rtl_parameters tt where tt.rtl_id = rp.rtl_id) and t.features <> 'DEFINE' and instr(t.features,'MACRO')=0 " +
        		"and t.method_id > '9999999999999999' and t.name not like 'Z$%') a where not exists " +
        		"(select 1 from methods m where m.class_id = 'RUNTIME' and m.kernel = '0' and m.short_name = a.PACK_NAME) "  +
        		"order by 2, 4, 5, 7, 8";                                                                                                             
        // Tracks the smallest negated id given so far: accepted ids 5 and 12 leave -12. NEXT lines
        // from ENTRIES.DAT continue counting below it.
        int min_id = 0;
		try {
			ps = connection.prepareCall(sql);
			rs = ps.executeQuery();
			int rtlId = 0;
			int params = 0;
			String methodId = "";
			String name = "";
			String packName = "";
			String methName = "";
			String jmethName = "";
			String type = "";
			String features = "";
			String classId = "";
			String parName = "";
			String parFlag = "";
			String oldPackName = "";
			Class<?> clasz = null;
			Method[] methods = null;
			Field[] fields = null;
			Class<?>[] subClasses = null;
			boolean ok;
			while (rs!=null && rs.next()) {
				rtlId = rs.getInt("ID");
				methodId = rs.getString("METHOD_ID");
				name = rs.getString("NAME");
				packName = rs.getString("PACK_NAME");
				methName = rs.getString("METH_NAME").toUpperCase();
				jmethName = rs.getString("JAVA_METH_NAME").toUpperCase();
				type = rs.getString("TYPE");
				params = rs.getInt("PARAMS");
				features = rs.getString("FEATURES");
				classId = rs.getString("CLASS_ID");
				parName = rs.getString("PAR_NAME");
				parFlag = rs.getString("FLAG");
				
				// если пакет изменился, то проинициализируем java-контейнеры
				if (!packName.equalsIgnoreCase(oldPackName)) {
					// The reflection arrays are refreshed only when the package differs, ignoring
					// case, from the previous row's package.
					oldPackName = packName;
					clasz = classes.get(oldPackName.toUpperCase());
					if (clasz == null) { // если нет java-класса, 
						// Resetting to empty makes the next row of the same package look the class
						// up again and log its own NOT IMPLEMENTED line.
						oldPackName = ""; // то зафиксируем плохое значение и 
						log.info(packName + "." + methName + " (type '" + type + "', params '" + params + "') NOT IMPLEMENTED...");
						continue; // пойдем в следующую итерацию root-цикла
					}
					methods = clasz.getMethods();
					fields = clasz.getFields();
					subClasses = clasz.getClasses();
				}
				
				// For <NEW NAME> rows the parameter name is matched instead of the method name;
				// jmethName is left unchanged.
				if ("<NEW NAME>".equalsIgnoreCase(classId)) {  // для <NEW NAME> ищем по имени параметра
					methName = parName;
				}
				ok = false;
				if ("F".equals(type) || "P".equals(type)) { // это функция или процедура
					for (Method method : methods) {
						if (method.getName().toUpperCase().equals(methName) || method.getName().toUpperCase().equals(jmethName)) {
							Class<?>[] methParams = method.getParameterTypes();
							Class<?> retType = method.getReturnType();
							// && binds tighter than ||, so a void method matches a procedure P and
							// a non-void method matches a function F; the first matching overload
							// wins.
							if("void".equalsIgnoreCase(retType.getName()) && "P".equals(type) || !"void".equalsIgnoreCase(retType.getName()) && "F".equals(type)) {
								ok = true;
								// The Java parameter count replaces the database count for the
								// stored entry.
								params = methParams.length;
								break;
							}
						}
					}
				} else if ("T".equals(type) || "V".equals(type) && "EXCEPTION".equalsIgnoreCase(classId)) { // это тип или класс-исключение
					// The branch above reads as T, or V with class EXCEPTION; other V rows fall to
					// the constant-or-variable branch. A STANDARD exception matches a loaded class
					// named after it with EXCEPTION appended, so a name FOO looks for
					// FOOEXCEPTION.
					if ("STANDARD".equalsIgnoreCase(packName) && "V".equals(type) && "EXCEPTION".equalsIgnoreCase(classId) && ((classes.get(methName.toUpperCase() + "EXCEPTION") != null) || (classes.get(jmethName.toUpperCase() + "EXCEPTION") != null))) {
								ok = true;
					} else {
						// Other types and exceptions match a public nested class of the package
						// class by simple name.
						for (Class<?> cls : subClasses) {
							if (cls.getSimpleName().toUpperCase().equals(methName) || cls.getSimpleName().toUpperCase().equals(jmethName)) {
								ok = true;
								break;
							}
						}
					}
					if (!ok && "T".equals(type) && params < 0) { // тип без параметров
						// A numeric classId is another entry's source id. The type counts only if
						// that entry was already accepted in an earlier row; otherwise it waits in
						// jeNotSupportedTypes, with id holding that source id.
						if (classId.matches("\\-?[0-9]+") && params < 0) { // параметр является вспомогательным объектом
							int parClassId = Integer.parseInt(classId);
							if (javaentriesList.containsKey(parClassId)) {
								ok = true;
							} else {
								jeNotSupportedTypes.put(rtlId, new JavaEntries(parClassId, methodId, name, type, params, features));
							}
						} else if ("G".equalsIgnoreCase(parFlag) && BASE_TYPES.contains("," + classId + ",")) { // параметр является базовым типом
							ok = true;
						}
					}
				} else if ("C".equals(type) || "V".equals(type)) { // это константа или переменная
					// Constants and variables match public fields of the package class by name.
					for (Field field : fields) {
						if (field.getName().toUpperCase().equals(methName) || field.getName().toUpperCase().equals(jmethName)) {
							ok = true;
							break;
						}
					}
				} 
				if (ok) { // если все прошло успешно, добавим java_entries в список
					// Key and value follow one rule: source id 12 is stored under key 12 with id
					// -12.
					min_id = (min_id<-1*rtlId?min_id:-1*rtlId); // min_id - наименьший из отрицательных id
					javaentriesList.put(rtlId, new JavaEntries(-1*rtlId, methodId, name, type, params, features));
				} else {
					log.info(packName + "." + methName + " (type '" + type + "', params '" + params + "') NOT IMPLEMENTED...");
				}
			}
			ps.close();
			rs.close();
		} catch (SQLException e) {
            log.error(e.getMessage());
            // An incomplete list must not replace the negative rows.
            System.exit(1);
        } finally {
            try {
            	if (ps != null) {
            		ps.close();
            	}
				if (rs != null) {
					rs.close();
				}
			} catch (SQLException e) {
				log.error(e.getMessage());
				
			}
        }
    	boolean flag = true;
    	// Repeats until a pass promotes nothing, so chains resolve one link per pass. If A waits
    	// on B and B waits on an accepted C, the first pass promotes B and the second promotes A.
    	// Entries whose dependency is never accepted stay behind and are not written.
    	while (flag) { // пока нашли не все, продолжим искать
    		flag = false;
    		HashMap<Integer, JavaEntries> tmp = new HashMap<Integer, JavaEntries>();
    		for (Map.Entry<Integer, JavaEntries> entry : jeNotSupportedTypes.entrySet()) {
    			JavaEntries je = entry.getValue();
    			if (javaentriesList.containsKey(je.id)) {
    				flag = true;
    				// The parked dependency id is replaced by the entry's own negated source id
    				// before the entry is added.
    				je.id = -1 * entry.getKey();
    				min_id = (min_id<-1*je.id?min_id:-1*je.id); // min_id - наименьший из отрицательных id
    				javaentriesList.put(-1*je.id, je);
    			} else {
    				tmp.put(entry.getKey(), je);
    			}
    		}
    		// The map is replaced after each pass rather than changed while it is being iterated.
    		jeNotSupportedTypes.clear();
    		jeNotSupportedTypes.putAll(tmp);
    	}
    	// добавим записи из ENTRIES.DAT
    	try {
    		// ENTRIES.DAT is read from the classpath. Each line is expected to have six
    		// comma-separated fields: an id or NEXT, methodId, name, type, params and features.
    		String src = "ENTRIES.DAT";
    		InputStream in = Thread.currentThread().getContextClassLoader().getResourceAsStream(src);
    		BufferedReader reader = new BufferedReader(new InputStreamReader(in));
	        String line = null;              
	        while ((line = reader.readLine()) != null) {
	        	String[] parts = line.split(",");
	        	if (parts == null) {
	        		continue;
	        	}
	        	if ("NEXT".equalsIgnoreCase(parts[0])) {
	        		// NEXT takes the id one below min_id: with min_id -12 the entry gets -13 under
	        		// key 13, and later NEXT lines keep counting down.
	        		min_id--;
	        		javaentriesList.put(-1*min_id, new JavaEntries(min_id, parts[1], parts[2], parts[3], Integer.parseInt(parts[4]), parts[5]));
	        	} else {
	        		// An explicit id is stored as given, with its negation as the key; a line that
	        		// reuses a key replaces the earlier entry.
	        		javaentriesList.put(-1*Integer.parseInt(parts[0]), new JavaEntries(Integer.parseInt(parts[0]), parts[1], parts[2], parts[3], Integer.parseInt(parts[4]), parts[5]));
	        	}
	        }
	        in.close();
			
		} catch (IOException e) {
			e.printStackTrace();
		}
 	}
    
    /**
     * Добавим в Kernel отсутствующие java_entries
     */
    private static void addJavaEntries(Connection connection) {
    	log.info("add java_entries in DB...");
    	PreparedStatement ps = null;

		// nowait makes the lock fail at once with an SQLException if another session holds any
		// negative-id row, which leads to the rollback below.
		String selectSql = "select 1 from rtl_entries where id <0 for update nowait";
		String clearSql = "delete from rtl_entries where id <0";
		// Values are bound by position, so the insert depends on rtl_entries having these six
		// columns in this order.
		String insertSql = "insert into rtl_entries values(?, ?, ?, ?, ?, ?)";
    	try {
			try {
				// The lock and the delete hold until the first commit; a failure before it rolls both back.
				connection.setAutoCommit(false);
				ps = connection.prepareStatement(selectSql);
				ps.execute();
				ps.close();
				
				// Every negative-id row is removed, so once the final commit succeeds the
				// negative-id rows are those of javaentriesList.
				ps = connection.prepareStatement(clearSql);
				ps.execute();
				ps.close();
				
				ps = connection.prepareCall(insertSql);
				int i = 0;
				
				for (Map.Entry<Integer, JavaEntries> entry : javaentriesList.entrySet()) {
					i++;
					JavaEntries je = entry.getValue();
					ps.setInt(1,je.id);
					ps.setString(2,JAVA);
					// PL_SQL entries keep the bare name; all others are stored as methodId.name.
					ps.setString(3,(PL_SQL.equalsIgnoreCase(je.methodId)?je.name:je.methodId + "." + je.name));
					ps.setString(4, je.type);
					// A negative params, such as the -1 the query gives an entry without
					// parameters, is written as NULL.
					if (je.params <0) {
						ps.setNull(5, java.sql.Types.INTEGER);
					} else {
						ps.setInt(5,je.params);
					}
					ps.setString(6,je.features);
					ps.addBatch();
					// Sends and commits whenever i+1 is a multiple of 1000: first after the 999th
					// row, then every 1000 rows. The last partial batch is sent after the loop.
					if ((i+1)%1000 == 0) {
						ps.executeBatch();
						connection.commit();
					}
				}
				ps.executeBatch();
				connection.commit();
			} catch (SQLException e) {
	            log.error(e.getMessage());
	            try {
					if (connection != null) {
						// Only the work since the last commit is undone; batches committed earlier
						// stay in the table.
						connection.rollback();
					}
				} catch (SQLException e2) {
					log.error(e2.getMessage());
				}
	        }
    	} finally {
            try {
            	if (ps != null) {
            		ps.close();
            	}
			} catch (SQLException e) {
				log.error(e.getMessage());
				
			}
        }
    }
}
