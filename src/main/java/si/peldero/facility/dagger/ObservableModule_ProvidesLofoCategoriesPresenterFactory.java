/*
 * Creates a LofoCategoriesPresenter by sending a FacilityApi, a FacilityFirestoreService and
 * SharedPreferences, resolved from providers in get(), to
 * ObservableModule.providesLofoCategoriesPresenter. Construction only stores references, and all
 * work happens when get() is called. The static helper makes sure the module's result is non-null
 * before returning it.
 */
package si.peldero.facility.dagger;

import android.content.SharedPreferences;

import dagger.internal.Preconditions;

import javax.inject.Provider;

import si.peldero.facility.lofo.add.categories.LofoCategoriesPresenter;
import si.peldero.network.api.FacilityApi;
import si.peldero.network.api.FacilityFirestoreService;

public final class ObservableModule_ProvidesLofoCategoriesPresenterFactory
    implements Provider {
  private final ObservableModule instance;
  private final Provider<FacilityApi> facilityApiProvider;
  private final Provider<FacilityFirestoreService> facilityFirestoreServiceProvider;
  /**
   * Kept as a provider so preferences resolve at call time.
   */
  private final Provider<SharedPreferences> sharedPreferencesProvider;

  public ObservableModule_ProvidesLofoCategoriesPresenterFactory(
      ObservableModule instance, Provider<FacilityApi> facilityApiProvider, Provider<FacilityFirestoreService> facilityFirestoreServiceProvider, Provider<SharedPreferences> sharedPreferencesProvider) {
    this.instance = instance;
    this.facilityApiProvider = facilityApiProvider;
    this.facilityFirestoreServiceProvider = facilityFirestoreServiceProvider;
    this.sharedPreferencesProvider = sharedPreferencesProvider;
  }

  @Override
  public LofoCategoriesPresenter get() {
    // The order of resolution matches the module method: api, Firestore service, preferences.
    return providesLofoCategoriesPresenter(
        instance, facilityApiProvider.get(), facilityFirestoreServiceProvider.get(), sharedPreferencesProvider.get());
  }

  public static LofoCategoriesPresenter providesLofoCategoriesPresenter(
      ObservableModule instance, FacilityApi facilityApi, FacilityFirestoreService facilityFirestoreService, SharedPreferences sharedPreferences) {
    // NullPointerException is thrown if the module returns null.
    return Preconditions.checkNotNullFromProvides(
        instance.providesLofoCategoriesPresenter(facilityApi, facilityFirestoreService, sharedPreferences));
  }
}
