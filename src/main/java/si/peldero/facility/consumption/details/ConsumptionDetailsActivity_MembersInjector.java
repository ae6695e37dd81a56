/*
 * Fills the spaceConsumptionPresenter field of a ConsumptionDetailsActivity. The stored provider
 * is asked for a SpaceConsumptionPresenter each time injectMembers runs. The result goes through
 * the static injectSpaceConsumptionPresenter, which writes the field directly.
 */
package si.peldero.facility.consumption.details;

import dagger.MembersInjector;

import javax.inject.Provider;

public final class ConsumptionDetailsActivity_MembersInjector implements MembersInjector<ConsumptionDetailsActivity> {
  private final Provider<SpaceConsumptionPresenter> spaceConsumptionPresenterProvider;

  public ConsumptionDetailsActivity_MembersInjector(Provider<SpaceConsumptionPresenter> spaceConsumptionPresenterProvider) {
    this.spaceConsumptionPresenterProvider = spaceConsumptionPresenterProvider;
  }

  public static MembersInjector<ConsumptionDetailsActivity> create(Provider<SpaceConsumptionPresenter> spaceConsumptionPresenterProvider) {
    return new ConsumptionDetailsActivity_MembersInjector(spaceConsumptionPresenterProvider);
  }

  @Override
  public void injectMembers(ConsumptionDetailsActivity instance) {
    injectSpaceConsumptionPresenter(instance, spaceConsumptionPresenterProvider.get());
  }

  public static void injectSpaceConsumptionPresenter(ConsumptionDetailsActivity instance,
      SpaceConsumptionPresenter spaceConsumptionPresenter) {
    // Because the activity's field is written directly from another class, it cannot be private. A
    // null value is stored as is.
    instance.spaceConsumptionPresenter = spaceConsumptionPresenter;
  }
}
