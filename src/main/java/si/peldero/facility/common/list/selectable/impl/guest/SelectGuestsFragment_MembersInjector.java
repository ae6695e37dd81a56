/*
 * Assigns a SelectGuestsPresenter to a SelectGuestsFragment. injectMembers takes one presenter
 * from the stored provider and passes it to the static injectPresenter, which writes the
 * fragment's presenter field.
 */
package si.peldero.facility.common.list.selectable.impl.guest;

import dagger.MembersInjector;

import javax.inject.Provider;

public final class SelectGuestsFragment_MembersInjector
    implements MembersInjector<SelectGuestsFragment> {
  private final Provider<SelectGuestsPresenter> presenterProvider;

  public SelectGuestsFragment_MembersInjector(Provider<SelectGuestsPresenter> presenterProvider) {
    this.presenterProvider = presenterProvider;
  }

  public static MembersInjector<SelectGuestsFragment> create(Provider<SelectGuestsPresenter> presenterProvider) {
    return new SelectGuestsFragment_MembersInjector(presenterProvider);
  }

  @Override
  public void injectMembers(SelectGuestsFragment instance) {
    injectPresenter(instance, presenterProvider.get());
  }

  public static void injectPresenter(
      SelectGuestsFragment instance, SelectGuestsPresenter presenter) {
    // This is a plain field write with no null check, so a null presenter is stored as given.
    instance.presenter = presenter;
  }
}
