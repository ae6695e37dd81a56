package si.peldero.facility.common;

import android.content.SharedPreferences;

import dagger.MembersInjector;

import si.peldero.network.upload.UploadManager;

/**
 * Writes straight into BaseActivity's fields, which therefore cannot be private; nothing here
 * rejects null.
 */
public final class BaseActivity_MembersInjector implements MembersInjector<BaseActivity> {
  public static void injectSharedPreferences(
      BaseActivity instance, SharedPreferences sharedPreferences) {
    instance.sharedPreferences = sharedPreferences;
  }

  public static void injectUploadManager(BaseActivity instance, UploadManager uploadManager) {
    instance.uploadManager = uploadManager;
  }
}
