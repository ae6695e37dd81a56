/*
 * Builds a QuestionnaireQuestionsPresenter via
 * ObservableModule.providesQuestionnaireQuestionPresenter from a FacilityFirestoreService, a
 * FacilityApi, an UploadManager and SharedPreferences. As in the add-task factory, the Firestore
 * service comes before the api, and the constructor, get() and the static helper all keep that
 * order. get() resolves the four providers per call, and the helper checks the module's result for
 * null.
 */
package si.peldero.facility.dagger;

import android.content.SharedPreferences;

import dagger.internal.Preconditions;

import javax.inject.Provider;

import si.peldero.facility.questionnaires.questions.QuestionnaireQuestionsPresenter;
import si.peldero.network.api.FacilityApi;
import si.peldero.network.api.FacilityFirestoreService;
import si.peldero.network.upload.UploadManager;

public final class ObservableModule_ProvidesQuestionnaireQuestionPresenterFactory
    implements Provider {
  private final ObservableModule instance;
  /**
   * First dependency provider; constructor callers must pass it before the api provider.
   */
  private final Provider<FacilityFirestoreService> facilityFirestoreServiceProvider;
  private final Provider<FacilityApi> facilityApiProvider;
  private final Provider<UploadManager> uploadManagerProvider;
  private final Provider<SharedPreferences> sharedPreferencesProvider;

  public ObservableModule_ProvidesQuestionnaireQuestionPresenterFactory(
      ObservableModule instance, Provider<FacilityFirestoreService> facilityFirestoreServiceProvider, Provider<FacilityApi> facilityApiProvider, Provider<UploadManager> uploadManagerProvider, Provider<SharedPreferences> sharedPreferencesProvider) {
    this.instance = instance;
    this.facilityFirestoreServiceProvider = facilityFirestoreServiceProvider;
    this.facilityApiProvider = facilityApiProvider;
    this.uploadManagerProvider = uploadManagerProvider;
    this.sharedPreferencesProvider = sharedPreferencesProvider;
  }

  @Override
  public QuestionnaireQuestionsPresenter get() {
    // Providers are queried in the order Firestore service, api, upload manager, preferences, once
    // each per call.
    return providesQuestionnaireQuestionPresenter(
        instance, facilityFirestoreServiceProvider.get(), facilityApiProvider.get(), uploadManagerProvider.get(), sharedPreferencesProvider.get());
  }

  public static QuestionnaireQuestionsPresenter providesQuestionnaireQuestionPresenter(
      ObservableModule instance, FacilityFirestoreService facilityFirestoreService, FacilityApi facilityApi, UploadManager uploadManager, SharedPreferences sharedPreferences) {
    // The module's presenter is returned if non-null; otherwise NullPointerException is thrown.
    return Preconditions.checkNotNullFromProvides(
        instance.providesQuestionnaireQuestionPresenter(facilityFirestoreService, facilityApi, uploadManager, sharedPreferences));
  }
}
