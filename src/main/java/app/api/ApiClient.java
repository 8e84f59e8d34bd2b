/*
 * Sends the app's server requests and turns the replies into response objects. Each call asks the
 * RequestBuilder for the URL and, for POSTs, for the name/value table. It sends the request
 * through the one HttpClient made in the constructor and parses the reply text as JSON for a
 * response object's parse method, logging both request and reply. The version check is different:
 * it does a GET that asks for XML and parses the reply as XML. Malformed JSON becomes an unchecked
 * TaskException whose cause is the JSONException, which ApiTask.run unwraps.
 */
package app.api;

import app.events.StaticInit;
import app.http.HttpClient;
import app.message.api.LoginResponse;
import app.message.api.MessageListResponse;
import app.message.api.SendMessageResponse;
import app.message.api.VersionCheckResponse;
import app.model.TextHolder;
import app.taskqueue.TaskException;
import app.util.LogUtils;

import java.util.Enumeration;
import java.util.Hashtable;

import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParserException;

public class ApiClient
{
	private static String TAG = "UMApi";
	private RequestBuilder urlBuilder;
	private HttpClient httpClient;
	
	
	/**
	 * The HttpClient is created once here and reused by every call on this instance.
	 */
	public ApiClient(RequestBuilder urlBuilder)
	{
		this.urlBuilder = urlBuilder;
		httpClient = new HttpClient();
	}	
	
	
	
	public LoginResponse loginToServer(String userId, String password, String server,
			StaticInit staticInit)
	{
		// Starts empty; whatever the builder puts in it becomes the POST body.
		Hashtable<String, String> nvps = new Hashtable<String, String>();
		String strReqUrl = urlBuilder.buildLoginUrl(
								userId, password, server, nvps);

		// Builds a copy of the parameters for the log only; Hashtable key order is unspecified, so
		// the logged order can vary from run to run.
		Enumeration<String> keys = nvps.keys();
		StringBuffer buffer = new StringBuffer();

		while (keys.hasMoreElements())
		{
			String k = keys.nextElement();
			String v = nvps.get(k);

			// The password key is skipped in any letter case, such as PASSWORD or Password, so it
			// stays out of the log; the post below still sends it.
			if (!k.equalsIgnoreCase("password"))
				buffer.append(" " + k + ":" + v);
		}

		LogUtils.info(TAG, ": login(): " + strReqUrl + " params: "
				+ buffer.toString());

		TextHolder resultBuffer = httpClient.sendPost(strReqUrl,
				nvps);

		JSONObject jsonObject = null;

		try {
			// getText() of the reply must hold one JSON object; a parse failure is rethrown as a
			// TaskException carrying the JSONException as its cause.
			jsonObject = new JSONObject(resultBuffer.getText());
		} 
		catch (JSONException ex) {
			throw new TaskException("error while building JSON object: '" 
					+ ex.getMessage() + "'", ex);
		}

		LoginResponse serverResponse = new LoginResponse();
		serverResponse.parse(jsonObject);
		LogUtils.info(TAG, ": " + serverResponse.toString());

		return serverResponse;
	}	
	
	/**
	 * Here the caller supplies the parameter table; the builder may add to it, and the whole table
	 * is logged unfiltered and posted.
	 */
	public MessageListResponse getMessageList(String server,String token,
			String count, Hashtable<String, String> nvps)
	{

		String strReqUrl = urlBuilder.buildMessagesUrl(
				server, token, count, nvps);

		LogUtils.info(TAG, ": getMessageList(): " + strReqUrl
				+ " params: " + nvps.toString());

		TextHolder resultBuffer = httpClient.sendPost(strReqUrl,
				nvps);

		JSONObject jsonObject = null;

		try
		{
			jsonObject = new JSONObject(resultBuffer.getText());
		} 
		catch (JSONException ex)
		{
			throw new TaskException("error while building JSON object: '" 
					+ ex.getMessage() + "'", ex);
		}

		// The response is given the server it came from before it parses the reply.
		MessageListResponse serverResponse = 
				new MessageListResponse(server);
		
		serverResponse.parse(jsonObject);
		LogUtils.info(TAG, ": getMessageList() Response: " 
				+ serverResponse.toString());


		return serverResponse;
	}
	
	
	public SendMessageResponse addEndPoint(String userId, String server,
										String token, String count,
										String endpoint, StaticInit staticInit)
	{

		Hashtable<String, String> nvps = new Hashtable<String, String>();

		String strReqUrl = urlBuilder.buildEndpointUrl(
								token, server, userId, count, endpoint, nvps);

		LogUtils.info(TAG, ": addEndPoint(): " + strReqUrl + " params:"
				+ nvps.toString());


		TextHolder resultBuffer = httpClient.sendPost(strReqUrl,
				nvps);

		JSONObject jsonObject = null;

		try
		{
			jsonObject = new JSONObject(resultBuffer.getText());
		} 
		catch (JSONException ex)
		{
			throw new TaskException("error while building JSON object: '" 
					+ ex.getMessage() + "'", ex);
		}

		SendMessageResponse serverResponse =
				new SendMessageResponse(server);
		
		serverResponse.parse(jsonObject);

		LogUtils.info(TAG, ": addEndPoint() Response: " 
						+ resultBuffer.toString());

		return serverResponse;
	}	
	
	public VersionCheckResponse checkVersionUpdate(String server,
			StaticInit staticInit)
	{
	
		String strReqUrl = urlBuilder.buildVersionCheckUrl(server);

		LogUtils.info(TAG, ": checkVersionUpdate(): " + strReqUrl);

		
		Hashtable<String ,String> headers = new Hashtable<String ,String>();
		// Asks the server for an XML reply, which VersionCheckResponse parses below.
		headers.put("Accept", "text/xml");

		TextHolder resultBuffer = httpClient.sendGet(strReqUrl, headers);
		
		VersionCheckResponse serverResponse = new VersionCheckResponse();

		try
		{
			// An XmlPullParserException is only printed, so the caller still gets the response
			// object with whatever parse set before it stopped.
			serverResponse.parse(resultBuffer.toString());
		} 
		catch (XmlPullParserException ex)
		{
			ex.printStackTrace();
		}

		LogUtils.info(TAG, ": checkVersionUpdate() Response: " 
						+ resultBuffer.toString());

		return serverResponse;
	}	
	
	public SendMessageResponse removeEndpoint(String server, String token,
			String endpoint, StaticInit staticInit)
	{
		
		Hashtable<String , String> nvps = new Hashtable<String , String>();
		String strReqUrl = urlBuilder.buildRemoveEndpointUrl(
								token, server, endpoint, nvps);

		LogUtils.info(TAG, ": removeEndpoint(): " + strReqUrl + " params:"
				+ nvps.toString());

		TextHolder resultBuffer = httpClient.sendPost(strReqUrl,
				nvps);

		JSONObject jsonObject = null;

		try
		{
			jsonObject = new JSONObject(resultBuffer.getText());
		} 
		catch (JSONException ex)
		{
			throw new TaskException("error while building JSON object: '"
					+ ex.getMessage() + "'", ex);
		}

		SendMessageResponse serverResponse =
				new SendMessageResponse();
		serverResponse.parse(jsonObject);
		LogUtils.info(TAG, ": removeEndpoint() Response: " 
				+ resultBuffer.toString());

		return serverResponse;
	}	
}
