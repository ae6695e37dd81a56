/*
 * Gives a SelectSpacesFragment its SelectSpacesPresenter. create() or the constructor keeps the
 * provider, and each injectMembers call fetches a presenter from it and stores it through the
 * static injectPresenter.
 */
package si.peldero.facility.common.list.selectable.impl.space;

import dagger.MembersInjector;

import javax.inject.Provider;

public final class SelectSpacesFragment_MembersInjector
    implements MembersInjector<SelectSpacesFragment> {
  private final Provider<SelectSpacesPresenter> presenterProvider;

  public SelectSpacesFragment_MembersInjector(Provider<SelectSpacesPresenter> presenterProvider) {
    this.presenterProvider = presenterProvider;
  }

  public static MembersInjector<SelectSpacesFragment> create(Provider<SelectSpacesPresenter> presenterProvider) {
    return new SelectSpacesFragment_MembersInjector(presenterProvider);
  }

  @Override
  public void injectMembers(SelectSpacesFragment instance) {
    // Each call asks the provider again, so a repeat injection overwrites presenter with the
    // latest value.
    injectPresenter(instance, presenterProvider.get());
  }

  public static void injectPresenter(
      SelectSpacesFragment instance, SelectSpacesPresenter presenter) {
    instance.presenter = presenter;
  }
}
