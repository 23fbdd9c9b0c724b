package philips.myremote.callbacks;

/**
 * Callback for Action on AsyncTask Execution completion
 */
public abstract class AsyncTaskCallback<T, K> {

	/**
	 * If onError return true then that means error has been handled and we
	 * dont' need to proceed further else notify the caller about failure. 
	 */
	public abstract boolean onError(Exception result);

	public abstract void onSuccess(T result, String errorMsg);

}
