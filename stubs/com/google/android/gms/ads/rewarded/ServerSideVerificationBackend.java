// Stand-in only, no such class in Google Mobile Ads: the place of AdMob's server-side verification (SSV) callback. When a shown RewardedAd that carries ServerSideVerificationOptions grants its reward, each listener hears it (as the app's backend hears AdMob's SSV request: ad unit, reward, user id, custom data, transaction id, timestamp) before the app's OnUserEarnedRewardListener does.
package com.google.android.gms.ads.rewarded;

import java.security.SecureRandom;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public final class ServerSideVerificationBackend {
    /** One verified reward, with the fields of AdMob's SSV callback. */
    public interface Listener {
        void onRewardVerified(String adUnitId, RewardItem reward, String userId, String customData,
                              String transactionId, long timestampMillis);
    }

    private static final SecureRandom RANDOM = new SecureRandom();
    private static final List<Listener> listeners = new CopyOnWriteArrayList<>();

    private ServerSideVerificationBackend() {
    }

    public static void addListener(Listener listener) {
        listeners.add(listener);
    }

    public static void removeListener(Listener listener) {
        listeners.remove(listener);
    }

    /** Called by RewardedAd.show when the ad grants its reward. */
    static void rewardGranted(String adUnitId, RewardItem reward, ServerSideVerificationOptions options) {
        if (options == null) return;
        StringBuilder transactionId = new StringBuilder();
        for (int i = 0; i < 16; i++) transactionId.append(Integer.toHexString(RANDOM.nextInt(16)));
        long now = System.currentTimeMillis();
        for (Listener l : listeners) {
            l.onRewardVerified(adUnitId, reward, options.getUserId(), options.getCustomData(), transactionId.toString(), now);
        }
    }
}
