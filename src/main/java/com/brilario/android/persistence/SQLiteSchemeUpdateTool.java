package com.brilario.android.persistence;

import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;
import android.util.Log;

import com.brilario.android.persistence.PersistenceManager.Metadata;
import com.brilario.android.persistence.annotation.Entity;
import com.brilario.android.persistence.annotation.Id;
import com.brilario.android.persistence.annotation.Index;
import com.brilario.android.persistence.annotation.Indexes;
import com.brilario.android.persistence.annotation.Lob;
import com.brilario.android.persistence.annotation.ManyToOne;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Stack;

public class SQLiteSchemeUpdateTool {

    protected static class ForeignKeyMetadata {
        private long id;
        private long seq;
        private String table;
        private String from;
        private String to;

        public ForeignKeyMetadata(long id, long seq, String table, String from, String to) {
            this.id = id;
            this.seq = seq;
            this.table = table;
            this.from = from;
            this.to = to;
        }

        public long getId() {
            return id;
        }

        public long getSeq() {
            return seq;
        }

        public String getTable() {
            return table;
        }

        public String getFrom() {
            return from;
        }

        public String getTo() {
            return to;
        }

    }

    protected static class IndexMetadata {
        private String name;
        private boolean unique;
        private List<String> columns;

        public IndexMetadata(String name, boolean unique, List<String> columns) {
            this.name = name;
            this.unique = unique;
            this.columns = columns;
        }
    }

    protected static class ColumnMetadata {
        private long cid;
        private String name;
        private String type;
        private boolean notNull;
        private String defaultValue;
        private boolean isPk;

        public ColumnMetadata(long cid, String name, String type, boolean notNull, String defaultValue, boolean pk) {
            this.cid = cid;
            this.name = name;
            this.type = type;
            this.notNull = notNull;
            this.defaultValue = defaultValue;
            isPk = pk;
        }

        public long getCid() {
            return cid;
        }

        public String getName() {
            return name;
        }

        public String getType() {
            return type;
        }

        public boolean isNotNull() {
            return notNull;
        }

        public String getDefaultValue() {
            return defaultValue;
        }

        public boolean isPk() {
            return isPk;
        }
    }

    /**
     * Snapshot of one existing table, filled only by readTableScheme; a table absent from the
     * database has no snapshot at all rather than an empty one.
     */
    protected static class TableMetadata {
        private List<ColumnMetadata> columns;
        private List<ForeignKeyMetadata> foreignKeys;
        private List<IndexMetadata> indexes;
        private String tableName;

        public String getTableName() {
            return tableName;
        }

        public List<ColumnMetadata> getColumns() {
            return columns;
        }

        public List<ForeignKeyMetadata> getForeignKeys() {
            return foreignKeys;
        }
    }

    /**
     * Entity metadata keyed by fully qualified class name, so a many-to-one field's type can be
     * resolved to its metadata.
     */
    private Hashtable<String, Metadata> classes = new Hashtable<String, Metadata>();
    /**
     * Pre-update schema snapshots keyed by table name; a missing key means processTable must
     * create the table instead of altering it.
     */
    private Hashtable<String, TableMetadata> metadata = new Hashtable<String, TableMetadata>();
    private SQLiteDatabase db;
    /**
     * Classes already brought up to date, shared across the recursive processTable calls so each
     * entity is handled at most once per executeUpdate.
     */
    private HashSet<Class> processed = new HashSet<Class>();

    public SQLiteSchemeUpdateTool(List<Metadata> classes, SQLiteDatabase db) {
        for (Metadata metadata : classes)
            this.classes.put(metadata.getClazz().getName(), metadata);
        this.db = db;
    }

    /**
     * All snapshots are taken before any DDL runs, so create-versus-alter decisions reflect the
     * database as it was when the update started.
     */
    public void executeUpdate() {
        for (String className : classes.keySet()) {
            Metadata metadata = classes.get(className);
            if (readTableScheme(metadata.getTableName()) != null)
                this.metadata.put(metadata.getTableName(), readTableScheme(metadata.getTableName()));
        }

        // Some classes are already processed by the time the loop reaches them, because an earlier
        // entity pulled them in as many-to-one targets.
        for (String className : classes.keySet()) {
            Metadata metadata = classes.get(className);
            if (!processed.contains(metadata.getClazz()))
                processTable(metadata, new Stack<Class>());
        }

        // The identifier is 32 characters, each drawn by SecureRandom from the 36-character
        // alphabet below, and it is written only when the table does not yet exist, so it stays
        // fixed across later updates.
        if (readTableScheme("uid") == null) {
            exec("CREATE TABLE \"uid\" (\"uid\" TEXT);");
            String id = "";
            SecureRandom rnd = new SecureRandom();
            for (int i = 0; i < 32; i++)
                id += chars.charAt(rnd.nextInt(chars.length()));
            exec("insert into uid (uid) values (\"" + id + "\")");
        }
    }

    private static final String chars = "1234567890ABCDEFGHIJKLMNOPQRSTUVWXYZ";

    /**
     * The class is pushed before the processed check, so the stack holds the chain of entities
     * currently being resolved; the caller supplies a fresh stack per top-level entity.
     */
    public void processTable(Metadata metadata, Stack<Class> nest) {
        TableMetadata tableMetadata = this.metadata.get(metadata.getTableName());
        nest.push(metadata.getClazz());

        if (processed.contains(metadata.getClazz()))
            return;

        Iterator iterator = metadata.getDictionary().fieldsFor(metadata.getClazz());
        while (iterator.hasNext()) {
            Field field = (Field) iterator.next();
            // Referenced entities are handled first; a field pointing at its own class is skipped
            // so self-references do not count as cycles.
            if (field.getAnnotation(ManyToOne.class) != null)
                if (!processed.contains(field.getType()) && !field.getType().equals(metadata.getClazz())) {
                    // Example: A has a many-to-one to B and B to A; processing A pushes A,
                    // recurses into B, pushes B, then finds A still on the stack and throws.
                    if (nest.search(field.getType()) > -1)
                        throw new RuntimeException("Unable create circular reference on " + metadata.getClazz().getSimpleName());
                    processTable(classes.get(field.getType().getName()), nest);
                }
        }

        if (tableMetadata == null)
            createTable(metadata);
        else {
            // Existing column names are matched exactly first and then by the declared name
            // lowercased; a declared column is added only when both lookups miss, so "userName" is
            // not re-added over an existing "username".
            Hashtable<String, ColumnMetadata> colmns = new Hashtable<String, ColumnMetadata>();
            for (ColumnMetadata col : tableMetadata.columns)
                colmns.put(col.getName(), col);

            HashSet<String> addCols = new HashSet<String>();
            for (String col : metadata.getColumns())
                if (colmns.get(col) == null)
                    if (colmns.get(col.toLowerCase()) == null)
                        addCols.add(col);

            if (addCols.size() > 0)
                alterTable(metadata, addCols);
        }

        // A class may carry a single Index annotation, an Indexes container, or both; all are
        // compared the same way.
        List<Index> indexex = new ArrayList<Index>();

        if (metadata.getClazz().getAnnotation(Index.class) != null)
            indexex.add((Index) metadata.getClazz().getAnnotation(Index.class));

        if (metadata.getClazz().getAnnotation(Indexes.class) != null) {
            Indexes indexes = (Indexes) metadata.getClazz().getAnnotation(Indexes.class);
            for (Index index : indexes.value())
                indexex.add(index);
        }

        Hashtable<String, IndexMetadata> existingIndexes = new Hashtable<String, IndexMetadata>();
        // A newly created table has no snapshot, so the map stays empty and every declared index
        // is created.
        if (tableMetadata != null)
            for (IndexMetadata index : tableMetadata.indexes)
                existingIndexes.put(index.name.toString(), index);

        for (Index index : indexex) {
            IndexMetadata indexMetadata = existingIndexes.get(index.name());

            // An index counts as unchanged only when one with the same name exists with the same
            // uniqueness, the same column count and, checked next, the same columns in the same
            // order ignoring case.
            boolean changed = true;
            if (indexMetadata != null && indexMetadata.unique == index.unique() && indexMetadata.columns.size() == index.columns().length)
                changed = false;

            if (!changed) {
                int i = 0;
                for (String column : index.columns()) {
                    if (!column.equalsIgnoreCase(indexMetadata.columns.get(i))) {
                        changed = true;
                        break;
                    }
                    i++;
                }
            }

            // A changed index is dropped and rebuilt rather than altered; indexes present in the
            // database but not declared are left untouched.
            if (changed) {
                if (indexMetadata != null)
                    try {
                        Log.v("UPDATE SCHEME", "DROP INDEX " + indexMetadata.name.toString());
                        exec("DROP INDEX " + indexMetadata.name.toString());
                    } catch (SQLException e) {
                        Log.e("PersistenceManager", "Unable update db scheme DROP INDEX " + indexMetadata.name.toString(), e);
                        throw e;
                    }
                StringBuilder builder = new StringBuilder();
                builder.append("CREATE ");
                if (index.unique())
                    builder.append("UNIQUE ");

                builder.append("INDEX ");
                builder.append(index.name());

                builder.append(" ON ");
                builder.append(metadata.getTableName());
                builder.append("(");
                boolean first = true;
                for (String col : index.columns()) {
                    if (first)
                        first = false;
                    else
                        builder.append(',');
                    builder.append(col);
                }

                builder.append(")");
                Log.v("UPDATE SCHEME", builder.toString());
                try {
                    exec(builder.toString());
                } catch (SQLException e) {
                    Log.e("PersistenceManager", "Unable update db scheme " + builder.toString(), e);
                    throw e;
                }
            }
        }

        processed.add(metadata.getClazz());
        nest.pop();
    }

    /**
     * Builds a CREATE TABLE with the id column first, then one definition per remaining mapped
     * column via buildColumn.
     */
    protected void createTable(Metadata classMetadata) {
        StringBuilder builder = new StringBuilder();

        builder.append("CREATE TABLE ");
        builder.append(classMetadata.getTableName());
        builder.append(" (\n");

        Hashtable<String, Field> fields = new Hashtable<String, Field>();
        Iterator iterator = classMetadata.getDictionary().fieldsFor(classMetadata.getClazz());
        while (iterator.hasNext()) {
            Field field = (Field) iterator.next();
            // Static fields and names containing '$' are excluded, so only instance fields are
            // candidates for columns.
            if (!field.getName().contains("$"))
                if (!Modifier.isStatic(field.getModifiers()))
                    fields.put(field.getName(), field);
        }

        Field idField = classMetadata.getIdField();

        Id id = idField.getAnnotation(Id.class);

        // The id column takes its alias from the field alias map when one exists, otherwise the
        // field's own name.
        String idCoumnName;
        if (classMetadata.getFieldAlias().get(idField.getName()) != null)
            idCoumnName = (String) classMetadata.getFieldAlias().get(idField.getName());
        else
            idCoumnName = idField.getName();

        builder.append(idCoumnName);

        // String ids become a VARCHAR(255) key; any other id type becomes INTEGER PRIMARY KEY,
        // with AUTOINCREMENT only when the Id annotation asks for it.
        if (idField.getType().equals(String.class)) {
            builder.append(" VARCHAR(255) PRIMARY KEY NOT NULL ");
        } else {
            builder.append(" INTEGER PRIMARY KEY ");
            if (id != null && id.autoIncrement())
                builder.append("AUTOINCREMENT ");
            builder.append("NOT NULL");
        }

        for (String column : classMetadata.getColumns()) {
            if (!column.equals(idCoumnName)) {
                builder.append(",\n");
                buildColumn(classMetadata, builder, fields, column);
            }
        }

        builder.append("\n )");
        Log.v("UPDATE SCHEME", builder.toString());
        try {
            exec(builder.toString());
        } catch (SQLException e) {
            Log.e("PersistenceManager", "Unable update db scheme " + builder.toString(), e);
            throw e;
        }
    }

    /**
     * Issues one ALTER TABLE ADD COLUMN statement per missing column; on failure the SQLException
     * is logged and rethrown, leaving earlier columns already added.
     */
    protected void alterTable(Metadata classMetadata, HashSet<String> addCols) {
        Hashtable<String, Field> fields = new Hashtable<String, Field>();
        Iterator iterator = classMetadata.getDictionary().fieldsFor(classMetadata.getClazz());
        while (iterator.hasNext()) {
            Field field = (Field) iterator.next();
            if (!field.getName().contains("$"))
                if (!Modifier.isStatic(field.getModifiers()))
                    fields.put(field.getName(), field);
        }
        Field idField = classMetadata.getIdField();
        String idCoumnName;
        if (classMetadata.getFieldAlias().get(idField.getName()) != null)
            idCoumnName = (String) classMetadata.getFieldAlias().get(idField.getName());
        else
            idCoumnName = idField.getName();
        // The id column is matched ignoring case; a primary key cannot be added later, so a
        // missing id column aborts the update.
        for (String column : addCols) {
            if (column.equalsIgnoreCase(idCoumnName))
                throw new RuntimeException("Unable change id column for table " + classMetadata.getTableName());
            StringBuilder builder = new StringBuilder();

            builder.append("ALTER TABLE ");
            builder.append(classMetadata.getTableName());
            builder.append(" ADD COLUMN ");

            buildColumn(classMetadata, builder, fields, column);
            Log.v("UPDATE SCHEME", builder.toString());
            try {
                exec(builder.toString());
            } catch (SQLException e) {
                Log.e("PersistenceManager", "Unable update db scheme " + builder.toString(), e);
                throw e;
            }
        }
    }

    /**
     * Appends a column definition; columns whose mapped field cannot be found through the column
     * alias map (or by the column name itself) append nothing.
     */
    private void buildColumn(Metadata metadata, StringBuilder builder, Hashtable<String, Field> fields, String column) {
        Field field = fields.get(metadata.getColumnAlias().get(column) == null ? column : metadata.getColumnAlias().get(column));
        if (field == null)
            return;

        if (field.getAnnotation(ManyToOne.class) != null) {
            ManyToOne manyToOne = field.getAnnotation(ManyToOne.class);
            com.brilario.android.persistence.annotation.Column columnAnnotation = field.getAnnotation(com.brilario.android.persistence.annotation.Column.class);
            // The foreign-key column name comes from ManyToOne.fkColumn when it is non-empty,
            // otherwise the mapped column name.
            builder.append(manyToOne.fkColumn() == null || "".equals(manyToOne.fkColumn()) ? column : manyToOne.fkColumn());
            builder.append(' ');

            // An explicit sqlDefinition wins; otherwise the column type follows the referenced
            // entity's id type, VARCHAR(255) for String and INTEGER for anything else.
            if (columnAnnotation != null && !"".equals(columnAnnotation.sqlDefinition()))
                builder.append(columnAnnotation.sqlDefinition());
            else
                // TODO possible NPE
                if (classes.get(field.getType().getName()).getIdField().getType().equals(String.class))
                    builder.append("VARCHAR(255)");
                else
                    builder.append("INTEGER");
            builder.append(" REFERENCES ");

            Entity entity = field.getType().getAnnotation(Entity.class);
            if (entity == null)
                throw new RuntimeException("Class " + metadata.getClazz().getName() + " referenced to " + field.getType().getName() + " which have no Entity annotation");

            // Example: a field of type User whose Entity table is empty and whose id field "id"
            // has an empty Id column yields "REFERENCES User(id) ON DELETE CASCADE ON UPDATE
            // CASCADE".
            String tableName = "".equals(entity.table()) ? field.getType().getSimpleName() : entity.table();

            Field idField = classes.get(field.getType().getName()).getIdField();

            String idColumn = "".equals(idField.getAnnotation(Id.class).column()) ? idField.getName() : idField.getAnnotation(Id.class).column();

            builder.append(tableName);
            builder.append("(");
            builder.append(idColumn);
            builder.append(") ON DELETE CASCADE ON UPDATE CASCADE");

        } else {
            builder.append(column);
            builder.append(' ');
            builder.append(sqlType(field));
        }
    }

    /**
     * Chooses the SQL type in priority order: Column.sqlDefinition, then Lob as BLOB, then by Java
     * type; any type not listed, such as short or Double, ends in the exception.
     */
    private String sqlType(Field field) {
        com.brilario.android.persistence.annotation.Column column = field.getAnnotation(com.brilario.android.persistence.annotation.Column.class);
        if (column != null)
            if (!"".equals(column.sqlDefinition()))
                return column.sqlDefinition();

        if (field.getAnnotation(Lob.class) != null)
            return "BLOB";
        Class<?> type = field.getType();
        // Primitive numbers and char cannot hold null, so their columns are NOT NULL with a
        // default of 0, which also gives rows existing before an ALTER TABLE a value; boolean is
        // the one primitive left nullable.
        if (type.isPrimitive()) {
            if ("long".equals(type.getSimpleName()))
                return "INTEGER NOT NULL DEFAULT (0)";
            if ("int".equals(type.getSimpleName()))
                return "INTEGER NOT NULL DEFAULT (0)";
            if ("char".equals(type.getSimpleName()))
                return "CHAR(1) NOT NULL DEFAULT (0)";
            if ("float".equals(type.getSimpleName()))
                return "REAL NOT NULL DEFAULT (0)";
            if ("double".equals(type.getSimpleName()))
                return "REAL NOT NULL DEFAULT (0)";
            if ("boolean".equals(type.getSimpleName()))
                return "BOOLEAN";
        } else {
            if (type.equals(String.class))
                return "TEXT";
            if (type.equals(Long.class))
                return "INTEGER";
            if (type.equals(Integer.class))
                return "INTEGER";
            if (type.equals(Float.class))
                return "REAL";
            if (type.equals(Character.class))
                return "CHAR(1)";
            if (type.isArray() && "byte[]".equals(type.getSimpleName()))
                return "BLOB";
            if (type.equals(Date.class))
                return "DATE";
            if (type.equals(Boolean.class))
                return "BOOLEAN";
        }
        throw new RuntimeException("Unsupported field type " + field.getName() + " " + field.getType().getName());
    }

    protected TableMetadata readTableScheme(String className) {
        Cursor cursor = db.rawQuery("PRAGMA table_info(" + className + ")", null);
        if (cursor.isAfterLast()) {
            cursor.close();
            return null;
        }

        TableMetadata table = new TableMetadata();
        table.columns = new ArrayList<ColumnMetadata>();
        table.foreignKeys = new ArrayList<ForeignKeyMetadata>();
        table.indexes = new ArrayList<IndexMetadata>();
        table.tableName = className;

        for (cursor.moveToFirst(); !cursor.isAfterLast(); cursor.moveToNext()) {
            long cid = cursor.getLong(cursor.getColumnIndex("cid"));
            String name = cursor.getString(cursor.getColumnIndex("name"));
            String type = cursor.getString(cursor.getColumnIndex("type"));
            // SQLite reports notnull as 0 or 1, so comparing with 1 turns it into a boolean.
            boolean notNull = 1 == (int) cursor.getInt(cursor.getColumnIndex("notnull"));
            String defultValue = cursor.getString(cursor.getColumnIndex("dflt_value"));
            boolean pk = 1 == (int) cursor.getInt(cursor.getColumnIndex("pk"));
            table.columns.add(new ColumnMetadata(cid, name, type, notNull, defultValue, pk));
        }
        cursor.close();

        cursor = db.rawQuery("PRAGMA foreign_key_list(" + className + ")", null);
        for (cursor.moveToFirst(); !cursor.isAfterLast(); cursor.moveToNext()) {
            long id = cursor.getLong(cursor.getColumnIndex("id"));
            long seq = cursor.getLong(cursor.getColumnIndex("seq"));
            String tbl = cursor.getString(cursor.getColumnIndex("table"));
            String from = cursor.getString(cursor.getColumnIndex("from"));
            String to = cursor.getString(cursor.getColumnIndex("to"));
            table.foreignKeys.add(new ForeignKeyMetadata(id, seq, tbl, from, to));
        }
        cursor.close();

        cursor = db.rawQuery("PRAGMA index_list(" + table.getTableName() + ")", null);
        for (cursor.moveToFirst(); !cursor.isAfterLast(); cursor.moveToNext()) {
            String name = cursor.getString(cursor.getColumnIndex("name"));
            boolean unique = 1 == (int) cursor.getInt(cursor.getColumnIndex("unique"));

            IndexMetadata index = new IndexMetadata(name, unique, new ArrayList<String>());

            // index_info is queried per index to recover its column names in key order.
            Cursor indexCursor = db.rawQuery("PRAGMA index_info(" + name + ")", null);
            for (indexCursor.moveToFirst(); !indexCursor.isAfterLast(); indexCursor.moveToNext()) {
                String colName = indexCursor.getString(indexCursor.getColumnIndex("name"));
                index.columns.add(colName);
            }
            indexCursor.close();

            table.indexes.add(index);
        }
        cursor.close();

        return table;
    }

    /**
     * The statement is closed in finally, so an SQLException still propagates to the callers,
     * which log and rethrow it.
     */
    private void exec(String sql) {
        SQLiteStatement statement = db.compileStatement(sql);
        try {
            statement.execute();
        } finally {
            statement.close();
        }
    }
}
