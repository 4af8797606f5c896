package hydraulic.conveyor.tasks.linux

import dev.hydraulic.types.machines.Machine
import hydraulic.conveyor.app.LinuxScope
import hydraulic.conveyor.config.views.AppConfig
import hydraulic.conveyor.config.views.LinuxConfig
import hydraulic.conveyor.linux.LinuxKeys
import hydraulic.conveyor.linux.LinuxPackageContentsBuilder

import io.avaje.inject.spi.Builder
import io.avaje.inject.spi.Generated

@Generated("io.avaje.inject.generator")
object `LinuxConfigAccess$DI` {

  @JvmStatic
  fun build(builder: Builder) {
    if (builder.isAddBeanFor("linux", LinuxConfigAccess::class.java, LinuxPackageContentsBuilder.ConfigAccess::class.java, LinuxScope::class.java)) {
      builder.register(
        LinuxConfigAccess(
            builder.get(AppConfig::class.java, "!appConfig"),
            builder.get(LinuxConfig::class.java, "!linuxConfig"),
            builder.get(Machine::class.java, "!machine"),
            builder.get(LinuxKeys::class.java, "!keys"),
        )
      )
    }
  }
}
