/*
 * Injects a FacilityFirestoreService and a MainActivityPresenter into a FirestoreActivity. The
 * constructor or create() stores the two providers, and injectMembers takes one value from each,
 * Firestore service first. It hands them to static setters that assign the instance's fields
 * directly. The static setters need no injector object, so code that already holds both values can
 * fill an activity without providers.
 */
package si.peldero.facility.common;

import dagger.MembersInjector;

import javax.inject.Provider;

import si.peldero.facility.main.MainActivityPresenter;
import si.peldero.network.api.FacilityFirestoreService;

public final class FirestoreActivity_MembersInjector implements MembersInjector<FirestoreActivity> {
  private final Provider<FacilityFirestoreService> facilityFirestoreServiceProvider;

  private final Provider<MainActivityPresenter> mainActivityPresenterProvider;

  public FirestoreActivity_MembersInjector(Provider<FacilityFirestoreService> facilityFirestoreServiceProvider,
      Provider<MainActivityPresenter> mainActivityPresenterProvider) {
    this.facilityFirestoreServiceProvider = facilityFirestoreServiceProvider;
    this.mainActivityPresenterProvider = mainActivityPresenterProvider;
  }

  public static MembersInjector<FirestoreActivity> create(Provider<FacilityFirestoreService> facilityFirestoreServiceProvider,
      Provider<MainActivityPresenter> mainActivityPresenterProvider) {
    return new FirestoreActivity_MembersInjector(facilityFirestoreServiceProvider, mainActivityPresenterProvider);
  }

  @Override
  public void injectMembers(FirestoreActivity instance) {
    // If the presenter provider throws, facilityFirestoreService is already set while
    // mainActivityPresenter keeps its previous value.
    injectFacilityFirestoreService(instance, facilityFirestoreServiceProvider.get());
    injectMainActivityPresenter(instance, mainActivityPresenterProvider.get());
  }

  public static void injectFacilityFirestoreService(
      FirestoreActivity instance, FacilityFirestoreService facilityFirestoreService) {
    instance.facilityFirestoreService = facilityFirestoreService;
  }

  public static void injectMainActivityPresenter(
      FirestoreActivity instance, MainActivityPresenter mainActivityPresenter) {
    instance.mainActivityPresenter = mainActivityPresenter;
  }
}
