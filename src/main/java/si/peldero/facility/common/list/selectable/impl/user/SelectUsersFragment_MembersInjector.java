/*
 * Sets the presenter field of a SelectUsersFragment from a stored SelectUsersPresenter provider.
 * This happens through injectMembers, or directly through the static injectPresenter when a
 * presenter is already at hand.
 */
package si.peldero.facility.common.list.selectable.impl.user;

import dagger.MembersInjector;

import javax.inject.Provider;

public final class SelectUsersFragment_MembersInjector implements MembersInjector<SelectUsersFragment> {
  private final Provider<SelectUsersPresenter> presenterProvider;

  public SelectUsersFragment_MembersInjector(Provider<SelectUsersPresenter> presenterProvider) {
    this.presenterProvider = presenterProvider;
  }

  public static MembersInjector<SelectUsersFragment> create(Provider<SelectUsersPresenter> presenterProvider) {
    return new SelectUsersFragment_MembersInjector(presenterProvider);
  }

  @Override
  public void injectMembers(SelectUsersFragment instance) {
    injectPresenter(instance, presenterProvider.get());
  }

  public static void injectPresenter(SelectUsersFragment instance, SelectUsersPresenter presenter) {
    // The field is written without checks, replacing any presenter already set.
    instance.presenter = presenter;
  }
}
