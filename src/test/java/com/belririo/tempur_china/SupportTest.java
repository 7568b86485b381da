/*
 * Robolectric tests of the support form opened from the settings page's feedback row. A filled
 * form is mailed over SMTP to a local GreenMail server, empty fields are named one at a time, and
 * with no server the form reports failure. openSupport builds on SettingsTest.startMain. The form
 * answers by toast, so submitAndWaitForAnswer taps submit and waits with real sleeps until a new
 * toast appears.
 */
package com.belririo.tempur_china;

import static com.belririo.tempur_china.SettingsTest.touchUp;
import static com.belririo.tempur_china.SettingsTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.EditText;
import android.widget.TextView;

import com.belririo.tempur_china.activity.MainActivity;
import com.belririo.tempur_china.activity.fragment.SupportFragment;
import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.GreenMailUtil;
import com.icegreen.greenmail.util.ServerSetup;

import jakarta.mail.internet.MimeMessage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/**
 * Job 11: the support form reached from Settings > feedback. smtp.163.com, the server SupportFragment
 * names, is this machine for the tests (src/test/resources/hosts), where GreenMail listens on port 25.
 */
@RunWith(RobolectricTestRunner.class)
public class SupportTest {
    private final App app = (App) RuntimeEnvironment.getApplication();

    private MainActivity openSupport() {
        MainActivity main = SettingsTest.startMain(app);
        main.findViewById(R.id.llSettings).performClick();
        SettingsTest.idle();
        touchUp(main.findViewById(R.id.llFeed));
        assertTrue(main.getSupportFragmentManager().findFragmentById(R.id.llFragment) instanceof SupportFragment);
        assertEquals(main.getString(R.string.support), ((TextView) main.findViewById(R.id.tvLabel)).getText().toString());
        return main;
    }

    private static void type(MainActivity main, int id, String text) {
        ((EditText) main.findViewById(id)).setText(text);
    }

    private static void fillAll(MainActivity main) {
        type(main, R.id.edit_name, "Ann Lee");
        type(main, R.id.edit_phone, "0123 456");
        type(main, R.id.edit_email, "ann@example.org");
        type(main, R.id.edit_comment, "The head end stops half way.");
    }

    private String submitAndWaitForAnswer(MainActivity main) throws InterruptedException {
        // Counting toasts first means an earlier toast is never taken as this submit's answer.
        int before = ShadowToast.shownToastCount();
        touchUp(main.findViewById(R.id.btnSubmit));
        waitFor(() -> ShadowToast.shownToastCount() > before);
        return ShadowToast.getTextOfLatestToast();
    }

    @Test
    public void filledFormIsMailedThroughSmtp() throws Exception {
        GreenMail smtp = new GreenMail(new ServerSetup(25, "127.0.0.1", ServerSetup.PROTOCOL_SMTP));
        // The account the form sends from is set up in GreenMail with its login.
        smtp.setUser("sender@mail.example", "sender@mail.example", "YOUR_MAIL_PASSWORD");
        smtp.start();
        try {
            MainActivity main = openSupport();
            fillAll(main);
            assertEquals(app.getString(R.string.send_success), submitAndWaitForAnswer(main));
            MimeMessage[] mails = smtp.getReceivedMessages();
            assertEquals(1, mails.length);
            assertEquals("Product_AU_APP_Support", mails[0].getSubject());
            // The body lists the four fields in form order, one per line; SMTP's CRLF line ends
            // are turned into LF before comparing.
            assertEquals("Name: Ann Lee\nPhone: 0123 456\nEmail: ann@example.org\nComment: The head end stops half way.",
                    GreenMailUtil.getBody(mails[0]).replace("\r\n", "\n").trim());
        } finally {
            // Stopping in finally frees port 25 even when an assert fails, so
            // noSmtpServerSaysSendingFailed finds nothing listening.
            smtp.stop();
        }
    }

    @Test
    public void emptyFieldsAreNamedInOrder() throws Exception {
        MainActivity main = openSupport();
        int[] fields = {R.id.edit_name, R.id.edit_phone, R.id.edit_email, R.id.edit_comment};
        int[] messages = {R.string.name_is_empty, R.string.phone_is_empty, R.string.email_is_empty, R.string.comment_is_empty};
        // Each submit names the first empty field in the order name, phone, email, comment.
        // Filling that field with x moves the message on to the next one.
        for (int i = 0; i < fields.length; i++) {
            assertEquals(app.getString(messages[i]), submitAndWaitForAnswer(main));
            type(main, fields[i], "x");
        }
    }

    @Test
    public void noSmtpServerSaysSendingFailed() throws Exception {
        MainActivity main = openSupport();
        fillAll(main);
        // With no GreenMail started in this test, nothing answers on port 25, so sending fails.
        assertEquals(app.getString(R.string.send_failure), submitAndWaitForAnswer(main));
    }
}
