/*
 * Tracks premium status for each UnlockKey and derives a global status and a show-ads flag from
 * them. Each key has an observable that starts at LOADING; a recheck sets it to LOADING and then,
 * on a background task, to the key's computed status. The global status is the lowest-ordinal key
 * status, which is mapped to a show-ads Boolean, and listeners log both. On app creation it clears
 * old logs, registers the package receiver and connects billing, then rechecks every key whether
 * billing setup succeeds or fails.
 */
package com.syvorix.android.premium;

import android.content.BroadcastReceiver;
import android.content.IntentFilter;
import android.os.AsyncTask;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.syvorix.android.core.AsyncUtils;
import com.syvorix.android.core.app.AppCallbacks;
import com.syvorix.android.core.app.BaseApplication;
import com.syvorix.compat.java.util.function.Function;
import com.syvorix.observable.SimpleObservable;
import com.syvorix.observable.transform.CombinedValue;
import com.syvorix.observable.transform.ListField;
import com.syvorix.observable.transform.MappedValue;
import com.syvorix.validator.NotNullValidator;
import com.syvorix.validator.Validator;
import com.syvorix.provider.Provider;

import org.threeten.bp.Duration;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

public final class PremiumManager extends AppCallbacks {

    /**
     * Age limit used when clearing old log entries at startup; the companion exposes it.
     */
    private static final Duration trialDuration;
    private final Object lock;
    private final String appUnlockKeySku;
    private final String publicKeyBase64;
    private final ListField<Purchase> purchases;
    private final PackageChangeReceiver packageReceiver;
    private final Map<UnlockKey, SimpleObservable<PremiumStatus>> statusMap;
    private final Provider<PremiumStatus> globalStatus;
    private final Provider<Boolean> showAdsStatus;
    private final BillingClient billingClient;
    /**
     * True between a successful billing setup and a disconnect; whenBillingReady checks it to
     * avoid reconnecting.
     */
    private boolean unlocked;
    /**
     * Keys whose recheck is in progress. The set is synchronized because callers add to it and the
     * background task removes from it.
     */
    private final Set<UnlockKey> checking = Collections.synchronizedSet(EnumSet.noneOf(UnlockKey.class));
    /**
     * The single allowed instance, set at the end of the constructor and read by the companion.
     */
    private static PremiumManager instance;

    public static final PremiumManagerCompanion Companion = new PremiumManagerCompanion();

    static {
        trialDuration = Duration.ofDays(3L);
    }

    public final Provider<Boolean> getShowAdsStatus() {
        return showAdsStatus;
    }

    /**
     * If billing is connected, the function runs at once on the caller's thread. Otherwise a new
     * connection starts, and the function or onFailure runs from the setup callback.
     */
    public final void whenBillingReady(Function1<? super BillingClient, Unit> f, Runnable onFailure) {
        if (this.unlocked) {
            f.invoke(billingClient);
        } else {
            connectBilling(f, onFailure);
        }
    }

    public final String getAppUnlockKeySku() {
        return appUnlockKeySku;
    }

    public final void recheck(UnlockKey type) {
        PremiumLogger.INSTANCE.logUntagged("Recheck " + type + " called");
        // Skipped while a check of the key runs, so rechecks of the same key do not overlap. Keys
        // start as LOADING before their first check, so the status alone can't tell.
        if (checking.add(type)) {
            // add returns false when the key is already present, so only the first caller starts a
            // task for that key.
            AsyncUtils.runAsync((Runnable) (new Runnable() {
                @Override
                public final void run() {
                    PremiumLogger.INSTANCE.logUntagged("Recheck " + String.valueOf(type) + " started");
                    // Setting LOADING first lets observers of this key, and of the global status,
                    // see the recheck begin before getStatus computes the result on this
                    // background thread.
                    Object observable = statusMap.get(type);
                    if (observable == null) {
                        // The constructor puts every key into the map, so this lookup finds a
                        // value for any UnlockKey.
                        throw new NullPointerException();
                    }

                    ((SimpleObservable) observable).setValue(PremiumStatus.LOADING);
                    observable = statusMap.get(type);
                    if (observable == null) {
                        throw new NullPointerException();
                    }

                    ((SimpleObservable) observable).setValue(type.getStatus());
                    // The key is removed only after its new status is set, so a recheck requested
                    // in the meantime is skipped rather than run alongside this one.
                    checking.remove(type);
                    synchronized (lock) {
                        // Wakes any thread waiting on the lock for a recheck to finish.
                        lock.notifyAll();
                    }
                }
            }));
        } else {
            PremiumLogger.INSTANCE.logUntagged("" + type + " already loading");
        }
    }

    @Override
    public void onCreate2() {
        super.onCreate2();
        PremiumLogger logger = PremiumLogger.INSTANCE;
        logger.log("PremiumApplicationInterface", "onCreate()");

        (new PremiumManagerCompanion.UnlockCheckTask()).execute(new Unit[0]);

        // Package broadcasts carry a package: URI, and a filter without the matching data scheme
        // would not receive them.
        IntentFilter filter = new IntentFilter();
        filter.addAction("android.intent.action.PACKAGE_ADDED");
        filter.addAction("android.intent.action.PACKAGE_REMOVED");
        filter.addAction("android.intent.action.PACKAGE_REPLACED");
        filter.addDataScheme("package");
        this.application.registerReceiver((BroadcastReceiver) packageReceiver, filter);
        PremiumLogger.INSTANCE.logUntagged("PackageBroadcastReceiver registered");

        // Both outcomes call recheckAll, so every key leaves LOADING even when billing setup
        // fails.
        connectBilling((new Function1<BillingClient, Unit>() {
            @Override
            public Unit invoke(BillingClient it) {
                recheckAll();
                return Unit.INSTANCE;
            }
        }), (Runnable) (new Runnable() {
            @Override
            public final void run() {
                recheckAll();
            }
        }));
    }

    @Override
    public void onTerminate2() {
        super.onTerminate2();
        PremiumLogger logger = PremiumLogger.INSTANCE;
        logger.log("PremiumApplicationInterface", "onTerminate()");

        // Must pair with the registration in onCreate2; unregistering a receiver that was never
        // registered throws IllegalArgumentException.
        this.application.unregisterReceiver((BroadcastReceiver) this.packageReceiver);
        PremiumLogger.INSTANCE.logUntagged("PackageBroadcastReceiver unregistered");
    }

    private final void connectBilling(Function1<? super BillingClient, Unit> callback, Runnable onFailure) {
        this.billingClient.startConnection((BillingClientStateListener) (new BillingClientStateListener() {
            @Override
            public void onBillingServiceDisconnected() {
                // After a disconnect, a later whenBillingReady call starts a new connection
                // instead of using the client directly.
                unlocked = false;
                PremiumLogger.INSTANCE.logBillingService("Disconnected");
            }

            @Override
            public void onBillingSetupFinished(int responseCode) {
                PremiumLogger.INSTANCE.logBillingService("Setup finished with responseCode=" + responseCode);
                // Response code 0 is the billing library's OK code; any other code runs onFailure
                // when one is given.
                if (responseCode == 0) {
                    unlocked = true;
                    if (callback != null) {
                        callback.invoke(billingClient);
                    }
                } else if (onFailure != null) {
                    onFailure.run();
                }

            }
        }));
    }

    public final void recheckAll() {
        PremiumLogger.INSTANCE.logUntagged("Recheck all called");
        // Visits every UnlockKey, since the constructor adds one entry per enum value. Each
        // recheck only schedules work, so this returns without waiting.
        Iterator<UnlockKey> iterator = this.statusMap.keySet().iterator();

        while (iterator.hasNext()) {
            UnlockKey key = (UnlockKey) iterator.next();
            recheck(key);
        }

    }

    public PremiumManager(BaseApplication baseApplication, String appUnlockKeySKU, String appBase64EncodedPublicKey) {
        super(baseApplication);
        this.appUnlockKeySku = appUnlockKeySKU;
        this.publicKeyBase64 = appBase64EncodedPublicKey;
        this.lock = new Object();
        // Holds the latest purchase list from the purchases listener; it starts empty.
        this.purchases = new ListField<>((List) new ArrayList(0));
        this.packageReceiver = new PackageChangeReceiver();
        this.statusMap = (Map) (new HashMap());
        UnlockKey[] keys = UnlockKey.values();
        int keyCount = keys.length;

        for (int index = 0; index < keyCount; ++index) {
            UnlockKey key = keys[index];
            // Every key starts as LOADING, which PremiumStatusMapper maps to false until a real
            // status arrives.
            this.statusMap.put(key, (new SimpleObservable(PremiumStatus.LOADING, (Validator) NotNullValidator.INSTANCE)));
        }

        this.globalStatus = (Provider) (new CombinedValue(statusMap.values()) {
            //The combined status is the one with the lowest ordinal
            @Override
            public PremiumStatus combine(List statuses) {
                // Keeps the lowest ordinal among all key statuses. For example, keys at ERROR and
                // OK combine to OK, and keys at LOADING and NOT_PRESENT combine to LOADING. An
                // empty list throws NullPointerException.
                PremiumStatus lowest = (PremiumStatus) null;
                Iterator iterator = statuses.iterator();

                while (iterator.hasNext()) {
                    Provider status = (Provider) iterator.next();
                    if (lowest == null || ((PremiumStatus) status.get()).ordinal() < lowest.ordinal()) {
                        lowest = (PremiumStatus) status.get();
                    }
                }

                if (lowest == null) {
                    throw new NullPointerException();
                }

                return lowest;
            }
        });
        ((CombinedValue) this.globalStatus).getListeners().add(TrialStatusListener.INSTANCE);
        // Blocking statuses map to true and OK maps to false. LOADING keeps the previous value, or
        // gives false if there is none, so ads do not flicker during rechecks.
        this.showAdsStatus = (Provider) new MappedValue(this.globalStatus, (Function) new PremiumStatusMapper());
        ((MappedValue) this.showAdsStatus).getListeners().add(AdsVisibilityListener.INSTANCE);
        BillingClient client = BillingClient.newBuilder(this.application).setListener((PurchasesUpdatedListener) (new PurchasesUpdatedListener() {
            @Override
            public final void onPurchasesUpdated(int responseCode, List<Purchase> list) {
                // On a successful update, the app-unlock key is scheduled for a background
                // recheck, then the purchase list is stored; other response codes change nothing.
                if (responseCode == 0) {
                    recheck(UnlockKey.APP_UNLOCK_KEY);
                    ((ListField) purchases).setList((List) list);
                }

            }
        })).build();
        this.billingClient = client;
        // A second construction throws IllegalStateException and leaves the first instance in
        // place.
        if (instance != null) {
            throw new IllegalStateException("Application interface can only be created once");
        } else {
            instance = this;
        }
    }

    public static final class PremiumManagerCompanion {
        public final Duration getTrialDuration() {
            return trialDuration;
        }
        private PremiumManagerCompanion() {
        }

        public final PremiumManager getInstance() {
            // Throws MissingApplicationException when no PremiumManager has been constructed yet.
            if (instance == null) {
                throw new BaseApplication.MissingApplicationException(PremiumManager.class);
            } else {
                PremiumManager current = instance;
                if (current == null) {
                    throw new NullPointerException();
                }

                return current;
            }
        }

        //Deletes the old logs in background
        private static final class UnlockCheckTask extends AsyncTask {

            protected void logTrialDuration(Unit... args) {
                // The three-day trial duration also serves as the log retention age here.
                PremiumLogDatabase.instance.deleteOldLogs(PremiumManager.Companion.getTrialDuration());
            }

            @Override
            public Object doInBackground(Object[] params) {
                // The Unit[] cast holds because onCreate2 passes an empty Unit array to execute.
                logTrialDuration((Unit[]) params);
                return Unit.INSTANCE;
            }
        }
    }
}
