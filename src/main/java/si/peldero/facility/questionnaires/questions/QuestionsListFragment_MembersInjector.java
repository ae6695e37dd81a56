/*
 * Gives a QuestionsListFragment its QuestionnaireQuestionsPresenter: injectMembers gets one value
 * from the Dagger provider and passes it to the static injectPresenter, which assigns the field.
 */
package si.peldero.facility.questionnaires.questions;

import dagger.MembersInjector;

import javax.inject.Provider;

public final class QuestionsListFragment_MembersInjector implements MembersInjector<QuestionsListFragment> {
  private final Provider<QuestionnaireQuestionsPresenter> presenterProvider;

  public QuestionsListFragment_MembersInjector(
      Provider<QuestionnaireQuestionsPresenter> presenterProvider) {
    this.presenterProvider = presenterProvider;
  }

  @Override
  public void injectMembers(QuestionsListFragment instance) {
    injectPresenter(instance, presenterProvider.get());
  }

  /**
   * The assignment is direct, so the fragment's presenter field must not be private.
   */
  public static void injectPresenter(QuestionsListFragment instance,
      QuestionnaireQuestionsPresenter presenter) {
    instance.presenter = presenter;
  }
}
