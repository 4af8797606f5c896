package hydraulic.conveyor.mac

import hydraulic.conveyor.app.ConveyorBuild
import hydraulic.conveyor.app.MacScope
import hydraulic.conveyor.config.views.AppConfig
import hydraulic.conveyor.config.views.MacConfig

import io.avaje.inject.spi.Builder
import io.avaje.inject.spi.Generated

@Generated("io.avaje.inject.generator")
object `MacKeys$DI` {

  @JvmStatic
  fun build(builder: Builder) {
    if (builder.isAddBeanFor(MacKeys::class.java, MacScope::class.java)) {
      builder.register(
        MacKeys(
            builder.get(AppConfig::class.java, "!appConfig"),
            builder.get(MacConfig::class.java, "!macConfig"),
            builder.get(ConveyorBuild::class.java, "!build"),
        )
      )
    }
  }
}
