package unnamed;

import java.util.List;

/**
 * Told on the main thread which of the models an asynchronous insert or update stored.
 */
public interface UpdateCallback {
	<T extends BaseModel> void onPostExecute(OptionType optionType, Class<T> clazz, List<T> successModels, List<T> failModels);
}
