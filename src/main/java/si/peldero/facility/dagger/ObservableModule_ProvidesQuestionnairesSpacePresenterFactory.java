/*
 * Supplies a QuestionnairesSpacePresenter from ObservableModule, fed by the application, api,
 * firestore and shared-preferences providers. get() resolves them in that order and delegates to
 * the static method. That method calls the module's provides method and throws a
 * NullPointerException if the module returns null. The factory stores only the module and the
 * providers, so every get() resolves all four dependencies anew and calls the module again.
 */
package si.peldero.facility.dagger;

import android.content.SharedPreferences;

import dagger.internal.Preconditions;

import javax.inject.Provider;

import si.peldero.facility.FacilityApplication;
import si.peldero.facility.questionnaires.reference.space.QuestionnairesSpacePresenter;
import si.peldero.network.api.FacilityApi;
import si.peldero.network.api.FacilityFirestoreService;

public final class ObservableModule_ProvidesQuestionnairesSpacePresenterFactory implements Provider<QuestionnairesSpacePresenter> {
  private final ObservableModule instance;

  private final Provider<FacilityApplication> context;

  private final Provider<FacilityApi> api;

  private final Provider<FacilityFirestoreService> firestore;

  private final Provider<SharedPreferences> sharedPreferences;

  public ObservableModule_ProvidesQuestionnairesSpacePresenterFactory(ObservableModule instance,
      Provider<FacilityApplication> context, Provider<FacilityApi> api,
      Provider<FacilityFirestoreService> firestore, Provider<SharedPreferences> sharedPreferences) {
    this.instance = instance;
    this.context = context;
    this.api = api;
    this.firestore = firestore;
    this.sharedPreferences = sharedPreferences;
  }

  @Override
  public QuestionnairesSpacePresenter get() {
    return providesQuestionnairesSpacePresenter(instance, context.get(), api.get(), firestore.get(), sharedPreferences.get());
  }

  public static QuestionnairesSpacePresenter providesQuestionnairesSpacePresenter(
      ObservableModule instance, FacilityApplication context, FacilityApi api,
      FacilityFirestoreService firestore, SharedPreferences sharedPreferences) {
    // The not-null check turns a null from the module into an immediate exception instead of a
    // null injected further on.
    return Preconditions.checkNotNullFromProvides(instance.providesQuestionnairesSpacePresenter(context, api, firestore, sharedPreferences));
  }
}
