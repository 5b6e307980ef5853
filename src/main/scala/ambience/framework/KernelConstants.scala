/*
 * Event type names announcing that maintenance mode starts or stops.
 */
package ambience.framework

object KernelConstants {
  val MaintenanceStart = "maintenance-start"
  val MaintenanceStop = "maintenance-stop"
}
