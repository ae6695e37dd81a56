/*
 * Builds an AddTaskPresenter through ObservableModule.providesAddTaskPresenter from a
 * FacilityFirestoreService, a FacilityApi, an UploadManager and SharedPreferences. Here the
 * Firestore service comes ahead of the api, and the constructor, get() and the static helper all
 * keep that order to match the module method. get() resolves the providers per call, and the
 * helper applies the non-null check.
 */
package si.peldero.facility.dagger;

import android.content.SharedPreferences;

import dagger.internal.Preconditions;

import javax.inject.Provider;

import si.peldero.facility.tasks.add.AddTaskPresenter;
import si.peldero.network.api.FacilityApi;
import si.peldero.network.api.FacilityFirestoreService;
import si.peldero.network.upload.UploadManager;

public final class ObservableModule_ProvidesAddTaskPresenterFactory
    implements Provider {
  private final ObservableModule instance;
  /**
   * Comes before the api provider; constructor callers must pass providers in this order.
   */
  private final Provider<FacilityFirestoreService> facilityFirestoreServiceProvider;
  private final Provider<FacilityApi> facilityApiProvider;
  private final Provider<UploadManager> uploadManagerProvider;
  private final Provider<SharedPreferences> sharedPreferencesProvider;

  public ObservableModule_ProvidesAddTaskPresenterFactory(
      ObservableModule instance,
      Provider<FacilityFirestoreService> facilityFirestoreServiceProvider,
      Provider<FacilityApi> facilityApiProvider,
      Provider<UploadManager> uploadManagerProvider,
      Provider<SharedPreferences> sharedPreferencesProvider) {
    this.instance = instance;
    this.facilityFirestoreServiceProvider = facilityFirestoreServiceProvider;
    this.facilityApiProvider = facilityApiProvider;
    this.uploadManagerProvider = uploadManagerProvider;
    this.sharedPreferencesProvider = sharedPreferencesProvider;
  }

  @Override
  public AddTaskPresenter get() {
    // Provider lookups run in argument order, so the Firestore provider is asked before the api
    // provider.
    return providesAddTaskPresenter(
        instance,
        facilityFirestoreServiceProvider.get(),
        facilityApiProvider.get(),
        uploadManagerProvider.get(),
        sharedPreferencesProvider.get());
  }

  public static AddTaskPresenter providesAddTaskPresenter(
      ObservableModule instance,
      FacilityFirestoreService facilityFirestoreService,
      FacilityApi facilityApi,
      UploadManager uploadManager,
      SharedPreferences sharedPreferences) {
    // The module result is returned only if non-null; otherwise NullPointerException is thrown.
    return Preconditions.checkNotNullFromProvides(
        instance.providesAddTaskPresenter(
            facilityFirestoreService, facilityApi, uploadManager, sharedPreferences));
  }
}
