/*
 * Builds and runs a SQL select over the table of one mapped class, aliased "o". Callers chain
 * where calls, and each call stores a Relation. buildWhere turns the list into a condition with ?
 * placeholders, and bindArgs makes the argument array in the same order; the two must stay
 * aligned. Queries run through MT.db().rawQuery, and rows become objects through
 * PersistenceManager or, when iterated, through the session. The public constructor opens its own
 * session, which the iterator closes once exhausted; the protected one uses the caller's session
 * and leaves it open.
 */
package com.brilario.android.persistence;

import android.database.Cursor;

import com.brilario.mt.MT;

import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

public class ObjectsFilter<T> {

	/**
	 * Either bound may be null; if both are null, the relation becomes "1=1" and binds no
	 * arguments.
	 */
	private static class PeriodLimit {
		Date dtStart, dtEnd;

		private PeriodLimit(Date dtStart, Date dtEnd) {
			super();
			this.dtStart = dtStart;
			this.dtEnd = dtEnd;
		}
	}
	/**
	 * One condition. Its fields are OR-ed together and all compare with the same value; param is a
	 * name used only in the error text that printQueryParams builds.
	 */
	private static class Relation {
		String[] fields;
		RelationType type;
		String param;
		Object value;

		private Relation(String[] field, RelationType type, String param, Object value) {
			super();
			this.fields = field;
			this.type = type;
			this.param = param;
			this.value = value;
		}
	}
	public enum RelationType {
		EQUAL, GRATE, LESS, GRATE_OR_EQ, LESS_OR_EQ, LIKE, PERIOD_LIMITATION, NOT_NULL, NOT_EQUAL, NULL_OR_EQUAL;
	}

	Session session;
	private List<Relation> params = new ArrayList<>();
	/**
	 * Numbers the parameter names: the first where gives "o_p0", the next "o_p1".
	 */
	private int paramsCounter = 0;
	PersistenceManager.Metadata md;
	/**
	 * A null select means all columns, "o.*".
	 */
	private String select = null, orderBy = null;
	private MappingOptions opts = null;
	private String alias = "o";
	boolean closeSession = true;
	private Class from;

	public ObjectsFilter(Class from) {
		super();
		closeSession = true;
		// The class must be registered in classMetadata under its full name, or md is null and
		// building the query fails.
		md = PersistenceManager.getInst().classMetadata.get(from.getName());
		session = PersistenceManager.getInst().openSession();
		this.from = from;
	}

	protected<T> ObjectsFilter(Class<T> from, Session s) {
		super();
		md = PersistenceManager.getInst().classMetadata.get(from.getName());
		session = s;
		this.from = from;
		closeSession = false;
	}


	public ObjectsFilter<T> whereEqual(String fld, Object value) {
		return where(fld, RelationType.EQUAL, value);
	}
	public ObjectsFilter<T> whereLike(String fld, Object value) {
		return where(fld, RelationType.LIKE, value);
	}
	public ObjectsFilter<T> whereLike(String[] flds, Object value) {
		return where(flds, RelationType.LIKE, value);
	}
	public ObjectsFilter<T> wherePeriod(String fld, Date start, Date end) {
		return where(fld, RelationType.PERIOD_LIMITATION, new PeriodLimit(start, end));
	}
	public ObjectsFilter<T> where(String fld, RelationType relation, Object value) {
		params.add(new Relation(new String[]{fld}, relation, alias +"_p" +paramsCounter, value));
		paramsCounter++;
		return this;
	}
	public ObjectsFilter<T> where(String[] flds, RelationType relation, Object value) {
		params.add(new Relation(flds, relation, alias +"_p" +paramsCounter, value));
		paramsCounter++;
		return this;
	}
	public ObjectsFilter<T> setOrderBy(String ord){
		this.orderBy = ord;
		return this;
	}

	public MappingOptions getMappingOptions() {
		return opts;
	}
	public ObjectsFilter<T> setMappingOptions(MappingOptions opts) {
		this.opts = opts;
		return this;
	}

	protected String buildFrom() {
		StringBuilder q = new StringBuilder(256);
		q.append(md.getTableName()).append(" ").append(alias);
		return q.toString();
	}
	/**
	 * Example: whereEqual("name","x") then whereLike({"a","b"},"%y%") give "(o.name=?) and (o.a
	 * like ? or  o.b like ?)". Each relation sits in its own parentheses, and relations are joined
	 * with "and".
	 */
	private String buildWhere() {
		StringBuilder busrq = new StringBuilder(256);
		if(! params.isEmpty()) {
			for(Iterator<Relation> it = params.iterator(); it.hasNext();){
				Relation r = it.next();
				if(r.fields.length > 0) 
					busrq.append('(');
				for(int j=0; j<r.fields.length; j++){
					String fld = r.fields[j];
					// Field names are mapped through the metadata's field aliases; an unmapped
					// name is used as it stands.
					if(r.type != RelationType.PERIOD_LIMITATION){
						busrq.append(alias).append(".");
						String s=md.getFieldAlias().get(fld);
						busrq.append(s==null? fld : s);
						// A null value becomes "is null" without a placeholder; NOT_NULL always
						// becomes "is not null".
						if(r.value != null && r.type != RelationType.NOT_NULL) {
							switch(r.type){
							case EQUAL: busrq.append("=");break;
							case NOT_EQUAL: busrq.append("<>");break;
							case GRATE: busrq.append(">");break;
							case GRATE_OR_EQ: busrq.append(">=");break;
							case LESS: busrq.append("<");break;
							case LESS_OR_EQ: busrq.append("<=");break;
							case LIKE: busrq.append(" like ");break;
							// Gives "o.f is null or o.f=?", which still uses a single placeholder;
							// the enclosing parentheses keep the "or" inside this relation.
							case NULL_OR_EQUAL: 
								busrq.append(" is null or ").append(alias).append(".").append(md.getFieldAlias().get(fld)==null?fld:md.getFieldAlias().get(fld)).append("=");break;
							default: break;
							}
							if(r.type != RelationType.NOT_NULL)
								busrq.append('?');
						}else
							if(r.type != RelationType.NOT_NULL)
								busrq.append(" is null ");
							else
								busrq.append(" is not null ");
						if(r.fields.length>1 && j+1 < r.fields.length) busrq.append(" or  ");
					}else {
						// A start gives "(o.f>=? or o.f is null)" and an end gives "(o.f<? or o.f
						// is null)", so the end is exclusive and rows with a null date always
						// pass.
						PeriodLimit pl = (PeriodLimit)r.value;
						if(pl.dtStart == null && pl.dtEnd == null)
							busrq.append("1=1");
						if(pl.dtStart != null) {
							busrq.append('(');

							busrq.append(alias).append(".");
							busrq.append(md.getFieldAlias().get(fld)==null?fld:md.getFieldAlias().get(fld)).append(">=?");
							busrq.append(" or ");
							busrq.append(alias).append(".");
							busrq.append(md.getFieldAlias().get(fld)==null?fld:md.getFieldAlias().get(fld)).append(" is null)");
						}
						if(pl.dtEnd != null) {
							if(pl.dtStart != null)
								busrq.append(" and ");
							busrq.append('(');

							busrq.append(alias).append(".");
							busrq.append(md.getFieldAlias().get(fld)==null?fld:md.getFieldAlias().get(fld)).append("<?");
							busrq.append(" or ");
							busrq.append(alias).append(".");
							busrq.append(md.getFieldAlias().get(fld)==null?fld:md.getFieldAlias().get(fld)).append(" is null)");
						}
					}
				}
				if(r.fields.length > 0) 
					busrq.append(')');
				if(it.hasNext())
					busrq.append(" and ");
			}
		}
		return busrq.toString();
	}
	/**
	 * Example: "select o.* from T o where (o.name=?) order by o.id". A count query selects
	 * count(*) and drops the order by.
	 */
	protected String buildAll(boolean isCount) {
		StringBuilder q = new StringBuilder(256);
		q.append("select ");

		String sel = select!=null? (alias+"."+select) : alias+".*";
		if(isCount)
			q.append("count(*)");
		else
			q.append(sel);
		q.append(" from ");
		q.append(buildFrom());
		String b = buildWhere();
		if(b.length() > 0)
			q.append(" where ").append(b);
		if(! isCount && this.orderBy != null)
			q.append(" order by ").append(alias).append('.').append(orderBy);
		return q.toString();
	}
	public Cursor cursor(boolean isCount) {
		String[] params = bindArgs();
		return MT.db().rawQuery(buildAll(isCount),params);
	}
	/**
	 * The offset is the first argument: cursor(20, 10) appends " limit 10 offset 20", which gives
	 * rows 21 to 30.
	 */
	public Cursor cursor(int from, int itemsCount) {
		String[] params = bindArgs();
		return MT.db().rawQuery(buildAll(false)+" limit "+itemsCount+" offset "+from, params);
	}
	/**
	 * Mirrors buildWhere placeholder by placeholder: a null value or NOT_NULL adds none; other
	 * types add one per field; a period adds its start and then its end per field.
	 */
	private String[] bindArgs() {
		List<String> args = new ArrayList<String>();
		for(Relation r : this.params){
			if(r.type == RelationType.PERIOD_LIMITATION) {
				PeriodLimit pl = (PeriodLimit)r.value;
				for(int j=0; j<r.fields.length; j++) {
					// Dates are stored as epoch milliseconds.
					if(pl.dtStart != null) args.add(String.valueOf(pl.dtStart.getTime()));
					if(pl.dtEnd != null) args.add(String.valueOf(pl.dtEnd.getTime()));
				}
			} else if(r.value != null && r.type != RelationType.NOT_NULL) {
				for(int j=0; j<r.fields.length; j++)
					args.add(r.value.toString());
			}
		}
		return args.toArray(new String[args.size()]);
	}
	/**
	 * Runs the count(*) form and reads the single long it returns.
	 */
	public Long count() {
		Cursor c = cursor(true);
		c.moveToFirst();
		try {
			return c.getLong(0);
		} finally {
			c.close();
		}
	}
	public T getSingleResult() {
		return getSingleResult(false);
	}
	/**
	 * Binds only the first row and returns null when there are no rows; the cursor is always
	 * closed.
	 */
	public T getFirstResult() {
		Cursor c = cursor(false);
		c.moveToFirst();
		try {
			if(! c.isAfterLast())
				return (T) PersistenceManager.getInst().bind(from, c, opts==null? new MappingOptions() : opts);
			else
				return null;
		} finally {
			c.close();
		}
	}
	/**
	 * Runs two queries, a count and then the select. A count of 0 returns null, or throws when
	 * useException is true. A count of 1 binds that row. More than one throws, with the SQL and
	 * its parameters in the message.
	 */
	public T getSingleResult(boolean useException) {
		Long cnt = count();
		if(cnt == 0) {
			if(useException)
				throw new PersistenceException();
			else
				return null;
		}
		if(cnt <= 1) {
			Cursor c = cursor(false);
			c.moveToFirst();
			try {
				return (T) PersistenceManager.getInst().bind(from, c, opts==null? new MappingOptions() : opts);
			} finally {
				c.close();
			}
		}
		StringBuilder msg = new StringBuilder();
		msg.append(buildAll(false)).append('\n');
		msg.append("params=[");
		printQueryParams(msg);
		msg.append("]");

		throw new PersistenceException("non unique result "+msg.toString());
	}
	/**
	 * Lazy: rows are bound one by one as next is called, and the cursor stays open until the end
	 * is reached or remove is called.
	 */
	public<T> Iterator<T> iterate() {
		EntityIterator it = new EntityIterator(cursor(false), from, session, this.opts, closeSession);
		return it;
	}
	/**
	 * Draining the iterator closes the cursor, and the session too if this filter opened it.
	 */
	public<T> List<T> list() {
		Iterator<T> it = iterate();
		List<T> lst = new ArrayList<T>();
		for(;it.hasNext();)
			lst.add(it.next());
		return lst;
	}

	/**
	 * Starts on the first row. next binds the current row through the session and then advances.
	 * Reaching the end, in next or in hasNext, closes the cursor and, when closeSession is set,
	 * the session.
	 */
	protected static class EntityIterator<E> implements Iterator {
		Cursor cursor;
		Class from;
		Session session;
		MappingOptions opts;
		boolean closeSession;
		
		public EntityIterator(Cursor cursor, Class from, Session session, MappingOptions opts, boolean closeSession) {
			super();
			this.cursor = cursor;
			this.from = from;
			this.session = session;
			this.opts = opts;
			this.closeSession = closeSession;
			cursor.moveToFirst();
		}
		@Override
		public boolean hasNext() {
			// Once the cursor has been closed, every later call returns false.
			boolean res= !cursor.isClosed() && !cursor.isAfterLast();
			if(!res && !cursor.isClosed()) {
				cursor.close();
				if(closeSession)
					session.close();
			}
			return res;
			
		}
		@Override
		public E next() {
			if(cursor.isAfterLast())
				throw new PersistenceException("End of iterator");
			else {
				E bean = (E) session.bind(from, cursor, opts==null? new MappingOptions() : opts);
				cursor.moveToNext();
				if(cursor.isAfterLast()) {
					cursor.close();
					if(closeSession)
						session.close();
				}
				return bean;
			}
		}
		@Override
		public void remove() {
			cursor.close();
			if(closeSession)
				session.close();
		}
	}

	/**
	 * Example output: "o_p0=x,o_p1_start=<date>o_p1_end=<date>"; a period writes its start and end
	 * with no separator between them.
	 */
	protected void printQueryParams(StringBuilder msg) {
		if(! params.isEmpty()) {
			for(Iterator<Relation> it = params.iterator(); it.hasNext();){
				Relation r = it.next();
				if(r.type != RelationType.PERIOD_LIMITATION){
					msg.append(r.param);
					msg.append("=");
					msg.append(r.value);
				}else {
					PeriodLimit pl = (PeriodLimit)r.value;
					if(pl.dtStart != null) {
						msg.append(r.param+"_start");
						msg.append("=");
						msg.append(pl.dtStart);
					}
					if(pl.dtEnd != null) {
						msg.append(r.param+"_end");
						msg.append("=");
						msg.append(pl.dtEnd);
					}
				}
				if(it.hasNext())
					msg.append(",");
			}
		}
	}
	/**
	 * Returns the SQL with its ? placeholders left unbound.
	 */
	@Override
	public String toString() {
		return buildAll(false);
	}
}
