// Stand-in for the Oracle JDBC driver, for running the uploader without an Oracle server: it takes
// the Oracle thin URL and hands on to the H2 database of the same name in the working directory, in
// Oracle mode. Of the uploader's SQL it changes only what H2 can't run; the rest goes to H2 as it is.
package oracle.jdbc.driver;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Proxy;
import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.Driver;
import java.sql.DriverManager;
import java.sql.DriverPropertyInfo;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class OracleDriver implements Driver {

    private static final String PREFIX = "jdbc:oracle:thin:";
    // An anonymous block of out parameters only: begin ?:=f(); ?:=g(); end;
    private static final Pattern BLOCK = Pattern.compile("(?is)\\s*begin\\s+((?:\\?\\s*:=[^;]+;\\s*)+)end;\\s*");
    private static final Pattern OUT_PARAMETER = Pattern.compile("\\?\\s*:=([^;]+);");

    static {
        try {
            DriverManager.registerDriver(new OracleDriver());
        } catch (SQLException e) {
            throw new ExceptionInInitializerError(e);
        }
    }

    public Connection connect(String url, Properties info) throws SQLException {
        if (!acceptsURL(url)) {
            return null;
        }
        // jdbc:oracle:thin:@host:port/NAME or jdbc:oracle:thin:@host:port:NAME
        String name = url.substring(Math.max(url.lastIndexOf('/'), url.lastIndexOf(':')) + 1);
        Connection h2 = DriverManager.getConnection("jdbc:h2:./" + name + ";MODE=Oracle;IFEXISTS=TRUE", info);
        return (Connection) Proxy.newProxyInstance(OracleDriver.class.getClassLoader(), new Class<?>[] { Connection.class }, (proxy, method, args) -> {
            if (method.getName().startsWith("prepare") && args.length == 1) {
                String sql = (String) args[0];
                Matcher block = BLOCK.matcher(sql);
                if (block.matches()) {
                    return outParameters(h2, block.group(1));
                }
                args[0] = translate(sql);
            }
            try {
                return method.invoke(h2, args);
            } catch (InvocationTargetException e) {
                throw e.getCause();
            }
        });
    }

    /**
     * H2's forms of a current_schema change and of the one (+) outer join: a table joined on
     * "x = alias.column(+)" in the WHERE clause becomes a LEFT JOIN on that condition.
     */
    static String translate(String sql) {
        return sql.replaceFirst("(?i)^\\s*alter\\s+session\\s+set\\s+current_schema\\s*=\\s*(\\w+)\\s*$", "SET SCHEMA $1")
                .replaceFirst("(?i),\\s*(\\w+)\\s+(\\w+)\\s+where\\s+(.+?)\\s+and\\s+([\\w.]+)\\s*=\\s*(\\2\\.\\w+)\\(\\+\\)", " left join $1 $2 on $4 = $5 where $3");
    }

    /**
     * A call of the block: executing it selects the block's expressions, and getString(i) reads
     * the value of its i-th out parameter.
     */
    private static CallableStatement outParameters(Connection h2, String assignments) {
        List<String> expressions = new ArrayList<String>();
        Matcher out = OUT_PARAMETER.matcher(assignments);
        while (out.find()) {
            expressions.add(out.group(1).trim());
        }
        String[] values = new String[expressions.size()];
        return (CallableStatement) Proxy.newProxyInstance(OracleDriver.class.getClassLoader(), new Class<?>[] { CallableStatement.class }, (proxy, method, args) -> {
            switch (method.getName()) {
            case "registerOutParameter":
            case "close":
                return null;
            case "execute":
            case "executeUpdate":
                try (Statement statement = h2.createStatement(); ResultSet rs = statement.executeQuery("select " + String.join(", ", expressions))) {
                    rs.next();
                    for (int i = 0; i < values.length; i++) {
                        values[i] = rs.getString(i + 1);
                    }
                }
                return method.getName().equals("execute") ? (Object) false : (Object) 0;
            case "getString":
                return values[(Integer) args[0] - 1];
            default:
                throw new SQLFeatureNotSupportedException(method.getName() + " on an anonymous block");
            }
        });
    }

    public boolean acceptsURL(String url) {
        return url != null && url.startsWith(PREFIX);
    }

    public DriverPropertyInfo[] getPropertyInfo(String url, Properties info) {
        return new DriverPropertyInfo[0];
    }

    public int getMajorVersion() {
        return 1;
    }

    public int getMinorVersion() {
        return 0;
    }

    public boolean jdbcCompliant() {
        return false;
    }

    public Logger getParentLogger() throws SQLFeatureNotSupportedException {
        throw new SQLFeatureNotSupportedException();
    }
}
