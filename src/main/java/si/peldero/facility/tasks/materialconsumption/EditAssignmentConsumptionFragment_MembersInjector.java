/*
 * Gives an EditAssignmentConsumptionFragment a presenter of type
 * AssignmentMaterialConsumptionActivityPresenter, imported from si.peldero.network. injectMembers
 * gets one value from the Dagger provider and passes it to the static setter.
 */
package si.peldero.facility.tasks.materialconsumption;

import dagger.MembersInjector;

import javax.inject.Provider;

import si.peldero.network.AssignmentMaterialConsumptionActivityPresenter;

public final class EditAssignmentConsumptionFragment_MembersInjector implements MembersInjector<EditAssignmentConsumptionFragment> {
  private final Provider<AssignmentMaterialConsumptionActivityPresenter> presenterProvider;

  public EditAssignmentConsumptionFragment_MembersInjector(
      Provider<AssignmentMaterialConsumptionActivityPresenter> presenterProvider) {
    this.presenterProvider = presenterProvider;
  }

  @Override
  public void injectMembers(EditAssignmentConsumptionFragment instance) {
    injectPresenter(instance, presenterProvider.get());
  }

  /**
   * Changing the presenter type here means the fragment's presenter field type and the provider
   * binding must change with it.
   */
  public static void injectPresenter(EditAssignmentConsumptionFragment instance,
      AssignmentMaterialConsumptionActivityPresenter presenter) {
    instance.presenter = presenter;
  }
}
