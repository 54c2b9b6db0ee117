/*
 * Runs the uploader as a separate Java process inside a temporary folder, then checks its exit
 * code, its console output and the negative-id rows it leaves in rtl_entries. A test first builds
 * the H2 database with database(), seeds rows through update() and, when it gets past the version
 * check, lays out classes and ENTRIES.DAT with platform(). The child runs with the folder as its
 * working directory, so the driver in stubs/ opens the same KERNEL database that url() points at.
 * written() then reads back what the run stored.
 */
import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.InputStream;
import java.io.Reader;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;

import org.h2.tools.RunScript;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Runs Uploader.main in a JVM of its own, in a folder that holds the test's stand-in database,
 * its ENTRIES.DAT and its platform classes, with the shipped settings and the stand-ins of stubs/.
 */
public class UploaderTest {

    // What the password of schema KERNEL in the shipped uploader.properties decrypts to.
    private static final String PASSWORD = "kernel";
    /**
     * Six positional values in the table's column order, the same order in which written() joins
     * them back.
     */
    private static final String INSERT_ENTRY = "insert into KERNEL.rtl_entries values (?, ?, ?, ?, ?, ?)";
    private static final String INSERT_PARAMETER = "insert into KERNEL.rtl_parameters values (?, ?, ?, ?, ?)";
    /**
     * Kept absolute so that run() can compare it with each classpath entry after making that entry
     * absolute too.
     */
    private static final File TEST_CLASSES = new File("target/test-classes").getAbsoluteFile();
    // Laid out as a directory; the other packages go into platform.jar.
    private static final String DIRECTORY_PACKAGE = "ru/cft/platform/business/runtime/core";
    private static final String[] JAR_PACKAGES = { "ru/cft/platform/business/runtime/oracle", "ru/cft/platform/core/runtime/exception" };

    /**
     * Each test gets a fresh folder, so its database, platform.jar and ENTRIES.DAT start from
     * nothing.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void startWithoutSchemaStops() throws Exception {
        // With no arguments at all, the run must end with exit code 1.
        assertTrue(run(1).contains("Parameter -s <SHEMA> is empty!"));
    }

    @Test
    public void ltComparesEachPartAsANumber() {
        Uploader uploader = new Uploader();
        assertTrue(uploader.lt("6.9.9.9", "7.0.0.0"));
        assertFalse(uploader.lt("7.4.0.0", "7.3.9.9"));
        assertTrue(uploader.lt("7.3.6.9", "7.3.7.0"));
        assertTrue(uploader.lt("7.3.7.2", "7.3.7.3"));
        assertFalse(uploader.lt("7.3.7.3", "7.3.7.3"));
        // As strings "10" sorts before "9", so only a numeric comparison of each part gives false
        // here; the case at 127 shows equal versions are not less.
        assertFalse(uploader.lt("7.3.10.0", "7.3.9.0"));
    }

    @Test
    public void wrongPasswordIsRefusedAtTheConnection() throws Exception {
        // The database is created with KERNEL's password set to "other", so the password the
        // uploader decrypts from the settings no longer matches it.
        database("other");
        assertTrue(run(1, "-s", "KERNEL").contains("Wrong user name or password"));
    }

    @Test
    public void versionsBelowTheMinimumStopBeforeRtlEntriesChange() throws Exception {
        database(PASSWORD);
        platform();
        update(INSERT_ENTRY, row(10, "PL_SQL", "RTL.OPEN", "P", 1, "PUBLIC"));
        for (String[] versions : new String[][] { { "7.3.7.2", "7.3.10" }, { "7.3.7.3", "7.3.9" } }) {
            update("update KERNEL.versions set version = ? where name = ?", row(versions[0], "INST_INFO"), row(versions[1], "PLP2JAVA"));
            assertTrue(run(0, "-s", "KERNEL").contains("IBSO version must be 7.3.7.3 or higher"));
            assertEquals(Collections.emptyList(), written());
        }
    }

    @Test
    public void classesAreFoundInDirectoriesAndJars() throws Exception {
        database(PASSWORD);
        platform();
        update(INSERT_ENTRY, row(10, "PL_SQL", "RTL.OPEN", "P", 1, "PUBLIC"), row(11, "PL_SQL", "DBMS.PUT", "P", 1, "PUBLIC"));
        // Rtl and its two nested classes, Dbms, NoDataFoundException, and standard, Context and pass of stubs/
        assertTrue(run(0, "-s", "KERNEL").contains("Loaded classes: 8"));
        // Each accepted entry comes back with its id negated, PL_SQL replaced by JAVA, and the
        // other columns unchanged.
        assertEquals(asList("-10,JAVA,RTL.OPEN,P,1,PUBLIC", "-11,JAVA,DBMS.PUT,P,1,PUBLIC"), written());
    }

    @Test
    public void entriesAreMatchedByTheRulesOfTheirType() throws Exception {
        database(PASSWORD);
        platform();
        update(INSERT_ENTRY,
                row(10, "PL_SQL", "RTL.OPEN", "P", 2, "PUBLIC"), // void method, its own parameter count
                row(11, "PL_SQL", "RTL.COUNT", "F", 0, "PUBLIC"), // method that returns a value
                row(12, "PL_SQL", "RTL.ROW_LIST", "T", null, "PUBLIC"), // nested class RowList
                row(13, "PL_SQL", "RTL.VALUE_ERROR", "V", null, "PUBLIC"), // exception: nested class ValueError
                row(14, "PL_SQL", "RTL.MAX_SIZE", "C", null, "PUBLIC"), // public field
                row(15, "PL_SQL", "RTL.CURRENT", "V", null, "PUBLIC"), // public field
                row(16, "PL_SQL", "STANDARD.NO_DATA_FOUND", "V", null, "PUBLIC"), // class NoDataFoundException
                row(17, "PL_SQL", "RTL.NEW_ROW", "F", 1, "PUBLIC"), // <NEW NAME>: method create_row
                row(18, "PL_SQL", "RTL.NAME_T", "T", null, "PUBLIC"), // base type STRING, flag G
                row(19, "PL_SQL", "RTL.ROW_REF", "T", null, "PUBLIC"), // deferred: 19 -> 20 -> 12
                row(20, "PL_SQL", "RTL.LIST_REF", "T", null, "PUBLIC"),
                row(21, "PL_SQL", "RTL.CLOSE", "F", 0, "PUBLIC"), // void method for a function
                row(22, "PL_SQL", "RTL.MISSING", "P", 0, "PUBLIC"),
                row(23, "PL_SQL", "RTL.TEXT_T", "T", null, "PUBLIC"), // flag G, but no base type
                row(24, "PL_SQL", "RTL.BAD_REF", "T", null, "PUBLIC"), // refers to no accepted entry
                row(25, "PL_SQL", "NOPACK.RUN", "P", 0, "PUBLIC"), // no class for the package
                row(26, "PL_SQL", "RTL.OPEN", "P", 1, "DEFINE"),
                row(27, "PL_SQL", "RTL.OPEN", "P", 1, "PUBLIC MACRO"),
                row(28, "1234", "RTL.OPEN", "P", 1, "PUBLIC"),
                row(29, "PL_SQL", "DBMS.PUT", "P", 1, "PUBLIC")); // a non-kernel RUNTIME package
        // Parameter rows are keyed by the entry id in their first value, so each one attaches to
        // the entry of that id above.
        update(INSERT_PARAMETER, row(13, 1, "EXCEPTION", "E", null), row(16, 1, "EXCEPTION", "E", null), row(17, 1, "<NEW NAME>", "CREATE_ROW", null),
                row(18, 1, "STRING", "V", "G"), row(19, 1, "20", "V", null), row(20, 1, "12", "V", null), row(23, 1, "VARCHAR2", "V", "G"), row(24, 1, "99", "V", null));
        // Marks DBMS as RUNTIME, so entry 29 must be left out even though the Dbms class is on the
        // classpath.
        update("insert into KERNEL.methods values (?, ?, ?)", row("RUNTIME", "0", "DBMS"));
        assertTrue(run(0, "-s", "KERNEL").contains("NOPACK.RUN (type 'P', params '0') NOT IMPLEMENTED..."));
        // Entries 21 to 29 are missing from the expected list, so each of them must be refused.
        assertEquals(asList("-10,JAVA,RTL.OPEN,P,1,PUBLIC", "-11,JAVA,RTL.COUNT,F,0,PUBLIC", "-12,JAVA,RTL.ROW_LIST,T,null,PUBLIC",
                "-13,JAVA,RTL.VALUE_ERROR,V,null,PUBLIC", "-14,JAVA,RTL.MAX_SIZE,C,null,PUBLIC", "-15,JAVA,RTL.CURRENT,V,null,PUBLIC",
                "-16,JAVA,STANDARD.NO_DATA_FOUND,V,null,PUBLIC", "-17,JAVA,RTL.NEW_ROW,F,1,PUBLIC", "-18,JAVA,RTL.NAME_T,T,null,PUBLIC",
                "-19,JAVA,RTL.ROW_REF,T,null,PUBLIC", "-20,JAVA,RTL.LIST_REF,T,null,PUBLIC"), written());
    }

    @Test
    public void entriesDatLinesTakeTheNextIdsOrTheirOwn() throws Exception {
        database(PASSWORD);
        // The database entry 5 takes -5 and is replaced by the file's -5 line. The NEXT lines then
        // take -6 and -7 in file order, -40 keeps its own id, and a parameter count of -1 is
        // stored as null.
        platform("NEXT,PL_SQL,RTL.EXTRA,P,0,PUBLIC", "-40,PL_SQL,RTL.OWN,F,2,PUBLIC", "-5,PL_SQL,RTL.OPEN,P,3,REPLACED", "NEXT,PL_SQL,RTL.MORE,C,-1,PUBLIC");
        update(INSERT_ENTRY, row(5, "PL_SQL", "RTL.OPEN", "P", 1, "PUBLIC"));
        run(0, "-s", "KERNEL");
        assertEquals(asList("-5,JAVA,RTL.OPEN,P,3,REPLACED", "-6,JAVA,RTL.EXTRA,P,0,PUBLIC", "-7,JAVA,RTL.MORE,C,null,PUBLIC", "-40,JAVA,RTL.OWN,F,2,PUBLIC"), written());
    }

    @Test
    public void aSecondRunReplacesTheNegativeRowsOfTheFirst() throws Exception {
        database(PASSWORD);
        platform();
        // The JAVA row -99 stands for an earlier run's output; it is absent from the expected
        // list, so a run must remove it. Row 11's non-PL_SQL value comes back as a prefix of the
        // name.
        update(INSERT_ENTRY, row(10, "PL_SQL", "RTL.OPEN", "P", 1, "PUBLIC"), row(11, "99999999999999991", "RTL.COUNT", "F", 0, "PUBLIC"), row(-99, "JAVA", "RTL.OLD", "P", 0, "PUBLIC"));
        run(0, "-s", "KERNEL");
        assertEquals(asList("-10,JAVA,RTL.OPEN,P,1,PUBLIC", "-11,JAVA,99999999999999991.RTL.COUNT,F,0,PUBLIC"), written());
        update("delete from KERNEL.rtl_entries where id = ?", row(11));
        run(0, "-s", "KERNEL");
        assertEquals(asList("-10,JAVA,RTL.OPEN,P,1,PUBLIC"), written());
        // A row that doesn't fit rolls the run back, and the rows of the run before stay.
        update("delete from KERNEL.rtl_entries where id = ?", row(10));
        // The run still has to exit with 0 here, even though its write fails.
        Files.write(folder.getRoot().toPath().resolve("ENTRIES.DAT"), asList("NEXT,PL_SQL,RTL.EXTRA,PROCEDURE_OR_FUNCTION,0,PUBLIC"));
        run(0, "-s", "KERNEL");
        // Row 10 was deleted from the source, yet -10 survives, so the failed run changed nothing.
        assertEquals(asList("-10,JAVA,RTL.OPEN,P,1,PUBLIC"), written());
    }

    /**
     * Lets a test write each row inline; the varargs array itself is the row.
     */
    private static Object[] row(Object... values) {
        return values;
    }

    private String url() {
        // Oracle mode matches the mode the driver in stubs/ opens; the driver also uses IFEXISTS,
        // so database() has to run before the uploader.
        return "jdbc:h2:" + folder.getRoot() + "/KERNEL;MODE=Oracle";
    }

    /** Makes the stand-in database from stubs/kernel.sql, KERNEL's password the one given. */
    private void database(String password) throws Exception {
        // The first connection creates the database, and with it user KERNEL with the given
        // password, which is why update() and written() only work after database(PASSWORD).
        try (Connection connection = DriverManager.getConnection(url(), "KERNEL", password); Reader script = new FileReader("stubs/kernel.sql")) {
            RunScript.execute(connection, script);
        }
    }

    /** Executes the statement once with each row of values. */
    private void update(String sql, Object[]... rows) throws SQLException {
        try (Connection connection = DriverManager.getConnection(url(), "KERNEL", PASSWORD); PreparedStatement ps = connection.prepareStatement(sql)) {
            for (Object[] row : rows) {
                for (int i = 0; i < row.length; i++) {
                    // Parameters are numbered from 1; a null value is passed on as SQL NULL.
                    ps.setObject(i + 1, row[i]);
                }
                ps.executeUpdate();
            }
        }
    }

    /** The rows of rtl_entries with negative ids, from -1 down. */
    private List<String> written() throws SQLException {
        List<String> rows = new ArrayList<String>();
        try (Connection connection = DriverManager.getConnection(url(), "KERNEL", PASSWORD);
                ResultSet rs = connection.createStatement().executeQuery("select * from KERNEL.rtl_entries where id < 0 order by id desc")) {
            while (rs.next()) {
                // String concatenation turns a SQL NULL into the text "null", and the expected
                // rows rely on that.
                rows.add(rs.getInt(1) + "," + rs.getString(2) + "," + rs.getString(3) + "," + rs.getString(4) + "," + rs.getString(5) + "," + rs.getString(6));
            }
        }
        return rows;
    }

    /** Lays out the test's platform classes, one package in the folder and the others in platform.jar, and ENTRIES.DAT. */
    private void platform(String... entriesDat) throws Exception {
        Path directory = folder.getRoot().toPath().resolve(DIRECTORY_PACKAGE);
        Files.createDirectories(directory);
        // Nested classes such as Rtl$RowList.class sit in the same directory, so they are copied
        // too.
        for (Path file : classFiles(DIRECTORY_PACKAGE)) {
            Files.copy(file, directory.resolve(file.getFileName().toString()));
        }
        try (JarOutputStream jar = new JarOutputStream(new FileOutputStream(new File(folder.getRoot(), "platform.jar")))) {
            List<String> directories = new ArrayList<String>();
            for (String jarPackage : JAR_PACKAGES) {
                // The class loader finds a package in a jar by its directory entry.
                String name = "";
                for (String part : jarPackage.split("/")) {
                    name += part + "/";
                    // Both jar packages share the ru/cft/platform/ prefix; without this check the
                    // jar would get a duplicate entry, which JarOutputStream rejects with an
                    // exception.
                    if (!directories.contains(name)) {
                        directories.add(name);
                        jar.putNextEntry(new JarEntry(name));
                    }
                }
                for (Path file : classFiles(jarPackage)) {
                    // After the loop above, name holds the whole package path with a trailing
                    // slash.
                    jar.putNextEntry(new JarEntry(name + file.getFileName()));
                    // Writes the class bytes into the jar entry opened just before.
                    Files.copy(file, jar);
                }
            }
        }
        // With no arguments the file is still created, but empty.
        Files.write(folder.getRoot().toPath().resolve("ENTRIES.DAT"), asList(entriesDat));
    }

    private static List<Path> classFiles(String packagePath) throws Exception {
        List<Path> files = new ArrayList<Path>();
        // Lists only the package's own directory, without subpackages.
        try (DirectoryStream<Path> stream = Files.newDirectoryStream(TEST_CLASSES.toPath().resolve(packagePath))) {
            for (Path file : stream) {
                files.add(file);
            }
        }
        return files;
    }

    /**
     * Runs Uploader in the folder with the folder, its platform.jar, the program, its libraries and
     * stubs/ on the classpath, but no test classes; checks its exit code and returns its output.
     */
    private String run(int exitCode, String... args) throws Exception {
        // The folder comes first, so the classes that platform() copied into it are found before
        // any later classpath entry.
        StringBuilder classpath = new StringBuilder(folder.getRoot() + File.pathSeparator + new File(folder.getRoot(), "platform.jar"));
        for (String entry : System.getProperty("java.class.path").split(File.pathSeparator)) {
            // Dropping the test classes means the child can reach Rtl, Dbms and
            // NoDataFoundException only through the folder and platform.jar.
            if (!new File(entry).getAbsoluteFile().equals(TEST_CLASSES)) {
                classpath.append(File.pathSeparator).append(new File(entry).getAbsolutePath());
            }
        }
        classpath.append(File.pathSeparator).append(new File("target/stubs/classes").getAbsolutePath());
        // Uses the java binary of the JVM that runs the test.
        List<String> command = new ArrayList<String>(asList(Paths.get(System.getProperty("java.home"), "bin", "java").toString(), "-cp", classpath.toString(), "Uploader"));
        command.addAll(asList(args));
        // Merging stderr into stdout keeps the two from blocking each other; the working directory
        // is where the driver looks for ./KERNEL.
        Process process = new ProcessBuilder(command).directory(folder.getRoot()).redirectErrorStream(true).start();
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        try (InputStream in = process.getInputStream()) {
            byte[] buffer = new byte[8192];
            // read() blocks until it gets at least one byte or the end of stream, so the loop ends
            // only once the child has closed its output.
            for (int n; (n = in.read(buffer)) > 0;) {
                output.write(buffer, 0, n);
            }
        }
        // Output is drained before waitFor(), so the child cannot stall on a full pipe; the output
        // also serves as the failure message.
        assertEquals(output.toString(), exitCode, process.waitFor());
        return output.toString();
    }
}
