/*
 * Sets the presenter of an AddTaskActivity: injectMembers fetches one AddTaskPresenter from the
 * Dagger provider and assigns it through the static injectPresenter, which can also be called
 * directly.
 */
package si.peldero.facility.tasks.add;

import dagger.MembersInjector;

import javax.inject.Provider;

public final class AddTaskActivity_MembersInjector implements MembersInjector<AddTaskActivity> {
  private final Provider<AddTaskPresenter> presenterProvider;

  public AddTaskActivity_MembersInjector(Provider<AddTaskPresenter> presenterProvider) {
    this.presenterProvider = presenterProvider;
  }

  @Override
  public void injectMembers(AddTaskActivity instance) {
    injectPresenter(instance, presenterProvider.get());
  }

  public static void injectPresenter(AddTaskActivity instance, AddTaskPresenter presenter) {
    instance.presenter = presenter;
  }
}
