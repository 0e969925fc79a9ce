/*
 * Asks a separate unlock-key app, through a broadcast, whether premium is active, and blocks the
 * caller until a reply carrying the matching salt arrives or the retries run out.
 * Requester.requestStatus builds a receiver bound to one salt, registers it, sends the check
 * broadcast and waits on a semaphore that onReceive releases once it has set a status. An ack
 * reply only refreshes lastAckTime, which makes awaitStatus keep waiting instead of giving up.
 * With no reply at all, openActivity launches the unlock app's activity and waits again, up to
 * four launches, and the receiver is unregistered when the try-with-resources block ends.
 */
package com.syvorix.android.premium.unlock;

import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.syvorix.android.core.app.BaseApplication;
import com.syvorix.android.premium.PremiumLogger;
import com.syvorix.android.premium.PremiumStatus;

import java.io.Closeable;
import java.math.BigInteger;
import java.security.SecureRandom;
import java.util.Objects;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

public final class UnlockKeyReceiver extends BroadcastReceiver implements Closeable {

    /**
     * Single entry point: the constructor is private, so receivers are created only inside
     * Requester.requestStatus.
     */
    public static final Requester Companion = new Requester();

    /**
     * Sent with every request and checked on every reply; onReceive ignores replies whose salt
     * differs, so a reply meant for another request cannot settle this one.
     */
    private final String salt;
    /**
     * Written by onReceive and read by awaitStatus only after acquiring the semaphore; stays null
     * until a non-ack reply or an exception sets it.
     */
    private PremiumStatus status;
    /**
     * Time of the last ack reply, null if none; awaitStatus compares it before and after each wait
     * to tell a live but slow unlock app from a silent one.
     */
    private Long lastAckTime;
    /**
     * Starts with zero permits, so tryAcquire blocks until onReceive releases one.
     */
    private final Semaphore responseSignal;

    private UnlockKeyReceiver(String salt) {
        this.salt = salt;
        responseSignal = new Semaphore(0);
    }

    /**
     * tries counts earlier launches; each launch waits 1000 ms through awaitStatus and recurses
     * with tries + 1 when that returns null.
     */
    private PremiumStatus openActivity(int tries) {

        // Starting from 0, launches happen for tries 0, 1, 2 and 3, so the call with tries = 4
        // gives up with INVALID.
        if (tries > 3) {
            PremiumLogger.INSTANCE.logFemaUnlock("Fourth time trying to open activity. No response received. Time to give up");
            return PremiumStatus.INVALID;
        }

        PremiumLogger.INSTANCE.logFemaUnlock("Trying to open activity...");

        Intent intent = new Intent(Intent.ACTION_MAIN);
        attachSalt(intent);
        intent.setComponent(new ComponentName("fema.serietv.premium", "fema.serietv.premium.MainActivity"));
        // Needed because startActivity is called on the application context rather than on an
        // activity.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        try {
            BaseApplication.getInstance().startActivity(intent);
        } catch (ActivityNotFoundException e) {
            PremiumLogger.INSTANCE.logFemaUnlock("Unable to find MainActivity of FEMA unlock key");
            return PremiumStatus.INVALID;
        }

        // Null means the wait timed out and no new ack arrived meanwhile.
        PremiumStatus status = awaitStatus(1000);

        if (status == null) {
            // Retry
            return openActivity(tries + 1);
        } else {
            return status;
        }
    }

    /**
     * Snapshots lastAckTime before waiting; if an ack changed it during the wait, waits another
     * full period. Example: ms = 1500, an ack at 800 ms and no status lead to a second 1500 ms
     * wait; only a wait with neither status nor new ack returns null.
     */
    private PremiumStatus awaitStatus(long ms) {
        Long lastAckTime = this.lastAckTime;

        PremiumStatus ret;

        boolean acquired;
        try {
            acquired = responseSignal.tryAcquire(ms, TimeUnit.MILLISECONDS);
        } catch (InterruptedException e) {
            // Rethrown unchecked, as this method declares no exceptions
            throw sneakyThrow(e);
        }

        if (acquired) {
            PremiumLogger.INSTANCE.logFemaUnlock("Habemus statum: " + status);
            // The receiver has received the response and called responseSignal.release()
            ret = status;
        } else {
            // Objects.equals also covers the case where no ack had ever arrived and both values
            // are null.
            if (Objects.equals(lastAckTime, this.lastAckTime)) {
                if (lastAckTime != null) {
                    PremiumLogger.INSTANCE.logFemaUnlock("No ack from unlock key in the last " + (System.currentTimeMillis() - lastAckTime));
                } else {
                    PremiumLogger.INSTANCE.logFemaUnlock("No ack from unlock key ever");
                }

                // Timeout and no ack received. Try to open activity...

                ret = null;
            } else {
                PremiumLogger.INSTANCE.logFemaUnlock("No status yet");
                ret = awaitStatus(ms);
            }
        }
        return ret;
    }

    private void attachSalt(Intent intent) {
        Companion.addExtras(intent, salt);
    }

    @Override
    public void close() {
        BaseApplication.getInstance().unregisterReceiver(this);
        PremiumLogger.INSTANCE.logFemaUnlock("Broadcast receiver unregistered");
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        PremiumLogger.INSTANCE.logFemaUnlock("Broadcast receiver onReceive()");
        if (intent == null) {
            PremiumLogger.INSTANCE.logFemaUnlock("Broadcast receiver intent is null. Ignoring");
        } else if (!Objects.equals(intent.getAction(), "fema.unlockkey.RESPONSE")) {
            PremiumLogger.INSTANCE.logFemaUnlock("Broadcast receiver intent with invalid action (" + intent.getAction() + "). Ignoring");
        } else {

            // A reply without the salt extra is treated like one with a null salt and ignored.
            String salt = intent.hasExtra("salt") ? intent.getStringExtra("salt") : null;
            if (salt == null) {
                PremiumLogger.INSTANCE.logFemaUnlock("Broadcast receiver intent with no salt. Ignoring");
            } else if (!Objects.equals(salt, this.salt)) {
                PremiumLogger.INSTANCE.logFemaUnlock("Broadcast receiver intent with invalid salt (" + salt + ", expectedSalt=" + this.salt
                        + "). Synchronization issues? Ignoring");
            } else {

                try {
                    boolean ack = intent.getExtras().getBoolean("ack", false);
                    PremiumLogger.INSTANCE.logFemaUnlock("Broadcast receiver intent has ack = " + ack);
                    if (!ack) {
                        // If the logs array is absent, the loop throws and the catch below turns
                        // that into ERROR.
                        String[] logs = intent.getExtras().getStringArray("logs");
                        for (String log : logs) {
                            //noinspection ConstantConditions
                            PremiumLogger.INSTANCE.logFemaAppUnlock(log);
                        }

                        // We have a non-ack response, let's interpret it
                        boolean indeterminate = intent.getExtras().getBoolean("indeterminate", true);
                        // Defaults to true, so a non-ack reply lacking this extra ends as ERROR.
                        if (indeterminate) {
                            PremiumLogger.INSTANCE.logFemaUnlock("Indeterminate state: no internet and no unlock key cached value, thus status=ERROR");
                            status = PremiumStatus.ERROR;
                        } else {
                            boolean rawAllow = intent.getBooleanExtra("allowB", false);

                            // Premium only if the raw flag and the salt-derived check value agree
                            long allow = intent.getLongExtra("allow", -1);

                            // Premium needs allowB true and the allow long equal to the salt's
                            // hash modulo the fixed string's hash; Java's % keeps the dividend's
                            // sign, so a negative salt hash needs a negative allow.
                            boolean isPremium = rawAllow && allow == salt.hashCode() % "OMammaMiaQuantoSonoSicuro".hashCode();
                            PremiumLogger.INSTANCE.logFemaUnlock("Broadcast receiver received response rawAllow=" + rawAllow + ", allow=" + allow + ". So isPremium=" + isPremium);
                            status = isPremium ? PremiumStatus.OK : PremiumStatus.INVALID;
                        }
                    } else {
                        // Acknowledgement that the unlock key is alive
                        lastAckTime = System.currentTimeMillis();
                    }
                } catch (Exception e) {
                    // Any exception while reading the extras still yields a status, so the waiter
                    // is released.
                    PremiumLogger.INSTANCE.logFemaUnlock("Broadcast receiver exception, so status=ERROR");
                    PremiumLogger.INSTANCE.logThrowable(e);
                    status = PremiumStatus.ERROR;
                }
            }

            // An ack before any status releases nothing; once a status is set, every later valid
            // reply, acks included, releases another permit.
            if (status != null) {
                responseSignal.release();
            }
        }
    }

    @SuppressWarnings("unchecked")
    private static <E extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws E {
        throw (E) thrown;
    }

    public static final class Requester {

        private Requester() {
        }

        private void addExtras(Intent intent, String salt) {
            intent.putExtra("salt", salt);
            intent.putExtra("requester", BaseApplication.getInstance().getPackageName());
        }

        public final String generateSalt() {
            byte[] bytes = new byte[256 /*bytes*/];
            new SecureRandom().nextBytes(bytes);
            // The bytes are read as a signed number and written in base 24, so the salt may begin
            // with a minus sign.
            return new BigInteger(bytes).toString(24);
        }

        // Uses a freshly generated salt
        public final PremiumStatus requestStatus() {
            return requestStatus(generateSalt());
        }

        /**
         * Synchronized on the Requester, so concurrent callers run one at a time. The caller must
         * not be the main thread, since a receiver registered without a Handler gets onReceive
         * there.
         */
        public final synchronized PremiumStatus requestStatus(String salt) {

            try (UnlockKeyReceiver receiver = new UnlockKeyReceiver(salt)) {

                // Registered before the broadcast is sent so that a fast reply is not missed.
                BaseApplication.getInstance().registerReceiver(receiver, new IntentFilter("fema.unlockkey.RESPONSE"));
                PremiumLogger.INSTANCE.logFemaUnlock("Broadcast receiver registered, salt=" + salt);

                Intent intent = new Intent("fema.unlockkey.CHECK");
                addExtras(intent, salt);
                // Restricts delivery of the check broadcast to the unlock app's package.
                intent.setPackage("fema.serietv.premium");
                BaseApplication.getInstance().sendBroadcast(intent);
                PremiumLogger.INSTANCE.logFemaUnlock("Intent sent");

                PremiumStatus status = receiver.awaitStatus(1500);
                if (status == null) {
                    // Try to open activity
                    status = receiver.openActivity(0);
                }

                return status;
            }
        }
    }
}
