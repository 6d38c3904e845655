/*
 * Builds an AppContextHolder around an Application; get asks the held provider for the Application
 * and passes it to the static provide.
 */
package app.analytics;

import android.app.Application;

import factory.InstanceFactory;
import provider.ValueProvider;

public final class AppContextHolderFactory implements InstanceFactory<AppContextHolder> {
  public final ValueProvider<Application> applicationProvider;

  public AppContextHolderFactory(ValueProvider<Application> applicationProvider) {
    this.applicationProvider = applicationProvider;
  }

  public static AppContextHolderFactory create(ValueProvider<Application> applicationProvider) {
    return new AppContextHolderFactory(applicationProvider);
  }

  public static AppContextHolder provide(Application application) {
    // Constructs a new holder on every call, so each get returns a separate instance wrapping the
    // same provided Application.
    return new AppContextHolder(application);
  }

  @Override
  public AppContextHolder get() {
    return provide(applicationProvider.get());
  }
}
