/*
 * Handles incoming SMS broadcasts while the license is active. It joins the message parts, skips
 * senders the user trusts, runs LinkAnalyzer over the text with the user's trusted domains, and
 * raises one notification for the first hit.
 */
package com.calrito.protect;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.provider.Telephony;
import android.telephony.SmsMessage;

import java.util.HashSet;
import java.util.List;

/** Scam guard: warns about dangerous links in incoming SMS. */
public class SmsReceiver extends BroadcastReceiver {
    @Override public void onReceive(Context ctx, Intent in) {
        if (!Telephony.Sms.Intents.SMS_RECEIVED_ACTION.equals(in.getAction())) return;
        if (!License.isActive(ctx)) return;
        SmsMessage[] msgs = Telephony.Sms.Intents.getMessagesFromIntent(in);
        if (msgs == null || msgs.length == 0) return;
        StringBuilder body = new StringBuilder();
        // Long messages arrive split into parts; joining them lets a link broken across parts
        // still be scanned as one.
        for (SmsMessage m : msgs) body.append(m.getMessageBody());
        String from = msgs[0].getOriginatingAddress();
        SharedPreferences p = ctx.getSharedPreferences("imk", Context.MODE_PRIVATE);
        if (from != null && p.getStringSet("trustSenders", new HashSet<String>()).contains(from)) return;
        List<LinkAnalyzer.Hit> hits = LinkAnalyzer.scan(from, body.toString(),
                p.getStringSet("trustDomains", new HashSet<String>()));
        if (hits.isEmpty()) return;
        LinkAnalyzer.Hit h = hits.get(0);
        // The id is the low 24 bits of the current time in milliseconds, so alerts raised at
        // different moments normally get separate notifications instead of replacing one another.
        Notifier.alert(ctx, (int) (System.currentTimeMillis() & 0xFFFFFF),
                "Dangerous link in an SMS from " + from,
                "Do NOT tap it: " + h.url + "\n(" + h.why + ")\nIf it asks for a password, OTP or KYC, it is a scam.");
    }
}
