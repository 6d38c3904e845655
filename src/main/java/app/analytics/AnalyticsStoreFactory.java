/*
 * Builds an AnalyticsStore from AnalyticsSettings; get pulls the settings from the held provider
 * and hands them to the static provide, which callers can also use directly.
 */
package app.analytics;

import factory.InstanceFactory;
import provider.ValueProvider;

public final class AnalyticsStoreFactory implements InstanceFactory<AnalyticsStore> {
  public final ValueProvider<AnalyticsSettings> settingsProvider;

  public AnalyticsStoreFactory(ValueProvider<AnalyticsSettings> settingsProvider) {
    this.settingsProvider = settingsProvider;
  }

  public static AnalyticsStoreFactory create(ValueProvider<AnalyticsSettings> settingsProvider) {
    return new AnalyticsStoreFactory(settingsProvider);
  }

  public static AnalyticsStore provide(AnalyticsSettings settings) {
    return new AnalyticsStore(settings);
  }

  @Override
  public AnalyticsStore get() {
    // Reads the provider on every call, and provide constructs a new store each time, so repeated
    // get calls never share an instance.
    return provide(settingsProvider.get());
  }
}
