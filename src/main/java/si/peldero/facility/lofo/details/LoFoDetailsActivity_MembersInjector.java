/*
 * Sets LoFoDetailsActivity.loFoDetailsPresenter from a Dagger provider. The provider is held from
 * construction and queried only inside injectMembers, so building the injector creates no
 * presenter, and whether repeated injections share one presenter depends on how the provider's
 * binding is scoped.
 */
package si.peldero.facility.lofo.details;

import dagger.MembersInjector;

import javax.inject.Provider;

public final class LoFoDetailsActivity_MembersInjector implements MembersInjector<LoFoDetailsActivity> {
  private final Provider<LoFoDetailsPresenter> loFoDetailsPresenterProvider;

  public LoFoDetailsActivity_MembersInjector(
      Provider<LoFoDetailsPresenter> loFoDetailsPresenterProvider) {
    this.loFoDetailsPresenterProvider = loFoDetailsPresenterProvider;
  }

  @Override
  public void injectMembers(LoFoDetailsActivity instance) {
    injectLoFoDetailsPresenter(instance, loFoDetailsPresenterProvider.get());
  }

  public static void injectLoFoDetailsPresenter(LoFoDetailsActivity instance,
      LoFoDetailsPresenter loFoDetailsPresenter) {
    instance.loFoDetailsPresenter = loFoDetailsPresenter;
  }
}
