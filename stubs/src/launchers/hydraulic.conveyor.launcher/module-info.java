// A stand-in for the launcher module that every linked JVM app runtime holds (LinkedDistributionJVMTask); the build
// packs it as /launchers/launcher.jar. The app's launcher on Linux and macOS is a script (JVMLauncher), so nothing here is run.
module hydraulic.conveyor.launcher {
}
