/*
 * Supplies a SelectSpacesPresenter from ObservableModule, fed by the api, firestore and
 * shared-preferences providers. get() resolves those providers left to right and passes the values
 * with the module to the static method. Because nothing is cached, each get() repeats the provider
 * lookups and the module call.
 */
package si.peldero.facility.dagger;

import android.content.SharedPreferences;

import dagger.internal.Preconditions;

import javax.inject.Provider;

import si.peldero.facility.common.list.selectable.impl.space.SelectSpacesPresenter;
import si.peldero.network.api.FacilityApi;
import si.peldero.network.api.FacilityFirestoreService;

public final class ObservableModule_ProvidesSelectSpacesPresenterFactory implements Provider<SelectSpacesPresenter> {
  private final ObservableModule instance;

  private final Provider<FacilityApi> api;

  private final Provider<FacilityFirestoreService> firestore;

  private final Provider<SharedPreferences> sharedPreferences;

  public ObservableModule_ProvidesSelectSpacesPresenterFactory(ObservableModule instance,
      Provider<FacilityApi> api, Provider<FacilityFirestoreService> firestore,
      Provider<SharedPreferences> sharedPreferences) {
    this.instance = instance;
    this.api = api;
    this.firestore = firestore;
    this.sharedPreferences = sharedPreferences;
  }

  @Override
  public SelectSpacesPresenter get() {
    return providesSelectSpacesPresenter(instance, api.get(), firestore.get(), sharedPreferences.get());
  }

  public static SelectSpacesPresenter providesSelectSpacesPresenter(ObservableModule instance,
      FacilityApi api, FacilityFirestoreService firestore, SharedPreferences sharedPreferences) {
    // Rejects a null from the module with a NullPointerException, so injection fails at this point
    // rather than later.
    return Preconditions.checkNotNullFromProvides(instance.providesSelectSpacesPresenter(api, firestore, sharedPreferences));
  }
}
