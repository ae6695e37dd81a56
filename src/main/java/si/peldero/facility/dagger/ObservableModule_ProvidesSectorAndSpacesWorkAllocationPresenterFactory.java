/*
 * Supplies a SpacesWorkAllocationPresenter from ObservableModule. get() resolves the api,
 * firestore and shared-preferences providers left to right, so a provider that throws prevents the
 * later ones from running. It then delegates to the static method, which calls the module's
 * provides method. The factory holds no result between calls, so each get() resolves the
 * dependencies and calls the module again.
 */
package si.peldero.facility.dagger;

import android.content.SharedPreferences;

import dagger.internal.Preconditions;

import javax.inject.Provider;

import si.peldero.facility.workallocation.SpacesWorkAllocationPresenter;
import si.peldero.network.api.FacilityApi;
import si.peldero.network.api.FacilityFirestoreService;

public final class ObservableModule_ProvidesSectorAndSpacesWorkAllocationPresenterFactory implements Provider<SpacesWorkAllocationPresenter> {
  private final ObservableModule instance;

  private final Provider<FacilityApi> api;

  private final Provider<FacilityFirestoreService> firestore;

  private final Provider<SharedPreferences> sharedPreferences;

  public ObservableModule_ProvidesSectorAndSpacesWorkAllocationPresenterFactory(
      ObservableModule instance, Provider<FacilityApi> api,
      Provider<FacilityFirestoreService> firestore, Provider<SharedPreferences> sharedPreferences) {
    this.instance = instance;
    this.api = api;
    this.firestore = firestore;
    this.sharedPreferences = sharedPreferences;
  }

  @Override
  public SpacesWorkAllocationPresenter get() {
    return providesSectorAndSpacesWorkAllocationPresenter(instance, api.get(), firestore.get(), sharedPreferences.get());
  }

  public static SpacesWorkAllocationPresenter providesSectorAndSpacesWorkAllocationPresenter(
      ObservableModule instance, FacilityApi api, FacilityFirestoreService firestore,
      SharedPreferences sharedPreferences) {
    // A null from the module method is turned into a NullPointerException here, never returned.
    return Preconditions.checkNotNullFromProvides(instance.providesSectorAndSpacesWorkAllocationPresenter(api, firestore, sharedPreferences));
  }
}
