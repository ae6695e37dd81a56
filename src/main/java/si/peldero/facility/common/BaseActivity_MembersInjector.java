/*
 * Copies a SharedPreferences and an UploadManager into a BaseActivity's fields. injectMembers
 * pulls one value from each stored provider and hands it to the matching static setter, which
 * writes the field directly. The setters can also be called on their own when the values are
 * already at hand.
 */
package si.peldero.facility.common;

import android.content.SharedPreferences;

import dagger.MembersInjector;

import javax.inject.Provider;

import si.peldero.network.upload.UploadManager;

public final class BaseActivity_MembersInjector implements MembersInjector<BaseActivity> {
  /**
   * Each injectMembers call queries this provider once, and the value is not kept in the injector.
   */
  private final Provider<SharedPreferences> sharedPreferencesProvider;

  private final Provider<UploadManager> uploadManagerProvider;

  public BaseActivity_MembersInjector(Provider<SharedPreferences> sharedPreferencesProvider,
      Provider<UploadManager> uploadManagerProvider) {
    this.sharedPreferencesProvider = sharedPreferencesProvider;
    this.uploadManagerProvider = uploadManagerProvider;
  }

  public static MembersInjector<BaseActivity> create(Provider<SharedPreferences> sharedPreferencesProvider,
      Provider<UploadManager> uploadManagerProvider) {
    return new BaseActivity_MembersInjector(sharedPreferencesProvider, uploadManagerProvider);
  }

  @Override
  public void injectMembers(BaseActivity instance) {
    // Preferences are set before the upload manager, so if the upload manager's get() throws,
    // sharedPreferences has already been assigned.
    injectSharedPreferences(instance, sharedPreferencesProvider.get());
    injectUploadManager(instance, uploadManagerProvider.get());
  }

  public static void injectSharedPreferences(
      BaseActivity instance, SharedPreferences sharedPreferences) {
    instance.sharedPreferences = sharedPreferences;
  }

  public static void injectUploadManager(BaseActivity instance, UploadManager uploadManager) {
    instance.uploadManager = uploadManager;
  }
}
