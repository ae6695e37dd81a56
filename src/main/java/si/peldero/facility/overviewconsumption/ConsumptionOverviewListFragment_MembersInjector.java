/*
 * Supplies a ConsumptionOverviewListFragment with its ConsumptionsOverviewPresenter. injectMembers
 * pulls one presenter from the stored Dagger provider and passes it to the static setter, which
 * assigns the fragment field.
 */
package si.peldero.facility.overviewconsumption;

import dagger.MembersInjector;

import javax.inject.Provider;

public final class ConsumptionOverviewListFragment_MembersInjector implements MembersInjector<ConsumptionOverviewListFragment> {
  private final Provider<ConsumptionsOverviewPresenter> consumptionOverviewPresenterProvider;

  public ConsumptionOverviewListFragment_MembersInjector(
      Provider<ConsumptionsOverviewPresenter> consumptionOverviewPresenterProvider) {
    this.consumptionOverviewPresenterProvider = consumptionOverviewPresenterProvider;
  }

  @Override
  public void injectMembers(ConsumptionOverviewListFragment instance) {
    injectConsumptionOverviewPresenter(instance, consumptionOverviewPresenterProvider.get());
  }

  /**
   * The field name is singular while the presenter type is plural; both are used as they stand,
   * and renaming either one requires matching changes here.
   */
  public static void injectConsumptionOverviewPresenter(ConsumptionOverviewListFragment instance,
      ConsumptionsOverviewPresenter consumptionOverviewPresenter) {
    instance.consumptionOverviewPresenter = consumptionOverviewPresenter;
  }
}
