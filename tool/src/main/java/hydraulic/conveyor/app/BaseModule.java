package hydraulic.conveyor.app;

import hydraulic.conveyor.config.views.AppConfig;

import io.avaje.inject.InjectModule;
import io.avaje.inject.spi.Builder;
import io.avaje.inject.spi.DependencyMeta;
import io.avaje.inject.spi.Generated;

/** Generated Module - {@link InjectModule @InjectModule} */
@Generated("io.avaje.inject.generator")
@InjectModule(
  requires = {AppConfig.class, ConveyorBuild.class},
  customScopeType = "hydraulic.conveyor.app.BaseScope"
)
public class BaseModule implements io.avaje.inject.spi.Module.Custom {

  private final Class<?>[] provides = {};
  private final Class<?>[] requires = new Class[] {AppConfig.class, ConveyorBuild.class};
  private Builder builder;
  private AppConfig appConfig;

  private ConveyorBuild conveyorBuild;

  /** Creates the module with the externally supplied beans it requires. */
  public BaseModule(AppConfig appConfig, ConveyorBuild conveyorBuild) {
    this.appConfig = appConfig;
    this.conveyorBuild = conveyorBuild;
  }

  @Override
  public Class<?>[] provides() {
    return provides;
  }

  @Override
  public Class<?>[] requires() {
    return requires;
  }

  @Override
  public Class<?>[] classes() {
    return new Class<?>[] {DummyUnnecessaryClass.class};
  }

  @Override
  public void build(Builder builder) {
    builder.withBean(AppConfig.class, appConfig);
    builder.withBean(ConveyorBuild.class, conveyorBuild);
    this.builder = builder;
    build_app_DummyUnnecessaryClass();
  }

  @DependencyMeta(
    type = "hydraulic.conveyor.app.DummyUnnecessaryClass"
  )
  protected void build_app_DummyUnnecessaryClass() {
    DummyUnnecessaryClass$DI.build(builder);
  }
}
