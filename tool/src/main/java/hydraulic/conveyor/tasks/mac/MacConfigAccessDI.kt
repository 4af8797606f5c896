package hydraulic.conveyor.tasks.mac

import hydraulic.conveyor.app.MacScope
import hydraulic.conveyor.config.views.AppConfig
import hydraulic.conveyor.config.views.MacConfig
import hydraulic.conveyor.mac.MacKeys

import io.avaje.inject.spi.Builder
import io.avaje.inject.spi.Generated

@Generated("io.avaje.inject.generator")
object `MacConfigAccess$DI` {

  @JvmStatic
  fun build(builder: Builder) {
    if (builder.isAddBeanFor(MacConfigAccess::class.java, MacScope::class.java)) {
      builder.register(
        MacConfigAccess(
            builder.get(AppConfig::class.java, "!appConfig"),
            builder.get(MacConfig::class.java, "!mac"),
            builder.get(MacKeys::class.java, "!keys"),
        )
      )
    }
  }
}
