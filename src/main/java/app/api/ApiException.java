/*
 * Task failure type for API errors, optionally carrying a message.
 */
package app.api;

import app.taskqueue.TaskException;

public class ApiException extends TaskException
{	
	public ApiException()
	{
		super();
	}
		
	public ApiException(String string)
	{
		super(string);
	}
}
