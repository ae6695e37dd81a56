/*
 * Gives a NotificationHubFragment its two dependencies, a FacilityFirestoreService and a
 * NotificationHubPresenter, taken from the two Dagger providers held by this injector.
 * injectMembers calls get() on each provider once and passes the result to the matching static
 * setter, service first and then presenter.
 */
package si.peldero.facility.notificationhub;

import dagger.MembersInjector;

import javax.inject.Provider;

import si.peldero.network.api.FacilityFirestoreService;

public final class NotificationHubFragment_MembersInjector implements MembersInjector<NotificationHubFragment> {
  private final Provider<FacilityFirestoreService> serviceProvider;

  private final Provider<NotificationHubPresenter> presenterProvider;

  public NotificationHubFragment_MembersInjector(
      Provider<FacilityFirestoreService> serviceProvider,
      Provider<NotificationHubPresenter> presenterProvider) {
    this.serviceProvider = serviceProvider;
    this.presenterProvider = presenterProvider;
  }

  @Override
  public void injectMembers(NotificationHubFragment instance) {
    // Every injectMembers call runs get() again; whether that returns the same object each time is
    // decided by the provider's binding.
    injectService(instance, serviceProvider.get());
    injectPresenter(instance, presenterProvider.get());
  }

  /**
   * The static setters write the fields directly, so tests or other code can set these fields
   * without building an injector.
   */
  public static void injectService(NotificationHubFragment instance,
      si.peldero.network.api.FacilityFirestoreService service) {
    instance.service = service;
  }

  public static void injectPresenter(NotificationHubFragment instance,
      NotificationHubPresenter presenter) {
    instance.presenter = presenter;
  }
}
