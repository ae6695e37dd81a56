/*
 * Sets the three injected fields of a FacilityApplication object by hand, using one javax.inject
 * Provider for each dependency. A caller builds the injector through create or the constructor and
 * then calls injectMembers on an already constructed instance. The public static inject methods
 * each assign a single field, which lets other code set one dependency without holding the
 * injector.
 */
package si.peldero.facility;

import android.content.SharedPreferences;

import dagger.MembersInjector;

import javax.inject.Provider;

import si.peldero.network.api.FacilityApi;
import si.peldero.network.api.FacilityFirestoreService;

public final class FacilityApplication_MembersInjector implements MembersInjector<FacilityApplication> {
  private final Provider<SharedPreferences> sharedPreferencesProvider;

  private final Provider<FacilityApi> facilityApiProvider;

  private final Provider<FacilityFirestoreService> firestoreServiceProvider;

  public FacilityApplication_MembersInjector(Provider<SharedPreferences> sharedPreferencesProvider,
      Provider<FacilityApi> facilityApiProvider,
      Provider<FacilityFirestoreService> firestoreServiceProvider) {
    this.sharedPreferencesProvider = sharedPreferencesProvider;
    this.facilityApiProvider = facilityApiProvider;
    this.firestoreServiceProvider = firestoreServiceProvider;
  }

  /**
   * Static factory equivalent to the public constructor; it stores the providers without calling
   * them, so no dependency is created until injectMembers runs.
   */
  public static MembersInjector<FacilityApplication> create(
      Provider<SharedPreferences> sharedPreferencesProvider, Provider<FacilityApi> facilityApiProvider,
      Provider<FacilityFirestoreService> firestoreServiceProvider) {
    return new FacilityApplication_MembersInjector(sharedPreferencesProvider, facilityApiProvider, firestoreServiceProvider);
  }

  /**
   * Calls get on each provider in a fixed order of shared preferences, API, then Firestore
   * service, once per call; calling this twice on one instance fetches and assigns all three
   * again.
   */
  @Override
  public void injectMembers(FacilityApplication instance) {
    injectSharedPreferences(instance, sharedPreferencesProvider.get());
    injectFacilityApi(instance, facilityApiProvider.get());
    injectFirestoreService(instance, firestoreServiceProvider.get());
  }

  public static void injectSharedPreferences(FacilityApplication instance, SharedPreferences sharedPreferences) {
    instance.sharedPreferences = sharedPreferences;
  }

  public static void injectFacilityApi(FacilityApplication instance, FacilityApi facilityApi) {
    instance.facilityApi = facilityApi;
  }

  /**
   * Assigns the field directly, so FacilityApplication must keep firestoreService visible within
   * this package.
   */
  public static void injectFirestoreService(FacilityApplication instance,
      FacilityFirestoreService firestoreService) {
    instance.firestoreService = firestoreService;
  }
}
