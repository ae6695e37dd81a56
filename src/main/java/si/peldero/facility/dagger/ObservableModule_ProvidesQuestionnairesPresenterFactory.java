/*
 * Supplies a QuestionnairesPresenter by handing ObservableModule the api, firestore and
 * shared-preferences values. get() resolves those three providers left to right and passes the
 * values with the module to the static method, which calls the module's provides method. Nothing
 * is cached here, so each get() asks every provider again and calls the module again.
 */
package si.peldero.facility.dagger;

import android.content.SharedPreferences;

import dagger.internal.Preconditions;

import javax.inject.Provider;

import si.peldero.network.QuestionnairesPresenter;
import si.peldero.network.api.FacilityApi;
import si.peldero.network.api.FacilityFirestoreService;

public final class ObservableModule_ProvidesQuestionnairesPresenterFactory implements Provider<QuestionnairesPresenter> {
  private final ObservableModule instance;

  private final Provider<FacilityApi> api;

  private final Provider<FacilityFirestoreService> firestore;

  private final Provider<SharedPreferences> sharedPreferences;

  public ObservableModule_ProvidesQuestionnairesPresenterFactory(ObservableModule instance,
      Provider<FacilityApi> api, Provider<FacilityFirestoreService> firestore,
      Provider<SharedPreferences> sharedPreferences) {
    this.instance = instance;
    this.api = api;
    this.firestore = firestore;
    this.sharedPreferences = sharedPreferences;
  }

  @Override
  public QuestionnairesPresenter get() {
    return providesQuestionnairesPresenter(instance, api.get(), firestore.get(), sharedPreferences.get());
  }

  public static QuestionnairesPresenter providesQuestionnairesPresenter(ObservableModule instance,
      FacilityApi api, FacilityFirestoreService firestore, SharedPreferences sharedPreferences) {
    // A null returned by the module becomes a NullPointerException here, so a caller of get()
    // never receives null.
    return Preconditions.checkNotNullFromProvides(instance.providesQuestionnairesPresenter(api, firestore, sharedPreferences));
  }
}
