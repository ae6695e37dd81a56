/*
 * Wires MainActivity with three collaborators: an AssignmentsPresenter from the tasks package, a
 * FacilityInterceptor and a FacilityApi. The constructor stores the three providers in that order,
 * and injectMembers reads them in the same order, handing each value to a static setter that
 * writes the matching activity field.
 */
package si.peldero.facility.main;

import dagger.MembersInjector;

import javax.inject.Provider;

import si.peldero.facility.tasks.AssignmentsPresenter;
import si.peldero.network.FacilityInterceptor;
import si.peldero.network.api.FacilityApi;

public final class MainActivity_MembersInjector implements MembersInjector<MainActivity> {
  private final Provider<AssignmentsPresenter> assignmentPresenterProvider;

  private final Provider<FacilityInterceptor> facilityInterceptorProvider;

  private final Provider<FacilityApi> facilityApiProvider;

  public MainActivity_MembersInjector(
      Provider<AssignmentsPresenter> assignmentPresenterProvider,
      Provider<FacilityInterceptor> facilityInterceptorProvider,
      Provider<FacilityApi> facilityApiProvider) {
    this.assignmentPresenterProvider = assignmentPresenterProvider;
    this.facilityInterceptorProvider = facilityInterceptorProvider;
    this.facilityApiProvider = facilityApiProvider;
  }

  @Override
  public void injectMembers(MainActivity instance) {
    // The setter and field use the singular name assignmentPresenter while the type is
    // AssignmentsPresenter; a rename has to keep this injector, its constructor parameter and the
    // activity field in step.
    injectAssignmentPresenter(instance, assignmentPresenterProvider.get());
    injectFacilityInterceptor(instance, facilityInterceptorProvider.get());
    injectFacilityApi(instance, facilityApiProvider.get());
  }

  public static void injectAssignmentPresenter(MainActivity instance,
      AssignmentsPresenter assignmentPresenter) {
    instance.assignmentPresenter = assignmentPresenter;
  }

  public static void injectFacilityInterceptor(MainActivity instance,
      FacilityInterceptor facilityInterceptor) {
    instance.facilityInterceptor = facilityInterceptor;
  }

  public static void injectFacilityApi(MainActivity instance, FacilityApi facilityApi) {
    instance.facilityApi = facilityApi;
  }
}
