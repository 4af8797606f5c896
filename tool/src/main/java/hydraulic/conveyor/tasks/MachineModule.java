package hydraulic.conveyor.tasks;

import dev.hydraulic.types.machines.CPUArchitecture;
import dev.hydraulic.types.machines.Machine;
import dev.hydraulic.types.machines.OperatingSystem;

import hydraulic.conveyor.app.BaseScope;
import hydraulic.conveyor.tasks.electron.ElectronTask;
import hydraulic.conveyor.tasks.electron.ElectronTask$DI;
import hydraulic.conveyor.tasks.jvm.JDKInputsTask;
import hydraulic.conveyor.tasks.jvm.JDKInputsTask$DI;
import hydraulic.conveyor.tasks.jvm.JVMAppTaskHelper;
import hydraulic.conveyor.tasks.jvm.JVMAppTaskHelper$DI;
import hydraulic.conveyor.tasks.jvm.LinkedDevJDKTask;
import hydraulic.conveyor.tasks.jvm.LinkedDevJDKTask$DI;
import hydraulic.conveyor.tasks.jvm.LinkedDistributionJVMTask;
import hydraulic.conveyor.tasks.jvm.LinkedDistributionJVMTask$DI;
import hydraulic.conveyor.tasks.jvm.LinkerJDKTask;
import hydraulic.conveyor.tasks.jvm.LinkerJDKTask$DI;
import hydraulic.conveyor.tasks.jvm.ProcessedJarsTask;
import hydraulic.conveyor.tasks.jvm.ProcessedJarsTask$DI;

import io.avaje.inject.InjectModule;
import io.avaje.inject.spi.Builder;
import io.avaje.inject.spi.DependencyMeta;
import io.avaje.inject.spi.Generated;

/** Generated Module - {@link InjectModule @InjectModule} */
@Generated("io.avaje.inject.generator")
@InjectModule(
  requires = {BaseScope.class, Machine.class, OperatingSystem.class, CPUArchitecture.class},
  customScopeType = "hydraulic.conveyor.app.MachineScope"
)
public class MachineModule implements io.avaje.inject.spi.Module.Custom {

  private final Class<?>[] provides = {};
  private final Class<?>[] requires =
      new Class[] {BaseScope.class, Machine.class, OperatingSystem.class, CPUArchitecture.class};
  private Builder builder;
  private Machine machine;

  private OperatingSystem operatingSystem;

  private CPUArchitecture cpuarchitecture;

  /** Creates the module with the externally supplied beans it requires. */
  public MachineModule(
      Machine machine, OperatingSystem operatingSystem, CPUArchitecture cpuarchitecture) {
    this.machine = machine;
    this.operatingSystem = operatingSystem;
    this.cpuarchitecture = cpuarchitecture;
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
    return new Class<?>[] {
      JDKInputsTask.class,
      BaseConfiguredInputsTask.class,
      ElectronTask.class,
      PackageTask.class,
      AppTask.class,
      LinkerJDKTask.class,
      ProcessedJarsTask.class,
      LinkedDistributionJVMTask.class,
      LinkedDevJDKTask.class,
      JVMAppTaskHelper.class
    };
  }

  @Override
  public void build(Builder builder) {
    builder.withBean(Machine.class, machine);
    builder.withBean(OperatingSystem.class, operatingSystem);
    builder.withBean(CPUArchitecture.class, cpuarchitecture);
    this.builder = builder;
    build_jvm_JDKInputsTask();
    build_tasks_BaseConfiguredInputsTask();
    build_electron_ElectronTask();
    build_tasks_PackageTask();
    build_tasks_AppTask();
    build_jvm_LinkerJDKTask();
    build_jvm_ProcessedJarsTask();
    build_jvm_LinkedDistributionJVMTask();
    build_jvm_LinkedDevJDKTask();
    build_jvm_JVMAppTaskHelper();
  }

  @DependencyMeta(
    type = "hydraulic.conveyor.tasks.jvm.JDKInputsTask",
    dependsOn = {
      "hydraulic.conveyor.app.ConveyorBuild",
      "dev.hydraulic.types.machines.Machine",
      "hydraulic.conveyor.config.views.AppConfig"
    },
    provides = {
      "hydraulic.factory.config.AbstractLayoutTreeTask",
      "hydraulic.factory.tasks.CachedTreeTask",
      "hydraulic.factory.tasks.CachedBuildTask",
      "hydraulic.factory.tasks.SummarizablePathTask",
      "hydraulic.factory.builds.Summarizable",
      "hydraulic.factory.tasks.BuildTaskWithResult<java.nio.file.Path>",
      "hydraulic.factory.tasks.BuildTask",
      "hydraulic.factory.builds.Summarizable",
      "hydraulic.factory.tasks.BuildTaskWithResult",
      "hydraulic.factory.tasks.BuildTask",
      "hydraulic.factory.builds.Summarizable",
      "hydraulic.factory.builds.Summarizable",
      "hydraulic.types.progress.Progress.Trackable",
      "hydraulic.factory.tasks.Gettable"
    }
  )
  protected void build_jvm_JDKInputsTask() {
    JDKInputsTask$DI.build(builder);
  }

  @DependencyMeta(
    type = "hydraulic.conveyor.tasks.BaseConfiguredInputsTask",
    dependsOn = {
      "hydraulic.conveyor.app.ConveyorBuild",
      "hydraulic.conveyor.config.views.AppConfig",
      "dev.hydraulic.types.machines.Machine"
    },
    provides = {
      "hydraulic.factory.config.AbstractLayoutTreeTask",
      "hydraulic.factory.tasks.CachedTreeTask",
      "hydraulic.factory.tasks.CachedBuildTask",
      "hydraulic.factory.tasks.SummarizablePathTask",
      "hydraulic.factory.builds.Summarizable",
      "hydraulic.factory.tasks.BuildTaskWithResult<java.nio.file.Path>",
      "hydraulic.factory.tasks.BuildTask",
      "hydraulic.factory.builds.Summarizable",
      "hydraulic.factory.tasks.BuildTaskWithResult",
      "hydraulic.factory.tasks.BuildTask",
      "hydraulic.factory.builds.Summarizable",
      "hydraulic.factory.builds.Summarizable",
      "hydraulic.types.progress.Progress.Trackable",
      "hydraulic.factory.tasks.Gettable"
    }
  )
  protected void build_tasks_BaseConfiguredInputsTask() {
    BaseConfiguredInputsTask$DI.build(builder);
  }

  @DependencyMeta(
    type = "hydraulic.conveyor.tasks.electron.ElectronTask",
    dependsOn = {
      "hydraulic.conveyor.app.ConveyorBuild",
      "dev.hydraulic.types.machines.Machine",
      "hydraulic.conveyor.config.views.AppConfig"
    },
    provides = {
      "hydraulic.factory.config.AbstractLayoutTreeTask",
      "hydraulic.factory.tasks.CachedTreeTask",
      "hydraulic.factory.tasks.CachedBuildTask",
      "hydraulic.factory.tasks.SummarizablePathTask",
      "hydraulic.factory.builds.Summarizable",
      "hydraulic.factory.tasks.BuildTaskWithResult<java.nio.file.Path>",
      "hydraulic.factory.tasks.BuildTask",
      "hydraulic.factory.builds.Summarizable",
      "hydraulic.factory.tasks.BuildTaskWithResult",
      "hydraulic.factory.tasks.BuildTask",
      "hydraulic.factory.builds.Summarizable",
      "hydraulic.factory.builds.Summarizable",
      "hydraulic.types.progress.Progress.Trackable",
      "hydraulic.factory.tasks.Gettable"
    }
  )
  protected void build_electron_ElectronTask() {
    ElectronTask$DI.build(builder);
  }

  @DependencyMeta(
    type = "hydraulic.conveyor.tasks.PackageTask",
    dependsOn = {"dev.hydraulic.types.machines.Machine", "hydraulic.conveyor.app.ConveyorBuild"},
    provides = {
      "hydraulic.factory.tasks.BuildTaskWithResult<java.nio.file.Path>",
      "hydraulic.factory.tasks.BuildTask",
      "hydraulic.factory.builds.Summarizable"
    }
  )
  protected void build_tasks_PackageTask() {
    PackageTask$DI.build(builder);
  }

  @DependencyMeta(
    type = "hydraulic.conveyor.tasks.AppTask",
    dependsOn = {"dev.hydraulic.types.machines.Machine", "hydraulic.conveyor.app.ConveyorBuild"},
    provides = {
      "hydraulic.factory.tasks.BuildTaskWithResult<java.nio.file.Path>",
      "hydraulic.factory.tasks.BuildTask",
      "hydraulic.factory.builds.Summarizable"
    }
  )
  protected void build_tasks_AppTask() {
    AppTask$DI.build(builder);
  }

  @DependencyMeta(
    type = "hydraulic.conveyor.tasks.jvm.LinkerJDKTask",
    dependsOn = {
      "hydraulic.conveyor.app.ConveyorBuild",
      "hydraulic.conveyor.tasks.jvm.JDKInputsTask"
    },
    provides = {
      "hydraulic.factory.tasks.CachedBuildTask",
      "hydraulic.factory.tasks.BuildTaskWithResult",
      "hydraulic.factory.tasks.BuildTask",
      "hydraulic.factory.builds.Summarizable",
      "hydraulic.factory.builds.Summarizable",
      "hydraulic.types.progress.Progress.Trackable",
      "hydraulic.factory.tasks.Gettable"
    }
  )
  protected void build_jvm_LinkerJDKTask() {
    LinkerJDKTask$DI.build(builder);
  }

  @DependencyMeta(
    type = "hydraulic.conveyor.tasks.jvm.ProcessedJarsTask",
    dependsOn = {
      "hydraulic.conveyor.app.ConveyorBuild",
      "hydraulic.conveyor.tasks.BaseConfiguredInputsTask",
      "hydraulic.conveyor.tasks.jvm.JDKInputsTask",
      "hydraulic.conveyor.tasks.jvm.LinkerJDKTask",
      "hydraulic.conveyor.config.views.AppConfig"
    },
    provides = {
      "hydraulic.factory.tasks.CachedBuildTask",
      "hydraulic.factory.tasks.BuildTaskWithResult",
      "hydraulic.factory.tasks.BuildTask",
      "hydraulic.factory.builds.Summarizable",
      "hydraulic.factory.builds.Summarizable",
      "hydraulic.types.progress.Progress.Trackable",
      "hydraulic.factory.tasks.Gettable"
    }
  )
  protected void build_jvm_ProcessedJarsTask() {
    ProcessedJarsTask$DI.build(builder);
  }

  @DependencyMeta(
    type = "hydraulic.conveyor.tasks.jvm.LinkedDistributionJVMTask",
    dependsOn = {
      "hydraulic.conveyor.app.ConveyorBuild",
      "hydraulic.conveyor.config.views.AppConfig",
      "hydraulic.conveyor.tasks.jvm.LinkerJDKTask",
      "hydraulic.conveyor.tasks.jvm.JDKInputsTask",
      "dev.hydraulic.types.machines.Machine",
      "hydraulic.conveyor.tasks.jvm.ProcessedJarsTask"
    },
    provides = {
      "hydraulic.conveyor.tasks.jvm.AbstractLinkedJDKTask",
      "hydraulic.factory.tasks.CachedBuildTask",
      "hydraulic.factory.tasks.BuildTaskWithResult",
      "hydraulic.factory.tasks.BuildTask",
      "hydraulic.factory.builds.Summarizable",
      "hydraulic.factory.builds.Summarizable",
      "hydraulic.types.progress.Progress.Trackable",
      "hydraulic.factory.tasks.Gettable"
    }
  )
  protected void build_jvm_LinkedDistributionJVMTask() {
    LinkedDistributionJVMTask$DI.build(builder);
  }

  @DependencyMeta(
    type = "hydraulic.conveyor.tasks.jvm.LinkedDevJDKTask",
    dependsOn = {
      "hydraulic.conveyor.app.ConveyorBuild",
      "hydraulic.conveyor.config.views.AppConfig",
      "hydraulic.conveyor.tasks.jvm.LinkerJDKTask",
      "dev.hydraulic.types.machines.Machine",
      "hydraulic.conveyor.tasks.jvm.ProcessedJarsTask",
      "hydraulic.conveyor.tasks.jvm.JDKInputsTask"
    },
    provides = {
      "hydraulic.conveyor.tasks.jvm.AbstractLinkedJDKTask",
      "hydraulic.factory.tasks.CachedBuildTask",
      "hydraulic.factory.tasks.BuildTaskWithResult",
      "hydraulic.factory.tasks.BuildTask",
      "hydraulic.factory.builds.Summarizable",
      "hydraulic.factory.builds.Summarizable",
      "hydraulic.types.progress.Progress.Trackable",
      "hydraulic.factory.tasks.Gettable"
    }
  )
  protected void build_jvm_LinkedDevJDKTask() {
    LinkedDevJDKTask$DI.build(builder);
  }

  @DependencyMeta(
    type = "hydraulic.conveyor.tasks.jvm.JVMAppTaskHelper",
    dependsOn = {
      "hydraulic.conveyor.app.ConveyorBuild",
      "dev.hydraulic.types.machines.Machine",
      "hydraulic.conveyor.config.views.AppConfig",
      "hydraulic.conveyor.tasks.BaseConfiguredInputsTask",
      "hydraulic.conveyor.tasks.jvm.LinkedDistributionJVMTask",
      "hydraulic.conveyor.tasks.jvm.ProcessedJarsTask",
      "hydraulic.conveyor.tasks.jvm.JDKInputsTask"
    }
  )
  protected void build_jvm_JVMAppTaskHelper() {
    JVMAppTaskHelper$DI.build(builder);
  }
}
