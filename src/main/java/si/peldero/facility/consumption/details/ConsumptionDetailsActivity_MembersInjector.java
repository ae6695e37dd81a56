package si.peldero.facility.consumption.details;

import dagger.MembersInjector;

/**
 * Only the consumption presenter is set here, assigned without any null check.
 */
public final class ConsumptionDetailsActivity_MembersInjector implements MembersInjector<ConsumptionDetailsActivity> {
  public static void injectSpaceConsumptionPresenter(ConsumptionDetailsActivity instance,
      SpaceConsumptionPresenter spaceConsumptionPresenter) {
    instance.spaceConsumptionPresenter = spaceConsumptionPresenter;
  }
}
