/*
 * Supplies a QuestionnairesReferencePresenter from ObservableModule, using the application, api,
 * firestore and shared-preferences providers. get() resolves them left to right, so a provider
 * that throws stops the ones after it from being asked. It then passes the values to the static
 * method, which calls the module's provides method and rejects a null result. Code that already
 * holds the four values can call the static method directly and skip the providers.
 */
package si.peldero.facility.dagger;

import android.content.SharedPreferences;

import dagger.internal.Preconditions;

import javax.inject.Provider;

import si.peldero.facility.FacilityApplication;
import si.peldero.facility.questionnaires.referenceQuestionnairse.QuestionnairesReferencePresenter;
import si.peldero.network.api.FacilityApi;
import si.peldero.network.api.FacilityFirestoreService;

public final class ObservableModule_ProvidesQuestionnairesReferencePresenterFactory implements Provider<QuestionnairesReferencePresenter> {
  private final ObservableModule instance;

  private final Provider<FacilityApplication> context;

  private final Provider<FacilityApi> api;

  private final Provider<FacilityFirestoreService> firestore;

  private final Provider<SharedPreferences> sharedPreferences;

  public ObservableModule_ProvidesQuestionnairesReferencePresenterFactory(ObservableModule instance,
      Provider<FacilityApplication> context, Provider<FacilityApi> api,
      Provider<FacilityFirestoreService> firestore, Provider<SharedPreferences> sharedPreferences) {
    this.instance = instance;
    this.context = context;
    this.api = api;
    this.firestore = firestore;
    this.sharedPreferences = sharedPreferences;
  }

  @Override
  public QuestionnairesReferencePresenter get() {
    // Each call asks all four providers again; this factory keeps no instance of its own between
    // calls.
    return providesQuestionnairesReferencePresenter(instance, context.get(), api.get(), firestore.get(), sharedPreferences.get());
  }

  public static QuestionnairesReferencePresenter providesQuestionnairesReferencePresenter(
      ObservableModule instance, FacilityApplication context, FacilityApi api,
      FacilityFirestoreService firestore, SharedPreferences sharedPreferences) {
    return Preconditions.checkNotNullFromProvides(instance.providesQuestionnairesReferencePresenter(context, api, firestore, sharedPreferences));
  }
}
