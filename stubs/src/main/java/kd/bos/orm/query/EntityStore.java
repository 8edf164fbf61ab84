// Stand-in for the host platform: loads and saves entity records (DynamicObject) in tables of the embedded H2 database.
package kd.bos.orm.query;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;

import org.apache.commons.lang3.StringUtils;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.HostDB;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDException;

/**
 * Entity X lives in table X unless entity-tables.properties maps it ("x=t_a" or "x=t_a,t_b": several tables joined
 * on their id, the first one leading). Property p is column fp (else p), id is fid, a reference p.id is fp and a
 * nested p.q is fp_q. New records get their id from the sequence t_host_entity_seq. Work joins the thread's open
 * transaction (TX.requiresNew) if there is one.
 */
public final class EntityStore {

    private static final Properties mapping = loadMapping();

    private EntityStore() {
    }

    public static DynamicObject[] load(String entity, String selectProperties, QFilter[] filters, String orderBy) {
        TXHandle tx = TX.current();
        try {
            Connection conn = tx != null ? tx.getConnection() : HostDB.getConnection();
            try {
                return load(conn, entity, selectProperties, filters, orderBy);
            } finally {
                if (tx == null) {
                    conn.close();
                }
            }
        } catch (SQLException e) {
            throw new KDException(e, BosErrorCode.sQLConnection, entity + ": " + e.getMessage());
        }
    }

    public static DynamicObject[] save(DynamicObject[] records) {
        TXHandle tx = TX.current();
        Connection conn = null;
        try {
            conn = tx != null ? tx.getConnection() : HostDB.getConnection();
            if (tx == null) {
                conn.setAutoCommit(false);
            }
            for (DynamicObject record : records) {
                saveOne(conn, record);
            }
            if (tx == null) {
                conn.commit();
            }
            return records;
        } catch (SQLException | RuntimeException e) {
            if (tx != null) {
                tx.markRollback();
            } else if (conn != null) {
                try {
                    conn.rollback();
                } catch (SQLException ignore) {
                    // the cause is reported below
                }
            }
            if (e instanceof KDException) {
                throw (KDException) e;
            }
            throw new KDException(e, BosErrorCode.sQLConnection, e.getMessage());
        } finally {
            if (tx == null && conn != null) {
                try {
                    conn.close();
                } catch (SQLException ignore) {
                    // nothing left to do
                }
            }
        }
    }

    private static DynamicObject[] load(Connection conn, String entity, String selectProperties, QFilter[] filters,
            String orderBy) throws SQLException {
        List<Table> tables = tables(conn, entity);
        Map<String, String> selected = new LinkedHashMap<>();
        selected.put("id", column(tables, "id"));
        if (StringUtils.isBlank(selectProperties)) {
            for (Table t : tables) {
                for (String c : t.columns.keySet()) {
                    selected.putIfAbsent(c.length() > 1 && c.startsWith("f") ? c.substring(1) : c, t.alias + "." + c);
                }
            }
        } else {
            for (String p : selectProperties.split(",")) {
                if (StringUtils.isNotBlank(p)) {
                    selected.put(p.trim().toLowerCase(Locale.ENGLISH), column(tables, p));
                }
            }
        }
        StringBuilder sql = new StringBuilder("SELECT ").append(String.join(", ", selected.values()));
        sql.append(" FROM ").append(tables.get(0).name).append(' ').append(tables.get(0).alias);
        for (Table t : tables.subList(1, tables.size())) {
            sql.append(" LEFT JOIN ").append(t.name).append(' ').append(t.alias).append(" ON ")
                    .append(t.alias).append('.').append(t.pk()).append(" = t0.").append(tables.get(0).pk());
        }
        List<Object> params = new ArrayList<>();
        List<String> conditions = new ArrayList<>();
        if (filters != null) {
            for (QFilter f : filters) {
                if (f != null) {
                    conditions.add(f.toSql(p -> column(tables, p), params));
                }
            }
        }
        if (!conditions.isEmpty()) {
            sql.append(" WHERE ").append(String.join(" AND ", conditions));
        }
        if (StringUtils.isNotBlank(orderBy)) {
            List<String> order = new ArrayList<>();
            for (String part : orderBy.split(",")) {
                String[] words = part.trim().split("\\s+");
                boolean desc = words.length > 1 && "desc".equalsIgnoreCase(words[1]);
                order.add(column(tables, words[0]) + (desc ? " DESC" : " ASC"));
            }
            sql.append(" ORDER BY ").append(String.join(", ", order));
        }
        List<DynamicObject> result = new ArrayList<>();
        try (PreparedStatement stmt = conn.prepareStatement(sql.toString())) {
            for (int i = 0; i < params.size(); i++) {
                stmt.setObject(i + 1, params.get(i));
            }
            try (ResultSet rs = stmt.executeQuery()) {
                while (rs.next()) {
                    DynamicObject record = new DynamicObject(entity);
                    int i = 1;
                    for (String p : selected.keySet()) {
                        Object value = rs.getObject(i);
                        // long texts (CLOB columns such as the *_tag ones) are read as strings
                        record.set(p, value instanceof java.sql.Clob ? rs.getString(i) : value);
                        i++;
                    }
                    result.add(record);
                }
            }
        }
        return result.toArray(new DynamicObject[0]);
    }

    private static void saveOne(Connection conn, DynamicObject record) throws SQLException {
        List<Table> tables = tables(conn, record.getEntityName());
        for (String p : record.getValues().keySet()) {
            column(tables, p);
        }
        Object pk = record.getPkValue();
        boolean isNew = pk == null || "0".equals(pk.toString());
        if (isNew) {
            try (Statement stmt = conn.createStatement();
                    ResultSet rs = stmt.executeQuery("SELECT NEXT VALUE FOR t_host_entity_seq")) {
                rs.next();
                pk = rs.getLong(1);
            }
            record.set("id", pk);
        }
        for (Table t : tables) {
            Map<String, Object> values = new LinkedHashMap<>();
            for (Map.Entry<String, Object> e : record.getValues().entrySet()) {
                String c = t.find(e.getKey());
                if (c != null && !c.equals(t.pk())) {
                    values.put(c, convert(e.getValue(), t.columns.get(c)));
                }
            }
            List<Object> params = new ArrayList<>(values.values());
            String sql;
            if (!isNew && exists(conn, t, pk)) {
                if (values.isEmpty()) {
                    continue;
                }
                sql = "UPDATE " + t.name + " SET " + String.join(" = ?, ", values.keySet()) + " = ? WHERE "
                        + t.pk() + " = ?";
                params.add(pk);
            } else {
                List<String> cols = new ArrayList<>(values.keySet());
                cols.add(0, t.pk());
                params.add(0, pk);
                sql = "INSERT INTO " + t.name + " (" + String.join(", ", cols) + ") VALUES ("
                        + String.join(", ", Collections.nCopies(cols.size(), "?")) + ")";
            }
            try (PreparedStatement stmt = conn.prepareStatement(sql)) {
                for (int i = 0; i < params.size(); i++) {
                    stmt.setObject(i + 1, params.get(i));
                }
                stmt.executeUpdate();
            }
        }
    }

    private static boolean exists(Connection conn, Table t, Object pk) throws SQLException {
        try (PreparedStatement stmt = conn.prepareStatement("SELECT 1 FROM " + t.name + " WHERE " + t.pk() + " = ?")) {
            stmt.setObject(1, pk);
            try (ResultSet rs = stmt.executeQuery()) {
                return rs.next();
            }
        }
    }

    private static Object convert(Object value, int sqlType) {
        if (value instanceof DynamicObject) {
            return ((DynamicObject) value).getPkValue();
        }
        if (value instanceof Enum) {
            return value.toString();
        }
        boolean text = sqlType == Types.CHAR || sqlType == Types.VARCHAR || sqlType == Types.NCHAR
                || sqlType == Types.NVARCHAR || sqlType == Types.LONGVARCHAR || sqlType == Types.CLOB;
        if (value instanceof Boolean && text) {
            return (Boolean) value ? "1" : "0";
        }
        boolean time = sqlType == Types.TIMESTAMP || sqlType == Types.DATE
                || sqlType == Types.TIMESTAMP_WITH_TIMEZONE;
        if (value instanceof Number && time) {
            return new Timestamp(((Number) value).longValue());
        }
        if (value instanceof java.util.Date && !(value instanceof java.sql.Date)
                && !(value instanceof java.sql.Time) && !(value instanceof Timestamp)) {
            return new Timestamp(((java.util.Date) value).getTime());
        }
        return value;
    }

    private static String column(List<Table> tables, String property) {
        for (Table t : tables) {
            String c = t.find(property);
            if (c != null) {
                return t.alias + "." + c;
            }
        }
        throw new KDException(BosErrorCode.configNotFound,
                "entity table " + tables.get(0).name + " has no column for property " + property);
    }

    private static List<Table> tables(Connection conn, String entity) throws SQLException {
        String names = mapping.getProperty(entity.toLowerCase(Locale.ENGLISH), entity);
        List<Table> tables = new ArrayList<>();
        for (String name : names.split(",")) {
            String table = name.trim().toLowerCase(Locale.ENGLISH);
            if (!table.matches("[a-z0-9_]+")) {
                throw new KDException(BosErrorCode.configNotFound, "bad table name for entity " + entity + ": " + table);
            }
            Map<String, Integer> columns = new LinkedHashMap<>();
            try (Statement stmt = conn.createStatement();
                    ResultSet rs = stmt.executeQuery("SELECT * FROM " + table + " WHERE 1 = 0")) {
                ResultSetMetaData md = rs.getMetaData();
                for (int i = 1; i <= md.getColumnCount(); i++) {
                    columns.put(md.getColumnName(i).toLowerCase(Locale.ENGLISH), md.getColumnType(i));
                }
            }
            tables.add(new Table(table, "t" + tables.size(), columns));
        }
        return tables;
    }

    private static Properties loadMapping() {
        Properties props = new Properties();
        try (InputStream in = EntityStore.class.getClassLoader().getResourceAsStream("entity-tables.properties")) {
            if (in != null) {
                props.load(new InputStreamReader(in, StandardCharsets.UTF_8));
            }
        } catch (IOException e) {
            throw new IllegalStateException("cannot read entity-tables.properties", e);
        }
        Properties lower = new Properties();
        props.stringPropertyNames().forEach(k -> lower.setProperty(k.trim().toLowerCase(Locale.ENGLISH), props.getProperty(k)));
        return lower;
    }

    private static final class Table {
        final String name;
        final String alias;
        final Map<String, Integer> columns;

        Table(String name, String alias, Map<String, Integer> columns) {
            this.name = name;
            this.alias = alias;
            this.columns = columns;
        }

        String pk() {
            String pk = find("id");
            if (pk == null) {
                throw new KDException(BosErrorCode.configNotFound, "entity table " + name + " has no fid column");
            }
            return pk;
        }

        /** The column of a property in this table, or null. */
        String find(String property) {
            String p = property.trim().toLowerCase(Locale.ENGLISH);
            String base = "id".equals(p) ? "id" : p.endsWith(".id") ? p.substring(0, p.length() - 3) : p.replace('.', '_');
            if (columns.containsKey("f" + base)) {
                return "f" + base;
            }
            return columns.containsKey(base) ? base : null;
        }
    }
}
