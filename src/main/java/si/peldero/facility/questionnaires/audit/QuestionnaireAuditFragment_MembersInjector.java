/*
 * Sets the questionnairesAuditPresenter field of a QuestionnaireAuditFragment. injectMembers takes
 * one QuestionnairesAuditPresenter from the stored Dagger provider and hands it to the static
 * setter.
 */
package si.peldero.facility.questionnaires.audit;

import dagger.MembersInjector;

import javax.inject.Provider;

public final class QuestionnaireAuditFragment_MembersInjector implements MembersInjector<QuestionnaireAuditFragment> {
  private final Provider<QuestionnairesAuditPresenter> questionnairesAuditPresenterProvider;

  public QuestionnaireAuditFragment_MembersInjector(
      Provider<QuestionnairesAuditPresenter> questionnairesAuditPresenterProvider) {
    this.questionnairesAuditPresenterProvider = questionnairesAuditPresenterProvider;
  }

  @Override
  public void injectMembers(QuestionnaireAuditFragment instance) {
    injectQuestionnairesAuditPresenter(instance, questionnairesAuditPresenterProvider.get());
  }

  /**
   * Can be called without an injector instance, for example to place a prepared presenter into the
   * fragment by hand.
   */
  public static void injectQuestionnairesAuditPresenter(QuestionnaireAuditFragment instance,
      QuestionnairesAuditPresenter questionnairesAuditPresenter) {
    instance.questionnairesAuditPresenter = questionnairesAuditPresenter;
  }
}
