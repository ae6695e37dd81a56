/*
 * Sets the injected fields of an FCMMessaging object by hand, using one javax.inject Provider for
 * each dependency. A caller builds the injector through create or the constructor, then calls
 * injectMembers on an existing instance; the static inject methods let other code set a single
 * field without the injector.
 */
package si.peldero.facility;

import android.content.SharedPreferences;

import dagger.MembersInjector;

import javax.inject.Provider;

import si.peldero.network.api.FacilityApi;

public final class FCMMessaging_MembersInjector implements MembersInjector<FCMMessaging> {
  private final Provider<SharedPreferences> sharedPreferencesProvider;

  private final Provider<FacilityApi> facilityApiProvider;

  public FCMMessaging_MembersInjector(Provider<SharedPreferences> sharedPreferencesProvider,
      Provider<FacilityApi> facilityApiProvider) {
    this.sharedPreferencesProvider = sharedPreferencesProvider;
    this.facilityApiProvider = facilityApiProvider;
  }

  public static MembersInjector<FCMMessaging> create(
      Provider<SharedPreferences> sharedPreferencesProvider, Provider<FacilityApi> facilityApiProvider) {
    return new FCMMessaging_MembersInjector(sharedPreferencesProvider, facilityApiProvider);
  }

  /**
   * Reads each provider once per call, shared preferences first and then the API; whether two
   * injected objects share an instance depends on the provider's binding.
   */
  @Override
  public void injectMembers(FCMMessaging instance) {
    injectSharedPreferences(instance, sharedPreferencesProvider.get());
    injectFacilityApi(instance, facilityApiProvider.get());
  }

  /**
   * Writes the field directly, so FCMMessaging must keep sharedPreferences visible within this
   * package.
   */
  public static void injectSharedPreferences(FCMMessaging instance, SharedPreferences sharedPreferences) {
    instance.sharedPreferences = sharedPreferences;
  }

  public static void injectFacilityApi(FCMMessaging instance, FacilityApi facilityApi) {
    instance.facilityApi = facilityApi;
  }
}
