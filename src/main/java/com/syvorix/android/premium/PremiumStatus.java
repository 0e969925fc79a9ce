/*
 * Premium states, each with a blocking flag and a string resource id for its message. Declaration
 * order matters: PremiumManager combines key statuses by lowest ordinal, so OK outranks LOADING,
 * which outranks the three blocking states.
 */
package com.syvorix.android.premium;

import com.syvorix.provider.Provider;

public enum PremiumStatus {
   OK(false, ResourceIds.Strings.premium_status_ok),
   LOADING(false, ResourceIds.Strings.utils_common_loading___),
   ERROR(true, ResourceIds.Strings.premium_status_error),
   INVALID(true, ResourceIds.Strings.premium_status_invalid),
   NOT_PRESENT(true, ResourceIds.Strings.premium_status_not_present);

   public static final PremiumStatus.PremiumStatusCompanion Companion = new PremiumStatus.PremiumStatusCompanion();
   private final boolean blocking;
   private final int messageRes;

   public final boolean isBlocking() {
      return this.blocking;
   }

   private PremiumStatus(boolean blocking, int messageRes) {
      this.blocking = blocking;
      this.messageRes = messageRes;
   }

   /**
    * Static shortcut to the manager's show-ads provider; it throws MissingApplicationException if
    * no PremiumManager exists yet.
    */
   public static final Provider<Boolean> getShowAdsFlow() {
      return Companion.getShowAdsStatus();
   }

   public static final class PremiumStatusCompanion {
      public final Provider<Boolean> getShowAdsStatus() {
         return PremiumManager.Companion.getInstance().getShowAdsStatus();
      }

      private PremiumStatusCompanion() {
      }
   }
}
