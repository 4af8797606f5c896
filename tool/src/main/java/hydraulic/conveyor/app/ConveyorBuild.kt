package hydraulic.conveyor.app

import dev.hydraulic.types.machines.CPUArchitecture
import dev.hydraulic.types.machines.CPUArchitectures
import dev.hydraulic.types.machines.LinuxMachine
import dev.hydraulic.types.machines.Machine
import dev.hydraulic.types.machines.OperatingSystems

import hydraulic.conveyor.LinuxModule
import hydraulic.conveyor.MacModule
import hydraulic.conveyor.WindowsModule
import hydraulic.conveyor.config.views.AppConfig
import hydraulic.conveyor.tasks.MachineModule
import hydraulic.conveyor.tasks.SiteModule
import hydraulic.factory.builds.Build
import hydraulic.factory.tasks.BuildTask
import hydraulic.utils.grabbag.unreachable

import io.avaje.inject.BeanScope

import kotlin.reflect.KClass

/**
 * Wraps another Build and adds the Conveyor specific tasks for the configured machines.
 */
class ConveyorBuild(private val delegate: Build, private val appConfig: AppConfig) : Build by delegate {

	/**
	 * Keeps tasks shared between all machines.
	 */
	private val base by lazy {
		// Machine and site scopes use this as their parent, so shared beans are built once and
		// reused.
		BeanScope.newBuilder()
			.withModules(BaseModule(appConfig, this))
			.build()
	}

	/**
	 * Keeps site-wide tasks that aren't tied to any machine.
	 */
	val _site by lazy {
		BeanScope.newBuilder()
			.withParent(base)
			.withModules(SiteModule())
			.build()
	}
	
	/**
	 * Keeps tasks specific to a particular machine.
	 */
	private val scopesForMachines = HashMap<Machine, BeanScope>()

	/**
	 * Given a configured machine/os/cpu, return instances of interest matching the type parameter.
	 */
	inline fun <reified T : Any> objectForMachine(machine: Machine?) = objectForMachine(machine, T::class)

	private fun machineActive(machine: Machine?) = machine in appConfig.machines

	/**
	 * Given a configured machine/os/cpu, return instances of interest matching the type parameter.
	 */
	@Suppress("RedundantNullableReturnType")
	fun <T: Any> objectForMachine(machine: Machine?, type: KClass<T>): T? {
		return when {
			machine == null -> _site.get(type.java)
			// An unconfigured machine yields null here, whereas tasksForMachine fails its check
			// instead.
			!machineActive(machine) -> null
			else -> {
				val scope = _scopeForMachine(machine)
				scope.get(type.java)
			}
		}
	}

	/**
	 * Given a configured machine/os/cpu, return the tasks which should be run for it.
	 */
	fun tasksForMachine(machine: Machine?): Set<BuildTask>
			= if (machine == null) {
		_site.list(BuildTask::class.java).toSet()
	} else {
		_scopeForMachine(machine).list(BuildTask::class.java).toSet()
	}

	private fun _scopeForMachine(machine: Machine): BeanScope {
		// Only configured machines get a scope, so this fails fast rather than building tasks for
		// an unconfigured machine.
		check(machine in appConfig.machines)

		// Scopes are cached per machine, so the display labels below are applied once, when the
		// scope is first built.
		return scopesForMachines.getOrPut(machine) {
			val osSpecificModule = when (machine.os) {
				OperatingSystems.Windows -> {
					WindowsModule(checkNotNull(appConfig.windows))
				}
				OperatingSystems.Linux -> {
					// The Linux branch assumes every Linux machine is a LinuxMachine; any other
					// type throws a ClassCastException.
					machine as LinuxMachine
					LinuxModule(machine.cLibrary, machine, checkNotNull(appConfig.linux))
				}
				OperatingSystems.macOS -> {
					MacModule(checkNotNull(appConfig.mac))
				}
				else -> unreachable(machine.os)
			}

			val machineSpecificModule = MachineModule(machine, machine.os, machine.cpu)
			val scope = BeanScope.newBuilder()
				.withParent(base)
				.withModules(machineSpecificModule, osSpecificModule)
				.build()

			// Label each task with the machine it applies to, so it can be told apart from the same task
			// on other machines.
			for (task in scope.list(BuildTask::class.java)) {
				val originClass = task::class.java
				val knownTaskClasses = machineSpecificModule.classes()
				// Tasks from the machine module get the OS in their label; shared ones only get a
				// CPU label when the CPU isn't AMD64.
				val qualifier = if (originClass in knownTaskClasses) {
					when {
						machine.cpu != CPUArchitectures.AMD64 -> "for ${machine.os} ${shortDisplayName(machine.cpu)}"
						else -> "for ${machine.os}"
					}
				} else {
					when {
						machine.cpu != CPUArchitectures.AMD64 -> "for ${shortDisplayName(machine.cpu)}"
						else -> null
					}
				}
				if (qualifier != null)
					task.extraData["display-label"] = qualifier
			}

			scope
		}
	}

	private fun shortDisplayName(arch: CPUArchitecture): String =
		when (arch) {
			CPUArchitectures.X86 -> "Intel 32-bit"
			// AMD64 is the default and never reaches this branch from the labelling code, which
			// skips the CPU for it.
			CPUArchitectures.AMD64 -> ""
			CPUArchitectures.AARCH64 -> "ARM"
			else -> arch.displayName
		}
}
