// A stand-in for the control module that a linked JVM app runtime holds when the app doesn't ship it
// (LinkedDistributionJVMTask); the build packs it as /launchers/control.jar.
module dev.hydraulic.conveyor.control {
}
