/*
 * With no licence stored, drives each entry point that could act in the background and checks that
 * none of them notifies, schedules, deletes or writes state. These are the SMS receiver, boot
 * receiver, DNS shield service, clean job, Life Guard tick and app watch. pdu builds a real SMS so
 * the receiver decodes a message that LinkAnalyzer does flag.
 */
package com.calrito.protect;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.AlarmManager;
import android.app.Application;
import android.app.NotificationManager;
import android.app.job.JobScheduler;
import android.content.Intent;
import android.content.SharedPreferences;
import android.provider.Telephony;
import android.telephony.SmsMessage;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.Set;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ServiceController;

/** Where the licence check stands, nothing runs without an active licence. */
@RunWith(RobolectricTestRunner.class)
public class LockedTest {
    final Application ctx = RuntimeEnvironment.getApplication();
    final SharedPreferences p = ctx.getSharedPreferences("imk", 0);

    /** A GSM SMS-DELIVER PDU in the default alphabet, as the radio hands it over. */
    static byte[] pdu(String from, String text) {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        // No SMSC, first octet 0x04 for SMS-DELIVER, the sender's length in digits, and 0x91 for
        // an international number.
        b.writeBytes(new byte[] {0, 0x04, (byte) from.length(), (byte) 0x91});
        // Digits are packed two per byte, low nibble first; an odd count is padded with F.
        String d = from.length() % 2 == 0 ? from : from + "F";
        for (int i = 0; i < d.length(); i += 2)
            b.write(Character.digit(d.charAt(i + 1), 16) << 4 | Character.digit(d.charAt(i), 16));
        // Protocol id 0, data coding 0 for the 7-bit default alphabet, a seven-byte timestamp,
        // then the length in characters.
        b.writeBytes(new byte[] {0, 0, 0x62, 0x21, 0x61, 0x41, 0x10, 0, 0, (byte) text.length()});
        // Characters are packed seven bits each, low bits first: acc holds the pending bits, and
        // each full byte is written as soon as eight bits are there.
        int acc = 0, bits = 0;
        for (char c : text.toCharArray()) {
            acc |= (c & 0x7f) << bits;
            for (bits += 7; bits >= 8; bits -= 8, acc >>>= 8) b.write(acc & 0xff);
        }
        // The last partial byte goes out with its unused high bits zero.
        if (bits > 0) b.write(acc);
        return b.toByteArray();
    }

    @Test public void smsGuardStaysQuiet() {
        Intent sms = new Intent(Telephony.Sms.Intents.SMS_RECEIVED_ACTION)
                .putExtra("pdus", new Object[] {pdu("919812345678", "KYC pending. Click here http://203.0.113.9/kyc.apk")})
                .putExtra("format", "3gpp");
        SmsMessage m = Telephony.Sms.Intents.getMessagesFromIntent(sms)[0];
        // The text does scan as dangerous, so the silence below comes from the lock, not from the
        // analyzer.
        assertFalse(LinkAnalyzer.scan(m.getOriginatingAddress(), m.getMessageBody(), Set.of()).isEmpty());
        new SmsReceiver().onReceive(ctx, sms);
        assertEquals(0, Shadows.shadowOf(ctx.getSystemService(NotificationManager.class)).size());
    }

    @Test public void bootArmsNothing() {
        // The shield was left on, yet boot schedules no job and sets no alarm.
        p.edit().putBoolean("shield", true).commit();
        new BootReceiver().onReceive(ctx, new Intent(Intent.ACTION_BOOT_COMPLETED));
        assertTrue(ctx.getSystemService(JobScheduler.class).getAllPendingJobs().isEmpty());
        assertNull(Shadows.shadowOf(ctx.getSystemService(AlarmManager.class)).getNextScheduledAlarm());
    }

    @Test public void shieldWillNotStart() {
        // Even a user's choice of VPN mode does not start the shield; the service stops itself and
        // clears the shield flag.
        p.edit().putString("dnsMode", "vpn").putBoolean("dnsUser", true).commit();
        ServiceController<DnsShieldService> s = Robolectric.buildService(DnsShieldService.class).create().startCommand(0, 1);
        assertFalse(DnsShieldService.running);
        assertTrue(Shadows.shadowOf(s.get()).isStoppedBySelf());
        // BootReceiver's foreground start needs startForeground even on a path that stops at once
        assertEquals(1, Shadows.shadowOf(s.get()).getLastForegroundNotificationId());
        assertFalse(p.getBoolean("shield", false));
    }

    @Test public void backgroundJobsChangeNothing() throws Exception {
        // The 5-byte junk file under the mounted storage must survive runClean, which reports 0.
        File junk = new File(Start.mountStorage(), "a.tmp");
        Files.write(junk.toPath(), new byte[5]);
        assertEquals(0, AutoCleanJob.runClean(ctx));
        assertTrue(junk.exists());
        LifeGuard.tick(ctx);
        AppWatch.check(ctx);
        // None of the jobs recorded its last run or package list, and none set an alarm.
        assertFalse(p.contains("autoLast") || p.contains("lifeTick") || p.contains("pkgs"));
        assertNull(Shadows.shadowOf(ctx.getSystemService(AlarmManager.class)).getNextScheduledAlarm());
    }
}
