/*
 * Produces a QuestionnairesAuditPresenter by fetching a FacilityApi, a FacilityFirestoreService
 * and SharedPreferences from their providers and passing them to
 * ObservableModule.provideAuditQuestionnairePresenter. get() gathers the values at call time, and
 * the static provideAuditQuestionnairePresenter makes the module call and the null check, so it
 * can also be used with values already in hand.
 */
package si.peldero.facility.dagger;

import android.content.SharedPreferences;

import dagger.internal.Preconditions;

import javax.inject.Provider;

import si.peldero.facility.questionnaires.audit.QuestionnairesAuditPresenter;
import si.peldero.network.api.FacilityApi;
import si.peldero.network.api.FacilityFirestoreService;

public final class ObservableModule_ProvideAuditQuestionnairePresenterFactory
    implements Provider {
  /**
   * Target of the delegation; one module object can back many of these factories.
   */
  private final ObservableModule instance;
  private final Provider<FacilityApi> facilityApiProvider;
  private final Provider<FacilityFirestoreService> facilityFirestoreServiceProvider;
  private final Provider<SharedPreferences> sharedPreferencesProvider;

  public ObservableModule_ProvideAuditQuestionnairePresenterFactory(
      ObservableModule instance, Provider<FacilityApi> facilityApiProvider, Provider<FacilityFirestoreService> facilityFirestoreServiceProvider, Provider<SharedPreferences> sharedPreferencesProvider) {
    this.instance = instance;
    this.facilityApiProvider = facilityApiProvider;
    this.facilityFirestoreServiceProvider = facilityFirestoreServiceProvider;
    this.sharedPreferencesProvider = sharedPreferencesProvider;
  }

  @Override
  public QuestionnairesAuditPresenter get() {
    // Each call fetches fresh values from the three providers in the order the module method takes
    // them, and nothing is cached between calls.
    return provideAuditQuestionnairePresenter(
        instance, facilityApiProvider.get(), facilityFirestoreServiceProvider.get(), sharedPreferencesProvider.get());
  }

  public static QuestionnairesAuditPresenter provideAuditQuestionnairePresenter(
      ObservableModule instance, FacilityApi facilityApi, FacilityFirestoreService facilityFirestoreService, SharedPreferences sharedPreferences) {
    // A null from the module method becomes a NullPointerException here rather than a null
    // presenter.
    return Preconditions.checkNotNullFromProvides(
        instance.provideAuditQuestionnairePresenter(facilityApi, facilityFirestoreService, sharedPreferences));
  }
}
