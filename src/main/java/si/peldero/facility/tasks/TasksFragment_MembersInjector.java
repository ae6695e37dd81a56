/*
 * Gives a TasksFragment its AssignmentsPresenter: each injectMembers call gets one value from the
 * Dagger provider and assigns it through the static injectAssignmentsPresenter.
 */
package si.peldero.facility.tasks;

import dagger.MembersInjector;

import javax.inject.Provider;

public final class TasksFragment_MembersInjector implements MembersInjector<TasksFragment> {
  private final Provider<AssignmentsPresenter> assignmentsPresenterProvider;

  public TasksFragment_MembersInjector(Provider<AssignmentsPresenter> assignmentsPresenterProvider) {
    this.assignmentsPresenterProvider = assignmentsPresenterProvider;
  }

  @Override
  public void injectMembers(TasksFragment instance) {
    injectAssignmentsPresenter(instance, assignmentsPresenterProvider.get());
  }

  /**
   * The field is written directly from this class, so it must not be made private.
   */
  public static void injectAssignmentsPresenter(TasksFragment instance,
      AssignmentsPresenter assignmentsPresenter) {
    instance.assignmentsPresenter = assignmentsPresenter;
  }
}
