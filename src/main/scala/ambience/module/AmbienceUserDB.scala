/*
 * Builds the user store by wrapping a Mongo-backed user database for maintenance.
 */
package ambience
package module

import com.elixirtech.mongodb.MongoDB

class AmbienceUserDB(mongoDB: MongoDB)
  extends MaintainableUserDB (
    new UserMongoDB(mongoDB)
  )
