/*
 * Builds HTTPS URLs for the server API. Each builder except the version check returns only the
 * base path and writes the request parameters into the caller's Hashtable, so the caller must
 * supply a mutable table and send it along with the URL. Device details (app version, OS release,
 * model, device id, account name) come from DeviceInfo and Build through the core manager's
 * context. Keys already in the table are overwritten.
 */
package app.api;

import android.os.Build;
import android.text.TextUtils;

import app.util.MessageUtils;
import app.util.DeviceInfo;

import com.ixdarel.um.R;
import com.ixdarel.um.application.NBCApplication;

import java.util.Hashtable;

/**
 * Builds the request URLs and fills the query parameters for the server API.
 */
public class RequestBuilder {
    /**
     * The version check is the only builder that puts its parameters in the URL string itself
     * instead of in a table.
     */
    public String buildVersionCheckUrl(String server) {
        StringBuilder url = new StringBuilder().append("https://").append(server)
                .append("/umms/versionCheck?transport=android");
        url.append("&cv=").append(DeviceInfo.getAppVersion(NBCApplication.getCoreManager()
                .getContext()));
        url.append("&OSVersion=").append(Build.VERSION.RELEASE);
        return url.toString();
    }

    /**
     * Hashtable.put throws NullPointerException for a null value, so token, userId, count,
     * endPoint and the DeviceInfo results must be non-null.
     */
    public String buildEndpointUrl(String token, String server, String userId, String count, String endPoint, Hashtable<String, String> queryList) {
        String url = new StringBuilder()
                .append("https://")
                .append(server)
                .append("/umms/endpoint")
                .toString();

        queryList.put("transport", "android");
        queryList.put("app_name", NBCApplication.getCoreManager().getContext()
                .getString(R.string.app_name));
        queryList.put("UserName", userId);
        queryList.put("token", token);
        queryList.put("count", count);

        String deviceUsername = DeviceInfo.getAccountName(NBCApplication.getCoreManager().getContext());
        // The account name is optional: it is added only when non-empty, so an absent one leaves
        // the key out instead of sending an empty value.
        if (!TextUtils.isEmpty(deviceUsername)) {
            queryList.put("DeviceUsername", deviceUsername);
        }
        queryList.put("AppVersion", DeviceInfo.getAppVersion(NBCApplication.getCoreManager().getContext()));
        queryList.put("OSVersion", Build.VERSION.RELEASE);
        queryList.put("DeviceModel", Build.MODEL);
        queryList.put("endpoint", endPoint);

        queryList.put("deviceid", DeviceInfo.getDeviceId(NBCApplication.getCoreManager().getContext()));
        return url;
    }

    public String buildMessagesUrl(String server, String token, String count, Hashtable<String, String> queryList) {
        String url = new StringBuilder()
                .append("https://")
                .append(server)
                .append("/umms/message")
                .toString();

        // Same null rule as the endpoint builder: token and count must be non-null or put throws
        // NullPointerException.
        queryList.put("token", token);
        queryList.put("transport", "android");
        queryList.put("count", count);
        queryList.put("bodyFormat", "text/html");

        String localTime = MessageUtils.formatDaysAgo(0);
        queryList.put("LocalTimeGMT", localTime);

        String deviceUsername = DeviceInfo.getAccountName(NBCApplication.getCoreManager().getContext());
        if (!TextUtils.isEmpty(deviceUsername)) {
            queryList.put("DeviceUsername", deviceUsername);
        }

        queryList.put("AppVersion", DeviceInfo.getAppVersion(NBCApplication.getCoreManager().getContext()));
        queryList.put("OSVersion", Build.VERSION.RELEASE);
        queryList.put("DeviceModel", Build.MODEL);
        queryList.put("deviceid", DeviceInfo.getDeviceId(NBCApplication.getCoreManager().getContext()));
        // The push token is optional, like the account name, and is sent only when a registration
        // id exists.
        String pushToken = NBCApplication.getCoreManager().getRegistrationId();
        if (!TextUtils.isEmpty(pushToken)) {
            queryList.put("pushToken", pushToken);
        }
        return url;
    }

    public String buildLoginUrl(String userId, String password, String server, Hashtable<String, String> queryList) {
        StringBuilder url = new StringBuilder().append("https://").append(server)
                .append("/umms/login");
        // The suffix is added here, so callers pass the bare user id; fetchNewAccessToken stores
        // the same suffixed form as the user id.
        queryList.put("userid", userId+"@corp.example");
        queryList.put("password", password);
        queryList.put("AppVersion", DeviceInfo.getAppVersion(NBCApplication.getCoreManager().getContext()));
        return url.toString();
    }

    public String buildRemoveEndpointUrl(String token, String server, String endPoint, Hashtable<String, String> queryList) {
        String url = new StringBuilder()
                .append("https://")
                .append(server)
                .append("/umms/delendpoint")
                .toString();
        // Fewer parameters than adding an endpoint: only transport, token, endpoint and device id
        // are sent, with no user or count.
        queryList.put("transport", "android");
        queryList.put("token", token);
        queryList.put("endpoint", endPoint);
        queryList.put("deviceid", DeviceInfo.getDeviceId(NBCApplication.getCoreManager().getContext()));
        return url;
    }
}
