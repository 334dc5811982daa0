/*
 * Builds tables from the models' @DbColumn fields by reflection and moves values between fields
 * and columns by Java type. Anything unmatched is stored as Gson JSON text. initDataBase must
 * succeed first, because every other call reads the handle once from the volatile db field. select
 * and the plain insert and update run on the caller's thread. The callback forms of insert, update
 * and delete, and recycle, are queued on the single worker, and the worker posts results through
 * mainHandler.
 */
package unnamed;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.google.gson.Gson;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * A small ORM over SQLite: one table per model class, named after the class, with an _id key and
 * one column per {@link DbColumn} field. Asynchronous calls run one at a time, in order, on a worker
 * thread and report on the main thread.
 */
public class DbManager {
	private static final String TAG = "DbManager";
	/**
	 * Created lazily and shared; newInstance instead gives a separate object with its own worker,
	 * handler and database handle.
	 */
	private static DbManager instance;

	/**
	 * One thread runs the queue in submission order, so a delete queued after an insert sees the
	 * inserted row and recycle's close runs after everything queued before it.
	 */
	private final ExecutorService worker = Executors.newSingleThreadExecutor();
	/**
	 * Posts to the main looper, so every callback runs on the UI thread.
	 */
	private final Handler mainHandler = new Handler(Looper.getMainLooper());
	private final Gson gson = new Gson();
	/**
	 * Null before initDataBase succeeds and after recycle. Being volatile makes a handle set on
	 * one thread visible to the others.
	 */
	private volatile SQLiteDatabase db;

	public static synchronized DbManager getInstance() {
		if (instance == null) {
			instance = new DbManager();
		}
		return instance;
	}

	public static DbManager newInstance() {
		return new DbManager();
	}

	public boolean isInited() {
		return db != null;
	}

	/**
	 * Opens the database and makes sure every model has its table and columns; a new version only
	 * adds what is missing. Returns false on any error.
	 */
	public boolean initDataBase(Context context, String name, int version, final List<Class<?>> models) {
		try {
			// SQLiteOpenHelper rejects versions below 1, so 0 or -3 becomes 1. The hooks stay
			// empty because ensureTable handles the schema. Overriding onDowngrade replaces the
			// default, which throws when the version goes down.
			SQLiteOpenHelper helper = new SQLiteOpenHelper(context, name, null, Math.max(1, version)) {
				@Override
				public void onCreate(SQLiteDatabase database) {
				}

				@Override
				public void onUpgrade(SQLiteDatabase database, int oldVersion, int newVersion) {
				}

				@Override
				public void onDowngrade(SQLiteDatabase database, int oldVersion, int newVersion) {
				}
			};
			SQLiteDatabase database = helper.getWritableDatabase();
			for (Class<?> model : models) {
				ensureTable(database, model);
			}
			// Published only after every table is ready, so no caller sees a half-built schema; on
			// an error db keeps its previous value.
			db = database;
			return true;
		} catch (Exception e) {
			Log.w(TAG, e);
			return false;
		}
	}

	private void ensureTable(SQLiteDatabase database, Class<?> model) {
		List<Field> fields = columnFields(model);
		// IF NOT EXISTS leaves an existing table as it is; the ALTER step below then adds columns
		// it lacks.
		StringBuilder sql = new StringBuilder("CREATE TABLE IF NOT EXISTS ").append(model.getSimpleName())
				.append(" (_id INTEGER PRIMARY KEY AUTOINCREMENT");
		for (Field field : fields) {
			sql.append(", ").append(columnName(field)).append(' ').append(columnType(field.getType()));
			// This applies only at creation; columns added later by ALTER get no NOT NULL.
			if (!field.getAnnotation(DbColumn.class).canBeNull()) {
				sql.append(" NOT NULL");
			}
		}
		database.execSQL(sql.append(')').toString());

		Set<String> existing = new HashSet<String>();
		// table_info returns one row per existing column, and its name field is collected here.
		Cursor cursor = database.rawQuery("PRAGMA table_info(" + model.getSimpleName() + ")", null);
		try {
			while (cursor.moveToNext()) {
				existing.add(cursor.getString(cursor.getColumnIndex("name")));
			}
		} finally {
			cursor.close();
		}
		// Only missing columns are added; columns dropped from a model stay in the table, and
		// existing column types are never changed.
		for (Field field : fields) {
			if (!existing.contains(columnName(field))) {
				database.execSQL("ALTER TABLE " + model.getSimpleName() + " ADD COLUMN " + columnName(field) + " "
						+ columnType(field.getType()));
			}
		}
	}

	private static List<Field> columnFields(Class<?> model) {
		List<Field> fields = new ArrayList<Field>();
		// Walks up to Object, so inherited @DbColumn fields become columns too. Static fields are
		// skipped, and private fields are made accessible.
		for (Class<?> c = model; c != null && c != Object.class; c = c.getSuperclass()) {
			for (Field field : c.getDeclaredFields()) {
				if (field.isAnnotationPresent(DbColumn.class) && !Modifier.isStatic(field.getModifiers())) {
					field.setAccessible(true);
					fields.add(field);
				}
			}
		}
		return fields;
	}

	private static String columnName(Field field) {
		String name = field.getAnnotation(DbColumn.class).columnName();
		// The default empty name falls back to the field name, e.g. Photograph.width gives the
		// column width.
		return name.length() == 0 ? field.getName() : name;
	}

	private static boolean isInteger(Class<?> type) {
		// Booleans count as integers, so they are stored as 0 or 1.
		return type == int.class || type == Integer.class || type == long.class || type == Long.class
				|| type == short.class || type == Short.class || type == byte.class || type == Byte.class
				|| type == boolean.class || type == Boolean.class;
	}

	private static String columnType(Class<?> type) {
		if (isInteger(type)) {
			return "INTEGER";
		}
		if (type == float.class || type == Float.class || type == double.class || type == Double.class) {
			return "REAL";
		}
		// Worked examples: String gives TEXT, List<String> gives TEXT holding JSON, and byte[]
		// gives BLOB.
		return type == byte[].class ? "BLOB" : "TEXT";
	}

	private ContentValues toValues(Object model) throws IllegalAccessException {
		ContentValues values = new ContentValues();
		for (Field field : columnFields(model.getClass())) {
			String column = columnName(field);
			Object value = field.get(model);
			Class<?> type = field.getType();
			// A null reference becomes SQL NULL; primitive fields always carry a value.
			if (value == null) {
				values.putNull(column);
			} else if (value instanceof String) {
				values.put(column, (String) value);
			} else if (value instanceof Boolean) {
				// Checked before isInteger, because a Boolean is no Number and the cast below
				// would fail.
				values.put(column, ((Boolean) value) ? 1 : 0);
			} else if (isInteger(type)) {
				// Every integer kind is widened to long, e.g. int 640 becomes 640L.
				values.put(column, ((Number) value).longValue());
			} else if (value instanceof Float || value instanceof Double) {
				values.put(column, ((Number) value).doubleValue());
			} else if (value instanceof byte[]) {
				values.put(column, (byte[]) value);
			} else {
				// Uses the generic type, so a List<String> holding "a" and "b" is stored as
				// ["a","b"].
				values.put(column, gson.toJson(value, field.getGenericType()));
			}
		}
		return values;
	}

	private void readField(Object model, Field field, Cursor cursor, int index) throws IllegalAccessException {
		Class<?> type = field.getType();
		// A NULL leaves a primitive field at its default, 0 or false, because setting null on a
		// primitive field throws.
		if (cursor.isNull(index)) {
			if (!type.isPrimitive()) {
				field.set(model, null);
			}
		} else if (type == String.class) {
			field.set(model, cursor.getString(index));
		} else if (type == int.class || type == Integer.class) {
			field.set(model, cursor.getInt(index));
		} else if (type == long.class || type == Long.class) {
			field.set(model, cursor.getLong(index));
		} else if (type == short.class || type == Short.class) {
			field.set(model, cursor.getShort(index));
		} else if (type == byte.class || type == Byte.class) {
			// SQLite has no byte getter, so the value is read as int and narrowed.
			field.set(model, (byte) cursor.getInt(index));
		} else if (type == boolean.class || type == Boolean.class) {
			field.set(model, cursor.getInt(index) != 0);
		} else if (type == float.class || type == Float.class) {
			field.set(model, cursor.getFloat(index));
		} else if (type == double.class || type == Double.class) {
			field.set(model, cursor.getDouble(index));
		} else if (type == byte[].class) {
			field.set(model, cursor.getBlob(index));
		} else {
			// Parses the JSON text written by toValues back with the same generic type.
			field.set(model, gson.fromJson(cursor.getString(index), field.getGenericType()));
		}
	}

	/**
	 * Queries as SQLiteDatabase.query does; null when there are no rows or on any error.
	 */
	public <T extends BaseModel> List<T> select(Class<T> clazz, String[] columns, String selection,
			String[] selectionArgs, String groupBy, String having, String orderBy, String limit) {
		// One read of db. When it is null, before init or after recycle, nothing is queried.
		SQLiteDatabase database = db;
		if (database == null) {
			return null;
		}
		try {
			Cursor cursor = database.query(clazz.getSimpleName(), columns, selection, selectionArgs, groupBy, having,
					orderBy, limit);
			try {
				List<Field> fields = columnFields(clazz);
				// Models need a no-argument constructor; setAccessible lets a private one work.
				Constructor<T> constructor = clazz.getDeclaredConstructor();
				constructor.setAccessible(true);
				List<T> result = new ArrayList<T>();
				while (cursor.moveToNext()) {
					T model = constructor.newInstance();
					for (Field field : fields) {
						// A column absent from the projection or the table gives index -1, and the
						// field keeps its constructed value.
						int index = cursor.getColumnIndex(columnName(field));
						if (index >= 0) {
							readField(model, field, cursor, index);
						}
					}
					int idIndex = cursor.getColumnIndex("_id");
					if (idIndex >= 0) {
						// Only set when _id is in the result, so a projection without _id leaves
						// the model's row id unset.
						model.setRowId(cursor.getLong(idIndex));
					}
					result.add(model);
				}
				// Returns null, never an empty list, so callers check for null.
				return result.isEmpty() ? null : result;
			} finally {
				cursor.close();
			}
		} catch (Exception e) {
			Log.w(TAG, e);
			return null;
		}
	}

	/**
	 * Inserts the model and gives it its row id; returns the id, or -1.
	 */
	public <T extends BaseModel> long insert(Class<T> clazz, T model) {
		// Before init db is null. The resulting NullPointerException is caught in the helper,
		// which returns -1.
		return insert(db, clazz, model);
	}

	private <T extends BaseModel> long insert(SQLiteDatabase database, Class<T> clazz, T model) {
		try {
			long id = database.insert(clazz.getSimpleName(), null, toValues(model));
			// The row id is only set on success, so a failed insert leaves the model's earlier id
			// in place.
			if (id != -1) {
				model.setRowId(id);
			}
			return id;
		} catch (Exception e) {
			Log.w(TAG, e);
			return -1;
		}
	}

	/**
	 * Writes every column of the row whose _id is the model's own; returns the rows changed.
	 */
	public <T extends BaseModel> int update(Class<T> clazz, T model) {
		return update(db, clazz, model);
	}

	private <T extends BaseModel> int update(SQLiteDatabase database, Class<T> clazz, T model) {
		try {
			// Every mapped column is overwritten, nulls included. Returns 0 when no row has that
			// _id or on any error.
			return database.update(clazz.getSimpleName(), toValues(model), "_id = ?",
					new String[] { String.valueOf(rowId(model)) });
		} catch (Exception e) {
			Log.w(TAG, e);
			return 0;
		}
	}

	private static long rowId(Object model) throws Exception {
		// Finds the field by the name _id, starting at the model's own class. A model without it
		// throws here, and update returns 0.
		for (Class<?> c = model.getClass(); c != null; c = c.getSuperclass()) {
			try {
				Field field = c.getDeclaredField("_id");
				field.setAccessible(true);
				return ((Number) field.get(model)).longValue();
			} catch (NoSuchFieldException e) {
				// look in the superclass
			}
		}
		throw new NoSuchFieldException("_id");
	}

	public <T extends BaseModel> void insert(final Class<T> clazz, final T model, final UpdateCallback callback) {
		runAsync(OptionType.INSERT, clazz, model, callback);
	}

	public <T extends BaseModel> void update(final Class<T> clazz, final T model, final UpdateCallback callback) {
		runAsync(OptionType.UPDATE, clazz, model, callback);
	}

	private <T extends BaseModel> void runAsync(final OptionType type, final Class<T> clazz, final T model,
			final UpdateCallback callback) {
		// Captured when queued. A task queued before recycle still uses the open handle, and
		// recycle's close runs after it. A task queued after recycle sees null and reports the
		// model as failed.
		final SQLiteDatabase database = db;
		worker.execute(new Runnable() {
			@Override
			public void run() {
				// Insert succeeds on an id other than -1, and update when at least one row
				// changed. An update of a model whose _id matches no row goes to the fail list.
				boolean ok = database != null && (type == OptionType.INSERT ? insert(database, clazz, model) != -1
						: update(database, clazz, model) > 0);
				final List<T> success = new ArrayList<T>();
				final List<T> fail = new ArrayList<T>();
				(ok ? success : fail).add(model);
				if (callback != null) {
					mainHandler.post(new Runnable() {
						@Override
						public void run() {
							callback.onPostExecute(type, clazz, success, fail);
						}
					});
				}
			}
		});
	}

	public <T extends BaseModel> void delete(final Class<T> clazz, final String whereClause, final String[] whereArgs,
			final DeleteCallback callback) {
		final SQLiteDatabase database = db;
		worker.execute(new Runnable() {
			@Override
			public void run() {
				// Stays 0 on a null handle or an error, so that case looks the same as no matching
				// rows.
				int count = 0;
				try {
					if (database != null) {
						// A null whereClause deletes every row of the table.
						count = database.delete(clazz.getSimpleName(), whereClause, whereArgs);
					}
				} catch (Exception e) {
					Log.w(TAG, e);
				}
				final int result = count;
				if (callback != null) {
					mainHandler.post(new Runnable() {
						@Override
						public void run() {
							callback.onDeleteCallback(clazz, result);
						}
					});
				}
			}
		});
	}

	/**
	 * Closes the database once the queued work is done; isInited() is false from now on.
	 */
	public void recycle() {
		final SQLiteDatabase database = db;
		// Cleared at once, so new calls see no database immediately, while the close waits behind
		// the work already queued.
		db = null;
		try {
			worker.execute(new Runnable() {
				@Override
				public void run() {
					try {
						if (database != null) {
							database.close();
						}
					} catch (Exception e) {
						Log.w(TAG, e);
					}
				}
			});
		} catch (Exception e) {
			Log.w(TAG, e);
		}
	}
}
