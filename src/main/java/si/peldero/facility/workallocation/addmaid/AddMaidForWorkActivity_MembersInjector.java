/*
 * Gives an AddMaidForWorkActivity its AddMaidPresenter: injectMembers gets one value from the
 * Dagger provider and assigns it through the static injectPresenter.
 */
package si.peldero.facility.workallocation.addmaid;

import dagger.MembersInjector;

import javax.inject.Provider;

public final class AddMaidForWorkActivity_MembersInjector implements MembersInjector<AddMaidForWorkActivity> {
  private final Provider<AddMaidPresenter> presenterProvider;

  public AddMaidForWorkActivity_MembersInjector(Provider<AddMaidPresenter> presenterProvider) {
    this.presenterProvider = presenterProvider;
  }

  @Override
  public void injectMembers(AddMaidForWorkActivity instance) {
    injectPresenter(instance, presenterProvider.get());
  }

  /**
   * The presenter field is assigned from outside its class, so it must not be private.
   */
  public static void injectPresenter(AddMaidForWorkActivity instance, AddMaidPresenter presenter) {
    instance.presenter = presenter;
  }
}
