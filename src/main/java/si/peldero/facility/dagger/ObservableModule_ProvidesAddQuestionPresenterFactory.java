/*
 * Provides an AddQuestionPresenter from a FacilityApi, an UploadManager and SharedPreferences,
 * passed on to ObservableModule.providesAddQuestionPresenter. Unlike its neighbours it takes no
 * FacilityFirestoreService, so only three providers are stored and resolved. get() resolves them
 * on each call, and the static helper null-checks the module's result.
 */
package si.peldero.facility.dagger;

import android.content.SharedPreferences;

import dagger.internal.Preconditions;

import javax.inject.Provider;

import si.peldero.facility.questionnaires.add.question.AddQuestionPresenter;
import si.peldero.network.api.FacilityApi;
import si.peldero.network.upload.UploadManager;

public final class ObservableModule_ProvidesAddQuestionPresenterFactory
    implements Provider {
  private final ObservableModule instance;
  private final Provider<FacilityApi> facilityApiProvider;
  /**
   * Second argument to the module method; its type differs from the api provider's, so the two
   * cannot be swapped silently.
   */
  private final Provider<UploadManager> uploadManagerProvider;
  private final Provider<SharedPreferences> sharedPreferencesProvider;

  public ObservableModule_ProvidesAddQuestionPresenterFactory(
      ObservableModule instance, Provider<FacilityApi> facilityApiProvider, Provider<UploadManager> uploadManagerProvider, Provider<SharedPreferences> sharedPreferencesProvider) {
    this.instance = instance;
    this.facilityApiProvider = facilityApiProvider;
    this.uploadManagerProvider = uploadManagerProvider;
    this.sharedPreferencesProvider = sharedPreferencesProvider;
  }

  @Override
  public AddQuestionPresenter get() {
    // Resolution order is api, upload manager, preferences.
    return providesAddQuestionPresenter(
        instance, facilityApiProvider.get(), uploadManagerProvider.get(), sharedPreferencesProvider.get());
  }

  public static AddQuestionPresenter providesAddQuestionPresenter(
      ObservableModule instance, FacilityApi facilityApi, UploadManager uploadManager, SharedPreferences sharedPreferences) {
    // Throws NullPointerException when the module returns null.
    return Preconditions.checkNotNullFromProvides(
        instance.providesAddQuestionPresenter(facilityApi, uploadManager, sharedPreferences));
  }
}
