package hydraulic.conveyor.app

import io.avaje.inject.spi.Builder
import io.avaje.inject.spi.Generated

@Generated("io.avaje.inject.generator")
object `DummyUnnecessaryClass$DI` {

  @JvmStatic
  fun build(builder: Builder) {
    if (builder.isAddBeanFor(DummyUnnecessaryClass::class.java, BaseScope::class.java)) {
      builder.register(DummyUnnecessaryClass())
    }
  }
}
