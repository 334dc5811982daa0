package unnamed;

/**
 * Told on the main thread how many rows an asynchronous delete removed.
 */
public interface DeleteCallback {
	<T extends BaseModel> void onDeleteCallback(Class<T> clazz, int result);
}
