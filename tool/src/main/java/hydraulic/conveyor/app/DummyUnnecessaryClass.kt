package hydraulic.conveyor.app

/**
 * Gives the base module a component of its own; the base scope's real beans are supplied from outside.
 */
@BaseScope
class DummyUnnecessaryClass
