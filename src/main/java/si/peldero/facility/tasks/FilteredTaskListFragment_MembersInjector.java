/*
 * Sets the assignmentsPresenter field of a FilteredTaskListFragment. injectMembers takes one
 * AssignmentsPresenter from the Dagger provider and passes it to the static setter.
 */
package si.peldero.facility.tasks;

import dagger.MembersInjector;

import javax.inject.Provider;

public final class FilteredTaskListFragment_MembersInjector implements MembersInjector<FilteredTaskListFragment> {
  private final Provider<AssignmentsPresenter> assignmentsPresenterProvider;

  public FilteredTaskListFragment_MembersInjector(
      Provider<AssignmentsPresenter> assignmentsPresenterProvider) {
    this.assignmentsPresenterProvider = assignmentsPresenterProvider;
  }

  @Override
  public void injectMembers(FilteredTaskListFragment instance) {
    injectAssignmentsPresenter(instance, assignmentsPresenterProvider.get());
  }

  /**
   * TasksFragment's injector sets a field of this same presenter type; whether the two fragments
   * get one shared object depends on the provider bindings.
   */
  public static void injectAssignmentsPresenter(FilteredTaskListFragment instance,
      AssignmentsPresenter assignmentsPresenter) {
    instance.assignmentsPresenter = assignmentsPresenter;
  }
}
