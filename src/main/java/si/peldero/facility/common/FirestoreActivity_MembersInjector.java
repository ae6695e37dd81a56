package si.peldero.facility.common;

import dagger.MembersInjector;

import si.peldero.facility.main.MainActivityPresenter;
import si.peldero.network.api.FacilityFirestoreService;

/**
 * Each method fills one separate field of the activity, so the order of the two calls does not
 * matter.
 */
public final class FirestoreActivity_MembersInjector implements MembersInjector<FirestoreActivity> {
  public static void injectFacilityFirestoreService(
      FirestoreActivity instance, FacilityFirestoreService facilityFirestoreService) {
    instance.facilityFirestoreService = facilityFirestoreService;
  }

  public static void injectMainActivityPresenter(
      FirestoreActivity instance, MainActivityPresenter mainActivityPresenter) {
    instance.mainActivityPresenter = mainActivityPresenter;
  }
}
