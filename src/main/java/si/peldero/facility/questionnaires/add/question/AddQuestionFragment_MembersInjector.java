/*
 * Gives an AddQuestionFragment its AddQuestionPresenter: each injectMembers call fetches one value
 * from the Dagger provider and assigns it through the static injectPresenter.
 */
package si.peldero.facility.questionnaires.add.question;

import dagger.MembersInjector;

import javax.inject.Provider;

public final class AddQuestionFragment_MembersInjector implements MembersInjector<AddQuestionFragment> {
  private final Provider<AddQuestionPresenter> presenterProvider;

  public AddQuestionFragment_MembersInjector(Provider<AddQuestionPresenter> presenterProvider) {
    this.presenterProvider = presenterProvider;
  }

  @Override
  public void injectMembers(AddQuestionFragment instance) {
    injectPresenter(instance, presenterProvider.get());
  }

  public static void injectPresenter(AddQuestionFragment instance, AddQuestionPresenter presenter) {
    instance.presenter = presenter;
  }
}
