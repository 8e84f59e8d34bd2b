/*
 * Walks one user through splash, login, the messages tab, a push delivery and the opened message,
 * building each screen from the intent the one before it started. show() idles the main looper,
 * prints every visible non-empty text in the window's view tree with password fields masked, and
 * draws the decor view into a bitmap saved as a numbered PNG. The screen counter orders both the
 * console output and the file names.
 */
package com.ixdarel.um;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.os.Bundle;
import android.text.method.PasswordTransformationMethod;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import app.message.api.Message;
import app.message.db.MessageDatabase;

import com.google.firebase.messaging.RemoteMessage;
import com.ixdarel.um.activities.LoginActivity;
import com.ixdarel.um.activities.MessageDetailViewActivity;
import com.ixdarel.um.activities.SplashScreenActivity;
import com.ixdarel.um.activities.TabActivity;
import com.ixdarel.um.fcm.FirebaseMessageService;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Map;

/**
 * The README's start example: the app runs under Robolectric from its application class and its
 * launcher activity, against the message server stand-in. It plays the phone's part: the user's
 * taps and the push network. Each screen's texts are printed and a PNG of it is saved under
 * target/screens/.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp")
public class StartExample extends ServerTestBase {
    /**
     * Screens shown so far; it is incremented before use, so the first screen is 1.
     */
    private int screen;

    private void show(String name, Activity activity) throws Exception {
        // Idled first, so posted layout and loading work is done before texts are read and the
        // view is drawn.
        shadowOf(activity.getMainLooper()).idle();
        View root = activity.getWindow().getDecorView();
        System.out.println("== Screen " + (++screen) + ": " + name);
        printTexts(root);
        // Sized from the decor view's laid-out size; native graphics mode and the fixed 360 by 640
        // dp qualifiers give it real pixels to draw.
        Bitmap shot = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(shot));
        // Example: the fourth screen, named Messages with the new one, is saved as
        // 4-messages-with-the-new-one.png.
        File file = new File("target/screens/" + screen + "-" + name.toLowerCase().replace(' ', '-') + ".png");
        // Creates the folder on first use; the result is ignored because mkdirs also returns false
        // when it already exists.
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            // PNG is lossless, so the quality value of 100 has no effect.
            shot.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("   (saved " + file + ")");
    }

    private static void printTexts(View view) {
        // Skips hidden views and views with no area on screen, children included, so off-screen
        // pages are not printed.
        if (view.getVisibility() != View.VISIBLE || !view.getGlobalVisibleRect(new Rect())) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            TextView text = (TextView) view;
            // Password fields print one asterisk per character instead of their text.
            boolean password = text.getTransformationMethod() instanceof PasswordTransformationMethod;
            System.out.println("   " + (password ? "*".repeat(text.length()) : text.getText()));
        }
        // Recurses depth-first, so texts print in view-tree order.
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                printTexts(((ViewGroup) view).getChildAt(i));
            }
        }
    }

    @Test
    public void run() throws Exception {
        System.out.println("Message server stand-in on " + server.getAddress());
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClass(app, SplashScreenActivity.class);
        // Built from a launcher intent with the main action and launcher category, as the system
        // would start the app.
        SplashScreenActivity splash = Robolectric.buildActivity(SplashScreenActivity.class, launcher).setup().get();
        show("Splash", splash);

        // Login is built from the intent the splash started, not created directly.
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class, nextStarted(splash)).setup().get();
        ((TextView) login.findViewById(R.id.um_server_text)).setText(server.getAddress());
        ((TextView) login.findViewById(R.id.user_id_text)).setText("jdoe");
        ((TextView) login.findViewById(R.id.password)).setText("urgent123");
        show("Login", login);
        // The click comes after the screenshot, so the saved login screen shows the filled form.
        login.findViewById(R.id.login_button).performClick();

        TabActivity tabs = Robolectric.buildActivity(TabActivity.class, nextStarted(login)).setup().get();
        show("Messages", tabs);

        // sendMessage returns the push payload as key/value pairs, copied into a Bundle for the
        // RemoteMessage.
        Map<String, String> push = server.sendMessage("Building A closed today",
                "<p>Building A is closed for repairs. See https://facilities.corp.example for updates.</p>", "nbc", false);
        System.out.println("Sent a message through the server; delivering it as a push: " + push);
        Bundle data = new Bundle();
        push.forEach(data::putString);
        // The service is created directly and handed the message, doing the push network's part.
        Robolectric.buildService(FirebaseMessageService.class).create().get().onMessageReceived(new RemoteMessage(data));
        // The push is stored at once; the fetch from its server that follows brings its body.
        waitFor("the stored message", () -> MessageDatabase.messageDao.findByMessageId(push.get("messageId")) != null
                && MessageDatabase.messageDao.findByMessageId(push.get("messageId")).getBody() != null);
        // The list reloads when its two-second refresh alarm goes off.
        fireRefreshAlarm();
        // The ListView of the messages tab.
        ListView list = tabs.findViewById(android.R.id.list);
        // Two adapter entries; position 1 is clicked below as the new message.
        waitFor("the message in the list", () -> list.getAdapter().getCount() == 2);
        show("Messages with the new one", tabs);

        list.performItemClick(list.getChildAt(1), 1, 1);
        Intent opened = shadowOf(tabs).getNextStartedActivity();
        // The detail screen is built from the intent the list started, which carries the Message
        // under the data extra.
        MessageDetailViewActivity detail = Robolectric.buildActivity(MessageDetailViewActivity.class, opened).setup().get();
        show("Message", detail);
        // The body is read from the intent because the WebView's contents are not among the
        // printed texts.
        System.out.println("   Body (shown in the WebView): " + ((Message) opened.getParcelableExtra("data")).getBody());
    }
}
