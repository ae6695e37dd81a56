/*
 * Produces a NoticeboardListPresenter through ObservableModule.providesMessagesListPresenter,
 * which receives the FacilityApplication besides a FacilityApi, a FacilityFirestoreService and
 * SharedPreferences. get() resolves the four providers on each call, application first. It then
 * delegates to the static providesMessagesListPresenter, which makes the module call and throws if
 * the result is null.
 */
package si.peldero.facility.dagger;

import android.content.SharedPreferences;

import dagger.internal.Preconditions;

import javax.inject.Provider;

import si.peldero.facility.FacilityApplication;
import si.peldero.facility.noticeboard.NoticeboardListPresenter;
import si.peldero.network.api.FacilityApi;
import si.peldero.network.api.FacilityFirestoreService;

public final class ObservableModule_ProvidesMessagesListPresenterFactory
    implements Provider {
  private final ObservableModule instance;
  /**
   * Application provider, the extra dependency this factory has over the other noticeboard
   * factories.
   */
  private final Provider<FacilityApplication> facilityAppProvider;
  private final Provider<FacilityApi> facilityApiProvider;
  private final Provider<FacilityFirestoreService> facilityFirestoreServiceProvider;
  private final Provider<SharedPreferences> sharedPreferencesProvider;

  public ObservableModule_ProvidesMessagesListPresenterFactory(
      ObservableModule instance,
      Provider<FacilityApplication> facilityAppProvider,
      Provider<FacilityApi> facilityApiProvider,
      Provider<FacilityFirestoreService> facilityFirestoreServiceProvider,
      Provider<SharedPreferences> sharedPreferencesProvider) {
    this.instance = instance;
    this.facilityAppProvider = facilityAppProvider;
    this.facilityApiProvider = facilityApiProvider;
    this.facilityFirestoreServiceProvider = facilityFirestoreServiceProvider;
    this.sharedPreferencesProvider = sharedPreferencesProvider;
  }

  @Override
  public NoticeboardListPresenter get() {
    // Each provider is asked once per call, in the order application, api, Firestore service,
    // preferences.
    return providesMessagesListPresenter(
        instance,
        facilityAppProvider.get(),
        facilityApiProvider.get(),
        facilityFirestoreServiceProvider.get(),
        sharedPreferencesProvider.get());
  }

  public static NoticeboardListPresenter providesMessagesListPresenter(
      ObservableModule instance,
      FacilityApplication facilityApp,
      FacilityApi facilityApi,
      FacilityFirestoreService facilityFirestoreService,
      SharedPreferences sharedPreferences) {
    // NullPointerException replaces any null the module returns, so a call that succeeds never
    // yields null.
    return Preconditions.checkNotNullFromProvides(
        instance.providesMessagesListPresenter(
            facilityApp, facilityApi, facilityFirestoreService, sharedPreferences));
  }
}
