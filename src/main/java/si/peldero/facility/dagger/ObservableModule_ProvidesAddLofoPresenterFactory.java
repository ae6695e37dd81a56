/*
 * Hands out an AddLofoPresenter assembled by ObservableModule.providesAddLofoPresenter from a
 * FacilityApi, a FacilityFirestoreService, an UploadManager and SharedPreferences. get() resolves
 * these four providers each time it is called and forwards them to the static
 * providesAddLofoPresenter. That method makes the module call and refuses a null result. Its
 * dependency set matches the LoFo details factory.
 */
package si.peldero.facility.dagger;

import android.content.SharedPreferences;

import dagger.internal.Preconditions;

import javax.inject.Provider;

import si.peldero.facility.lofo.add.AddLofoPresenter;
import si.peldero.network.api.FacilityApi;
import si.peldero.network.api.FacilityFirestoreService;
import si.peldero.network.upload.UploadManager;

public final class ObservableModule_ProvidesAddLofoPresenterFactory
    implements Provider {
  private final ObservableModule instance;
  private final Provider<FacilityApi> facilityApiProvider;
  private final Provider<FacilityFirestoreService> facilityFirestoreServiceProvider;
  /**
   * The upload dependency sets this factory apart from most in the package, which take only the
   * api, the Firestore service and preferences.
   */
  private final Provider<UploadManager> uploadManagerProvider;
  private final Provider<SharedPreferences> sharedPreferencesProvider;

  public ObservableModule_ProvidesAddLofoPresenterFactory(
      ObservableModule instance, Provider<FacilityApi> facilityApiProvider, Provider<FacilityFirestoreService> facilityFirestoreServiceProvider, Provider<UploadManager> uploadManagerProvider, Provider<SharedPreferences> sharedPreferencesProvider) {
    this.instance = instance;
    this.facilityApiProvider = facilityApiProvider;
    this.facilityFirestoreServiceProvider = facilityFirestoreServiceProvider;
    this.uploadManagerProvider = uploadManagerProvider;
    this.sharedPreferencesProvider = sharedPreferencesProvider;
  }

  @Override
  public AddLofoPresenter get() {
    // Each call resolves every provider anew; nothing is memoised in this class.
    return providesAddLofoPresenter(
        instance, facilityApiProvider.get(), facilityFirestoreServiceProvider.get(), uploadManagerProvider.get(), sharedPreferencesProvider.get());
  }

  public static AddLofoPresenter providesAddLofoPresenter(
      ObservableModule instance, FacilityApi facilityApi, FacilityFirestoreService facilityFirestoreService, UploadManager uploadManager, SharedPreferences sharedPreferences) {
    // A non-null presenter passes through unchanged; null triggers NullPointerException.
    return Preconditions.checkNotNullFromProvides(
        instance.providesAddLofoPresenter(facilityApi, facilityFirestoreService, uploadManager, sharedPreferences));
  }
}
