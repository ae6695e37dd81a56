/*
 * Supplies the SpacesPresenter from ObservableModule's providesSectorAndSpacesPresenter method,
 * passing it the api, firestore and shared-preferences values. get() resolves those providers in
 * order on every call and delegates to the static method. Nothing is cached here, so repeated
 * get() calls reach the module each time.
 */
package si.peldero.facility.dagger;

import android.content.SharedPreferences;

import dagger.internal.Preconditions;

import javax.inject.Provider;

import si.peldero.facility.spaces.SpacesPresenter;
import si.peldero.network.api.FacilityApi;
import si.peldero.network.api.FacilityFirestoreService;

public final class ObservableModule_ProvidesSectorAndSpacesPresenterFactory implements Provider<SpacesPresenter> {
  private final ObservableModule instance;

  private final Provider<FacilityApi> api;

  private final Provider<FacilityFirestoreService> firestore;

  private final Provider<SharedPreferences> sharedPreferences;

  public ObservableModule_ProvidesSectorAndSpacesPresenterFactory(ObservableModule instance,
      Provider<FacilityApi> api, Provider<FacilityFirestoreService> firestore,
      Provider<SharedPreferences> sharedPreferences) {
    this.instance = instance;
    this.api = api;
    this.firestore = firestore;
    this.sharedPreferences = sharedPreferences;
  }

  @Override
  public SpacesPresenter get() {
    return providesSectorAndSpacesPresenter(instance, api.get(), firestore.get(), sharedPreferences.get());
  }

  public static SpacesPresenter providesSectorAndSpacesPresenter(ObservableModule instance,
      FacilityApi api, FacilityFirestoreService firestore, SharedPreferences sharedPreferences) {
    // A null result from the module is rejected with a NullPointerException rather than handed to
    // the caller.
    return Preconditions.checkNotNullFromProvides(instance.providesSectorAndSpacesPresenter(api, firestore, sharedPreferences));
  }
}
