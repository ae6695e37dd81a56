/*
 * Injects a NoticeSeenDialogPresenter into NoticeSeenDialog.dialogPresenter; the presenter is
 * obtained only when injectMembers calls the provider, not when this injector is constructed, and
 * the static setter just assigns it.
 */
package si.peldero.facility.noticeboard.seen;

import dagger.MembersInjector;

import javax.inject.Provider;

public final class NoticeSeenDialog_MembersInjector implements MembersInjector<NoticeSeenDialog> {
  private final Provider<NoticeSeenDialogPresenter> dialogPresenterProvider;

  public NoticeSeenDialog_MembersInjector(Provider<NoticeSeenDialogPresenter> dialogPresenterProvider) {
    this.dialogPresenterProvider = dialogPresenterProvider;
  }

  @Override
  public void injectMembers(NoticeSeenDialog instance) {
    injectDialogPresenter(instance, dialogPresenterProvider.get());
  }

  public static void injectDialogPresenter(NoticeSeenDialog instance,
      NoticeSeenDialogPresenter dialogPresenter) {
    instance.dialogPresenter = dialogPresenter;
  }
}
