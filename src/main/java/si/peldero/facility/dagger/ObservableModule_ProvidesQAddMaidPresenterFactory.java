/*
 * Provides an AddMaidPresenter from ObservableModule.providesQAddMaidPresenter, given a
 * FacilityApi, a FacilityFirestoreService and SharedPreferences resolved from providers in get().
 * The static providesQAddMaidPresenter wraps that module call in a non-null check and can be used
 * with values already in hand.
 */
package si.peldero.facility.dagger;

import android.content.SharedPreferences;

import dagger.internal.Preconditions;

import javax.inject.Provider;

import si.peldero.facility.workallocation.addmaid.AddMaidPresenter;
import si.peldero.network.api.FacilityApi;
import si.peldero.network.api.FacilityFirestoreService;

public final class ObservableModule_ProvidesQAddMaidPresenterFactory
    implements Provider {
  /**
   * Module holding providesQAddMaidPresenter.
   */
  private final ObservableModule instance;
  private final Provider<FacilityApi> facilityApiProvider;
  private final Provider<FacilityFirestoreService> facilityFirestoreServiceProvider;
  private final Provider<SharedPreferences> sharedPreferencesProvider;

  public ObservableModule_ProvidesQAddMaidPresenterFactory(
      ObservableModule instance, Provider<FacilityApi> facilityApiProvider, Provider<FacilityFirestoreService> facilityFirestoreServiceProvider, Provider<SharedPreferences> sharedPreferencesProvider) {
    this.instance = instance;
    this.facilityApiProvider = facilityApiProvider;
    this.facilityFirestoreServiceProvider = facilityFirestoreServiceProvider;
    this.sharedPreferencesProvider = sharedPreferencesProvider;
  }

  @Override
  public AddMaidPresenter get() {
    // Resolution follows the module method's order: api, Firestore service, preferences.
    return providesQAddMaidPresenter(
        instance, facilityApiProvider.get(), facilityFirestoreServiceProvider.get(), sharedPreferencesProvider.get());
  }

  public static AddMaidPresenter providesQAddMaidPresenter(
      ObservableModule instance, FacilityApi facilityApi, FacilityFirestoreService facilityFirestoreService, SharedPreferences sharedPreferences) {
    // A non-null presenter passes through; null throws NullPointerException.
    return Preconditions.checkNotNullFromProvides(
        instance.providesQAddMaidPresenter(facilityApi, facilityFirestoreService, sharedPreferences));
  }
}
