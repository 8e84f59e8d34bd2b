/*
 * Base for background jobs: subclasses do the work in execute(), and run() calls it, then reports
 * success or routes the thrown exception by type to one of the abstract handlers, passing the
 * Dispatcher given at construction.
 */
package app.api;

import app.events.Dispatcher;
import app.taskqueue.TaskException;

import java.io.IOException;

abstract class ApiTask implements Runnable
{
	private String name;
	private Dispatcher callback;

	ApiTask(String name, Dispatcher callback)
	{
		this.name = name;
		this.callback = callback;
	}

	public String getName()
	{
		return name;
	}

	public abstract void execute() throws Exception;
	
	@Override
	public void run()
	{
		try
		{
			execute();
			// onSuccess runs inside the try, so an exception it throws also reaches the handlers
			// below.
			this.onSuccess(callback);
		}
		catch (IOException ex)
		{
			this.onIoError(ex, callback);
		}
		catch (app.http.ApiException ex)
		{
			// app.api.ApiException extends TaskException, so it lands in the TaskException branch,
			// not here.
			this.onApiError(ex, callback);
		}		
		catch (TaskException ex)
		{
			// Unwrap the cause so the most specific handler gets it
			Throwable cause = ex.getCause();
			
			// The cause is checked before the wrapper's own type; for example, ApiClient's
			// TaskException with a JSONException cause falls through to onFailure with that
			// JSONException.
			if (cause instanceof IOException)
			{
				this.onIoError((IOException) cause, callback);
			}
			else if (cause instanceof app.http.ApiException)
			{
				this.onApiError((app.http.ApiException) cause, callback);
			}
			else if (cause instanceof ApiException)
			{
				this.onApiError((ApiException) cause, callback);
			}
			else if (ex instanceof ApiException)
			{
				this.onApiError((ApiException) ex, callback);
			}			
			else
			{
				// When the exception carries no cause, onFailure receives the exception itself.
				this.onFailure(cause != null ? cause : ex, callback);
			}
		}
		catch(Throwable ex)
		{
			this.onFailure(ex, callback);
		}
	}
	
	protected abstract void onSuccess(Dispatcher callback);
	
	protected abstract void onIoError(IOException ex, Dispatcher callback);
	
	protected abstract void onApiError(app.http.ApiException ex, Dispatcher callback);

	protected abstract void onFailure(Throwable cause, Dispatcher callbak);
	
	protected abstract void onApiError(ApiException ex, Dispatcher callback);	
}
