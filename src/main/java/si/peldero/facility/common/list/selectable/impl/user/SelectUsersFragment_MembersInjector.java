package si.peldero.facility.common.list.selectable.impl.user;

import dagger.MembersInjector;

/**
 * Puts the presenter into the fragment's field as passed, without any null check.
 */
public final class SelectUsersFragment_MembersInjector implements MembersInjector<SelectUsersFragment> {
  public static void injectPresenter(SelectUsersFragment instance, SelectUsersPresenter presenter) {
    instance.presenter = presenter;
  }
}
