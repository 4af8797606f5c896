package hydraulic.conveyor;

import dev.hydraulic.types.machines.CLibrary;
import dev.hydraulic.types.machines.LinuxMachine;

import hydraulic.conveyor.app.MachineScope;
import hydraulic.conveyor.config.views.LinuxConfig;
import hydraulic.conveyor.linux.LinuxKeys;
import hydraulic.conveyor.linux.LinuxKeys$DI;
import hydraulic.conveyor.tasks.LinuxTarballTask;
import hydraulic.conveyor.tasks.LinuxTarballTask$DI;
import hydraulic.conveyor.tasks.linux.AptRepositoryTask;
import hydraulic.conveyor.tasks.linux.AptRepositoryTask$DI;
import hydraulic.conveyor.tasks.linux.DebianPackageTask;
import hydraulic.conveyor.tasks.linux.DebianPackageTask$DI;
import hydraulic.conveyor.tasks.linux.LinuxAppTask;
import hydraulic.conveyor.tasks.linux.LinuxAppTask$DI;
import hydraulic.conveyor.tasks.linux.LinuxConfigAccess;
import hydraulic.conveyor.tasks.linux.LinuxConfigAccess$DI;
import hydraulic.conveyor.tasks.linux.LinuxPackageContentsTask;
import hydraulic.conveyor.tasks.linux.LinuxPackageContentsTask$DI;
import hydraulic.conveyor.tasks.linux.LinuxTarballContentsTask;
import hydraulic.conveyor.tasks.linux.LinuxTarballContentsTask$DI;

import io.avaje.inject.InjectModule;
import io.avaje.inject.spi.Builder;
import io.avaje.inject.spi.DependencyMeta;
import io.avaje.inject.spi.Generated;

@Generated("io.avaje.inject.generator")
@InjectModule(
  requires = {
    MachineScope.class,
    CLibrary.class,
    LinuxMachine.class,
    LinuxConfig.class
  },
  customScopeType = "hydraulic.conveyor.app.LinuxScope"
)
public class LinuxModule implements io.avaje.inject.spi.Module.Custom {
    private final Class<?>[] provides = {
    };

    private final Class<?>[] requires = {
      MachineScope.class,
      CLibrary.class,
      LinuxMachine.class,
      LinuxConfig.class
    };

    private Builder builder;

    private CLibrary clibrary;
private LinuxMachine linuxMachine;
private LinuxConfig linuxConfig;
    public LinuxModule(
              CLibrary clibrary,
            LinuxMachine linuxMachine,
            LinuxConfig linuxConfig          ) {
      this.clibrary = clibrary;
this.linuxMachine = linuxMachine;
this.linuxConfig = linuxConfig;
    }

    public Class<?>[] provides() {
      return provides;
    }

    public Class<?>[] requires() {
      return requires;
    }

    public Class<?>[] classes() {
      return new Class<?>[] {
        LinuxAppTask.class,
LinuxKeys.class,
LinuxConfigAccess.class,
LinuxTarballContentsTask.class,
DebianPackageTask.class,
LinuxPackageContentsTask.class,
LinuxTarballTask.class,
AptRepositoryTask.class
      };
    }

    public void build(Builder builder) {
      builder.withBean(CLibrary.class, clibrary);
builder.withBean(LinuxMachine.class, linuxMachine);
builder.withBean(LinuxConfig.class, linuxConfig);
      this.builder = builder;
      build_linux_LinuxAppTask();
build_linux_LinuxKeys();
build_linux_LinuxConfigAccess_linux();
build_linux_LinuxTarballContentsTask();
build_linux_DebianPackageTask();
build_linux_LinuxPackageContentsTask();
build_tasks_LinuxTarballTask();
build_linux_AptRepositoryTask();
    }

    @DependencyMeta(
    type = "hydraulic.conveyor.tasks.linux.LinuxAppTask",
    provides = {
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
    },
    dependsOn = {
      "hydraulic.conveyor.app.ConveyorBuild",
"hydraulic.conveyor.config.views.AppConfig",
"dev.hydraulic.types.machines.LinuxMachine",
"hydraulic.conveyor.tasks.BaseConfiguredInputsTask",
"hydraulic.conveyor.tasks.jvm.JVMAppTaskHelper"
    }
    )
    protected void build_linux_LinuxAppTask() {
      LinuxAppTask$DI.build(builder);
    }
@DependencyMeta(
    type = "hydraulic.conveyor.linux.LinuxKeys",
    dependsOn = {
      "hydraulic.conveyor.config.views.AppConfig",
"hydraulic.conveyor.config.views.LinuxConfig"
    }
    )
    protected void build_linux_LinuxKeys() {
      LinuxKeys$DI.build(builder);
    }
@DependencyMeta(
    type = "hydraulic.conveyor.tasks.linux.LinuxConfigAccess",
    name = "linux",
    provides = {
      "hydraulic.conveyor.linux.LinuxPackageContentsBuilder.ConfigAccess"
    },
    dependsOn = {
      "hydraulic.conveyor.config.views.AppConfig",
"hydraulic.conveyor.config.views.LinuxConfig",
"dev.hydraulic.types.machines.Machine",
"hydraulic.conveyor.linux.LinuxKeys"
    }
    )
    protected void build_linux_LinuxConfigAccess_linux() {
      LinuxConfigAccess$DI.build(builder);
    }
@DependencyMeta(
    type = "hydraulic.conveyor.tasks.linux.LinuxTarballContentsTask",
    provides = {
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
    },
    dependsOn = {
      "hydraulic.conveyor.app.ConveyorBuild",
"hydraulic.conveyor.config.views.AppConfig",
"hydraulic.conveyor.config.views.LinuxConfig",
"hydraulic.conveyor.tasks.linux.LinuxAppTask",
"hydraulic.conveyor.tasks.BaseConfiguredInputsTask",
"dev.hydraulic.types.machines.Machine",
"hydraulic.conveyor.linux.LinuxKeys"
    }
    )
    protected void build_linux_LinuxTarballContentsTask() {
      LinuxTarballContentsTask$DI.build(builder);
    }
@DependencyMeta(
    type = "hydraulic.conveyor.tasks.linux.DebianPackageTask",
    provides = {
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
    },
    dependsOn = {
      "hydraulic.conveyor.app.ConveyorBuild",
"hydraulic.conveyor.tasks.linux.LinuxAppTask",
"dev.hydraulic.types.machines.LinuxMachine",
"hydraulic.conveyor.linux.LinuxPackageContentsBuilder.ConfigAccess",
"hydraulic.conveyor.config.views.AppConfig"
    }
    )
    protected void build_linux_DebianPackageTask() {
      DebianPackageTask$DI.build(builder);
    }
@DependencyMeta(
    type = "hydraulic.conveyor.tasks.linux.LinuxPackageContentsTask",
    provides = {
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
    },
    dependsOn = {
      "hydraulic.conveyor.app.ConveyorBuild",
"hydraulic.conveyor.config.views.AppConfig",
"hydraulic.conveyor.config.views.LinuxConfig",
"hydraulic.conveyor.tasks.linux.LinuxAppTask",
"dev.hydraulic.types.machines.Machine",
"hydraulic.conveyor.linux.LinuxKeys"
    }
    )
    protected void build_linux_LinuxPackageContentsTask() {
      LinuxPackageContentsTask$DI.build(builder);
    }
@DependencyMeta(
    type = "hydraulic.conveyor.tasks.LinuxTarballTask",
    provides = {
      "hydraulic.factory.tasks.ArchiveTask",
"hydraulic.factory.tasks.CachedBuildTask",
"hydraulic.factory.tasks.BuildTaskWithResult",
"hydraulic.factory.tasks.BuildTask",
"hydraulic.factory.builds.Summarizable",
"hydraulic.factory.builds.Summarizable",
"hydraulic.types.progress.Progress.Trackable",
"hydraulic.factory.tasks.Gettable"
    },
    dependsOn = {
      "hydraulic.conveyor.app.ConveyorBuild",
"hydraulic.conveyor.config.views.AppConfig",
"hydraulic.conveyor.tasks.linux.LinuxTarballContentsTask",
"dev.hydraulic.types.machines.Machine"
    }
    )
    protected void build_tasks_LinuxTarballTask() {
      LinuxTarballTask$DI.build(builder);
    }
@DependencyMeta(
    type = "hydraulic.conveyor.tasks.linux.AptRepositoryTask",
    provides = {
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
    },
    dependsOn = {
      "hydraulic.conveyor.app.ConveyorBuild",
"hydraulic.conveyor.linux.LinuxKeys",
"hydraulic.conveyor.config.views.AppConfig",
"hydraulic.conveyor.tasks.linux.DebianPackageTask"
    }
    )
    protected void build_linux_AptRepositoryTask() {
      AptRepositoryTask$DI.build(builder);
    }
}
