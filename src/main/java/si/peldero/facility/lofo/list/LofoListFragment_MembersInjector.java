/*
 * Gives a LofoListFragment its lofoListPresenter: injectMembers pulls one instance from the
 * provider and delegates to the static setter, which does the plain field assignment and can be
 * called directly with a presenter built elsewhere.
 */
package si.peldero.facility.lofo.list;

import dagger.MembersInjector;

import javax.inject.Provider;

public final class LofoListFragment_MembersInjector implements MembersInjector<LofoListFragment> {
  private final Provider<LofoListPresenter> lofoListPresenterProvider;

  public LofoListFragment_MembersInjector(Provider<LofoListPresenter> lofoListPresenterProvider) {
    this.lofoListPresenterProvider = lofoListPresenterProvider;
  }

  @Override
  public void injectMembers(LofoListFragment instance) {
    injectLofoListPresenter(instance, lofoListPresenterProvider.get());
  }

  public static void injectLofoListPresenter(LofoListFragment instance,
      LofoListPresenter lofoListPresenter) {
    instance.lofoListPresenter = lofoListPresenter;
  }
}
