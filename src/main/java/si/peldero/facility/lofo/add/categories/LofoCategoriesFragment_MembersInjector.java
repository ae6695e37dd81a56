/*
 * Assigns a LofoCategoriesPresenter to the presenter field of a LofoCategoriesFragment, using one
 * provider lookup per injectMembers call; the field is written directly from this class, so it
 * must not be private.
 */
package si.peldero.facility.lofo.add.categories;

import dagger.MembersInjector;

import javax.inject.Provider;

public final class LofoCategoriesFragment_MembersInjector implements MembersInjector<LofoCategoriesFragment> {
  private final Provider<LofoCategoriesPresenter> presenterProvider;

  public LofoCategoriesFragment_MembersInjector(Provider<LofoCategoriesPresenter> presenterProvider) {
    this.presenterProvider = presenterProvider;
  }

  @Override
  public void injectMembers(LofoCategoriesFragment instance) {
    injectPresenter(instance, presenterProvider.get());
  }

  public static void injectPresenter(LofoCategoriesFragment instance,
      LofoCategoriesPresenter presenter) {
    instance.presenter = presenter;
  }
}
