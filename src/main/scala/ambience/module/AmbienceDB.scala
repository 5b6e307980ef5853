package ambience.module

import org.bson.conversions.Bson
import org.mongodb.scala.model.Filters

object AmbienceDB {
  val IsEnabled: Bson = Filters.eq("enabled", true)
  /** Documents without a deleted flag count as not deleted. */
  val NotDeleted: Bson = Filters.ne("deleted", true)
}
