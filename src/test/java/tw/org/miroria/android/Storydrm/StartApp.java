/*
 * Uses a fresh random device id on each run and dumps the text views of the launcher screen
 * depth-first. Only when a serial is given does it submit once and print the first answer seen,
 * polling the main looper because the reply arrives asynchronously.
 */
package tw.org.miroria.android.Storydrm;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.security.SecureRandom;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * Starts the app as Android would, with Robolectric as the host: the launcher activity Register,
 * on a device with an ANDROID_ID, and prints what the screen shows. Given -Dserial=... -Dmail=...,
 * it types them, presses submit and prints the answer that the app shows.
 * Run: mvn test -Dtest=StartApp [-Dserial=... -Dmail=...]
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Register stores its id file under this data folder, so the folder must exist first.
        new File("/data/data/" + DCSTools.PACKAGE_NAME).mkdirs();
        // %016x zero-pads the random long, so the id always has exactly sixteen hex digits.
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID,
                String.format("%016x", new SecureRandom().nextLong()));

        Register screen = Robolectric.buildActivity(Register.class).setup().get();
        System.out.println("== " + screen.getClass().getSimpleName() + ": " + screen.getTitle());
        print(screen.findViewById(android.R.id.content));

        String serial = System.getProperty("serial");
        // Without -Dserial the run ends after the screen dump, and -Dmail defaults to empty.
        if (serial == null) {
            return;
        }
        ((TextView) screen.findViewById(R.id.product_sn_data)).setText(serial);
        ((TextView) screen.findViewById(R.id.mail_data)).setText(System.getProperty("mail", ""));
        System.out.println("== submit: " + serial + " / " + System.getProperty("mail", ""));
        screen.findViewById(R.id.btn_submit).performClick();
        // Waits up to 1500 × 20 ms, about 30 seconds, for a toast or a dialog. If both exist, the
        // toast is reported first.
        for (int i = 0; i < 1500 && ShadowToast.shownToastCount() == 0 && ShadowAlertDialog.getLatestDialog() == null; i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        if (ShadowToast.shownToastCount() > 0) {
            System.out.println("toast: " + ShadowToast.getTextOfLatestToast());
        } else if (ShadowAlertDialog.getLatestDialog() != null) {
            System.out.println("dialog: " + shadowOf((AlertDialog) ShadowAlertDialog.getLatestDialog()).getMessage());
        } else {
            System.out.println("no answer");
        }
    }

    /**
     * Walks the view tree recursively. Any TextView, including subclasses such as buttons and edit
     * fields, prints its class, its text and its hint if one is set, while other leaf views print
     * nothing.
     */
    static void print(View view) {
        if (view instanceof TextView) {
            TextView text = (TextView) view;
            System.out.println(view.getClass().getSimpleName() + ": " + text.getText()
                    + (text.getHint() == null ? "" : " [" + text.getHint() + "]"));
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
