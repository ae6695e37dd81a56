/*
 * Injects an AddLofoPresenter into AddLofoActivity.presenter; injectMembers fetches the presenter
 * from the provider and the static method assigns it, so calling injectMembers again replaces the
 * previous presenter.
 */
package si.peldero.facility.lofo.add;

import dagger.MembersInjector;

import javax.inject.Provider;

public final class AddLofoActivity_MembersInjector implements MembersInjector<AddLofoActivity> {
  private final Provider<AddLofoPresenter> presenterProvider;

  public AddLofoActivity_MembersInjector(Provider<AddLofoPresenter> presenterProvider) {
    this.presenterProvider = presenterProvider;
  }

  @Override
  public void injectMembers(AddLofoActivity instance) {
    injectPresenter(instance, presenterProvider.get());
  }

  public static void injectPresenter(AddLofoActivity instance, AddLofoPresenter presenter) {
    instance.presenter = presenter;
  }
}
