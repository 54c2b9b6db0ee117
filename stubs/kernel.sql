-- Stand-in for the kernel's Oracle schema: the tables and functions that the uploader's SQL uses,
-- for the H2 database that stubs/oracle/jdbc/driver/OracleDriver hands on to. Run it as the user
-- KERNEL of the settings; the tables are in the schema named for that user.
create schema KERNEL authorization KERNEL;
set schema KERNEL;

create table rtl_entries (id number primary key, method_id varchar2(128), name varchar2(256),
    type varchar2(16), params number, features varchar2(128));
create table rtl_parameters (rtl_id number, pos number, class_id varchar2(128),
    par_name varchar2(128), flag varchar2(16));
create table methods (class_id varchar2(128), kernel varchar2(1), short_name varchar2(128));

-- The versions that Inst_Info.get_version and plp2java.get_version return: lower one to try the check.
create table versions (name varchar2(30) primary key, version varchar2(30));
insert into versions values ('INST_INFO', '7.3.7.3');
insert into versions values ('PLP2JAVA', '7.3.10');

create schema INST_INFO;
create schema PLP2JAVA;

create alias INST_INFO.GET_VERSION as $$
String getVersion(java.sql.Connection connection) throws java.sql.SQLException {
    java.sql.PreparedStatement ps = connection.prepareStatement("select version from KERNEL.versions where name = ?");
    ps.setString(1, "INST_INFO");
    java.sql.ResultSet rs = ps.executeQuery();
    return rs.next() ? rs.getString(1) : null;
} $$;

create alias PLP2JAVA.GET_VERSION as $$
String getVersion(java.sql.Connection connection) throws java.sql.SQLException {
    java.sql.PreparedStatement ps = connection.prepareStatement("select version from KERNEL.versions where name = ?");
    ps.setString(1, "PLP2JAVA");
    java.sql.ResultSet rs = ps.executeQuery();
    return rs.next() ? rs.getString(1) : null;
} $$;

-- The Java name of a PL/SQL name: split at '_', each part capitalised, e.g. NO_DATA_FOUND -> NoDataFound.
create alias PLP2JAVA.GET_JAVA_NAME as $$
String getJavaName(String name) {
    if (name == null) {
        return null;
    }
    StringBuilder java = new StringBuilder();
    for (String part : name.toLowerCase().split("_")) {
        if (!part.isEmpty()) {
            java.append(Character.toUpperCase(part.charAt(0))).append(part.substring(1));
        }
    }
    return java.toString();
} $$;

-- The external name of an entry: its name in upper case, e.g. rtl.open -> RTL.OPEN.
create alias PLP2JAVA.GET_EXTERNAL_TYPE as $$
String getExternalType(String name) {
    return name == null ? null : name.toUpperCase();
} $$;
