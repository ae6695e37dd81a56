/*
 * Delivers a ConsumptionsOverviewPresenter: get() resolves a FacilityApi, a
 * FacilityFirestoreService and SharedPreferences and passes them to the static
 * providesConsumptionOverviewListPresenter. That method invokes the ObservableModule method of the
 * same name and null-checks its result. The factory holds no presenter between calls.
 */
package si.peldero.facility.dagger;

import android.content.SharedPreferences;

import dagger.internal.Preconditions;

import javax.inject.Provider;

import si.peldero.facility.overviewconsumption.ConsumptionsOverviewPresenter;
import si.peldero.network.api.FacilityApi;
import si.peldero.network.api.FacilityFirestoreService;

public final class ObservableModule_ProvidesConsumptionOverviewListPresenterFactory
    implements Provider {
  private final ObservableModule instance;
  private final Provider<FacilityApi> facilityApiProvider;
  private final Provider<FacilityFirestoreService> facilityFirestoreServiceProvider;
  /**
   * Preferences come from a provider like the two services, so each get() receives whatever that
   * provider currently returns.
   */
  private final Provider<SharedPreferences> sharedPreferencesProvider;

  public ObservableModule_ProvidesConsumptionOverviewListPresenterFactory(
      ObservableModule instance, Provider<FacilityApi> facilityApiProvider, Provider<FacilityFirestoreService> facilityFirestoreServiceProvider, Provider<SharedPreferences> sharedPreferencesProvider) {
    this.instance = instance;
    this.facilityApiProvider = facilityApiProvider;
    this.facilityFirestoreServiceProvider = facilityFirestoreServiceProvider;
    this.sharedPreferencesProvider = sharedPreferencesProvider;
  }

  @Override
  public ConsumptionsOverviewPresenter get() {
    // Arguments are api, Firestore service, preferences, in the module method's order.
    return providesConsumptionOverviewListPresenter(
        instance, facilityApiProvider.get(), facilityFirestoreServiceProvider.get(), sharedPreferencesProvider.get());
  }

  public static ConsumptionsOverviewPresenter providesConsumptionOverviewListPresenter(
      ObservableModule instance, FacilityApi facilityApi, FacilityFirestoreService facilityFirestoreService, SharedPreferences sharedPreferences) {
    // Throws NullPointerException if the module yields null.
    return Preconditions.checkNotNullFromProvides(
        instance.providesConsumptionOverviewListPresenter(facilityApi, facilityFirestoreService, sharedPreferences));
  }
}
