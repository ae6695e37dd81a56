/*
 * Builds a MainActivityPresenter, which needs the FacilityApplication as well as a FacilityApi, a
 * FacilityFirestoreService, an UploadManager and SharedPreferences. Callers can use the
 * constructor or the static create; the two are equivalent. get() resolves all five providers on
 * each call and delegates to the static providesMainActivityPresenter. That method calls
 * ObservableModule.providesMainActivityPresenter and rejects a null result. Nothing is cached, so
 * repeated get() calls repeat every lookup and the module call.
 */
package si.peldero.facility.dagger;

import android.content.SharedPreferences;

import dagger.internal.Preconditions;

import javax.inject.Provider;

import si.peldero.facility.FacilityApplication;
import si.peldero.facility.main.MainActivityPresenter;
import si.peldero.network.api.FacilityApi;
import si.peldero.network.api.FacilityFirestoreService;
import si.peldero.network.upload.UploadManager;

public final class ObservableModule_ProvidesMainActivityPresenterFactory
    implements Provider {
  /**
   * Plays the same role as the module field in the sibling factories: its
   * providesMainActivityPresenter supplies the presenter.
   */
  private final ObservableModule module;
  /**
   * Provider of the application object, resolved on each get() like the service providers.
   */
  private final Provider<FacilityApplication> facilityAppProvider;
  private final Provider<FacilityApi> facilityApiProvider;
  private final Provider<FacilityFirestoreService> facilityFirestoreServiceProvider;
  private final Provider<UploadManager> uploadManagerProvider;
  private final Provider<SharedPreferences> sharedPreferencesProvider;

  public ObservableModule_ProvidesMainActivityPresenterFactory(ObservableModule module,
      Provider<FacilityApplication> facilityAppProvider, Provider<FacilityApi> facilityApiProvider,
      Provider<FacilityFirestoreService> facilityFirestoreServiceProvider, Provider<UploadManager> uploadManagerProvider,
      Provider<SharedPreferences> sharedPreferencesProvider) {
    this.module = module;
    this.facilityAppProvider = facilityAppProvider;
    this.facilityApiProvider = facilityApiProvider;
    this.facilityFirestoreServiceProvider = facilityFirestoreServiceProvider;
    this.uploadManagerProvider = uploadManagerProvider;
    this.sharedPreferencesProvider = sharedPreferencesProvider;
  }

  @Override
  public MainActivityPresenter get() {
    // Resolution order is application, api, Firestore service, upload manager, preferences,
    // matching the module method.
    return providesMainActivityPresenter(
        module, facilityAppProvider.get(), facilityApiProvider.get(), facilityFirestoreServiceProvider.get(), uploadManagerProvider.get(), sharedPreferencesProvider.get());
  }

  /**
   * Only forwards to the constructor with the same argument order; it resolves nothing and does
   * not call the module.
   */
  public static ObservableModule_ProvidesMainActivityPresenterFactory create(ObservableModule module,
      Provider<FacilityApplication> facilityAppProvider, Provider<FacilityApi> facilityApiProvider,
      Provider<FacilityFirestoreService> facilityFirestoreServiceProvider, Provider<UploadManager> uploadManagerProvider,
      Provider<SharedPreferences> sharedPreferencesProvider) {
    return new ObservableModule_ProvidesMainActivityPresenterFactory(module, facilityAppProvider, facilityApiProvider,
        facilityFirestoreServiceProvider, uploadManagerProvider, sharedPreferencesProvider);
  }

  public static MainActivityPresenter providesMainActivityPresenter(
      ObservableModule instance, FacilityApplication facilityApp, FacilityApi facilityApi, FacilityFirestoreService facilityFirestoreService, UploadManager uploadManager, SharedPreferences sharedPreferences) {
    // A non-null presenter is returned as is; null raises NullPointerException.
    return Preconditions.checkNotNullFromProvides(
        instance.providesMainActivityPresenter(facilityApp, facilityApi, facilityFirestoreService, uploadManager, sharedPreferences));
  }
}
