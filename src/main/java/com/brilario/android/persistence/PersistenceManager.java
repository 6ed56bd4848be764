/*
 * Maps annotated entity classes onto SQLite tables through one static instance and one static
 * database handle. configure must run first: it opens the database file, builds per-class metadata
 * from annotations, hands that metadata to SQLiteSchemeUpdateTool, then reads the database uid;
 * db() and getInst() throw until then. Reads go find → createSelect → bind → getAsObject, and
 * writes go persist → createInsert or createUpdate → bindAsObject, while delete builds its own
 * statement. Each Metadata caches its generated SQL strings on first use, and persist binds
 * parameters in the same column order those strings were built with.
 */
package com.brilario.android.persistence;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;
import android.util.Log;

import com.brilario.android.persistence.annotation.Column;
import com.brilario.android.persistence.annotation.Entity;
import com.brilario.android.persistence.annotation.Id;
import com.brilario.android.persistence.annotation.Lob;
import com.brilario.android.persistence.annotation.ManyToOne;
import com.thoughtworks.xstream.converters.reflection.FieldDictionary;
import com.thoughtworks.xstream.converters.reflection.PureJavaReflectionProvider;

import java.lang.annotation.Annotation;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;

/**
 * Holds the mapping metadata and open sessions for the one configured instance; all SQL runs on
 * the shared static db.
 */
public class PersistenceManager {

    /**
     * Read from the uid table at the end of configure; deconfigure does not clear it.
     */
    private static String uid;
    /**
     * A non-null inst marks the manager as configured; db() and getInst() check both it and db.
     */
    private static PersistenceManager inst;
    private static SQLiteDatabase db;

    /**
     * Opens an existing file read-write (OPEN_READWRITE does not create it), so a missing file
     * fails before inst is set. A second call throws while inst is set. The order matters:
     * metadata must exist before the schema tool runs, and the uid query runs only after the
     * schema update. simpleQueryForString throws if the uid table has no row.
     */
    public static void configure(Context context, String filName, Class... classes) throws PersistenceException {
        if (inst != null) {
            throw new PersistenceException("Persistence manager already configured");
        }

        db = SQLiteDatabase.openDatabase(filName, null, SQLiteDatabase.OPEN_READWRITE);
        try {
            // Turning on foreign key enforcement is best-effort; any failure is swallowed and
            // configuration continues.
            db.execSQL("PRAGMA foreign_keys = ON;");
        } catch (Throwable e) {
        }
        inst = new PersistenceManager();
        inst.initMetadata(classes);
        // The schema tool takes a List, so the Hashtable values are copied into one; their order
        // follows the Hashtable, not the order of the classes argument.
        List<Metadata> claseModels = new ArrayList<Metadata>();
        for (Metadata classModel : inst.classMetadata.values()) {
            claseModels.add(classModel);
        }
        new SQLiteSchemeUpdateTool(claseModels, db()).executeUpdate();
        SQLiteStatement stm = db().compileStatement("select uid from uid");
        try {
            uid = stm.simpleQueryForString();
        } finally {
            stm.close();
        }
    }

    public static String getDatabaseUid() {
        return uid;
    }

    /**
     * Closes the handle and clears inst, which makes db() and getInst() throw again and lets
     * configure run anew. db and uid keep their old values until then. Does nothing when db was
     * never opened.
     */
    public static void deconfigure(Context context) throws PersistenceException {
        if (db != null) {
            db.close();
            inst = null;
        }
    }

    /**
     * Every query in this class goes through here, so any call before configure or after
     * deconfigure throws PersistenceException.
     */
    public static SQLiteDatabase db() {
        if (inst != null && db != null) {
            return db;
        } else {
            throw new PersistenceException("Persistence manager does not configured");
        }
    }

    /**
     * Инициализация метамодели для объектов настроенных на маппинг
     */
    protected Hashtable<String, Metadata> classMetadata = new Hashtable<String, Metadata>();

    /**
     * Открытые рабочие сессии
     */
    protected HashSet<Session> sessions = new HashSet<Session>();

    /**
     * Used to look up fields and write values in bind and persist.
     */
    protected PureJavaReflectionProvider reflectionProvider = new PureJavaReflectionProvider();

    protected PersistenceManager() throws PersistenceException {
    }

    /**
     * Открыть сессию для работы с объектами
     *
     * @throws com.brilario.android.persistence.PersistenceException
     */
    public Session openSession() throws PersistenceException {
        SessionImpl session = new SessionImpl();
        sessions.add(session);
        return session;
    }

    /**
     * Convenience overload; the cursor must already sit on the row to read, and bind neither moves
     * nor closes it.
     */
    public <T> T bind(Class<T> classs, Cursor cursor) throws PersistenceException {
        return bind(classs, cursor, new MappingOptions(true, true));
    }

    /**
     * trying to load object from cursor
     */
    public <T> T bind(Class<T> classs, Cursor cursor, MappingOptions mappingOptions) throws PersistenceException {
        // Lookup is by exact class name, so an instance of an unregistered subclass of an entity
        // is rejected.
        Metadata clazzModel = classMetadata.get(classs.getName());
        if (clazzModel == null) {
            throw new PersistenceException("Class " + classs.getName() + " is not Entity ");
        }
        // A cursor past its last row yields null rather than an exception.
        if (cursor.isAfterLast()) {
            return null;
        }
        T instance = null;
        try {
            // Entities need an accessible no-argument constructor; any instantiation failure is
            // wrapped.
            instance = classs.newInstance();
        } catch (Exception e) {
            throw new PersistenceException(e);
        }
        // populate fields by values from the query
        for (String columnName : clazzModel.columns) {
            // columnAlias holds only explicitly named columns; for any other column the column
            // name is the field name.
            String fieldName = clazzModel.columnAlias.get(columnName);

            if (fieldName == null) {
                fieldName = columnName;
            }
            boolean field_manyToOne = clazzModel.manyToOne.contains(fieldName);
            boolean field_lobs = clazzModel.lobs.contains(fieldName);
            int ix = -1;
            try {
                // A column missing from the cursor's projection is an error, so any query fed to
                // bind must select every mapped column.
                ix = cursor.getColumnIndexOrThrow(columnName);
            } catch (IllegalArgumentException e) {
                throw new PersistenceException(e);
            }

            Field field = reflectionProvider.getField(classs, fieldName);

            try {

                if (!field_manyToOne) {
                    // Lob fields keep their constructor default whenever isLazyBlod() is false.
                    if (field_lobs && !mappingOptions.isLazyBlod()) {
                        continue;
                    }
                    reflectionProvider.writeField(instance, fieldName, getAsObject(cursor, ix, field.getType()), classs);

                } else {
                    // When isLazyManyToOne() is true, the foreign key is read in the related
                    // entity's id type and the related object is loaded by a nested find, which
                    // recurses through that object's own relations. When it is false, the field
                    // keeps its default.
                    if (mappingOptions.isLazyManyToOne()) {
                        Object value = null;
                        // The related class must itself be registered, since its metadata supplies
                        // the id type.
                        Metadata relationClassModel = classMetadata.get(field.getType().getName());
                        if (relationClassModel.getIdField().getType().equals(String.class)) {
                            value = (String) cursor.getString(ix);
                        } else {
                            value = (Long) cursor.getLong(ix);
                        }
                        Object relationObject;
                        if (value != null) {
                            relationObject = find(field.getType(), value);
                        } else {
                            relationObject = null;
                        }
                        reflectionProvider.writeField(instance, fieldName, relationObject, classs);
                    }
                }
            } catch (Exception e) {
                // если нет поля в классе
                throw new PersistenceException(e);
            }
        }
        return instance;
    }

    /**
     * Returns a filter builder for the class; no query runs here.
     */
    public <T> ObjectsFilter<T> query(Class<T> classs) {
        return new ObjectsFilter<T>(classs);
    }

    public <T> T find(Class<T> classs, Object key) throws PersistenceException {
        return find(classs, key, new MappingOptions(true, true));
    }

    /**
     * Поиск объекта в БД
     *
     * @throws com.brilario.android.persistence.PersistenceException
     */
    @SuppressWarnings("unchecked")
    public <T> T find(Class<T> classs, Object key, MappingOptions mappingOptions) throws PersistenceException {
        Metadata clazzModel = classMetadata.get(classs.getName());
        if (clazzModel == null) {
            throw new PersistenceException("Class is not Entity");
        }
        if (key != null) {
            // The key is bound as its toString() text, so 42L is sent as "42".
            Cursor cursor = db().rawQuery(createSelect(clazzModel), new String[]{key.toString()});
            try {
                // moveToFirst positions the cursor for bind; the finally block closes it even when
                // bind throws.
                cursor.moveToFirst();
                if (cursor.isAfterLast()) {
                    return null;
                }
                return bind(classs, cursor, mappingOptions);
            } finally {
                cursor.close();
            }
        } else {
            // A null key is rejected with NullPointerException rather than PersistenceException.
            throw new NullPointerException("key is null");
        }
    }

    /**
     * Перечитывание объекта из БД
     */
    @SuppressWarnings("unchecked")
    public <T> T refresh(T instance) throws PersistenceException {
        // Returns a newly loaded object by id and leaves the passed instance unchanged; null comes
        // back if no row has that id.
        Metadata clazzModel = classMetadata.get(instance.getClass().getName());
        if (clazzModel == null) {
            throw new PersistenceException("Class is not Entity");
        }
        return (T) find(instance.getClass(), getId(instance));
    }

    /**
     * Добавление в таблицу или обновление записи в зависимости от
     * состояния
     *
     * @throws com.brilario.android.persistence.PersistenceException
     */
    public void persist(Object instance) throws PersistenceException {
        Metadata clazzModel = classMetadata.get(instance.getClass().getName());
        if (clazzModel == null) {
            throw new PersistenceException("Class is not Entity");
        }
        String SQLStatement = null;
        try {
            Object identifier = getId(instance);
            // Insert or update is decided by a full lookup: a null id, or an id with no row, means
            // insert. The lookup goes through find with default options, so it may also load
            // relations.
            boolean insert = identifier == null || find(instance.getClass(), getId(instance)) == null;
            if (insert) {
                SQLStatement = createInsert(clazzModel);
            } else {
                SQLStatement = createUpdate(clazzModel);
            }
            SQLiteStatement stm = db().compileStatement(SQLStatement);
            try {
            int i = 1;
            for (String columnName : clazzModel.columns) {
                String columnDesc = columnName;
                String fieldName = clazzModel.columnAlias.get(columnDesc);
                if (fieldName == null) {
                    fieldName = columnDesc;
                }
                // A column is treated as the id when it maps to the id field's name or is itself
                // named like the id field.
                boolean fiendId = clazzModel.idField.getName().equals(fieldName) || columnDesc.equals(clazzModel.idField.getName());
                // the id column is bound only on insert of a non auto-increment id
                if (fiendId && !(insert && !clazzModel.idField.getAnnotation(Id.class).autoIncrement())) {
                    // For updates the id is skipped here and bound last for the where clause; with
                    // an auto-increment id it is also skipped on insert and left to SQLite.
                    continue;
                }
                boolean isFKOM = clazzModel.manyToOne.contains(fieldName);
                Field field = reflectionProvider.getField(instance.getClass(), fieldName);
                if (!isFKOM) {
                    // i advances only for bound columns, so it stays aligned with the placeholders
                    // createInsert or createUpdate emitted for the same column order.
                    bindAsObject(stm, i++, field.get(instance));
                } else {
                    Object relationObject = field.get(instance);
                    // A related object without an id is persisted first, so its generated id
                    // exists before it is bound as the foreign key; a related object that already
                    // has an id is not written.
                    if (relationObject != null && getId(relationObject) == null) {
                        persist(relationObject);
                    }
                    if (relationObject != null) {
                        bindId(stm, i++, getId(relationObject));
                    } else {
                        stm.bindNull(i++);
                    }
                }

            }
            if (insert) {
                // executeInsert returns the new rowid. It is copied into the id field only for
                // auto-increment ids, since otherwise the id was bound from the object.
                Long id = stm.executeInsert();
                if (clazzModel.idField.getAnnotation(Id.class).autoIncrement()) {
                    clazzModel.idField.set(instance, id);
                }
            } else {
                // After the set columns, i points at the where placeholder: for update Person set
                // name=?,ownerId=? where id=? the id goes to index 3.
                bindId(stm, i++, identifier);
                stm.execute();
            }
            } finally {
                stm.close();
            }
        } catch (Throwable e) {
            // Any failure, including one from a nested persist call, is logged with the SQL and
            // the object and rethrown wrapped.
            Log.e("ASSISTEX", "Statement: " + SQLStatement + ", object: " + instance.toString(), e);
            throw new PersistenceException("Statement: " + SQLStatement + ", object: " + instance.toString(), e);
        }
    }

    /**
     * Удаление объекта из БД
     *
     * @throws com.brilario.android.persistence.PersistenceException
     */
    public void delete(Object instance) throws PersistenceException {
        Metadata clazzModel = classMetadata.get(instance.getClass().getName());
        if (clazzModel == null) {
            throw new PersistenceException("Class is not Entity");
        }
        try {
            // The delete SQL is built once per class and cached in the metadata, like the other
            // statements.
            if (clazzModel.delete == null) {
                StringBuilder sb = new StringBuilder();
                // Example: table Person whose id field maps to column person_id gives delete from
                // Person where person_id=?.
                sb.append("delete from ").append(clazzModel.tableName).append(" where ").append(clazzModel.fieldAlias.get(clazzModel.idField.getName()) == null
                        ? clazzModel.idField.getName() : clazzModel.fieldAlias.get(clazzModel.idField.getName())).append("=?");
                clazzModel.delete = sb.toString();
            }
            SQLiteStatement stm = db().compileStatement(clazzModel.delete);
            try {
                bindId(stm, 1, getId(instance));
                stm.execute();
            } finally {
                stm.close();
            }
        } catch (Exception e) {
            throw new PersistenceException(e);
        }
    }

    /**
     * Ids of type String, Long or Integer are bound; any other id type leaves the parameter
     * unbound.
     */
    private void bindId(SQLiteStatement stm, int i, Object value) {
        if (value instanceof String) {
            stm.bindString(i, (String) value);
        } else if (value instanceof Long) {
            stm.bindLong(i, (Long) value);
        } else if (value instanceof Integer) {
            stm.bindLong(i, (Integer) value);
        }
    }

    /**
     * persist treats a null result as the signal to insert.
     */
    protected Object getId(Object instance) throws PersistenceException {
        Metadata clazzModel = classMetadata.get(instance.getClass().getName());
        if (clazzModel == null) {
            throw new PersistenceException("Class is not Entity");
        }
        try {
            return clazzModel.idField.get(instance);
        } catch (IllegalAccessException e) {
            throw new PersistenceException(e);
        }
    }

    /**
     * The select lists every mapped column in metadata order, which bind then reads back by name.
     * Example: columns id,name,ownerId on table Person produce select id,name,ownerId from  Person
     * where id=?.
     */
    protected String createSelect(Metadata clazzModel) {
        if (clazzModel.select != null) {
            return clazzModel.select;
        }
        StringBuilder statementBuffer = new StringBuilder();
        statementBuffer.append("select ");
        for (int i = 0; i < clazzModel.columns.length; i++) {
            String columnDesc = clazzModel.columns[i];
            if (i > 0) {
                statementBuffer.append(',');
            }
            statementBuffer.append(columnDesc);
        }
        statementBuffer.append(" from ").append(' ').append(clazzModel.tableName).append(' ').append("where ");
        String idField = clazzModel.fieldAlias.get(clazzModel.idField.getName());
        statementBuffer.append(idField == null ? clazzModel.idField.getName() : idField).append("=?");
        clazzModel.select = statementBuffer.toString();
        return clazzModel.select;
    }

    /**
     * Example: columns id,name,ownerId with an auto-increment id yield insert into
     * Person(name,ownerId) values (?,?). Without auto-increment, the id column and a third
     * placeholder are included.
     */
    private String createInsert(Metadata clazzModel) {
        if (clazzModel.insert != null) {
            return clazzModel.insert;
        }
        StringBuilder statementBuffer = new StringBuilder();
        statementBuffer.append("insert into ");
        statementBuffer.append(clazzModel.tableName);
        statementBuffer.append('(');
        String idColumn = clazzModel.fieldAlias.get(clazzModel.idField.getName()) == null ? clazzModel.idField.getName()
                : clazzModel.fieldAlias.get(clazzModel.idField.getName());
        for (int i = 0, appended = 0; i < clazzModel.columns.length; i++) {
            String columnDesc = clazzModel.columns[i];
            if (columnDesc.equals(idColumn) && clazzModel.idField.getAnnotation(Id.class).autoIncrement()) {
                continue;
            }
            if (appended++ > 0) {
                statementBuffer.append(',');
            }
            statementBuffer.append(columnDesc);
        }
        statementBuffer.append(") values (");

        // The placeholder count is the column count minus one when the id is auto-increment. This
        // matches the single id column skipped in the column list above.
        for (int i = 0, appended = 0; i < clazzModel.columns.length - (clazzModel.idField.getAnnotation(Id.class).autoIncrement() ? 1 : 0); i++) {
            if (appended++ > 0) {
                statementBuffer.append(',');
            }
            statementBuffer.append('?');
        }
        statementBuffer.append(')');
        clazzModel.insert = statementBuffer.toString();
        return clazzModel.insert;
    }

    /**
     * The id column is left out of the set list and used only in the where clause, e.g. update
     * Person set name=?,ownerId=? where id=?. persist binds the id last to match.
     */
    private String createUpdate(Metadata clazzModel) {
        if (clazzModel.update != null) {
            return clazzModel.update;
        }
        StringBuilder statementBuffer = new StringBuilder();
        String idColumn = clazzModel.fieldAlias.get(clazzModel.idField.getName()) == null ? clazzModel.idField.getName()
                : clazzModel.fieldAlias.get(clazzModel.idField.getName());
        statementBuffer.append("update ");
        statementBuffer.append(clazzModel.tableName);
        statementBuffer.append(" set ");
        for (int i = 0, appended = 0; i < clazzModel.columns.length; i++) {
            String columnDesc = clazzModel.columns[i];
            if (columnDesc.equals(idColumn)) {
                continue;
            }
            if (appended++ > 0) {
                statementBuffer.append(',');
            }
            statementBuffer.append(columnDesc).append("=?");
        }
        statementBuffer.append(" where ").append(idColumn).append("=?");
        clazzModel.update = statementBuffer.toString();
        return clazzModel.update;
    }

    /**
     * Привязать значение к параметру запроса
     */
    protected void bindAsObject(SQLiteStatement statement, int i, Object object) {
        // Dates are stored as epoch milliseconds. Any type not listed, including Boolean and
        // String, is stored as its toString() text; getAsObject reads the same encodings back.
        if (object == null) {
            statement.bindNull(i);
        } else if (object instanceof Long) {
            statement.bindLong(i, (Long) object);
        } else if (object instanceof Integer) {
            statement.bindLong(i, (Integer) object);
        } else if (object instanceof Double) {
            statement.bindDouble(i, (Double) object);
        } else if (object instanceof Float) {
            statement.bindDouble(i, (Float) object);
        } else if (object instanceof byte[]) {
            statement.bindBlob(i, (byte[]) object);
        } else if (object instanceof Date) {
            statement.bindLong(i, ((Date) object).getTime());
        } else {
            statement.bindString(i, object.toString());
        }
    }

    /**
     * Set value from database to object
     */
    @SuppressWarnings("unchecked")
    protected Object getAsObject(Cursor cursor, int i, Class type) {
        // Primitive fields cannot hold null, so a NULL column fails with a RuntimeException
        // instead of writing a default.
        if (type.isPrimitive()) {
            if (cursor.isNull(i)) {
                throw new RuntimeException("Invalid value");
            }
            if ("long".equals(type.getSimpleName())) {
                return cursor.getLong(i);
            } else if ("int".equals(type.getSimpleName())) {
                return cursor.getInt(i);
            } else if ("char".equals(type.getSimpleName())) {
                // An empty or missing string maps to a space for char fields.
                return cursor.getString(i) != null && cursor.getString(i).length() > 0 ? cursor.getString(i).charAt(0) : ' ';
            } else if ("float".equals(type.getSimpleName())) {
                return cursor.getFloat(i);
            } else if ("double".equals(type.getSimpleName())) {
                return cursor.getDouble(i);
            } else if ("boolean".equals(type.getSimpleName())) {
                // Booleans round-trip as text. Boolean.valueOf is true only for "true", ignoring
                // case, so a stored 1 reads as false.
                return Boolean.valueOf(cursor.getString(i));
            }
        } else {
            if (cursor.isNull(i)) {
                return null;
            } else if (type.equals(String.class)) {
                return cursor.getString(i);
            } else if (type.equals(Long.class)) {
                return cursor.getLong(i);
            } else if (type.equals(Integer.class)) {
                return cursor.getInt(i);
            } else if (type.equals(Float.class)) {
                return cursor.getFloat(i);
            } else if (type.equals(Double.class)) {
                return cursor.getDouble(i);
            } else if (type.equals(Character.class)) {
                return cursor.getString(i) != null && cursor.getString(i).length() > 0 ? cursor.getString(i).charAt(0) : null;
            } else if (type.isArray() && "byte[]".equals(type.getSimpleName())) {
                return cursor.getBlob(i);
            } else if (type.equals(Date.class)) {
                return new Date(cursor.getLong(i));
            } else if (type.equals(Boolean.class)) {
                return Boolean.valueOf(cursor.getString(i));
            }
        }
        // Types not listed, such as short or byte, fall through to null.
        return null;
    }

    /**
     * Keys are class names; registering the same class twice keeps the later metadata.
     */
    protected void initMetadata(Class[] classses) throws PersistenceException {
        for (Class classs : classses) {
            classMetadata.put(classs.getName(), processMetadata(classs));
        }
    }

    /**
     * Column naming precedence per field: Id.column first, then a non-empty Column.name overrides
     * it, then ManyToOne overrides both with fkColumn or the field name plus Id, e.g. field owner
     * becomes ownerId. Fields with no naming annotation map to a column of the same name.
     */
    protected Metadata processMetadata(Class classs) throws PersistenceException {
        Entity ce = (Entity) classs.getAnnotation(Entity.class);
        if (ce == null) {
            throw new PersistenceException("Can't find Entity annotation " + classs.getName());
        }
        FieldDictionary dict = new FieldDictionary();
        dict.fieldsFor(classs);

        Metadata clazzModel = new Metadata();
        clazzModel.dictionary = dict;
        clazzModel.clazz = classs;
        // An empty table attribute falls back to the simple class name, so class Person maps to
        // table Person.
        clazzModel.tableName = !"".equals(ce.table()) ? ce.table() : classs.getSimpleName();
        List<String> columns = new ArrayList<String>();

        // Tracks column names already added, so two fields sharing a column produce one entry; the
        // later field wins in columnAlias.
        HashSet<String> _temp = new HashSet<String>();

        Iterator<Field> it = dict.fieldsFor(classs);
        while (it.hasNext()) {
            Field field = it.next();
            Id cid = null;
            Column cc = null;
            ManyToOne fkom = null;
            Lob clob = null;

            Annotation[] annotations = field.getAnnotations();
            for (Annotation annotation : annotations) {
                if (annotation instanceof Id) {
                    // idField is already set once an earlier field carried Id, so a second Id
                    // field throws.
                    if (clazzModel.idField != null) {
                        throw new PersistenceException("Initialize exception. Found more than single Id " + classs.getName());
                    }
                    cid = (Id) annotation;
                }
                if (annotation instanceof Column) {
                    cc = (Column) annotation;
                }
                if (annotation instanceof ManyToOne) {
                    fkom = (ManyToOne) annotation;
                }
                if (annotation instanceof Lob) {
                    clob = (Lob) annotation;
                }
            }

            String columnDesc = null;

            if (cid != null) {
                clazzModel.idField = field;
                columnDesc = !"".equals(cid.column()) ? cid.column() : null;
            }
            columnDesc = cc == null || "".equals(cc.name()) ? columnDesc : cc.name();
            if (fkom != null) {
                columnDesc = fkom.fkColumn() == null || "".equals(fkom.fkColumn()) ? field.getName() + "Id" : fkom.fkColumn();
                clazzModel.manyToOne.add(field.getName());
            }
            if (clob != null) {
                clazzModel.lobs.add(field.getName());
            }

            if (columnDesc != null) {
                // Only explicitly named columns get alias entries; lookups elsewhere fall back to
                // the field name when an alias is missing.
                clazzModel.columnAlias.put(columnDesc, field.getName());
                clazzModel.fieldAlias.put(field.getName(), columnDesc);
                if (!_temp.contains(columnDesc)) {
                    columns.add(columnDesc);
                    _temp.add(columnDesc);
                }
            } else {
                if (!_temp.contains(field.getName())) {
                    columns.add(field.getName());
                    _temp.add(field.getName());
                }
            }
        }
        // An entity without an Id field is rejected during configure.
        if (clazzModel.idField == null) {
            throw new PersistenceException("Unable to find Id column " + classs.getName());
        }
        // The column order here fixes the order of every generated statement and of parameter
        // binding in persist.
        clazzModel.columns = columns.toArray(new String[columns.size()]);
        return clazzModel;
    }

    /**
     * Uses the same configured check as db(); callers use it to reach the instance methods.
     */
    public static PersistenceManager getInst() throws PersistenceException {
        if (inst != null && db != null) {
            return inst;
        } else {
            throw new PersistenceException("Persistence manager does not configured");
        }
    }

    /**
     * Per-class mapping built once by processMetadata, plus the SQL strings generated from it on
     * first use.
     */
    protected static class Metadata {

        private FieldDictionary dictionary;
        private Class clazz;
        private String tableName;
        private Field idField;
        private String[] columns;
        /**
         * Maps a column name to a field name, only for explicitly named columns.
         */
        private Hashtable<String, String> columnAlias = new Hashtable<String, String>();
        /**
         * Maps a field name to a column name, the inverse of columnAlias.
         */
        private Hashtable<String, String> fieldAlias = new Hashtable<String, String>();
        /**
         * Field names of many-to-one relations, stored as foreign key columns.
         */
        private HashSet<String> manyToOne = new HashSet<String>();
        /**
         * Field names marked Lob, which bind skips unless isLazyBlod() is true.
         */
        private HashSet<String> lobs = new HashSet<String>();
        /**
         * SQL built on first use and kept for as long as this metadata lives.
         */
        private String select = null;
        private String insert = null;
        private String update = null;
        private String delete = null;

        public FieldDictionary getDictionary() {
            return dictionary;
        }

        public Class getClazz() {
            return clazz;
        }

        public String getTableName() {
            return tableName;
        }

        public Field getIdField() {
            return idField;
        }

        public String[] getColumns() {
            return columns;
        }

        public Hashtable<String, String> getColumnAlias() {
            return columnAlias;
        }

        public Hashtable<String, String> getFieldAlias() {
            return fieldAlias;
        }

        public HashSet<String> getManyToOne() {
            return manyToOne;
        }

        public HashSet<String> getLobs() {
            return lobs;
        }
    }
}
