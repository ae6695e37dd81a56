/*
 * Sets the presenter of a NotificationHubLogsFragment: injectMembers takes one
 * NotificationHubLogsPresenter from the Dagger provider and hands it to the static
 * injectPresenter.
 */
package si.peldero.facility.notificationhub;

import dagger.MembersInjector;

import javax.inject.Provider;

public final class NotificationHubLogsFragment_MembersInjector implements MembersInjector<NotificationHubLogsFragment> {
  private final Provider<NotificationHubLogsPresenter> presenterProvider;

  public NotificationHubLogsFragment_MembersInjector(
      Provider<NotificationHubLogsPresenter> presenterProvider) {
    this.presenterProvider = presenterProvider;
  }

  @Override
  public void injectMembers(NotificationHubLogsFragment instance) {
    injectPresenter(instance, presenterProvider.get());
  }

  /**
   * The field is assigned from outside its class, so it must stay non-private for this package to
   * reach it.
   */
  public static void injectPresenter(NotificationHubLogsFragment instance,
      NotificationHubLogsPresenter presenter) {
    instance.presenter = presenter;
  }
}
