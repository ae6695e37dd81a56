/*
 * Supplies a SpaceDetailsPresenter by resolving a FacilityApi, a FacilityFirestoreService and
 * SharedPreferences from providers and passing them to
 * ObservableModule.provideSpaceDetailsPresenter. Resolution happens in get(). The module call and
 * the null check live in the static provideSpaceDetailsPresenter, so both paths share one checked
 * entry.
 */
package si.peldero.facility.dagger;

import android.content.SharedPreferences;

import dagger.internal.Preconditions;

import javax.inject.Provider;

import si.peldero.facility.spaces.details.SpaceDetailsPresenter;
import si.peldero.network.api.FacilityApi;
import si.peldero.network.api.FacilityFirestoreService;

public final class ObservableModule_ProvideSpaceDetailsPresenterFactory
    implements Provider {
  private final ObservableModule instance;
  private final Provider<FacilityApi> facilityApiProvider;
  private final Provider<FacilityFirestoreService> facilityFirestoreServiceProvider;
  /**
   * Looked up lazily, like the other two providers, so a failure inside any provider surfaces only
   * when get() runs.
   */
  private final Provider<SharedPreferences> sharedPreferencesProvider;

  public ObservableModule_ProvideSpaceDetailsPresenterFactory(
      ObservableModule instance, Provider<FacilityApi> facilityApiProvider, Provider<FacilityFirestoreService> facilityFirestoreServiceProvider, Provider<SharedPreferences> sharedPreferencesProvider) {
    this.instance = instance;
    this.facilityApiProvider = facilityApiProvider;
    this.facilityFirestoreServiceProvider = facilityFirestoreServiceProvider;
    this.sharedPreferencesProvider = sharedPreferencesProvider;
  }

  @Override
  public SpaceDetailsPresenter get() {
    // Providers are called api first, then Firestore service, then preferences, matching the
    // module method's parameters.
    return provideSpaceDetailsPresenter(
        instance, facilityApiProvider.get(), facilityFirestoreServiceProvider.get(), sharedPreferencesProvider.get());
  }

  public static SpaceDetailsPresenter provideSpaceDetailsPresenter(
      ObservableModule instance, FacilityApi facilityApi, FacilityFirestoreService facilityFirestoreService, SharedPreferences sharedPreferences) {
    // A null from the module becomes a NullPointerException, never a null return.
    return Preconditions.checkNotNullFromProvides(
        instance.provideSpaceDetailsPresenter(facilityApi, facilityFirestoreService, sharedPreferences));
  }
}
