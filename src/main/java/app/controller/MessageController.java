/*
 * Turns incoming push payloads into stored messages and user alerts, and keeps each server session
 * usable by logging in again after unauthorized errors. A push goes onto a lazily started
 * TaskWorker, where it is stored, announced through broadcast intents, alerted by handleNewMessage
 * with vibration, an optional popup activity, sound and a status bar notification, and then
 * followed by a fetch from the message's server. messageService is assigned only in onStop, so
 * every path that reaches it needs onStop to have run. Sound playback shares the static uiHandler
 * and the application-wide mediaPlayer with two Runnables: one cuts playback after 5 seconds, the
 * other silences the raised volume again 30 seconds later.
 */
package app.controller;

import android.annotation.SuppressLint;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Vibrator;
import android.text.TextUtils;

import androidx.core.app.NotificationCompat;

import app.api.ApiClient;
import app.api.AsyncApi;
import app.api.RequestBuilder;
import app.message.db.MessageDatabase;
import app.message.api.LoginResponse;
import app.message.api.Message;
import app.message.api.VersionCheckResponse;
import app.prefs.AppPreferences;
import app.util.LogUtils;
import app.util.MessageUtils;
import app.taskqueue.TaskWorker;
import app.events.Event;
import app.events.Listener;
import app.events.Dispatcher;
import app.events.StaticInit;
import app.http.ApiException;
import app.util.DeviceInfo;

import com.ixdarel.um.R;
import com.ixdarel.um.activities.MessageDetailViewActivity;
import com.ixdarel.um.activities.NotificationActivity;
import com.ixdarel.um.application.NBCApplication;
import com.ixdarel.um.fcm.PushRegistrar;
import com.ixdarel.um.receivers.ConnectivityChangedReceiver;

import java.net.HttpURLConnection;
import java.util.Date;
import java.util.Hashtable;

import static app.message.db.MessageDatabase.credentialDao;
import static app.message.db.MessageDatabase.messageDao;

public class MessageController extends app.dispatch.Dispatcher {

	/**
	 * Created, together with apiClient, only in onStop; every login, fetch and endpoint call goes
	 * through it.
	 */
	private AsyncApi messageService;
	private ApiClient apiClient;
	private TaskWorker taskQueue;
	private Context context;
	/**
	 * Static, so the Handler made by the most recent constructor call serves every instance; the
	 * no-argument Handler binds to the looper of the constructing thread, so that thread needs
	 * one.
	 */
	private static Handler uiHandler;
	/**
	 * Undoes the volume raise made in playNotificationSound. It acts only while the restored flag
	 * is false and play-on-mute is enabled, then sets the flag to true so a repeated post does
	 * nothing until the next muted alert clears it again.
	 */
	private final Runnable reminderRunnable = new Runnable() {
		@Override
		public void run() {
			if(!AppPreferences.isRestoredStream(context) && AppPreferences.isPlayAlertOnMute(context)){
				AppPreferences.silenceNotificationVolume(context);
				AppPreferences.setRestoredStream(context, true);
			}
		}
	};
	/**
	 * Posted 5 seconds after playback starts. If the shared player is still playing, it stops it
	 * and reschedules reminderRunnable, removing any pending copy first so only one 30-second
	 * restore timer is live. An exception from the player ends the runnable quietly.
	 */
	private final Runnable stopSoundRunnable = new Runnable() {
		@Override
		public void run() {
			if (NBCApplication.mediaPlayer != null) {
				try {
					if (NBCApplication.mediaPlayer.isPlaying()) {
						NBCApplication.mediaPlayer.stop();
						//restore ringer volume after 30 seconds
						uiHandler.removeCallbacks(reminderRunnable);
						uiHandler.postDelayed(reminderRunnable, 30000);
					}
				} catch (Exception e) {
					return;
				}
			}
		}
	};

	/**
	 * Handed to AsyncApi when onStop builds the message service.
	 */
	private final StaticInit config = createHandler();


	public MessageController() {
		uiHandler = new Handler();
	}

	private Uri getSoundUri(Context context, boolean isMainChannel, int audioType) {
		String fileName = "";

		if (audioType == 1) {
			if (isMainChannel) {
				fileName = "android.resource://" + context.getPackageName() + "/" + R.raw.nbcmsg;
			} else {
				fileName = "android.resource://" + context.getPackageName() + "/" + R.raw.tlmdmsg;
			}
		} else if (audioType == 2) {
			return RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE);
		} else {
			fileName = AppPreferences.getNotificationTone(context);
		}

		return Uri.parse(fileName);
	}

	/**
	 * Get the stored message times per key, parse each date, subtract "minutes" and format it
	 * as a "date_" + key parameter.
	 * @param minutes minutes to subtract from each date
	 */
	private Hashtable<String, String> buildDateParams(int minutes){
		Hashtable<String, String> filtered = new Hashtable<>();
		// Each map value is a stored time string. For example, with minutes = 20 an entry "s1"
		// becomes "date_s1" mapped to that time minus 20 minutes in UTC format. An empty map gives
		// an empty result, which fetchMessagesWithToken reads as no stored history.
		Hashtable<String, String> dates = messageDao.getLatestMessagePerServer();

		for (String key : dates.keySet()) {
			Date theDate = MessageUtils.parseDate(dates.get(key));
			MessageUtils.subtractMinutes(theDate, minutes);
			String dateString = MessageUtils.formatUtcDate(theDate);
			filtered.put("date_" + key, dateString);
		}

		return filtered;
	}

	private void createNotificationChannels(NotificationManager mNotificationManager, Context context, boolean isMainChannel) {
		// Channels exist only from API 26; on older releases the channel ids set on the builder
		// are ignored and the builder's own sound and defaults apply.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			// The ids "NBCUM" and "NBCUMS" must match the ones chosen in
			// showStatusBarNotification. Only the high-importance channel carries the tone picked
			// by getSoundUri.
			NotificationChannel mChannel = new NotificationChannel("NBCUM", "Popup off", NotificationManager.IMPORTANCE_HIGH);
			mChannel.setDescription("Acme/Globex Urgent Messages when popup setting is off");
			AudioAttributes audioAttributes = new AudioAttributes.Builder()
					.setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
					.setUsage(AudioAttributes.USAGE_NOTIFICATION_COMMUNICATION_INSTANT)
					.build();
			mChannel.setSound(getSoundUri(context, isMainChannel, AppPreferences.getNotificationToneType(context)), audioAttributes);
			mNotificationManager.createNotificationChannel(mChannel);

			mChannel = new NotificationChannel("NBCUMS", "Popup on", NotificationManager.IMPORTANCE_LOW);
			mChannel.setDescription("Acme/Globex Urgent Messages when popup setting is off");
			mNotificationManager.createNotificationChannel(mChannel);
		}
	}

	@SuppressLint("WrongConstant")
	private void showMessageActivity( Context context ,Message message) {
		// In the background, opens NotificationActivity in a new task kept out of recents, with
		// the message under the "data" extra. When the UI is in the foreground, it only broadcasts
		// "refresh_msgs" so the visible list reloads.
		if (!AppPreferences.isUiForeground(getContext())) {
			AppPreferences.isScreenOnOffState(context);
			Intent newMessage = new Intent(context, NotificationActivity.class);
			newMessage.putExtra("data", message);
			newMessage.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_MULTIPLE_TASK | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS | Intent.FLAG_ACTIVITY_CLEAR_TASK);
			context.startActivity(newMessage);
		} else {
			Intent intent = new Intent("refresh_msgs");
			getContext().sendBroadcast(intent);
		}
	}

	private void playNotificationSound(final Context context, final boolean isMainChannel) {
		//play notification sound
		int toneType = AppPreferences.getNotificationToneType(context);

		// A tone type of 0 or below means no sound at all. Playback runs on a new thread because
		// MediaPlayer.prepare() blocks until the source is ready.
		if (toneType > 0) {
			Thread thread = new Thread(new Runnable() {
				public void run() {
					// Cancels the previous alert's stop timer, stops its sound and releases its
					// player, so the new alert gets its full 5 seconds.
					uiHandler.removeCallbacks(stopSoundRunnable);
					if (NBCApplication.mediaPlayer != null) {
						try {
							if (NBCApplication.mediaPlayer.isPlaying()) {
								NBCApplication.mediaPlayer.stop();
							}
							NBCApplication.mediaPlayer.release();
						} catch (Exception e) {
						}
					}
					//fire sound
					//check if ringer is muted and check mute alert flag
					if(MessageUtils.isMuted(context) && AppPreferences.isPlayAlertOnMute(context) && AppPreferences.isRestoredStream(context)){
						//restore ringer, set isRestored flag to false
						AppPreferences.setRestoredStream(context, false);
						AppPreferences.setNotificationVolume(context, 20);
					}

					Uri sound = getSoundUri(context, isMainChannel, toneType);

					if (sound == null) {
						return;
					}
					// Stored in the shared application field so that the next alert and
					// stopSoundRunnable can reach and stop this player.
					NBCApplication.mediaPlayer = new MediaPlayer();
					try {
						NBCApplication.mediaPlayer.setAudioStreamType(AudioManager.STREAM_NOTIFICATION);
						NBCApplication.mediaPlayer.setDataSource(context, sound);
						NBCApplication.mediaPlayer.prepare();
						// On natural completion the player is released and the 30-second volume
						// restore is scheduled, the same as when stopSoundRunnable cuts playback.
						NBCApplication.mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
							@Override
							public void onCompletion(MediaPlayer mediaPlayer) {
								mediaPlayer.release();
								//schedule runnable to restore volume
								uiHandler.removeCallbacks(reminderRunnable);
								uiHandler.postDelayed(reminderRunnable, 30000);
							}
						});
						NBCApplication.mediaPlayer.setOnSeekCompleteListener(new MediaPlayer.OnSeekCompleteListener() {
							@Override
							public void onSeekComplete(MediaPlayer mp) {
								mp.stop();
							}
						});
						NBCApplication.mediaPlayer.start();
						// Caps every alert at 5 seconds; the removeCallbacks at the top of this
						// thread cancels the cap of any earlier alert.
						uiHandler.postDelayed(stopSoundRunnable, 5000);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			});

			thread.start();
		}
	}


	private void fetchMessagesWithToken(String token, String serverUrl, Context context, Dispatcher callback) {
		// Requests pages of 50. The per-key date parameters are backed off by 20 minutes. The
		// general "date" covers 30 days when no stored times exist and 1 day otherwise, so a fresh
		// install pulls a month of history while later fetches stay short.
		String pageSize = "50";

		Hashtable<String, String> otherParams = buildDateParams(20);
		// if no params are populated send last 30 days worth of messages
		int days = 30;

		if (!otherParams.isEmpty()) {
			days = 1;
		}

		String date = MessageUtils.formatDaysAgo(days);

		otherParams.put("date", date);

		messageService.getMessages(token, serverUrl, pageSize, otherParams, context, callback);
	}

	private void showStatusBarNotification(Context context, Message message) {
		// isMainChannel is false only when the message channel equals one fixed channel name,
		// ignoring case; it selects which bundled sound is used.
		boolean isMainChannel = !message.getMessageChannel().equalsIgnoreCase("telemundo");
		Bitmap icon = BitmapFactory.decodeResource(context.getResources(), R.drawable.app_icon);
		NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(context);
		mBuilder.setSmallIcon(R.drawable.ic_stat_gcm);
		mBuilder.setContentTitle(context.getString(R.string.app_name));
		mBuilder.setContentText(message.getSubject());
		// Reads the counter that handleNewMessage increments beforehand while the UI is in the
		// background.
		mBuilder.setContentInfo("New Messages: " + AppPreferences.getGcmNewMessageCount(context));
		mBuilder.setLargeIcon(icon);
		mBuilder.setAutoCancel(true);

		//set channel
		int defaults;
		// Notification type 0 uses the loud channel with sound and every default. Any other type
		// uses the quiet channel with vibration and lights only; types 1 to 3 get their sound from
		// playNotificationSound instead.
		if (AppPreferences.getNotificationType(context) == 0) {
			LogUtils.debug("showStatusBarNotification", "using notification manager channel NBCUM");
			mBuilder.setChannelId("NBCUM");
			mBuilder.setSound(getSoundUri(context, isMainChannel, AppPreferences.getNotificationToneType(context)));
			defaults = NotificationCompat.DEFAULT_ALL;
		} else {
			LogUtils.debug("showStatusBarNotification", "using notification manager channel NBCUMS");
			mBuilder.setChannelId("NBCUMS");
			defaults = NotificationCompat.DEFAULT_VIBRATE | NotificationCompat.DEFAULT_LIGHTS;
		}
		mBuilder.setDefaults(defaults);
		Intent intent = new Intent(context, MessageDetailViewActivity.class);
		intent.putExtra("data", message);
		intent.putExtra("markRead", true);
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);

		PendingIntent pi = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);

		mBuilder.setContentIntent(pi);

		NotificationManager mNotificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		createNotificationChannels(mNotificationManager, context, isMainChannel);
		// A fresh id from preferences for each notification, so new notifications are added next
		// to earlier ones rather than replacing them.
		mNotificationManager.notify(AppPreferences.nextNotificationId(context), mBuilder.build());
	}

	@SuppressLint("NewApi")
	private void handleNewMessage(Context context, Message message) {

		// In the foreground the subject is broadcast to the running UI; in the background the
		// new-message counter is incremented before the status bar notification reads it.
		if (AppPreferences.isUiForeground(context)) {
			Intent intent = new Intent("received_new_um_message");
			intent.putExtra("subject", message.getSubject());
			context.sendBroadcast(intent);
		} else {
			// app not running, increment GCM message count, used for global status bar notification
			AppPreferences.incrementGcmNewMessageCount(context);
		}

		// vibrate the device if enabled
		vibrateDevice(context);

		// 1 shows the popup only when the screen-state flag is true, 2 only when it is false, and
		// 3 always. All three play the sound. Other values give neither a popup nor a sound,
		// though vibration and the status bar notification still happen.
		switch (AppPreferences.getNotificationType(context)) {
			case 1:
				if (AppPreferences.isScreenOnOffState(context)) {
					showMessageActivity(context , message);
				}
				playNotificationSound(context, !message.getMessageChannel().equalsIgnoreCase("telemundo"));
				break;
			case 2:
				if (!AppPreferences.isScreenOnOffState(context)) {
					showMessageActivity(context , message);
				}
				playNotificationSound(context, !message.getMessageChannel().equalsIgnoreCase("telemundo"));
				break;
			case 3:
				showMessageActivity(context , message);
				playNotificationSound(context, !message.getMessageChannel().equalsIgnoreCase("telemundo"));
				break;
			default:
		}

		//always show status bar notification
		showStatusBarNotification(context, message);
	}


	private void removeEndPoint(Dispatcher callback) {
		messageService.removeEndPoint(getContext(), AppPreferences.getServerUrl(getContext()), AppPreferences.getAccessKey(getContext()), getRegistrationId(), callback);
	}

	/**
	 * Fetches messages from the given server with the given token and refreshes the message UI afterwards.
	 */
	private void sendMessagesRequest(String token, String serverUrl) {
		// The callback ignores its event and data, so both refresh broadcasts go out after any
		// completion of the fetch, successful or not.
		fetchMessagesWithToken(token, serverUrl, getContext(), new Dispatcher() {
			@Override
			public void onEvent(Event eventName, Object data) {
				getContext().sendBroadcast(new Intent("refresh_msgs"));
				getContext().sendBroadcast(new Intent("refresh_msg_content"));
			}
		});
	}

	/**
	 * Stores a message and updates any UI interested in badge count changes
	 *
	 * @param message the message to store
	 * @return true if message was stored
	 */
	private boolean storeMessage(Message message) {
		// The badge broadcast is sent only when the DAO reports a stored row, so a duplicate or
		// rejected message leaves the badge untouched.
		boolean stored = messageDao.addMessage(message);

		if (stored) {
			// send refresh badge broadcast
			getContext().sendBroadcast(new Intent("refresh_badge_counter"));
		}
		return stored;
	}

	private void vibrateDevice(Context context) {
		final int vibrateType = AppPreferences.getNotificationVibrate(context);

		// 0 turns vibration off, 1 vibrates for 1000 ms, and any larger value vibrates for 2000
		// ms.
		if (vibrateType > 0) {
			Thread thread = new Thread(new Runnable() {
				public void run() {
					Vibrator v = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
					v.vibrate((vibrateType == 1) ? 1000 : 2000);
				}
			});

			thread.start();
		}
	}

	private void fetchMessagesForServer(String serverUrl) {
		// Uses the token saved per server by saveLoginCredentials. A null or empty token leads to
		// a fresh login, whose callback performs the fetch on success.
		String token = getToken(serverUrl);
		if (TextUtils.isEmpty(token)) {
			LogUtils.info("Controller", ": Attempting login and get messages because token was empty, [server]: " + serverUrl);
			reLoginAndGetMessages(serverUrl);
		} else {
			LogUtils.info("Controller", ": Attempting to fetch messages from server: " + serverUrl + " on push msg received. [Token]: *****");
			sendMessagesRequest(token, serverUrl);
		}
	}

	/**
	 * check datastore to see if this message already exists
	 *
	 * @param messageId the message to check
	 * @return true if it is already in the data store
	 */
	private boolean hasMessage(String messageId) {
		return messageDao.findByMessageId(messageId) != null;
	}


	private void refreshLogin() {
		// The stored user id is cut to the part before "@", so "name@host" becomes "name".
		// Re-login happens only when the last login was on the current server, with the saved
		// password; otherwise the user is logged out.
		String userid = AppPreferences.getUserId(getContext());
		if (userid.contains("@")) {
			userid = userid.substring(0, userid.indexOf('@'));
		}

		// If last login was for a different server, then logout.
		if (AppPreferences.getLastLoginServer(getContext()).equalsIgnoreCase(AppPreferences.getServerUrl(getContext()))) {
			login(false, userid, AppPreferences.getPassword(getContext()), AppPreferences.getServerUrl(getContext()), getContext(), new Dispatcher() {
				@Override
				public void onEvent(Event eventName, Object data) {
					// no op
				}
			});
		} else {
			logout();
		}
	}

	private void registerAuthListeners() {
		//listen for authentication errors to log in and re-download all messages
		client.subscribe("authException", new Listener() {
			@Override
			public void onEvent(Event eventName, Object data) {
				LogUtils.info("Controller AUTH_EXCEPTION: ", data.toString());
				ApiException e = (ApiException) data;
				// A 401 whose text contains the not-logged-in string logs in again on the server
				// named in the exception details, and only if that detail is non-empty. Any other
				// 401 refreshes the login unless the text reports wrong credentials. All other
				// codes are only logged. handleAuthException makes the same decision.
				if (e.getCode() == HttpURLConnection.HTTP_UNAUTHORIZED && e.getMessage().contains(getContext().getString(R.string.not_logged_in))) {
					String server = e.getDetails();
					if (!TextUtils.isEmpty(server)) {
						LogUtils.info("Controller", ": Attempting login on " + server + " and getting msgs on error: " + e.getMessage());
						reLoginAndGetMessages(server);
					}
				} else if (e.getCode() == HttpURLConnection.HTTP_UNAUTHORIZED && !e.getMessage().contains(getContext().getString(R.string.wrong_username_pass))) {
					refreshLogin();
				}
			}
		});

		client.subscribe("ioException", new Listener() {
			@Override
			public void onEvent(Event eventName, Object data) {
				LogUtils.info("Controller IO_EXCEPTION: ", data.toString());
			}
		});

		client.subscribe("apiException", new Listener() {
			@Override
			public void onEvent(Event eventName, Object data) {
				LogUtils.info("Controller API_EXCEPTION: ", data.toString());
			}
		});

		client.subscribe("otherError", new Listener() {
			@Override
			public void onEvent(Event eventName, Object data) {
				if (data instanceof Exception) {
					LogUtils.warnWithException("Controller OTHER_ERROR: ", data.toString(), (Exception) data);
				} else {
					LogUtils.warn("Controller OTHER_ERROR: ", data.toString());
				}
			}
		});
	}

	public Message getMessage(String uid) {
		return messageDao.findByMessageId(uid);
	}

	@Override
	public void onStart() {
		super.onStart();
	}

	/**
	 * Clears notifications from the screen
	 */
	public void clearNotifications(Context context) {

		NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		notificationManager.cancelAll();

		LogUtils.debug("clearNotificationManagerNotifications", "Cleared notification manager notifications.");
	}

	/**
	 * Handles an incoming push message on the task queue: stores it, notifies the user
	 * and fetches messages from its server.
	 */
	public void handleGcmMessage(final Context context, final Bundle bundle, final Intent intent) {

		// Created on the first push and reused afterwards, so later pushes are posted onto the
		// same worker.
		if (taskQueue == null) {
			taskQueue = new TaskWorker();
			taskQueue.start();
		}

		taskQueue.post(new Runnable() {
			@Override
			public void run() {
				Message message = Message.fromBundle(bundle);
				message.setFromPush(true);
				message.setGcmReceivedTime(String.valueOf(System.currentTimeMillis()));
				message.setMsgRetrieved(false);

				// Get showTestingMsg boolean for test msg checking
				boolean showTestingMsg = AppPreferences.isShowTestMsg(context);
				// A message counts as a test only when its test field is "true", ignoring case. A
				// test message with an empty subject gets "System <server> test message".
				boolean isTest = message.getTest() != null && message.getTest().equalsIgnoreCase("true");
				if (isTest && TextUtils.isEmpty(message.getSubject())) {
					StringBuilder testMessage = new StringBuilder();
					testMessage.append("System ").append(message.getServer()).append(" test message");
					message.setSubject(testMessage.toString());
				}

				// Short-circuit: storeMessage runs only when test messages are shown or this is
				// not a test, so a hidden test message is never stored. Nothing is announced when
				// addMessage reports that nothing was stored.
				boolean okayToNotify = (showTestingMsg || !isTest) && storeMessage(message);

				// Reached only after the message was stored, so the last message id, the list
				// refresh, the alerts and the follow-up fetch all happen once per new message.
				if (okayToNotify) {
					AppPreferences.setLastMsgId(context, message.getMessageId());

					// refresh the message list
					Intent intent = new Intent("refresh_msgs");
					context.sendBroadcast(intent);

					// handle the new incoming message task, update UI and play sounds
					handleNewMessage(context, message);

					fetchMessagesForServer(message.getServer());
				}

				// Every test message re-sends the endpoint. A hidden test message was never stored
				// and skipped the fetch above, so it triggers the fetch from its server here
				// instead.
				if (isTest) {
					if (!showTestingMsg) {
						fetchMessagesForServer(message.getServer());
					}
					addEndPoint(new Dispatcher() {
						@Override
						public void onEvent(Event eventName, Object data) {
							// no op
						}
					});
				}

				// Only logs, when no other tasks are pending on the worker.
				if (taskQueue.pendingCount() < 1) {
					LogUtils.info("Controller", ": GcmBroadcastReceiver --> completeWakefulIntent");
				}
			}
		});
	}

	/**
	 * Fetches messages using the stored access key
	 */
	public void fetchMessagesWithAccessKey(Context context, Dispatcher callback) {

		// Passes a null server URL, so the request is built from the access key alone.
		fetchMessagesWithToken(AppPreferences.getAccessKey(context), null, context, callback);
	}

	/**
	 * Sends the push registration id to the app server to add the endpoint, if an access key is stored
	 */
	public void addEndPoint(Dispatcher callback) {

		// The endpoint carries the local message count and the stored push registration id.
		// Without an access key the call is skipped and the callback is never invoked.
		if (!TextUtils.isEmpty(AppPreferences.getAccessKey(getContext()))) {
			messageService.addEndPoint(getContext(), messageDao.getMessageCount(), getRegistrationId(), callback);
		} else {
			LogUtils.info("Controller", ": addEndPoint(), accessKey is empty so not attempting endpoint.");
		}

	}



	/**
	 * Responds to authorization failures by logging in again and fetching messages
	 */
	public void handleAuthException(ApiException exception) {

		LogUtils.info("Controller handleAuthException(): ", exception.getMessage() + " ," + exception.getCode());

		// Same decision as the authException listener registered in registerAuthListeners.
		if (exception.getCode() == HttpURLConnection.HTTP_UNAUTHORIZED && exception.getMessage().contains(getContext().getString(R.string.not_logged_in))) {
			String server = exception.getDetails();
			if (!TextUtils.isEmpty(server)) {
				LogUtils.info("Controller", ": Attempting login on " + server + " and getting msgs on error: " + exception.getMessage());
				reLoginAndGetMessages(server);
			}
		} else if (exception.getCode() == HttpURLConnection.HTTP_UNAUTHORIZED && !exception.getMessage().contains(getContext().getString(R.string.wrong_username_pass))) {
			refreshLogin();
		}

	}

	public void saveLoginCredentials(String server, String token) {
		credentialDao.saveToken(server, token);
	}


	/**
	 * Logs in to the given server; without a password, logs out if an access key is stored
	 */
	public void login(boolean isPush, String username, String password, String serverUrl, Context context, Dispatcher callback) {
		// The server is recorded as the last login server before the asynchronous call, so
		// refreshLogin can later compare it with the current server. With an empty password no
		// login is attempted, and the user is logged out only if an access key is still stored.
		if (!TextUtils.isEmpty(password)) {
			AppPreferences.setLastLoginServer(context, serverUrl);
			LogUtils.info("Controller", ":login [server]:" + serverUrl + " [userid]:" + username + " [pwd]: *****");
			messageService.loginAsync(isPush, username, password, serverUrl, context, callback);
		} else {
			LogUtils.info("Controller", ": Login(), password is empty so not attempting login.");
			if (!TextUtils.isEmpty(AppPreferences.getAccessKey(getContext()))) {
				logout();
			}
		}
	}

	/**
	 * @param message the message to check
	 * @return true if the message already exists locally or is stale
	 */
	public boolean shouldNotify(Message message) {
		// Returns true when the message is already stored or MessageUtils.isStale judges its send
		// time too old. Only a new, fresh message gives false.
		return hasMessage(message.getMessageId()) || MessageUtils.isStale(message.getTimeSent());
	}

	public String getToken(String serverUrl) {
		return credentialDao.getToken(serverUrl);
	}


	@Override
	public void onStop() {
		super.onStop();
		// Builds the client and service and then registers the error listeners; the listeners call
		// back into methods that use the service just assigned.
		apiClient = new ApiClient(new RequestBuilder());
		messageService = new AsyncApi(apiClient, worker, this, config);
		registerAuthListeners();
	}

	/**
	 * Push registration helper
	 */
	private PushRegistrar pushRegistration;

	public void doPushRegistration(final Context context) {

		LogUtils.info("Controller", " doPushRegistration() called.");

		pushRegistration = new PushRegistrar(context);
		// A separate highest-priority worker for each call. Its single task stops the worker when
		// done, so it handles only this registration.
		final TaskWorker queue = new TaskWorker();
		queue.setPriority(Thread.MAX_PRIORITY);
		queue.start();

		queue.post(new Runnable() {
			@Override
			public void run() {
				LogUtils.info("Controller", " doPushRegistration() getting FCM registration token.");
				// The token request runs on the worker thread. An empty token marks push as
				// unregistered and skips the endpoint call.
				if (!TextUtils.isEmpty(pushRegistration.registerForPushToken())) {
					AppPreferences.setGcmRegistered(context, true);
					addEndPoint(new Dispatcher() {
						@Override
						public void onEvent(Event eventName, Object data) {

						}
					});
				} else {
					AppPreferences.setGcmRegistered(context, false);
					LogUtils.info("Controller", " doPushRegistration() regid is null not doing endPoint hit.");
				}

				queue.stop();
			}
		});
	}


	public void checkVersion(Dispatcher callback) {
		messageService.checkVersion(getContext(), callback);
	}

	public void clearMessagesOnUserChange(String oldUserName, String newUserName) {
		// Delete all messages when user logged in with different login id.
		String replacement = newUserName.contains("@") ? newUserName.substring(0, newUserName.indexOf('@')) : newUserName;
		oldUserName = oldUserName.contains("@") ? oldUserName.substring(0, oldUserName.indexOf('@')) : oldUserName;
		if (!replacement.equalsIgnoreCase(oldUserName)) {
			LogUtils.info("Controller", "Deleting all messages");
			messageDao.deleteAll();
		}
	}

	public boolean saveMessageAndUpdateBadge(Message message) {
		// Stamps the current time in milliseconds as the read time before marking the message
		// read. The badge refresh is broadcast whether or not the update succeeded.
		message.setTimeRead(String.valueOf(System.currentTimeMillis()));
		boolean updated = messageDao.markAsRead(message);
		getContext().sendBroadcast(new Intent("refresh_badge_counter"));
		return updated;
	}

	public void setContext(Context context) {
		this.context = context;
	}


	/**
	 * Logs in to the given server again and, on success, fetches its messages
	 *
	 * @param serverUrl the server to log in to
	 */
	public void reLoginAndGetMessages(final String serverUrl) {
		String userid = AppPreferences.getUserId(getContext());
		if (userid.contains("@")) {
			userid = userid.substring(0, userid.indexOf('@'));
		}

		LogUtils.info("Controller", ": Login attempt from reLoginAndGetMessgaes() to [server]:" + serverUrl + " [userid]:" + userid);
		// The callback acts only on a LoginResponse; any other data is ignored. An empty token
		// logs the user out. A non-empty token re-sends the endpoint and fetches with that token
		// directly.
		login(true, userid, AppPreferences.getPassword(getContext()), serverUrl, getContext(), new Dispatcher() {
			@Override
			public void onEvent(Event eventName, Object data) {
				LoginResponse loginResponse = null;
				if (data instanceof LoginResponse) {
					loginResponse = (LoginResponse) data;
					String token = loginResponse.getToken();
					if (!TextUtils.isEmpty(token)) {
						addEndPoint(new Dispatcher() {
							@Override
							public void onEvent(Event event, Object data) {
								// no op
							}
						});
						LogUtils.info("Controller", ": Attempting msgs from server on reLoginAndGetMessages success. [Server]:" + serverUrl);
						sendMessagesRequest(token, serverUrl);
					} else {
						LogUtils.info("Controller", " Logging out user on unsuccessful login attempt.");
						logout();
					}
				}
			}
		});
	}

	public void checkAppVersion() {
		// When online, the version check's callback records the check time only for a
		// VersionCheckResponse, applies settings only when an action type is present, and re-sends
		// the endpoint in every case. When offline, it enables ConnectivityChangedReceiver and
		// sets the pending version-check flag instead.
		if (DeviceInfo.isNetworkConnected(NBCApplication.getAppContext())) {
			NBCApplication.getCoreManager().checkVersion(new Dispatcher() {
				@Override
				public void onEvent(Event event, Object data) {
					if (data instanceof VersionCheckResponse) {
						AppPreferences.setLastVersionCheckTime(NBCApplication.getAppContext(), System.currentTimeMillis());
						VersionCheckResponse versionCheckResponse = (VersionCheckResponse) data;
						if (versionCheckResponse.getActionType() != null) {
							MessageUtils.applySettings(versionCheckResponse);
						}
					}
					LogUtils.info("Controller", " endpoint request after Version check.");
					addEndPoint(new Dispatcher() {
						@Override
						public void onEvent(Event event, Object data) {
							// no op
						}
					});
				}
			});
		} else {
			PackageManager pm = NBCApplication.getAppContext().getPackageManager();
			ComponentName componentName = new ComponentName(NBCApplication.getAppContext(), ConnectivityChangedReceiver.class);
			pm.setComponentEnabledSetting(componentName,
					PackageManager.COMPONENT_ENABLED_STATE_ENABLED, PackageManager.DONT_KILL_APP);
			AppPreferences.setToCheckNewAppVersion(NBCApplication.getAppContext(), true);
		}
	}

	public void refreshMessages() {
		// After any completion of the fetch, the latest stored message goes through the full alert
		// path, whether or not the fetch added anything.
		fetchMessagesWithAccessKey(getContext(), new Dispatcher() {
			@Override
			public void onEvent(Event eventName, Object data) {
				// refresh the message list
				Intent intent = new Intent("refresh_msgs");
				getContext().sendBroadcast(intent);
				// handle the new incoming message task
				Message message = messageDao.getLatestMessage();
				handleNewMessage(getContext(), message);
			}
		});
	}

	public Context getContext() {
		// Falls back to the application context until setContext supplies one, and again after
		// onAppExit.
		return context == null ? NBCApplication.getAppContext() : context;
	}

	public String getMessageCount() {
		return messageDao.getMessageCount();
	}

	public String getRegistrationId() {
		String regId = "";
		try {
			// Yields an empty string when the key is missing or reading the preferences throws,
			// which addEndPoint and removeEndPoint then send as is.
			SharedPreferences prefs = getContext().getSharedPreferences("um_android_gcm_pref", Context.MODE_PRIVATE);
			regId = prefs.getString("registration_id", "");
		} catch (Exception e) {
			e.printStackTrace();
		}
		return regId;
	}

	public boolean isRead(Message message) {
		return messageDao.isMessageRead(message.getMessageId());
	}

	/**
	 * The finishing activity is let go; the application context is used from now on.
	 */
	public void onAppExit() {
		setContext(NBCApplication.getAppContext());
	}

	public int getUnreadCount() {
		return messageDao.countUnread();
	}

	public void logout() {
		// removeEndPoint reads the access key and server URL as arguments while it is being
		// called, so it must come before the access key is cleared below.
		if (AppPreferences.isDisablePushMsg(getContext())) {
			removeEndPoint(new Dispatcher() {
				@Override
				public void onEvent(Event eventName, Object data) {
					// no op
				}
			});
		}

		LogUtils.info("Controller", " logout()");
		AppPreferences.setAccessKey(getContext(), "");
		AppPreferences.setPassword(getContext(), "");
		credentialDao.deleteAll();
		getContext().sendBroadcast(new Intent("logout"));
	}


	public void clearDatabase() {
		messageDao.deleteAll();
	}

	public void purgeOldMessages() {

		String daysToKeep = AppPreferences.getPurgeDays(getContext());
		// An empty setting falls back to 90 days; a non-numeric value makes Integer.parseInt throw
		// NumberFormatException.
		daysToKeep = TextUtils.isEmpty(daysToKeep) ? "90" : daysToKeep;
		int days = Integer.parseInt(daysToKeep);
		// For example, days = 90 deletes every message older than the date 90 days back.
		String date = MessageUtils.formatDaysAgo(days);
		messageDao.deleteOlderThan(date);
	}

	public void startPushRegistration() {
		doPushRegistration(getContext());
	}
}
