/*
 * Sets the presenter field of an AssignmentDetailedFragment by hand from a javax.inject Provider.
 * A caller builds the injector through create or the constructor, then calls injectMembers on an
 * already constructed fragment.
 */
package si.peldero.facility.assignment.detailed;

import dagger.MembersInjector;

import javax.inject.Provider;

import si.peldero.network.AssignmentDetailsPresenter;

public final class AssignmentDetailedFragment_MembersInjector implements MembersInjector<AssignmentDetailedFragment> {
  private final Provider<AssignmentDetailsPresenter> presenterProvider;

  public AssignmentDetailedFragment_MembersInjector(
      Provider<AssignmentDetailsPresenter> presenterProvider) {
    this.presenterProvider = presenterProvider;
  }

  public static MembersInjector<AssignmentDetailedFragment> create(
      Provider<AssignmentDetailsPresenter> presenterProvider) {
    return new AssignmentDetailedFragment_MembersInjector(presenterProvider);
  }

  /**
   * Calls get once per injection; whether two fragments receive the same presenter depends on the
   * provider's binding.
   */
  @Override
  public void injectMembers(AssignmentDetailedFragment instance) {
    injectPresenter(instance, presenterProvider.get());
  }

  /**
   * Assigns the field directly, so the fragment must keep presenter visible within this package.
   */
  public static void injectPresenter(AssignmentDetailedFragment instance,
      AssignmentDetailsPresenter presenter) {
    instance.presenter = presenter;
  }
}
