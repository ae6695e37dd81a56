/*
 * Supplies a LofoListPresenter by reading a FacilityApi, a FacilityFirestoreService and
 * SharedPreferences from providers when get() runs and passing them to
 * ObservableModule.provideLofoListPresenter via the static helper. The helper applies a null check
 * to whatever the module returns, so any presenter that reaches the caller is non-null.
 */
package si.peldero.facility.dagger;

import android.content.SharedPreferences;

import dagger.internal.Preconditions;

import javax.inject.Provider;

import si.peldero.facility.lofo.list.LofoListPresenter;
import si.peldero.network.api.FacilityApi;
import si.peldero.network.api.FacilityFirestoreService;

public final class ObservableModule_ProvideLofoListPresenterFactory
    implements Provider {
  private final ObservableModule instance;
  private final Provider<FacilityApi> facilityApiProvider;
  private final Provider<FacilityFirestoreService> facilityFirestoreServiceProvider;
  /**
   * Held as a Provider so preferences are looked up on each get() call, not once at construction.
   */
  private final Provider<SharedPreferences> sharedPreferencesProvider;

  public ObservableModule_ProvideLofoListPresenterFactory(
      ObservableModule instance, Provider<FacilityApi> facilityApiProvider, Provider<FacilityFirestoreService> facilityFirestoreServiceProvider, Provider<SharedPreferences> sharedPreferencesProvider) {
    this.instance = instance;
    this.facilityApiProvider = facilityApiProvider;
    this.facilityFirestoreServiceProvider = facilityFirestoreServiceProvider;
    this.sharedPreferencesProvider = sharedPreferencesProvider;
  }

  @Override
  public LofoListPresenter get() {
    // No presenter is stored; whether repeated calls share one depends on the module and on the
    // providers passed in.
    return provideLofoListPresenter(
        instance, facilityApiProvider.get(), facilityFirestoreServiceProvider.get(), sharedPreferencesProvider.get());
  }

  public static LofoListPresenter provideLofoListPresenter(
      ObservableModule instance, FacilityApi facilityApi, FacilityFirestoreService facilityFirestoreService, SharedPreferences sharedPreferences) {
    // A null from the module raises NullPointerException instead of reaching the caller.
    return Preconditions.checkNotNullFromProvides(
        instance.provideLofoListPresenter(facilityApi, facilityFirestoreService, sharedPreferences));
  }
}
