/*
 * Supplies an AssignmentCodesFragment with its AssignmentCodesPresenter. injectMembers calls get()
 * once on the Dagger provider and hands the result to the static setter.
 */
package si.peldero.facility.tasks.add.code;

import dagger.MembersInjector;

import javax.inject.Provider;

public final class AssignmentCodesFragment_MembersInjector implements MembersInjector<AssignmentCodesFragment> {
  private final Provider<AssignmentCodesPresenter> presenterProvider;

  public AssignmentCodesFragment_MembersInjector(Provider<AssignmentCodesPresenter> presenterProvider) {
    this.presenterProvider = presenterProvider;
  }

  @Override
  public void injectMembers(AssignmentCodesFragment instance) {
    injectPresenter(instance, presenterProvider.get());
  }

  /**
   * The field is assigned directly, so it must stay visible in this package.
   */
  public static void injectPresenter(AssignmentCodesFragment instance,
      AssignmentCodesPresenter presenter) {
    instance.presenter = presenter;
  }
}
