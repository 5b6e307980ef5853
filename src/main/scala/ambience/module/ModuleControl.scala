package ambience.module

/**
 * The checks that decide which parts of the product may run.
 */
trait ModuleControl
