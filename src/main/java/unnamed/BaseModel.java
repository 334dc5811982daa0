package unnamed;

/**
 * A model stored by DbManager: one table per class, one row per instance.
 */
public abstract class BaseModel implements java.io.Serializable {
	private static final long serialVersionUID = 1L;

	/**
	 * Called with the row's _id after it is read or inserted.
	 */
	public abstract void setRowId(long id);
}
